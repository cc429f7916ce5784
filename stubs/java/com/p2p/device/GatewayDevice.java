package com.p2p.device;

import com.fenbevel.ceres.whs.AESUtils;
import com.p2p.pppp_api.PPPP_APIs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the alarm gateway, a device of DeviceHost: it checks the app's login against its password,
 * decrypts the app's AES requests and answers them from a state file (stubs/gateway.json), pushes a
 * next action or an item status, and takes a firmware upgrade. DeviceHost.main serves it. Wire format:
 * stubs/README.md.
 */
public class GatewayDevice implements DeviceHost.Device {
	public static final int LOGIN = 0x100, JSON = 0x110, TREE = 0x120, NEXT_ACTION = 0x130, ITEM_STATUS = 0x131;
	public static final int UPGRADE = 0x140, FIRMWARE = 0x141;

	/** Test hooks: while rejectUpgrade is set, upgrade requests are rejected; the app's start answers ("yes"/"no") in order. */
	public volatile boolean rejectUpgrade = false;
	public final BlockingQueue<String> startAnswers = new LinkedBlockingQueue<String>();

	public String did, password;
	private final String file;
	private JSONObject state;
	private String key;
	private int page = 0;
	private volatile PPPP_APIs.Link pushLink;
	private volatile String pushKey;
	private volatile int fault = 0;

	/** A gateway with the state of file, served by host under its DID. */
	public static GatewayDevice on(DeviceHost host, String file) throws IOException {
		GatewayDevice gw = new GatewayDevice(file);
		host.register(gw.did, gw);
		return gw;
	}

	GatewayDevice(String file) throws IOException {
		this.file = file;
		load();
	}

