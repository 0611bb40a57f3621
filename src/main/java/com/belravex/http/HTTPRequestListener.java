/*
 * Callback HTTPServer calls with each request it reads successfully.
 */
package com.belravex.http;

public interface HTTPRequestListener {
	void httpRequestRecieved(HTTPRequest httpReq);
}
