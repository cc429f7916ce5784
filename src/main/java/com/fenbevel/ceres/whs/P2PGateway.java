/*
 * Drives one alarm gateway for WHS. start_to_connect opens the session, then do_loop logs in and
 * listens for pushes, and the request-style calls share sendAndWaitReply, which is synchronized so
 * only one request at a time waits for its reply on channel 0. Every outcome reaches WHS as a
 * message posted to the handler given at construction, usually with the DID as obj so WHS can tell
 * gateways apart. The calls must come in order: connect, then do_loop, then the other requests,
 * because they all use mSession, which stays -1 until the connection succeeds.
 */
package com.fenbevel.ceres.whs;

import android.os.Handler;

import com.p2p.pppp_api.PPPP_APIs;

import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The alarm gateway over a PPPP session to its DID. Frames are a 4-byte little-endian header (command in
 * the top 12 bits, payload length in the low 20) and the payload. Requests and their replies go on
 * channel 0 and the gateway's pushes come on channel 1, so a push never takes a reply's place; channel 2
 * carries the firmware upgrade. Wire format: stubs/README.md (the gateway).
 */
public class P2PGateway {
	private static final byte CH_REQUEST = 0, CH_PUSH = 1, CH_FIRMWARE = 2;
	/**
	 * The command sits in the header's top 12 bits, which is why frame shifts it left by 20 and
	 * readers shift right by 20.
	 */
	static final int CMD_LOGIN = 0x100, CMD_JSON = 0x110, PUSH_NEXTACTION = 0x130, CMD_UPGRADE = 0x140, CMD_START_UPGRADE = 0x142;
	/**
	 * Used for every reply read; pushes are polled in 1000 ms steps instead.
	 */
	private static final int REPLY_TIMEOUT_MS = 5000;

	public String mGatewayDID, mGatewayPassword;
	public boolean isAuth = false, isConnected = false;
	private final Handler mHandler;
	private final String mInitString;
	/**
	 * -1 until start_to_connect succeeds, and again after disconnect; volatile because the connect
	 * thread sets it.
	 */
	private volatile int mSession = -1;
	/**
	 * The last PPPP result of sendAndWaitReply, kept so do_loop can post the login failure's code.
	 */
	private int mError;

	public P2PGateway(Handler h, String initString, String did, String password) {
		mHandler = h;
		mInitString = initString;
		mGatewayDID = did;
		mGatewayPassword = password;
	}

	private void post(int what, int arg1, Object obj) {
		// Results are delivered on the handler's thread, so WHS handles every gateway outcome
		// there.
		mHandler.obtainMessage(what, arg1, 0, obj).sendToTarget();
	}

	/**
	 * Opens the session off the UI thread, then posts MSG_CONNECT_SUCCEED with the DID, or MSG_CONNECT_FAILED with
	 * the error code and the DID.
	 */
	public void start_to_connect() {
		new Thread(new Runnable() {
			public void run() {
				// Initializes the PPPP library with the init string before each connect.
				PPPP_APIs.PPPP_Initialize(mInitString.getBytes());
				int session = PPPP_APIs.PPPP_Connect(mGatewayDID, (byte) 0, 0);
				// A negative PPPP_Connect result is an error code and is passed as arg1 of the
				// failure message.
				if (session < 0) {
					post(WHS.MSG_CONNECT_FAILED, session, mGatewayDID);
				} else {
					// Set before the success post, so do_loop, which WHS calls next, finds the
					// session.
					mSession = session;
					isConnected = true;
					post(WHS.MSG_CONNECT_SUCCEED, 0, mGatewayDID);
				}
			}
		}).start();
	}

