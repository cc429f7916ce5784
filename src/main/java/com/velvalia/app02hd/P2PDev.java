/*
 * Runs one camera connection on a worker thread. startConn starts conn, which logs in, stores the
 * handle, then reads IO control replies until the session fails. startAV queues a video request
 * that sendAV sends once logged in, and sending it starts a separate video thread that reads
 * frames. Each worker checks that it is still the current one (mConnThread, mVideoThread) and
 * quits when it is not, so stopConn and stopAV end workers just by clearing those fields. States
 * go to the AV listeners through report, and IO replies go to the IO listeners, both from worker
 * threads.
 */
package com.velvalia.app02hd;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.fenbevel.ceres.whs.Ex_DayTime_t;
import com.fenbevel.ceres.whs.WHS;
import com.p2p.pppp_api.PPPP_APIs;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An IP camera reached through PPPP by its DID. The session logs in with the view password, carries IO
 * controls on channel 0 and JPEG frames on channel 1 (protocol: stubs/README.md, "Camera"). States go to
 * the IAVListeners as updateAVInfo codes: 5001 connecting, 5003 wrong DID, 5004 wrong password, 5005
 * connect failed, 5006 session lost, 5007 connected.
 */
public class P2PDev {
	public static boolean ms_bNetworkAvailable = false;
	/**
	 * Empty strings rather than null, so getBytes and thread names work before the fields are set.
	 */
	public String dev_id1 = "", view_pwd = "", cam_name = "", cam_seat = "";
	public boolean m_bEnterLiveView = false;
	/**
	 * The last state code reported; 0 before any report and after stopConn.
	 */
	public volatile int m_nConnInfo = 0;

	private static final byte CH_IOCTRL = 0, CH_VIDEO = 1;
	private static final int IOCTRL_LOGIN = 0, IOCTRL_START_VIDEO = 1, IOCTRL_STOP_VIDEO = 2;
	/**
	 * Copy-on-write lists, so listeners can register or leave on the UI thread while worker
	 * threads loop over them.
	 */
	private final CopyOnWriteArrayList<IAVListener> mAVListeners = new CopyOnWriteArrayList<IAVListener>();
	private final CopyOnWriteArrayList<IRecvIOCtrlListener> mIOListeners = new CopyOnWriteArrayList<IRecvIOCtrlListener>();
	private volatile Thread mVideoThread = null;
	// held while a frame (its size, then its JPEG) is read, so no video thread reads inside another's frame
	private final Object mVideoLock = new Object();
	// the worker making and reading the session; the session handle once logged in, else -1
	private volatile Thread mConnThread = null;
	private volatile int mHandle = -1;
	/**
	 * Set by startGetOnePicFromRealStream, so the video thread stops the stream after the first
	 * frame.
	 */
	private volatile boolean mOnePic = false;
	// a start of video not yet sent: startAV before the login is sent once logged in
	private volatile byte[] mPendingAV = null;

	public static void initAll() {
		PPPP_APIs.PPPP_Initialize(null);
	}

	/** The DID is kept whole as the device tree gives it: nothing to assemble. */
	public void assembleUID() {
	}

	/** The camera's mode: always 0 here, reached through P2P (WHS skips the admin password dialog for 2). */
	public int getDevMode() {
		return 0;
	}

	public void regAVListener(IAVListener l) {
		mAVListeners.addIfAbsent(l);
	}

	public void unregAVListener(IAVListener l) {
		mAVListeners.remove(l);
	}

	public void regRecvIOCtrlListener(IRecvIOCtrlListener l) {
		mIOListeners.addIfAbsent(l);
	}

	public void unregRecvIOCtrlListener(IRecvIOCtrlListener l) {
		mIOListeners.remove(l);
	}

	/** True once logged in, until the session ends. */
	public boolean isConnected() {
		return mHandle >= 0;
	}

	/** 0 when the camera can be viewed (logged in). */
	public int isVelvaLiaCanView() {
		return isConnected() ? 0 : -1;
	}

	/** The text of a state code (WHS.infoCode2Str), null for a code the page is not told of. */
	public String getP2PDevStateStr(int codeInfo, int errCode) {
		String str = WHS.infoCode2Str(WHS.main_global_context, codeInfo);
		return str.length() == 0 ? null : str;
	}

