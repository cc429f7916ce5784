package com.p2p.device;

import com.fenbevel.ceres.whs.Ex_DayTime_t;
import com.p2p.pppp_api.PPPP_APIs;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

/**
 * Stand-in IP camera (the gateway tree's JSW-Camera-0001 items), served by the DeviceHost: a view password
 * to log in, an admin password for the advanced settings, a list of events on channel 0, and a video stream
 * of small JPEG frames it makes at start. Protocol: stubs/README.md, "Camera".
 */
public class CameraDevice implements DeviceHost.Device {
	/** Events per page of an event-list reply (11). */
	static final int PAGE = 5;
	private static final byte[][] FRAMES = frames();

	public volatile String viewPwd, adminPwd;
	/** The times (ms, whole seconds) of the events on channel 0. */
	public final List<Long> events = new CopyOnWriteArrayList<Long>();
	/** The logged-in sessions, and those of them that are sent video. */
	public final Set<PPPP_APIs.Link> sessions = ConcurrentHashMap.newKeySet(), streams = ConcurrentHashMap.newKeySet();
	/** Where the latest playback started (ms); 0 for live video. */
	public volatile long playbackMs = 0;
	/** Answers the wizard's Wi-Fi IO controls (stubs/README.md, "LAN searches"). */
	public volatile CameraWifi wifi = new CameraWifi();
	// the session that passed the admin check holds the advanced settings until it ends
	private volatile PPPP_APIs.Link admin = null;

	public CameraDevice(String viewPwd, String adminPwd, Long... eventTimes) {
		this.viewPwd = viewPwd;
		this.adminPwd = adminPwd;
		events.addAll(Arrays.asList(eventTimes));
	}

	/** The cameras DeviceHost.main serves (stubs/README.md). */
	public static void addDemoCameras(DeviceHost host) {
		long now = System.currentTimeMillis() / 1000 * 1000;
		host.register("JSWC-000001-CAMAA", new CameraDevice("123456", "admin", now - 7200000, now - 3600000, now - 600000));
		host.register("AHCM-000002-CAMBB", new CameraDevice("123456", "admin", now - 1800000));
	}

	/** The camera restarts: every session ends. */
	public void dropSessions() {
		for (PPPP_APIs.Link link : sessions) {
			link.close();
		}
	}

	public void serve(final PPPP_APIs.Link link) throws IOException {
		int[] type = new int[1];
		byte[] data = read(link, type);
		boolean ok = data != null && type[0] == 0 && new String(data).equals(viewPwd);
		reply(link, 0, new byte[] { (byte) (ok ? 0 : 1) });
		if (!ok) {
			return;
		}
		sessions.add(link);
		new Thread(() -> video(link), "camera-video").start();
		try {
			while ((data = read(link, type)) != null) {
				answer(link, type[0], data);
			}
		} finally {
			sessions.remove(link);
			streams.remove(link);
			if (admin == link) {
				admin = null;
			}
		}
	}

	private void answer(PPPP_APIs.Link link, int type, byte[] data) throws IOException {
		switch (type) {
		case 1: // start video: channel (4), 1 live or 2 playback (4), playback day-time (8)
			playbackMs = data[4] == 2 ? time(data, 8) : 0;
			streams.add(link);
			break;
		case 2: // stop video
			streams.remove(link);
			break;
		case 10:
			listEvents(link, data);
			break;
		case 108: // remove an event: channel (4), day-time (8), event, count
			reply(link, 109, new byte[] { (byte) (events.remove(Long.valueOf(time(data, 4))) ? 0 : 1) });
			break;
		case 47: // admin check: the password, zero-filled
			boolean locked = admin != null && admin != link;
			boolean right = !locked && string(data).equals(adminPwd);
			if (right) {
				admin = link;
			}
			reply(link, 48, new byte[] { (byte) (right ? 0 : 1), (byte) (locked ? 1 : 0) });
			break;
		case 21: // new security code (view password), zero-filled; after the admin check only
		case 49: // new admin password, likewise
			if (admin == link && type == 21) {
				viewPwd = string(data);
			} else if (admin == link) {
				adminPwd = string(data);
			}
			reply(link, type + 1, new byte[] { (byte) (admin == link ? 0 : 1) });
			break;
		default:
			byte[] r = wifi.answer(type, data);
			if (r != null) {
				reply(link, type + 1, r);
			}
		}
	}