	/**
	 * Logs in with the password (MSG_AUTH_OK; MSG_AUTH_NOTOK with the DID on a wrong one; MSG_CONNECT_FAILED when no
	 * answer comes), then hands on the gateway's pushes (CMD_NEXTACTION, CMD_ITEMSTATUS) until the session ends:
	 * MSG_DISCONNECT_FROM with the DID when the gateway ended it.
	 */
	public void do_loop() {
		// Captured now, so the push loop keeps reading the session it logged in on even if
		// mSession changes later.
		final int session = mSession;
		new Thread(new Runnable() {
			public void run() {
				// The password bytes form the login payload; the reply's first byte is 0 when the
				// password is accepted.
				byte[] reply = request(CMD_LOGIN, mGatewayPassword.getBytes());
				// null means no reply came in time or PPPP failed, and request left that failure's
				// code in mError.
				if (reply == null) {
					post(WHS.MSG_CONNECT_FAILED, mError, mGatewayDID);
					return;
				}
				if (reply[0] != 0) {
					// A wrong password closes the session, so WHS must connect again to retry.
					disconnect();
					post(WHS.MSG_AUTH_NOTOK, 0, mGatewayDID);
					return;
				}
				isAuth = true;
				post(WHS.MSG_AUTH_OK, 0, mGatewayDID);
				byte[] hdr = new byte[4];
				int r;
				// Polls the push channel in 1 s steps: a timeout just loops, and any other error
				// leaves the loop.
				while ((r = read(session, CH_PUSH, hdr, 1000)) == 0 || r == PPPP_APIs.ERROR_PPPP_TIME_OUT) {
					if (r == 0) {
						// Example: header 0x13000020 is command 0x130 (PUSH_NEXTACTION) with 0x20
						// = 32 payload bytes.
						int header = ByteBuffer.wrap(hdr).order(ByteOrder.LITTLE_ENDIAN).getInt();
						byte[] data = new byte[header & 0xFFFFF];
						read(session, CH_PUSH, data, REPLY_TIMEOUT_MS);
						// Every push other than PUSH_NEXTACTION is posted as item status; the
						// payload is AES-decrypted and trimmed first.
						post(header >>> 20 == PUSH_NEXTACTION ? WHS.CMD_NEXTACTION : WHS.CMD_ITEMSTATUS, 0, AESUtils.delTailString(AESUtils.decryptAES(data)));
					}
				}
				// Only a close by the gateway is reported; a local disconnect or any other error
				// ends the thread without a message.
				if (r == PPPP_APIs.ERROR_PPPP_SESSION_CLOSED_REMOTE) {
					isConnected = false;
					isAuth = false;
					post(WHS.MSG_DISCONNECT_FROM, 0, mGatewayDID);
				}
			}
		}).start();
	}

	private static int read(int session, byte channel, byte[] buf, int timeoutMs) {
		// The length array tells PPPP how many bytes to read, which is the whole of buf.
		return PPPP_APIs.PPPP_Read(session, channel, buf, new int[] {buf.length}, timeoutMs);
	}

	private static ByteBuffer frame(int cmd, byte[] payload) {
		ByteBuffer buf = ByteBuffer.allocate(4 + payload.length).order(ByteOrder.LITTLE_ENDIAN);
		// Example: cmd 0x110 with 10 payload bytes gives header 0x1100000A, written low byte
		// first. The payload must stay below 2^20 bytes, or its length runs into the command bits.
		return buf.putInt(cmd << 20 | payload.length).put(payload);
	}

	private byte[] request(int cmd, byte[] payload) {
		ByteBuffer buf = frame(cmd, payload);
		// capacity is header plus payload, so the whole frame is sent.
		return sendAndWaitReply(buf, buf.capacity());
	}

	/** Sends len bytes of buf (header and payload) and returns the reply's payload, or null when none came in time. */
	public synchronized byte[] sendAndWaitReply(ByteBuffer buf, int len) {
		// Copied once, so one exchange uses one session from write to last read.
		int session = mSession;
		byte[] hdr = new byte[4];
		// mError is set at each step, so a caller can tell which step failed.
		mError = PPPP_APIs.PPPP_Write(session, CH_REQUEST, buf.array(), len);
		// A negative write result, or a header read result other than 0, ends the exchange with
		// null.
		if (mError < 0 || (mError = read(session, CH_REQUEST, hdr, REPLY_TIMEOUT_MS)) != 0) {
			return null;
		}
		// The reply header's command bits are dropped; only its 20-bit length is used to size the
		// payload read.
		byte[] data = new byte[ByteBuffer.wrap(hdr).order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xFFFFF];
		return (mError = read(session, CH_REQUEST, data, REPLY_TIMEOUT_MS)) == 0 ? data : null;
	}