	/** Connects after delayMs on a worker thread, unless a connection is already made or being made. */
	public synchronized void startConn(final int delayMs) {
		// A call while a worker exists does nothing; stopConn clears the field, so the next call
		// can start again.
		if (mConnThread != null) {
			return;
		}
		mConnThread = new Thread(new Runnable() {
			public void run() {
				conn(delayMs);
			}
		}, "p2pdev-" + dev_id1);
		mConnThread.start();
	}

	/** Ends the session; the flag (session already lost) changes nothing here. */
	public synchronized void stopConn(boolean bLost) {
		// Clearing the fields tells both workers they are no longer current, and they quit at
		// their next check.
		mConnThread = null;
		mVideoThread = null;
		if (mHandle >= 0) {
			PPPP_APIs.PPPP_Close(mHandle);
		}
		mHandle = -1;
		m_nConnInfo = 0;
	}

	private void conn(int delayMs) {
		Thread me = Thread.currentThread();
		try {
			// The delay comes first, so if stopConn runs during it the worker finds mConnThread
			// changed and quits without connecting.
			Thread.sleep(delayMs);
		} catch (InterruptedException e) {
			return;
		}
		if (mConnThread != me) {
			return;
		}
		report(5001, 0);
		int h = PPPP_APIs.PPPP_Connect(dev_id1, (byte) 0, 0);
		if (h < 0) {
			// An invalid DID reports 5003 and any other connect error 5005, with the PPPP code as
			// errCode.
			end(me, h == PPPP_APIs.ERROR_PPPP_INVALID_ID ? 5003 : 5005, h, h);
			return;
		}
		byte[] pwd = view_pwd.getBytes();
		write(h, IOCTRL_LOGIN, pwd, pwd.length);
		// the login reply: type, size 1, result (0 logged in, else wrong password)
		byte[] login = new byte[9];
		int ret = read(h, CH_IOCTRL, login, 5000);
		// A read error or timeout reports 5005; a reply with a non-zero result reports 5004.
		if (ret != 0 || login[8] != 0) {
			end(me, ret == 0 ? 5004 : 5005, ret, h);
			return;
		}
		// Checked under the same lock stopConn holds, so a stop during login closes this handle
		// instead of leaving it stored.
		synchronized (this) {
			if (mConnThread != me) {
				PPPP_APIs.PPPP_Close(h);
				return;
			}
			mHandle = h;
		}
		report(5007, 0);
		// Sends a startAV that was made before the login.
		sendAV();
		byte[] hdr = new byte[8];
		// Polls for replies in 1 s steps. Header bytes 0-3 are the type and bytes 4-7 the payload
		// size, both little-endian.
		while ((ret = read(h, CH_IOCTRL, hdr, 1000)) == 0 || ret == PPPP_APIs.ERROR_PPPP_TIME_OUT) {
			if (ret != 0) {
				continue;
			}
			byte[] data = new byte[Packet.byteArrayToInt_Little(hdr, 4)];
			// A failed payload read ends the session as lost.
			if (read(h, CH_IOCTRL, data, 5000) != 0) {
				break;
			}
			for (IRecvIOCtrlListener l : mIOListeners) {
				l.onRecvIOCtrlData(Packet.byteArrayToInt_Little(hdr, 0), this, data);
			}
		}
		// Any exit from the loop reports 5006, unless stopConn has already replaced this worker.
		end(me, 5006, ret, h);
	}

	/** A worker's session ended: reported unless stopConn ended it. */
	private void end(Thread me, int codeInfo, int errCode, int h) {
		// On a connect failure h is the negative error code, so there is nothing to close.
		if (h >= 0) {
			PPPP_APIs.PPPP_Close(h);
		}
		synchronized (this) {
			if (mConnThread != me) {
				return;
			}
			mHandle = -1;
		}
		report(codeInfo, errCode);
		// Cleared only after the report, so a startConn called by a listener during the report
		// returns without connecting; a later call starts anew.
		synchronized (this) {
			if (mConnThread == me) {
				mConnThread = null;
			}
		}
	}

	private void report(int codeInfo, int errCode) {
		// Stored before the listeners run, so they can read the new state from m_nConnInfo.
		m_nConnInfo = codeInfo;
		for (IAVListener l : mAVListeners) {
			l.updateAVInfo(codeInfo, this, errCode, 0);
		}
	}

	private static int write(int h, int type, byte[] data, int len) {
		// Frame: type (4 bytes) and len (4 bytes), little-endian, then len bytes of data; type 1
		// with 16 bytes makes a 24-byte write.
		ByteBuffer b = ByteBuffer.allocate(8 + len).order(ByteOrder.LITTLE_ENDIAN);
		b.putInt(type).putInt(len).put(data, 0, len);
		return PPPP_APIs.PPPP_Write(h, CH_IOCTRL, b.array(), 8 + len);
	}