	// request: channel (4), start and end day-times (8 each), event, status, reserved (2)
	private void listEvents(PPPP_APIs.Link link, byte[] req) throws IOException {
		long start = time(req, 4), end = time(req, 12);
		List<Long> found = new ArrayList<Long>();
		for (long t : events) {
			if (req[0] == 0 && t >= start && t <= end) {
				found.add(t);
			}
		}
		int pages = Math.max(1, (found.size() + PAGE - 1) / PAGE);
		for (int p = 0; p < pages; p++) {
			int n = Math.min(PAGE, found.size() - p * PAGE);
			ByteBuffer r = ByteBuffer.allocate(12 + 12 * n).order(ByteOrder.LITTLE_ENDIAN);
			r.putInt(req[0]).putInt(found.size()).put((byte) p).put((byte) pages).put((byte) n).put((byte) 1);
			for (int i = 0; i < n; i++) {
				Ex_DayTime_t.put(r.array(), 12 + 12 * i, found.get(p * PAGE + i));
				r.put(12 + 12 * i + 8, (byte) 1); // event 1 (motion), status 0
			}
			reply(link, 11, r.array());
		}
	}

	private void video(PPPP_APIs.Link link) {
		try {
			for (int n = 0; !link.isClosed(); n++) {
				if (streams.contains(link)) {
					byte[] frame = FRAMES[n % FRAMES.length];
					link.write(1, frame, frame.length);
				}
				Thread.sleep(100);
			}
		} catch (IOException | InterruptedException e) {
			// the session is over
		}
	}

	// IO control: type (4, little-endian), size (4), data; null once the session ends
	private static byte[] read(PPPP_APIs.Link link, int[] type) {
		byte[] hdr = new byte[8];
		if (link.readFully(0, hdr, 8, 0) < 8) {
			return null;
		}
		ByteBuffer b = ByteBuffer.wrap(hdr).order(ByteOrder.LITTLE_ENDIAN);
		type[0] = b.getInt();
		byte[] data = new byte[b.getInt()];
		return link.readFully(0, data, data.length, 0) < data.length ? null : data;
	}

	private static void reply(PPPP_APIs.Link link, int type, byte[] data) throws IOException {
		ByteBuffer b = ByteBuffer.allocate(8 + data.length).order(ByteOrder.LITTLE_ENDIAN);
		b.putInt(type).putInt(data.length).put(data);
		link.write(0, b.array(), b.capacity());
	}

	private static long time(byte[] data, int from) {
		Ex_DayTime_t t = new Ex_DayTime_t(Arrays.copyOfRange(data, from, from + 8));
		t.month--;
		return t.getTimeInMillis(true);
	}

	// up to the first zero, at most 32 bytes
	private static String string(byte[] data) {
		int n = 0;
		while (n < data.length && n < 32 && data[n] != 0) {
			n++;
		}
		return new String(data, 0, n);
	}

	// 3 frames of 64x48 moving stripes, each as sent: its size (4 bytes, little-endian), then the JPEG
	private static byte[][] frames() {
		byte[][] frames = new byte[3][];
		for (int f = 0; f < frames.length; f++) {
			BufferedImage img = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
			for (int x = 0; x < 64; x++) {
				for (int y = 0; y < 48; y++) {
					img.setRGB(x, y, (x + y + 5 * f) / 8 % 2 == 0 ? 0xffffff : 0x3060a0);
				}
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try {
				out.write(new byte[4]);
				ImageIO.write(img, "jpg", out);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			frames[f] = out.toByteArray();
			ByteBuffer.wrap(frames[f]).order(ByteOrder.LITTLE_ENDIAN).putInt(frames[f].length - 4);
		}
		return frames;
	}
}
