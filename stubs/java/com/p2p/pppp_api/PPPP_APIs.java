package com.p2p.pppp_api;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for CS2's native PPPP library: sessions to a device by its DID, carried over TCP to the device
 * host named by the system property pppp.server ("host:port", default 127.0.0.1:32100), with several
 * channels on one session. The init string is taken as it is and not read. Wire format: stubs/README.md.
 */
public class PPPP_APIs {
	public static final int ERROR_PPPP_SUCCESSFUL = 0;
	public static final int ERROR_PPPP_NOT_INITIALIZED = -1;
	public static final int ERROR_PPPP_TIME_OUT = -3;
	public static final int ERROR_PPPP_INVALID_ID = -4;
	public static final int ERROR_PPPP_DEVICE_NOT_ONLINE = -6;
	public static final int ERROR_PPPP_INVALID_SESSION_HANDLE = -11;
	public static final int ERROR_PPPP_SESSION_CLOSED_REMOTE = -12;
	public static final int ERROR_PPPP_SESSION_CLOSED_CALLED = -14;
	public static final int CHANNELS = 8;

	public static int ms_verAPI = PPPP_GetAPIVersion();

	private static volatile boolean initialized = false;
	private static final AtomicInteger nextHandle = new AtomicInteger(1);
	private static final Map<Integer, Session> sessions = new ConcurrentHashMap<Integer, Session>();

	public static int PPPP_GetAPIVersion() {
		return 0x03050000;
	}

	public static int PPPP_Initialize(byte[] initString) {
		initialized = true;
		return ERROR_PPPP_SUCCESSFUL;
	}

	/** A session handle (> 0), or an error code. */
	public static int PPPP_Connect(String did, byte enableLanSearch, int udpPort) {
		if (!initialized) {
			return ERROR_PPPP_NOT_INITIALIZED;
		}
		String[] server = System.getProperty("pppp.server", "127.0.0.1:32100").split(":");
		Socket s = new Socket();
		try {
			s.connect(new InetSocketAddress(server[0], Integer.parseInt(server[1])), 3000);
			DataOutputStream out = new DataOutputStream(s.getOutputStream());
			out.writeUTF(did);
			out.flush();
			int answer = s.getInputStream().read();
			if (answer != 0) {
				s.close();
				return answer < 0 ? ERROR_PPPP_DEVICE_NOT_ONLINE : ERROR_PPPP_INVALID_ID;
			}
			int handle = nextHandle.getAndIncrement();
			sessions.put(handle, new Session(s));
			return handle;
		} catch (IOException e) {
			try {
				s.close();
			} catch (IOException ignored) {
			}
			return ERROR_PPPP_DEVICE_NOT_ONLINE;
		}
	}

	public static int PPPP_Close(int handle) {
		Session session = sessions.remove(handle);
		if (session == null) {
			return ERROR_PPPP_INVALID_SESSION_HANDLE;
		}
		session.close(ERROR_PPPP_SESSION_CLOSED_CALLED);
		return ERROR_PPPP_SUCCESSFUL;
	}

	/** The count of bytes written, or an error code. */
	public static int PPPP_Write(int handle, byte channel, byte[] data, int size) {
		Session session = sessions.get(handle);
		if (session == null) {
			return ERROR_PPPP_INVALID_SESSION_HANDLE;
		}
		if (session.closed != 0) {
			return session.closed;
		}
		try {
			session.link.write(channel, data, size);
			return size;
		} catch (IOException e) {
			session.close(ERROR_PPPP_SESSION_CLOSED_REMOTE);
			return ERROR_PPPP_SESSION_CLOSED_REMOTE;
		}
	}

	/**
	 * Reads size[0] bytes of the channel into buf within timeoutMs; size[0] then holds the count read. Returns
	 * 0, ERROR_PPPP_TIME_OUT when fewer came in time, or the session's closing code.
	 */
	public static int PPPP_Read(int handle, byte channel, byte[] buf, int[] size, int timeoutMs) {
		Session session = sessions.get(handle);
		if (session == null) {
			return ERROR_PPPP_INVALID_SESSION_HANDLE;
		}
		int want = size[0];
		size[0] = session.link.readFully(channel, buf, want, timeoutMs);
		if (size[0] == want) {
			return ERROR_PPPP_SUCCESSFUL;
		}
		return session.closed != 0 ? session.closed : ERROR_PPPP_TIME_OUT;
	}

	private static class Session {
		final Link link;
		volatile int closed = 0;

		Session(Socket s) throws IOException {
			link = new Link(s) {
				@Override
				void onClosed() {
					if (closed == 0) {
						closed = ERROR_PPPP_SESSION_CLOSED_REMOTE;
					}
				}
			};
		}

		void close(int code) {
			if (closed == 0) {
				closed = code;
			}
			link.close();
		}
	}

	/**
	 * One TCP connection carrying the channels of a session, for both ends: each frame is the channel (1 byte),
	 * the length (4 bytes, big-endian) and the data; a reader thread keeps each channel's bytes until read.
	 */
	public static class Link {
		private final ByteArrayOutputStream[] pending = new ByteArrayOutputStream[CHANNELS];
		private final Socket socket;
		private final DataOutputStream out;
		private volatile boolean closed = false;

		public Link(Socket s) throws IOException {
			socket = s;
			out = new DataOutputStream(s.getOutputStream());
			for (int i = 0; i < CHANNELS; i++) {
				pending[i] = new ByteArrayOutputStream();
			}
			final DataInputStream din = new DataInputStream(s.getInputStream());
			Thread reader = new Thread(new Runnable() {
				public void run() {
					try {
						while (true) {
							int ch = din.readUnsignedByte();
							byte[] data = new byte[din.readInt()];
							din.readFully(data);
							synchronized (Link.this) {
								pending[ch].write(data);
								Link.this.notifyAll();
							}
						}
					} catch (IOException e) {
						close();
					}
				}
			}, "pppp-link");
			reader.setDaemon(true);
			reader.start();
		}

		public void write(int channel, byte[] data, int size) throws IOException {
			synchronized (out) {
				out.writeByte(channel);
				out.writeInt(size);
				out.write(data, 0, size);
				out.flush();
			}
		}

		/** Reads len bytes of the channel into buf, waiting up to timeoutMs (0: no limit); the count read. */
		public synchronized int readFully(int channel, byte[] buf, int len, long timeoutMs) {
			long end = timeoutMs > 0 ? System.currentTimeMillis() + timeoutMs : Long.MAX_VALUE;
			try {
				while (pending[channel].size() < len && !closed && System.currentTimeMillis() < end) {
					wait(Math.max(1, Math.min(end - System.currentTimeMillis(), 1000)));
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			byte[] all = pending[channel].toByteArray();
			int n = Math.min(len, all.length);
			System.arraycopy(all, 0, buf, 0, n);
			pending[channel].reset();
			pending[channel].write(all, n, all.length - n);
			return n;
		}

		void onClosed() {
		}

		public void close() {
			try {
				socket.close();
			} catch (IOException ignored) {
			}
			synchronized (this) {
				closed = true;
				notifyAll();
			}
			onClosed();
		}

		public boolean isClosed() {
			return closed;
		}
	}
}
