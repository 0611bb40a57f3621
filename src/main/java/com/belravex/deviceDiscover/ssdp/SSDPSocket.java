package com.belravex.deviceDiscover.ssdp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;

public class SSDPSocket {
	private static final String TAG = "SSDPSocket";
	private static final int REC_BUF_LEN = 1024;

	MulticastSocket mSSDPSocket;
	InetAddress broadcastAddress;

	byte[] inBuf = new byte[REC_BUF_LEN];
	DatagramPacket inPacket = null;

	public SSDPSocket() throws IOException {
		mSSDPSocket = new MulticastSocket(1901);
		broadcastAddress = InetAddress.getByName("239.255.255.250");
		try {
			mSSDPSocket.joinGroup(broadcastAddress);
		} catch (IOException e) {
			// Closing here frees the bound port when joining the group fails.
			mSSDPSocket.close();
			throw e;
		}
		// The argument disables loopback when true, so passing false asks to keep loopback on, and
		// this host may hear its own sends.
		mSSDPSocket.setLoopbackMode(false);
		mSSDPSocket.setTimeToLive(255);
	}

	public void send(final String strData) throws IOException {
		byte[] bytes = strData.getBytes();
		DatagramPacket outPacket = new DatagramPacket(bytes,
				bytes.length, broadcastAddress, 1901);
		mSSDPSocket.send(outPacket);
	}

	public DatagramPacket receive() throws IOException {
		mSSDPSocket.receive(inPacket);
		return inPacket;
	}
	public String receive1() throws IOException {
		String result = "";
		// A fresh packet over the shared 1024-byte buffer resets the usable length on each call; a
		// longer datagram is truncated to 1024 bytes.
		inPacket = new DatagramPacket(inBuf,
				inBuf.length);
		mSSDPSocket.receive(inPacket);
		result = new String(inPacket.getData(), 0, inPacket.getLength());
		return result;
	}

	public void close() {
		if (null != mSSDPSocket) {
			try {
				mSSDPSocket.leaveGroup(broadcastAddress);
			} catch (IOException e) {
				e.printStackTrace();
			}
			mSSDPSocket.close();
		}
	}
}
