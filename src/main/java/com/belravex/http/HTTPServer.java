/*
 * open must succeed before start, which runs the accept loop on a thread named after the server.
 * stop closes the socket, which makes the blocked accept throw, so the loop ends and join returns.
 */
package com.belravex.http;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A small HTTP server: one thread accepts connections, and each connection is read and handed to
 * the listeners on a thread of its own, then closed.
 */
public class HTTPServer implements Runnable {
	private static final String TAG = "HTTPServer";

	private final String mName;
	/**
	 * Copy-on-write, so listeners can be added while connection threads iterate over them.
	 */
	private final List<HTTPRequestListener> mListeners = new CopyOnWriteArrayList<HTTPRequestListener>();
	private ServerSocket mServerSocket;
	private Thread mThread;

	public HTTPServer(String name) {
		mName = name;
	}

	public void addRequestListener(HTTPRequestListener listener) {
		mListeners.add(listener);
	}

	/**
	 * Binds the port on every address; false when it cannot be bound.
	 */
	public boolean open(int port) {
		try {
			mServerSocket = new ServerSocket(port);
			return true;
		} catch (IOException e) {
			MLog.e(TAG, "open " + port + " failed : " + e.getMessage());
			mServerSocket = null;
			return false;
		}
	}

	public boolean start() {
		if (null == mServerSocket) {
			return false;
		}
		mThread = new Thread(this, mName);
		mThread.start();
		return true;
	}

	public int getBindPort() {
		// Zero when not open; after open(0) it reports the port the system chose.
		return (null == mServerSocket) ? 0 : mServerSocket.getLocalPort();
	}

	public void stop() {
		if (null == mServerSocket) {
			return;
		}
		try {
			mServerSocket.close();
			if (null != mThread) {
				mThread.join();
			}
		} catch (IOException e) {
			MLog.e(TAG, "close failed : " + e.getMessage());
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		// The fields are cleared even when close or join fails, so a later open starts fresh;
		// connection threads are not waited for.
		mServerSocket = null;
		mThread = null;
	}

	@Override
	public void run() {
		// Read once into a local, because stop nulls the field while this loop may still be
		// checking it.
		ServerSocket serverSocket = mServerSocket;
		while (!serverSocket.isClosed()) {
			final Socket client;
			try {
				client = serverSocket.accept();
			} catch (IOException e) {
				break;
			}
			new Thread(new Runnable() {
				@Override
				public void run() {
					handle(client);
				}
			}, mName + "_Client").start();
		}
	}

	private void handle(Socket client) {
		try {
			HTTPRequest request = new HTTPRequest(client);
			// A false read means there was no request line, so the socket is closed without a
			// reply.
			if (request.read()) {
				for (HTTPRequestListener listener : mListeners) {
					listener.httpRequestRecieved(request);
				}
			}
		} catch (IOException e) {
			MLog.e(TAG, "read failed : " + e.getMessage());
		} finally {
			try {
				client.close();
			} catch (IOException e) {
				MLog.e(TAG, "close failed : " + e.getMessage());
			}
		}
	}
}