	private static int read(int h, byte channel, byte[] buf, int timeoutMs) {
		return PPPP_APIs.PPPP_Read(h, channel, buf, new int[] { buf.length }, timeoutMs);
	}

	/** Sends an IO control; the count sent, or negative when not sent. Replies go to the IRecvIOCtrlListeners. */
	public int sendIOCtrl_outer(int type, byte[] data, int len) {
		int h = mHandle;
		// Reads the handle once, so the check and the write use the same value even if stopConn
		// resets the field between them.
		return h < 0 ? PPPP_APIs.ERROR_PPPP_INVALID_SESSION_HANDLE : write(h, type, data, len);
	}

	/** Starts video: nType 1 live, 2 played back from nTimeSec (UTC seconds), of channel nChannel. */
	public void startAV(int nType, int nChannel, int nTimeSec) {
		byte[] req = new byte[16];
		// Bytes 0 and 4 hold the low bytes of the channel and the type; the rest stay 0 for live
		// video.
		req[0] = (byte) nChannel;
		req[4] = (byte) nType;
		if (nType == 2) {
			// Seconds go back to ms for put, which writes them as local time.
			Ex_DayTime_t.put(req, 8, nTimeSec * 1000L);
		}
		// A new start cancels a pending one-picture request; startGetOnePicFromRealStream sets the
		// flag again after this call.
		mOnePic = false;
		// Kept pending, so a start made before the login is sent once conn reaches sendAV.
		mPendingAV = req;
		sendAV();
	}

	// sends the pending start of video if logged in, then reads the frames
	private synchronized void sendAV() {
		// Read once and handed to the video thread, which keeps reading this handle.
		final int h = mHandle;
		byte[] req = mPendingAV;
		// When not logged in, the send fails and the request stays pending.
		if (req == null || sendIOCtrl_outer(IOCTRL_START_VIDEO, req, req.length) < 0) {
			return;
		}
		mPendingAV = null;
		Thread t = new Thread(new Runnable() {
			public void run() {
				video(Thread.currentThread(), h);
			}
		}, "p2pdev-video-" + dev_id1);
		// Replacing mVideoThread makes any older video thread quit at its next loop check.
		mVideoThread = t;
		t.start();
	}

	public void stopAV() {
		// Clearing the field stops the video thread at its next check; the stop request is sent
		// only when a session exists.
		mVideoThread = null;
		mPendingAV = null;
		sendIOCtrl_outer(IOCTRL_STOP_VIDEO, new byte[0], 0);
	}

	/** Hands one frame of the live stream to the IAVListeners, then stops the stream. */
	public void startGetOnePicFromRealStream() {
		startAV(1, 0, 0);
		// Set after startAV, because startAV clears it.
		mOnePic = true;
	}

	// each frame: its size (4 bytes, little-endian), then the JPEG
	private void video(Thread me, int h) {
		byte[] size = new byte[4];
		while (mVideoThread == me) {
			byte[] jpeg;
			// The lock keeps an older video thread that is finishing its frame from reading inside
			// a newer thread's frame on the same channel.
			synchronized (mVideoLock) {
				int ret = read(h, CH_VIDEO, size, 1000);
				if (ret == PPPP_APIs.ERROR_PPPP_TIME_OUT) {
					// A timeout goes back to the mVideoThread check, so a stop ends the thread
					// within about a second.
					continue;
				}
				if (ret != 0) {
					break;
				}
				// The size field sets the buffer: bytes 00 10 00 00 give 4096.
				jpeg = new byte[Packet.byteArrayToInt_Little(size, 0)];
				if (read(h, CH_VIDEO, jpeg, 5000) != 0) {
					break;
				}
			}
			// Decoded outside the lock. decodeByteArray returns null for bytes that are no image,
			// and that null is still handed to the listeners.
			Bitmap bmp = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
			for (IAVListener l : mAVListeners) {
				l.updateVFrame(bmp, this);
			}
			// In one-picture mode the stream stops after one frame has been handed out; stopAV
			// also ends this loop.
			if (mOnePic) {
				mOnePic = false;
				stopAV();
			}
		}
	}

	/** The cameras here send no sound: there is no audio to start or stop. */
	public void audioStart() {
	}

	public void audioStop() {
	}
}