	private synchronized void load() throws IOException {
		try {
			state = new JSONObject(new String(Files.readAllBytes(Paths.get(file)), "UTF-8"));
			did = state.getString("did");
			password = state.getString("password");
			key = AESUtils.AES_KEY_DEFAULT;
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	/** From now on devicejsontree answers tree. */
	public synchronized void tree(JSONObject tree) throws JSONException {
		state.put("devicejsontree", tree);
	}

	/** The session's key is the one saved when it began: a saveAESKey takes effect from the next session. */
	public void serve(PPPP_APIs.Link link) throws IOException {
		String sessionKey = key;
		byte[] hdr = new byte[4];
		while (link.readFully(0, hdr, 4, 0) == 4) {
			int header = ByteBuffer.wrap(hdr).order(ByteOrder.LITTLE_ENDIAN).getInt();
			byte[] data = new byte[header & 0xFFFFF];
			link.readFully(0, data, data.length, 0);
			int cmd = header >>> 20;
			if (cmd == LOGIN) {
				boolean ok = password.equals(new String(data, "UTF-8"));
				send(link, 0, LOGIN, new byte[] {(byte) (ok ? 0 : 1)});
				if (!ok) {
					return;
				}
				pushLink = link;
				pushKey = sessionKey;
			} else if (cmd == UPGRADE) {
				upgrade(link, plain(crypt(Cipher.DECRYPT_MODE, data, sessionKey)));
				send(link, 0, cmd, encrypt("{\"upgrade\":\"" + (rejectUpgrade ? "reject" : "accept") + "\"}", sessionKey));
			} else if (fault == 0) {
				String json = cmd == TREE ? "{\"method\":\"devicejsontree\"}" : plain(crypt(Cipher.DECRYPT_MODE, data, sessionKey));
				send(link, 0, cmd, encrypt(answer(json), sessionKey));
			} else {
				if (fault == 1) {
					send(link, 0, cmd, new byte[5]);
				}
				fault = 0;
			}
		}
	}

	private synchronized String answer(String request) throws IOException {
		try {
			JSONObject req = new JSONObject(request);
			String method = req.optString("method");
			JSONObject param = req.optJSONObject("param");
			Object result = state.opt(method);
			if (method.equals("removeItem")) {
				result = state.getJSONObject("devicejsontree").getJSONObject("item").remove(param.getString("id"));
			} else if (method.equals("saveAESKey")) {
				key = param.getString("aeskey");
				result = new JSONObject().put("saved", "yes").put("aeskey", key);
			} else if (method.equals("resetfactory")) {
				load();
			} else if (method.equals("getEventListMix")) {
				JSONArray pages = (JSONArray) result;
				result = page < pages.length() ? pages.get(page++) : new JSONArray();
				page = ((JSONArray) result).length() == 0 ? 0 : page;
			}
			if (result == null) {
				result = new JSONObject().put("result", "success");
			}
			return new JSONObject().put("callid", req.optString("callid")).put("method", method).put("result", result).toString();
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	/**
	 * Unless it rejects, takes the firmware of the request {"size","md5"} on channel 2 (its bytes as they are),
	 * answers FIRMWARE with 0 when size and MD5 match (1 when not), then keeps the app's start answer.
	 */
	private void upgrade(final PPPP_APIs.Link link, final String request) {
		if (rejectUpgrade) {
			return;
		}
		new Thread(new Runnable() {
			public void run() {
				try {
					JSONObject req = new JSONObject(request);
					byte[] fw = new byte[req.getInt("size")], hdr = new byte[4];
					boolean whole = link.readFully(2, fw, fw.length, 10000) == fw.length
							&& String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(fw))).equals(req.getString("md5"));
					send(link, 2, FIRMWARE, new byte[] {(byte) (whole ? 0 : 1)});
					if (link.readFully(2, hdr, 4, 0) == 4) {
						byte[] answer = new byte[ByteBuffer.wrap(hdr).order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xFFFFF];
						link.readFully(2, answer, answer.length, 0);
						startAnswers.add(new String(answer, "UTF-8"));
					}
				} catch (JSONException | IOException | GeneralSecurityException e) {
					// the session or the request broke off: no upgrade
				}
			}
		}, "gateway-upgrade").start();
	}

	/** Pushes a sensor's next action (NEXT_ACTION) or an item status (ITEM_STATUS) to the last session logged in. */
	public void push(int cmd, String json) throws IOException {
		send(pushLink, 1, cmd, encrypt(json, pushKey));
	}

	/** Ends the last session logged in, as a gateway that goes away. */
	public void drop() {
		pushLink.close();
	}

	/** The next request gets a reply of 5 bytes (garbled) or none at all. */
	public void failNextReply(boolean garbled) {
		fault = garbled ? 1 : 2;
	}

	private static void send(PPPP_APIs.Link link, int channel, int cmd, byte[] payload) throws IOException {
		ByteBuffer buf = ByteBuffer.allocate(4 + payload.length).order(ByteOrder.LITTLE_ENDIAN);
		buf.putInt(cmd << 20 | payload.length).put(payload);
		link.write(channel, buf.array(), buf.capacity());
	}

	/** The app's padding (AESUtils' tail strings up to a whole block), then AES-128 ECB. */
	private static byte[] encrypt(String json, String key) throws IOException {
		int tail = json.getBytes("UTF-8").length % 16;
		return crypt(Cipher.ENCRYPT_MODE, (tail == 0 ? json : json + AESUtils.getTailStr(16 - tail)).getBytes("UTF-8"), key);
	}

	/** The JSON text without the padding after its last closing bracket. */
	private static String plain(byte[] data) throws IOException {
		String s = new String(data, "UTF-8");
		return s.substring(0, Math.max(s.lastIndexOf('}'), s.lastIndexOf(']')) + 1);
	}

	private static byte[] crypt(int mode, byte[] data, String key) throws IOException {
		try {
			Cipher c = Cipher.getInstance("AES/ECB/NoPadding");
			c.init(mode, new SecretKeySpec(key.getBytes("UTF-8"), "AES"));
			return c.doFinal(data);
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}
}
