/*
 * Holds a status code, 200 by default, and a text body that is empty by default and never null;
 * post sends that body as UTF-8 bytes with a matching Content-Length.
 */
package com.belravex.http;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class HTTPResponse {
	private int mStatusCode = 200;
	private String mContent = "";

	public void setStatusCode(int code) {
		mStatusCode = code;
	}

	int getStatusCode() {
		return mStatusCode;
	}

	public void setContent(String content) {
		mContent = (null == content) ? "" : content;
	}

	byte[] getContentBytes() {
		return mContent.getBytes(StandardCharsets.UTF_8);
	}

	public InputStream getContentInputStream() {
		return new ByteArrayInputStream(getContentBytes());
	}
}
