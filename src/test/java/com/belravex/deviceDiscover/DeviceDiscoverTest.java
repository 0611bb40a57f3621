/*
 * Runs announcers and a discovery client over real sockets inside Robolectric. It checks the
 * search, alive and leave messages, and how the client adds devices and drops those whose URL
 * stops answering. It also checks how DeviceInfo parses bad JSON. Search texts seen by the
 * announcers and the client's add and remove events are queued as strings for timed polls.
 */
package com.belravex.deviceDiscover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.belravex.deviceDiscover.ssdp.SSDPAliveMsg;
import com.belravex.deviceDiscover.ssdp.SSDPQuitMsg;
import com.belravex.deviceDiscover.ssdp.SSDPSearchMsg;
import com.belravex.deviceDiscover.ssdp.SSDPSocket;
import com.belravex.http.HTTPResponse;
import com.belravex.server.Mid_Server;

import java.net.BindException;
import java.net.DatagramSocket;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class DeviceDiscoverTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final BlockingQueue<String> searches = new LinkedBlockingQueue<String>();
	private final BlockingQueue<String> events = new LinkedBlockingQueue<String>();

	private DeviceServerImp announce(String name, String url) {
		DeviceInfo info = new DeviceInfo();
		info.setDeviceName(name);
		info.setDeviceAccessUrl(url);
		info.setDeviceIp("127.0.0.1");
		DeviceServerImp server = new DeviceServerImp();
		server.setStateChageCb(new IDeviceServer.IStateChageCb() {
			public void deviceAdd(String value) {
				searches.add(value);
			}

			public void deviceRemove(String value) {
			}
		});
		server.start(context, info);
		return server;
	}

	private String poll(long millis) throws InterruptedException {
		return events.poll(millis, TimeUnit.MILLISECONDS);
	}

	@Test(timeout = 30000)
	public void announcerAnswersSearchesAndSaysGoodbye() throws Exception {
		DeviceServerImp server = announce("tv", "http://127.0.0.1:12580/");
		SSDPSocket peer = new SSDPSocket();
		peer.send(new SSDPSearchMsg().toString());
		// The announcer hands the raw search text to deviceAdd, so the callback's value is the
		// message itself.
		assertTrue(SSDPSearchMsg.isSearchMsg(searches.poll(5, TimeUnit.SECONDS)));
		String received;
		// Reading goes on past any message that is not an alive one.
		do {
			received = peer.receive1();
		} while (!SSDPAliveMsg.isAliveMsg(received));
		assertEquals("http://127.0.0.1:12580/", DeviceInfo.fromJson(received).getDeviceAccessUrl());

		server.stop();
		// stop returns only after the announcer's thread has ended.
		assertFalse(server.thread.isAlive());
		String quit = new SSDPQuitMsg().toString();
		// The leave text is the same for every instance, so it can be matched by equality.
		do {
			received = peer.receive1();
		} while (!received.equals(quit));
		peer.close();

		// With the port held by a socket that does not share it, start fails and stop still ends.
		DatagramSocket blocker = null;
		while (blocker == null) {
			try {
				// Binding is retried every 50 ms until port 1901 is free.
				blocker = new DatagramSocket(1901);
			} catch (BindException e) {
				Thread.sleep(50);
			}
		}
		// With the port taken, start cannot bind, and stop must still return without hanging.
		DeviceServerImp failed = announce("tv", "http://127.0.0.1:12580/");
		failed.stop();
		blocker.close();
	}

	@Test(timeout = 60000)
	public void clientFindsDevicesAndDropsThoseThatStopAnswering() throws Exception {
		Mid_Server http = Mid_Server.getInstance();
		http.init(context);
		// The live device advertises the Mid_Server address, which answers HTTP, while gone points
		// at port 9 on loopback.
		DeviceServerImp live = announce("live", http.GetMyAddr());
		DeviceServerImp gone = announce("gone", "http://127.0.0.1:9/");
		DeviceClientImp client = new DeviceClientImp();
		client.setStateChageCb(new IDeviceClient.IStateChageCb() {
			public void deviceAdd(DeviceInfo value) {
				events.add("add " + value.getDeviceName() + " " + value.getDeviceAccessUrl() + " "
						+ value.getDeviceIp());
			}

			public void deviceRemove(DeviceInfo value) {
				events.add("remove " + value.getDeviceName());
			}
		});
		client.setTimeout(5, 10);
		client.start(context);
		client.search();
		String liveAdded = "add live " + http.GetMyAddr() + " 127.0.0.1";
		HashSet<String> added = new HashSet<String>();
		String event;
		// Both adds are collected in any order, each within 5 s of the one before.
		while (added.size() < 2 && (event = poll(5000)) != null) {
			added.add(event);
		}
		assertEquals(new HashSet<String>(Arrays.asList(liveAdded, "add gone http://127.0.0.1:9/ 127.0.0.1")), added);

		gone.stop();
		events.clear();
		// Stopping gone alone produces no removal within half a second.
		assertNull(poll(500));

		// Removal waits on the shadow clock: after it moves 10 s, gone, whose URL has no server,
		// is dropped and live is not.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
		assertEquals("remove gone", poll(10000));
		assertNull(poll(1000));

		// A new search reports the known live device again.
		client.search();
		assertEquals(liveAdded, poll(1000));
		// With an index action, the root URL answers 200, and live survives another 10 s step.
		http.regiestAction("index", httpReq -> new HTTPResponse());
		ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
		assertNull(poll(2000));
		http.unRegiestAction("index");
		// Once the server is closed, the next 10 s step drops live.
		http.unInit();
		ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
		assertEquals("remove live", poll(10000));
		client.stop();
		live.stop();
	}

	@Test
	public void messagesAreKnownOnlyByTheirOwnLine() {
		String alive = new SSDPAliveMsg("tv", "127.0.0.1", "http://127.0.0.1:12580/").toString();
		String search = new SSDPSearchMsg().toString();
		String quit = new SSDPQuitMsg().toString();
		assertTrue(SSDPAliveMsg.isAliveMsg(alive));
		// Recognition ignores case in the notify line.
		assertTrue(SSDPAliveMsg.isAliveMsg(alive.replace("NOTIFY", "notify")));
		assertTrue(SSDPSearchMsg.isSearchMsg(search));
		// A bare NOTIFY line that is not JSON, the search and leave messages, {} and null are all
		// rejected.
		for (String other : new String[] { search, quit, "{}", "NOTIFY * HTTP/1.1", null }) {
			assertFalse(SSDPAliveMsg.isAliveMsg(other));
		}
		for (String other : new String[] { alive, quit, "{\"Do\":1}", "M-SEARCH", null }) {
			assertFalse(SSDPSearchMsg.isSearchMsg(other));
		}
	}

	@Test
	public void deviceInfoFromBadJson() {
		assertNull(DeviceInfo.fromJson("not json"));
		assertNull(DeviceInfo.fromJson("[1]"));
		DeviceInfo partial = DeviceInfo.fromJson("{\"deviceName\":\"tv\"}");
		assertEquals("tv", partial.getDeviceName());
		// Fields missing from the JSON read as empty strings.
		assertEquals("", partial.getDeviceAccessUrl());
	}
}