	/** A further page of a paged request: the same exchange as sendAndWaitReply. */
	public byte[] loopWaitReply(ByteBuffer buf, int len) {
		return sendAndWaitReply(buf, len);
	}

	public void disconnect() {
		// Resets both flags and sets mSession back to -1, the same state as before
		// start_to_connect.
		isConnected = false;
		isAuth = false;
		PPPP_APIs.PPPP_Close(mSession);
		mSession = -1;
	}

	/** Sends the saveAESKey request off the UI thread and posts the gateway's decrypted reply as MSG_GATEWAY_SAVE_AESKEY_RSP. */
	public void sendUserAesKey(final String json) {
		ask(CMD_JSON, json, WHS.MSG_GATEWAY_SAVE_AESKEY_RSP);
	}

	/** Sends json (AES) as cmd off the UI thread and posts the gateway's decrypted reply as what. */
	private void ask(final int cmd, final String json, final int what) {
		new Thread(new Runnable() {
			public void run() {
				// The JSON is AES-encrypted as the payload. A failed exchange posts nothing, so
				// WHS gets no message of type what.
				byte[] reply = request(cmd, AESUtils.encryptAES(json));
				if (reply != null) {
					post(what, 0, AESUtils.delTailString(AESUtils.decryptAES(reply)));
				}
			}
		}).start();
	}

	/** Offers the gateway the firmware; its answer {"upgrade":"accept"|"reject"} is posted as MSG_SEND_UPGRADECMD_TO_GATEWAY_RSP. */
	public void sendUpgradeRequest(long size, String md5, String version) {
		// quote escapes md5 and version as JSON strings; size goes in as a bare number.
		ask(CMD_UPGRADE, "{\"size\":" + size + ",\"md5\":" + JSONObject.quote(md5) + ",\"version\":" + JSONObject.quote(version) + "}", WHS.MSG_SEND_UPGRADECMD_TO_GATEWAY_RSP);
	}

	/**
	 * Sends the file's bytes on channel 2, then posts MSG_SEND_UPGRADECMD_DOWNLOAD_COMPLETE when the gateway has it
	 * whole (size and MD5), else MSG_SEND_UPGRADECMD_DOWNLOAD_ERROR.
	 */
	public void sendUpgradeFirmware(String path) {
		// Runs on the calling thread and blocks until the file has been written and the answer has
		// been read or has timed out.
		try (InputStream in = new FileInputStream(path)) {
			byte[] buf = new byte[0x10000];
			// Reads 64 KiB at a time; each chunk is written as raw bytes, with no frame header.
			for (int n; (n = in.read(buf)) > 0; ) {
				PPPP_APIs.PPPP_Write(mSession, CH_FIRMWARE, buf, n);
			}
		} catch (IOException e) {
			// a file sent short: the gateway's answer, or none, gives MSG_SEND_UPGRADECMD_DOWNLOAD_ERROR
		}
		// The answer is 5 bytes, and its fifth byte is 0 when the gateway has the whole file.
		byte[] answer = new byte[5];
		post(read(mSession, CH_FIRMWARE, answer, REPLY_TIMEOUT_MS) == 0 && answer[4] == 0 ? WHS.MSG_SEND_UPGRADECMD_DOWNLOAD_COMPLETE : WHS.MSG_SEND_UPGRADECMD_DOWNLOAD_ERROR, 0, null);
	}

	/** Tells the gateway on channel 2 to start the upgrade ("yes") or to drop it ("no"). */
	public void sendStartUpgradeCmd(String yesno) {
		// Framed like a request but sent on channel 2, and no reply is awaited.
		ByteBuffer buf = frame(CMD_START_UPGRADE, yesno.getBytes());
		PPPP_APIs.PPPP_Write(mSession, CH_FIRMWARE, buf.array(), buf.capacity());
	}
}
