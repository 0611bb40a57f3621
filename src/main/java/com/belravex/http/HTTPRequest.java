/*
 * Parses one request from a client socket into its decoded query parameters, and writes the reply
 * back on that socket. HTTPServer creates one per connection and calls read before any listener
 * sees it. It closes the socket once the listeners return, so post only reaches the client during
 * the listener call.
 */
package com.belravex.http;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One request read from a client socket: the query string's parameters, and post() to answer it.
 */
public class HTTPRequest {
	private static final String TAG = "HTTPRequest";

	private final Socket mSocket;
	private final Map<String, String> mParameters = new LinkedHashMap<String, String>();

	HTTPRequest(Socket socket) {
		mSocket = socket;
	}

	/**
	 * Reads the request line and the headers; false when the client sent no request line.
	 */
	boolean read() throws IOException {
		// ISO-8859-1 maps each byte to one char, so percent escapes reach decode unchanged and
		// become UTF-8 text there.
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				mSocket.getInputStream(), StandardCharsets.ISO_8859_1));
		String requestLine = reader.readLine();
		if (null == requestLine || requestLine.equals("")) {
			return false;
		}
		MLog.d(TAG, "request : " + requestLine);
		String line;
		// Headers are read up to the blank line and dropped; any body is never read.
		while ((line = reader.readLine()) != null && !line.equals("")) {
			// headers are not used
		}
		String[] parts = requestLine.split(" ");
		// Example: "GET /?Action=p%69ng&x=1 HTTP/1.1" gives the target "/?Action=p%69ng&x=1" with
		// the ? at index 1, and the parameters Action=ping and x=1.
		int query = (parts.length > 1) ? parts[1].indexOf('?') : -1;
		if (query >= 0) {
			for (String pair : parts[1].substring(query + 1).split("&")) {
				if (pair.equals("")) {
					continue;
				}
				int eq = pair.indexOf('=');
				// A pair with no = keeps the whole text as the name and an empty value; a repeated
				// name keeps its first position but takes the last value.
				String name = (eq < 0) ? pair : pair.substring(0, eq);
				String value = (eq < 0) ? "" : pair.substring(eq + 1);
				mParameters.put(decode(name), decode(value));
			}
		}
		return true;
	}

	private static String decode(String text) throws UnsupportedEncodingException {
		return URLDecoder.decode(text, "UTF-8");
	}

	public Map<String, String> getParameterList() {
		return mParameters;
	}

	public String getParameterValue(String name) {
		return mParameters.get(name);
	}

	public boolean post(HTTPResponse response) {
		byte[] body = response.getContentBytes();
		// Content-Length counts UTF-8 bytes, not chars; Connection: close matches the server
		// closing the socket after the listeners.
		String head = "HTTP/1.1 " + response.getStatusCode() + " "
				+ reason(response.getStatusCode()) + "\r\n"
				+ "Content-Length: " + body.length + "\r\n"
				+ "Connection: close\r\n\r\n";
		try {
			OutputStream out = mSocket.getOutputStream();
			out.write(head.getBytes(StandardCharsets.ISO_8859_1));
			out.write(body);
			out.flush();
			return true;
		} catch (IOException e) {
			MLog.e(TAG, "post failed : " + e.getMessage());
			return false;
		}
	}

	private static String reason(int code) {
		switch (code) {
		case 200:
			return "OK";
		case 400:
			return "Bad Request";
		case 403:
			return "Forbidden";
		case 404:
			return "Not Found";
		default:
			return "";
		}
	}
}
