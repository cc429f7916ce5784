package com.p2p.device;

import com.p2p.pppp_api.PPPP_APIs;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in device host: the devices (gateway, cameras) that the PPPP stand-in reaches by DID over TCP. Each
 * connection names a DID; the host answers 0 and hands the session to that device, or 1 for an unknown DID.
 * Run alone: java com.p2p.device.DeviceHost PORT (see stubs/README.md).
 */
public class DeviceHost {
	/** A device: serves one session until it ends. */
	public interface Device {
		void serve(PPPP_APIs.Link link) throws IOException;
	}

	private final Map<String, Device> devices = new ConcurrentHashMap<String, Device>();
	private final ServerSocket server;

	public DeviceHost(int port) throws IOException {
		server = new ServerSocket(port, 50, InetAddress.getByName(System.getProperty("device.host", "127.0.0.1")));
	}

	public void register(String did, Device device) {
		devices.put(did, device);
	}

	public int port() {
		return server.getLocalPort();
	}

	public DeviceHost start() {
		Thread t = new Thread(new Runnable() {
			public void run() {
				while (!server.isClosed()) {
					try {
						handle(server.accept());
					} catch (IOException e) {
						// closed
					}
				}
			}
		}, "device-host");
		t.setDaemon(true);
		t.start();
		return this;
	}

	private void handle(final Socket s) {
		new Thread(new Runnable() {
			public void run() {
				try {
					Device device = devices.get(new DataInputStream(s.getInputStream()).readUTF());
					s.getOutputStream().write(device == null ? 1 : 0);
					if (device == null) {
						s.close();
						return;
					}
					PPPP_APIs.Link link = new PPPP_APIs.Link(s);
					try {
						device.serve(link);
					} finally {
						link.close();
					}
				} catch (IOException e) {
					try {
						s.close();
					} catch (IOException ignored) {
					}
				}
			}
		}, "device-session").start();
	}

	public void stop() throws IOException {
		server.close();
	}

	public static void main(String[] args) throws IOException, InterruptedException {
		DeviceHost host = new DeviceHost(Integer.parseInt(args[0]));
		host.start();
		GatewayDevice.on(host, "stubs/gateway.json");
		CameraDevice.addDemoCameras(host);
		LanSearchResponder.start(System.getProperty("lan.gateways"), System.getProperty("lan.cameras"));
		System.out.println("device host on port " + host.port());
		Thread.currentThread().join(); // the host's threads are daemons: serve until killed
	}
}
