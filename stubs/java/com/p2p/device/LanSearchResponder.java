package com.p2p.device;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Socket;

/**
 * Stand-in for the devices' answers to the app's LAN searches (see stubs/README.md, "LAN searches"). Gateways listen
 * on UDP 12000: "search_gateway:<ip>:<port>" makes each one connect by TCP to ip:port and write
 * "did,checksum,password". Cameras listen on UDP 7200: a packet headed "WAI0" gets, from each camera, a 64-byte
 * reply headed "WAI1" with the camera's DID at offset 16. Run it where the app's broadcasts reach it and its own
 * ports are free (a network namespace of its own).
 */
public class LanSearchResponder {
	/** gateways: "did,checksum,password" entries joined by ';'; cameras: DIDs joined by ','; null for none. */
	public static void start(final String gateways, final String cameras) throws IOException {
		if (gateways != null) {
			listen(new DatagramSocket(12000), new Answer() {
				public void to(DatagramSocket s, DatagramPacket p, String text) throws IOException {
					String[] search = text.split(":");
					if (search[0].equals("search_gateway")) {
						for (String gateway : gateways.split(";")) {
							Socket tcp = new Socket(search[1], Integer.parseInt(search[2].trim()));
							OutputStream out = tcp.getOutputStream();
							out.write(gateway.getBytes());
							tcp.close();
						}
					}
				}
			});
		}
		if (cameras != null) {
			listen(new DatagramSocket(7200), new Answer() {
				public void to(DatagramSocket s, DatagramPacket p, String text) throws IOException {
					if (text.startsWith("WAI0")) {
						for (String did : cameras.split(",")) {
							byte[] reply = new byte[64];
							System.arraycopy("WAI1".getBytes(), 0, reply, 0, 4);
							System.arraycopy(did.getBytes(), 0, reply, 16, did.length());
							s.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
						}
					}
				}
			});
		}
	}

	private interface Answer {
		void to(DatagramSocket s, DatagramPacket p, String text) throws IOException;
	}

	private static void listen(final DatagramSocket s, final Answer answer) {
		new Thread(new Runnable() {
			public void run() {
				byte[] buf = new byte[256];
				while (true) {
					DatagramPacket p = new DatagramPacket(buf, buf.length);
					try {
						s.receive(p);
						answer.to(s, p, new String(buf, 0, p.getLength(), "ISO-8859-1"));
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}, "lan-search-responder").start();
	}
}
