/*
 * Exercises the subnet scanner against fake Wi-Fi settings and small HTTP responders on loopback
 * addresses. It also tests the network-state receiver and the address helpers. Events from the
 * scanner's listener are queued as strings, so the tests can wait for them with timeouts. The
 * scanner is a singleton, so each test reconfigures Wi-Fi through the helper and sets the listener
 * again.
 */
package com.belravex.arpdiscover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class ArpDiscoverTest {
	private final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
	private final DevicesListener listener = new DevicesListener() {
		public void addDevices(DevicesInfo devicesInfo) {
			events.add("add " + devicesInfo.getIp() + " " + devicesInfo.getUrl());
		}

		public void removeDevices(DevicesInfo devicesInfo) {
			events.add("remove " + devicesInfo.getIp());
		}
	};

	/** The scanner keeps the context of its first getInstance call, so its Wi-Fi is set here. */
	private static WifiManager wifi(String ip, int netmask) throws Exception {
		Context context = DevicesDiscoverByArp.getInstance(RuntimeEnvironment.getApplication()).context;
		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(true);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(InetAddress.getByName(ip));
		shadowOf(wifi).setConnectionInfo(info);
		// The netmask is given in DhcpInfo's int form, and the tests expect its count of set bits
		// as the prefix: 0x00ffffff gives 24 and 0x0000ffff gives 16.
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.netmask = netmask;
		shadowOf(wifi).setDhcpInfo(dhcp);
		return wifi;
	}

	/** A device on one address only, answering every request with the body given. */
	private static HttpServer responder(String ip, final String body) throws Exception {
		// Bound to one loopback address on port 12580, the port the scanner's expected URLs carry;
		// every path gets the same 200 body.
		HttpServer server = HttpServer.create(new InetSocketAddress(ip, 12580), 0);
		server.createContext("/", exchange -> {
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		return server;
	}

	@Test(timeout = 120000)
	public void scanReportsDevicesAndTheOneThatLeaves() throws Exception {
		wifi("127.0.0.1", 0x00ffffff);
		HttpServer first = responder("127.0.0.9", "{\"result\":\"ok\"}");
		HttpServer second = responder("127.0.0.20", "{\"result\":\"ok\"}");
		DevicesDiscoverByArp arp = DevicesDiscoverByArp.getInstance(RuntimeEnvironment.getApplication());
		arp.setDevicesListener(listener);
		arp.startSearch();
		HashSet<String> added = new HashSet<String>();
		// The two adds are compared as a set, so their order does not matter; a missing one makes
		// poll return null and the sets differ.
		added.add(events.poll(60, TimeUnit.SECONDS));
		added.add(events.poll(60, TimeUnit.SECONDS));
		// The device URL is built from the address, port 12580 and an empty Action parameter.
		HashSet<String> both = new HashSet<String>(Arrays.asList("add 127.0.0.9 http://127.0.0.9:12580/?Action=",
				"add 127.0.0.20 http://127.0.0.20:12580/?Action="));
		assertEquals(both, added);

		// Starting again without a stop ends the first search, and the new one reports both anew.
		Thread firstSearch = arp.searchThread;
		arp.startSearch();
		firstSearch.join(20000);
		assertFalse(firstSearch.isAlive());
		added.clear();
		added.add(events.poll(60, TimeUnit.SECONDS));
		added.add(events.poll(60, TimeUnit.SECONDS));
		assertEquals(both, added);

		// Stopping one responder must yield exactly that device's removal while the other keeps
		// answering.
		second.stop(0);
		assertEquals("remove 127.0.0.20", events.poll(60, TimeUnit.SECONDS));
		arp.stopSearch();
		arp.searchThread.join(10000);
		assertFalse(arp.searchThread.isAlive());
		first.stop(0);
		// Nothing more is reported after stopSearch, even once the first responder stops.
		assertTrue(events.isEmpty());
	}

	@Test(timeout = 30000)
	public void scanStopsByItselfWithoutAnAddress() throws Exception {
		wifi("0.0.0.0", 0x00ffffff);
		DevicesDiscoverByArp arp = DevicesDiscoverByArp.getInstance(RuntimeEnvironment.getApplication());
		arp.setDevicesListener(listener);
		arp.startSearch();
		arp.searchThread.join(10000);
		assertFalse(arp.searchThread.isAlive());
		assertEquals(DevicesDiscoverByArp.AUTO_STOP, arp.searchStatus);
		assertTrue(events.isEmpty());
	}

	@Test
	public void receiverReportsEachNewNetworkState() {
		Context context = RuntimeEnvironment.getApplication();
		ConnectivityManager connectivity = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		final List<Integer> states = new ArrayList<Integer>();
		// The second listener adds 100 to the state, so the list shows which listener heard which
		// state.
		NetStateChangeCallback callback = states::add;
		NetStateChangeCallback other = state -> states.add(100 + state);
		NetworkStateReceiver.regiestNetworkStateListener(callback);
		NetworkStateReceiver.regiestNetworkStateListener(other);
		NetworkStateReceiver receiver = new NetworkStateReceiver();
		Intent intent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);

		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
		// Wi-Fi reaches both listeners as 1 and 101; after the second listener is removed, mobile
		// gives 0 and no network gives -1.
		receiver.onReceive(context, intent);
		NetworkStateReceiver.unRegiestNetworkStateListener(other);
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, true));
		receiver.onReceive(context, intent);
		shadowOf(connectivity).setActiveNetworkInfo(null);
		receiver.onReceive(context, intent);
		// The repeated no-network broadcast adds nothing, so only changes of state are reported.
		receiver.onReceive(context, intent);
		assertEquals(Arrays.asList(1, 101, 0, -1), states);

		// After unRegiestNetworkStateListener(null), no listener hears the change from -1 back to
		// 1, so the list stays at four entries.
		NetworkStateReceiver.unRegiestNetworkStateListener(null);
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
		receiver.onReceive(context, intent);
		assertEquals(4, states.size());
	}

	@Test
	public void addressRulesAndDeviceAnswers() throws Exception {
		// The wifi helper must run first, because getInstance(null) below relies on the singleton
		// already holding a context.
		wifi("192.168.1.20", 0x0000ffff);
		GetNetInfo net = new GetNetInfo(DevicesDiscoverByArp.getInstance(null).context);
		assertEquals("192.168.1.20", net.ip);
		assertEquals(16, net.cidr);
		wifi("192.168.1.20", 0x00ffffff);
		assertEquals(24, new GetNetInfo(DevicesDiscoverByArp.getInstance(null).context).cidr);
		assertEquals(3232235796L, GetNetInfo.getUnsignedLongFromIp("192.168.1.20"));
		assertEquals("192.168.1.20", GetNetInfo.getIpFromLongUnsigned(3232235796L));

		HttpServer wrong = responder("127.0.0.30", "{\"result\":\"no\"}");
		HttpServer notJson = responder("127.0.0.31", "ok");
		// hasDevice answers the string "false" both for a JSON reply whose result is not ok and
		// for a reply that is not JSON.
		assertEquals("false", GetNetInfo.hasDevice("127.0.0.30", 1));
		assertEquals("false", GetNetInfo.hasDevice("127.0.0.31", 1));
		wrong.stop(0);
		notJson.stop(0);

		// fromJSON returns null for text that is not a JSON object, including a JSON array.
		assertNull(DevicesInfo.fromJSON("not json"));
		assertNull(DevicesInfo.fromJSON("[]"));
	}
}
