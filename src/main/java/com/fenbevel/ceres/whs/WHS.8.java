package com.fenbevel.ceres.whs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.torriza.connect.R;
import com.p2p.extend.Ex_IOCTRLListEventReq;
import com.p2p.extend.Ex_IOCTRLRemoveEventReq;
import com.p2p.pppp_api.P2P_Error_Message;
import com.velvalia.WifiManager.WifiHotManager;
import com.velvalia.app02hd.ActivityLiveView;
import com.velvalia.app02hd.ActivityWizard;
import com.velvalia.app02hd.IAVListener;
import com.velvalia.app02hd.IRecvIOCtrlListener;
import com.velvalia.app02hd.P2PDev;
import com.starx.utils.StarxNetworkUtil;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.cordova.CordovaActivity;
import org.json.JSONException;
import org.json.JSONObject;

public class WHS extends CordovaActivity implements
		WifiHotManager.WifiBroadCastOperations, IAVListener,
		IRecvIOCtrlListener
{
	public static Context main_global_context;
	public static boolean isEnteringStatusPage = false;
	public static Handler mHandler;
	private static P2PGateway mP2PGwRunning = null;
	public static ArrayList<P2PDev> ms_devs = new ArrayList<P2PDev>();
	public static volatile int m_LiveViewType = 1;
	public static volatile boolean bInIPCamWizrad = false;
	// get current info with connection wifi.
	private static WifiManager mWifiManager = null;
	public static String mSavedSSID = null;
	private static String mSavedDID = null;
	public static int save_getNetworkId = 0;
	public static boolean m_bClearCamConn = false;
	public static volatile boolean mResetAllGatewayRunning = false;
	public static ArrayList<ItemModel> mItemsList = null;
	
	private boolean mSearchResultValid = false;
	private TCPServerRunnable mSearchThread = null;
	/**
	 * Gateways answering a LAN search connect back to this port.
	 */
	private int SEARCH_TCP_LISTEN_PORT = 13000;
	private int SEARCH_TCP_READ_TIMEOUT = 3000;
	
	private ArrayList<String> mSearchResult = null;
	
	private String gatewayCurVersion = "";

	class DelCamsEventListRunnable implements Runnable
	{
	
		@Override
		public void run() {
			// mCamEventDelIndex is bumped before the DID check, so it counts every entry in
			// mCamDelEventList, skipped ones included. Starting from -1, it reads 0 after the
			// first entry.
			for(CamEventInfo camEvent : mCamDelEventList)
			{
				mCamEventDelIndex++;
				// An event whose DID is no longer in ms_devs is logged and skipped; the rest of
				// the list is still processed.
				int index = getCameraIndexFromDid(camEvent.did);
				if(-1 == index)
				{
					log("invalid did: " + camEvent.did);
					continue;
				}
				P2PDev camera = ms_devs.get(index);
				byte[] pIOData = Ex_IOCTRLRemoveEventReq.parseConent(0, camEvent.utcTime,  (byte)1, 1);
				camera.sendIOCtrl_outer(108, pIOData, 0x10);
				
				try {
					// Removal requests are sent 50 ms apart, so the loop takes at least N × 50 ms;
					// 20 events take about 1 s. An interrupt is only printed and the loop goes on.
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				} 
			}
		}
		
	}
	
	private Date mCamEventDateStart = null;
	private Date mCamEventDateStop = null;
	private int mCurrentSearchEventCameraChannel = 0;
	private int mCamEventDelIndex = -1;
	private ArrayList<CamEventInfo> mCamDelEventList = null;
	
	class CamEventInfo
	{

		public CamEventInfo(int index, int type, long timeInMs, int status, String id, String did, String name, String seat) {
			camIndex = index;
			EventType = type;
			utcTime = timeInMs;
			EventStatus = status;
			bSeled = false;
			this.id = id;
			this.did  = did;
			this.name = name;
			this.seat = seat;
		}
		public CamEventInfo(long timeInMs, String id,String did) {
			utcTime = timeInMs;
			this.id = id;
			this.did  = did;
		}
		private int camIndex = 0;
		private int EventType = 0;
		private long utcTime = 0;
		private int EventStatus = 0;
		private boolean bSeled = false;
		private String id;
		private String did;
		private String name;
		private String seat;
		
		@Override
		public String toString()
		{
			Date time = new Date(utcTime);
			return id+","+did+","+name+","+time.toString();
		}
		
	}
	class GetCamsEventListRunnable implements Runnable
	{
		private P2PDev searchCamera;
		
		public GetCamsEventListRunnable(P2PDev did)
		{
			searchCamera = did;
		}

		@Override
		public void run() {
			log("getting eventlist for camera: " + searchCamera.dev_id1);
			// mCamEventDateStart and mCamEventDateStop must both be set before this runs, or the
			// first use throws.
			log("start = " + mCamEventDateStart.toString() + ", end = " + mCamEventDateStop.toString());
			// The start and stop bounds are passed as epoch milliseconds from Date.getTime().
			byte[] pIOData = Ex_IOCTRLListEventReq.parseConent(mCurrentSearchEventCameraChannel, mCamEventDateStart.getTime(), mCamEventDateStop.getTime(), (byte)0, (byte)0);
			searchCamera.sendIOCtrl_outer(10, pIOData, 24);
		}
		
	}
	
	protected void p2p_gateway_reconnect_start(Message msg) {
		log("p2p_gateway_reconnect_start");

		// With no network this only shows a toast; the reconnect below still runs.
		if (!StarxNetworkUtil.isNetworkAvailable(WHS.this)) {
			toast(R.string.please_check_network);
		}
		
		callJSFunction("native_p2p_connect_result", "Connecting", "");

		// msg.obj must be a DID String. With null or an unknown DID, JS only ever sees
		// "Connecting".
		if (null != msg.obj) {
			String did = (String) msg.obj;
			synchronized (this) {
				P2PGateway gw = getP2PGatewayFromDid(did);
				if (null != gw) {
					mP2PGwRunning = gw;
					// The old session is closed before start_to_connect, so a reconnect always
					// begins from a disconnected state.
					mP2PGwRunning.disconnect();
					mP2PGwRunning.start_to_connect();
				}
			}
		}
	}

	protected void p2p_gateway_connect_success(Message msg) {
		if (msg.obj != null) {
			String did = (String) msg.obj;
			log("p2p_gateway_connect_success. did = " + did);
			P2PGateway gw = getP2PGatewayFromDid(did);
			if (null != gw) {
				gw.do_loop();
			}
		}
		else
		{
			log("p2p_gateway_connect_success. did = null");
		}
	}

	private void p2p_gateway_auth_ok(Message msg) {
		log("p2p_gateway_auth_ok. mResetAllGatewayRunning = "
				+ mResetAllGatewayRunning);

		// In reset mode a successful login goes straight on to the factory-reset command, with no
		// toast or JS callback.
		if (mResetAllGatewayRunning) {
			String tmp = (String) msg.obj;
			resetSendRestfactoryCommand();
		} else {
			toast(R.string.password_ok);

			callJSFunction("native_p2p_connect_result", "AuthOK", "");
		}
	}

	private void p2p_gateway_auth_not_ok(Message msg) {
		log("p2p_gateway_auth_not_ok. mResetAllGatewayRunning = "
				+ mResetAllGatewayRunning);

		// In reset mode each failure is reported per DID and the batch moves to the next gateway,
		// so one bad gateway does not stop the run.
		if (mResetAllGatewayRunning) {
			String did = (String) msg.obj;
			callJSFunction("native_gateway_reset_result", did, "Fail");
			resetNextGateway();
		} else {
			String did = (String) msg.obj;
			log("p2p_gateway_auth_not_ok. did = " + did);
			callJSFunction("native_p2p_connect_result", "AuthNotOK", "");
			P2PGateway gw = getP2PGatewayFromDid(did);
			if (null != gw) {
				gw.isConnected = false;
			}
		}
	}

	public void p2p_gateway_logout(Message msg) {
		if (msg.obj == null) {
			log("p2p_gateway_logout. did = null");
		} else {
			disconnAllIPCams();
			
			toast(R.string.logout);
			// Unlike the other handlers, msg.obj here is a JSONObject. If "did" is missing, the
			// cameras are still disconnected but the gateway is not.
			JSONObject jo = (JSONObject) msg.obj;
			Log.e("Gateway logout self", "json:" + msg.obj);
			try {
				String did = jo.getString("did");
				log("p2p_gateway_logout. did = " + did);
				p2p_gateway_disconnect_by_myself(did);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
	}

	private void p2p_gateway_connect_fail(Message msg) {
		log("p2p_gateway_connect_fail. mResetAllGatewayRunning = "
				+ mResetAllGatewayRunning);

		if (mResetAllGatewayRunning) {
			String did = (String) msg.obj;
			callJSFunction("native_gateway_reset_result", did, "Fail");
			resetNextGateway();
		} else {
			callJSFunction("native_p2p_connect_result", "ConnectFailed", "");
			String did = (String) msg.obj;

			String strMsg = P2P_Error_Message
					.getErrorMsgFromErrorCode(msg.arg1);
			if (null == strMsg) {
				strMsg = "Error code: " + msg.arg1;
			} else {
				strMsg = "Error message: " + strMsg;
			}

			// Clearing mP2PGwRunning lets connect_save_SSID and connect_save_SSID2 post a new
			// connect message later, since they check for null.
			if (null != mP2PGwRunning) {
				mP2PGwRunning.disconnect();
				mP2PGwRunning = null;
			}

			retryConnectDialog(did);
		}
	}

	private void p2p_gateway_disconnected(Message msg) {
		log("p2p_gateway_disconnected. mResetAllGatewayRunning = "
				+ mResetAllGatewayRunning);

		if (mResetAllGatewayRunning) {
			log("in Reset mode");
		} else {
			callJSFunction("native_p2p_gateway_broken", "", "");
			String did = (String) msg.obj;
			log("p2p_gateway_disconnected. did = " + did
					+ ", bInIPCamWizrad = " + bInIPCamWizrad);

			// The retry dialog appears only if a gateway was running. A repeated disconnect after
			// it was cleared shows nothing, and inside the camera wizard no dialog is shown.
			if (null != mP2PGwRunning) {
				mP2PGwRunning.disconnect();
				mP2PGwRunning = null;

				if (true == bInIPCamWizrad) {
					// nothing. Just exit.
				} else {
					retryConnectDialog(did);
				}
			}
		}
	}

	private void retryConnectDialog(final String did) {
		try {
			// show() can throw when the activity window is gone. The exception is caught so a late
			// failure message does not crash the handler.
			new AlertDialog.Builder(this)
					.setTitle(getString(R.string.Alert))
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(
							getString(R.string.Gateway_connect_failed))
					.setPositiveButton(getString(R.string.Cancel),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									callJSFunction(
											"native_show_gateway_list_page", "",
											"");
								}
							})
					.setNegativeButton(getString(R.string.Retry),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();

									// 7: restart the gateway connection
									Message msg = mHandler.obtainMessage();
									msg.what = 7;
									msg.obj = did;
									msg.sendToTarget();
								}
							}).setCancelable(false).show();
		} catch (Exception e) {
			log("show connect failed dialog exception!");
		}
	}

	@Override
	public void disPlayWifiScanResult(List<ScanResult> wifiList) {

	}

	@Override
	public boolean disPlayWifiConResult(boolean boolPassWifi,
			WifiInfo wifiInfo) {

		return false;
	}

	@Override
	public void operationByType(WifiHotManager.OpretionsType type, String SSID, String pWd) {

	}

	private void getWifiInfo() {
		log("getWifiInfo()");

		mWifiManager = (WifiManager) getSystemService(WIFI_SERVICE);

		if (null == mWifiManager) {
			return;
		}

		if (mWifiManager.isWifiEnabled()) {
			WifiInfo wi = mWifiManager.getConnectionInfo();
			if (null != wi) {
				String save_SSID = wi.getSSID();
				// The network id is kept so connect_save_SSID2 can re-enable this network after
				// the wizard.
				save_getNetworkId = wi.getNetworkId();

				log("str_save_SSID = " + save_SSID);
				// strip the surrounding double quotes from the SSID
				String str_temp = null;
				// 0x22 is the double-quote character. If the SSID starts with one, the first and
				// last characters are dropped, so "\"Home\"" becomes Home. SSIDs without a leading
				// quote are kept as they are.
				char ch_temp = 0x22;
				str_temp = String.valueOf(ch_temp);
				if ((save_SSID == null)
						|| save_SSID.isEmpty()
						|| !save_SSID.subSequence(0, 1).equals(str_temp)) {

				} else {
					save_SSID = (String) save_SSID.subSequence(1,
							save_SSID.length() - 1);
				}
				mSavedSSID = save_SSID;
			}
		}
	}

	private void connect_save_SSID() {
		log("connect_save_SSID. ");
		mWifiManager.reconnect();
		// A connect is only posted when no gateway is running and a DID was saved.
		if (null == mP2PGwRunning && null != mSavedDID) {
				Message msg = mHandler.obtainMessage();
				msg.what = 7;
				msg.obj = mSavedDID;
				msg.sendToTarget();
		}
	}
	
	public static void connect_save_SSID2() {
		log("connect_save_SSID. ");
		mWifiManager.reconnect();
		if (null == mP2PGwRunning && null != mSavedDID) {
				Message msg = mHandler.obtainMessage();
				msg.what = 7;
				msg.obj = mSavedDID;
				msg.sendToTarget();
		}

		Log.v("WHS-Ceres", "exit");
		Message msg = mHandler.obtainMessage();
		msg.what = 100000;
		// The payload starts with a comma, then the DID and the view password, as ",<did>,<pwd>".
		// ActivityLiveView.wizard_curCamera must be set first.
		msg.obj = "," + ActivityLiveView.wizard_curCamera.dev_id1 + "," + ActivityLiveView.wizard_curCamera.view_pwd;
		msg.sendToTarget();
		
		int NETWORKID = save_getNetworkId;
		Log.e("wizard", String.valueOf(NETWORKID));
		// With attemptConnect true, WifiManager also disables the other configured networks.
		mWifiManager.enableNetwork(NETWORKID, true);
	}

	public static void Live_View() {
		P2PDev came = new P2PDev();
		came.cam_name = ActivityWizard.str_did;
		came.dev_id1 = ActivityWizard.str_did;
		came.view_pwd = "123456";
		came.assembleUID();
		came.regAVListener((IAVListener) main_global_context);
		came.regRecvIOCtrlListener((IRecvIOCtrlListener) main_global_context);
		came.startConn(100);
		came.m_bEnterLiveView = false;
		ms_devs.add(came);
		log("new camera. name = " + came.cam_name + ", did = " + came.dev_id1
				+ ", pwd = " + came.view_pwd);
		ActivityLiveView.wizard_curCamera = came;

		String did = ActivityWizard.str_did;
		String passwd = "123456";

		Bundle b = new Bundle();
		b.putString("did", did);
		b.putString("passwd", passwd);

		// This lookup goes through ms_devs, where the camera was just added above.
		P2PDev cam = getP2PDevFromDid(did);
		if (null != cam) {
			log("isVelvaLiaCanView = " + cam.isVelvaLiaCanView());
			m_LiveViewType = 1;
			Intent intent = new Intent();
			intent.putExtra("index", getCameraIndexFromDid(did));
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.setClass(main_global_context, ActivityLiveView.class);
			isEnteringStatusPage = false;
			main_global_context.startActivity(intent);
			m_bClearCamConn = true;
		}

	}
	
	public void enterStatusPage() {
		isEnteringStatusPage = true;

		for (int i = 0; i < ms_devs.size(); i++) {
			P2PDev camera = ms_devs.get(i);
			if (false == camera.isConnected()) {
				// Connections are staggered by index: camera 0 gets 0, camera 2 gets 200. Cameras
				// that are already connected are left alone.
				camera.startConn(i * 100);				
			}
		}

	}

	public void leaveStatusPage() {
		isEnteringStatusPage = false;
	}

	public boolean IsCameraExist(String strDID) {
		int index = this.getCameraIndexFromDid(strDID);
		if (-1 == index) {
			return false;
		} else {
			return true;
		}
	}
	
	class SaveDeviceItemsThread implements Runnable {

		String reply = null;

		public SaveDeviceItemsThread(String r) {
			reply = r;
		}

		@Override
		public void run() {
			ItemModel model = null;
			log("run in SaveDeviceItemsThread...");
			try {
				// "result.gateway.gateway_app_version" and "did" are required; if either is
				// missing, no items are added. Item fields are optional, and a missing one leaves
				// that ItemModel field at its default.
				JSONObject json = new JSONObject(reply);
				JSONObject result = json.getJSONObject("result");
				JSONObject gateway = result.getJSONObject("gateway");
				
				String gwVer = gateway.getString("gateway_app_version");
				String did = gateway.getString("did");
				SharedPreferences preferences = getSharedPreferences("gateway",MODE_PRIVATE);
				// The stored gateway version is keyed by the gateway DID, so each gateway keeps
				// its own entry.
				preferences.edit().putString(did, gwVer).commit();
				Log.e("gwVer:", "DID :"+did +",gwVer:"+ gwVer);
				
				gatewayCurVersion = gwVer;
					
				JSONObject item = result.getJSONObject("item");

				Iterator<String> it = item.keys();

				while (it.hasNext()) {
					String id = it.next();
					JSONObject one = item.getJSONObject(id);

					model = new ItemModel();

					try {
						model.id = one.getString("id");
					} catch (JSONException e) {

					}

					try {
						model.busname = one.getString("busname");
					} catch (JSONException e) {

					}
					
					try {
						model.bind = one.getString("bind");
					} catch (JSONException e) {
						
					}
					
					try {
						model.name = one.getString("name");
					} catch (JSONException e) {
				
					}
				
					try {
						model.fullmodelno = one.getString("fullmodelno");
					} catch (JSONException e) {
				
					}
					
					try {
						model.parent = one.getString("parent");
					} catch (JSONException e) {
				
					}
					
					try {
						model.child = one.getString("child");
					} catch (JSONException e) {
				
					}
					
					try {
						model.nodeid = one.getString("nodeid");
					} catch (JSONException e) {
				
					}
					
					try {
						model.did = one.getString("did");
					} catch (JSONException e) {
				
					}

					try {
						model.password = one.getString("password");
					} catch (JSONException e) {
				
					}

					try {
						model.seat = one.getString("seat");
					} catch (JSONException e) {
					
					}

					model.stateOnOff = false;
					// Items are appended, not replaced. mItemsList starts as null and must be
					// created first, or the outer catch ends the run after the version is saved.
					mItemsList.add(model);
				}

				log("total items = " + mItemsList.size());
				createP2PDevIfCamExist();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}
	
	class TCPReadDataRunnable implements Runnable {

		private Socket socket;

		public TCPReadDataRunnable(Socket s) {
			socket = s;
		}

		@Override
		public void run() {
			try {
				log("reading data from gateway...");
				InputStream inputStream = socket.getInputStream();
				byte[] data = new byte[128];
				// At most 128 bytes are read, so a longer reply is cut off. A return of -1 means
				// nothing usable arrived within SEARCH_TCP_READ_TIMEOUT.
				int size = readWithTimeout(inputStream, data, SEARCH_TCP_READ_TIMEOUT);

				if (-1 != size) {
					String result = new String(data, 0, size);
					// The flag is checked again after the read, so a reply that arrives after the
					// search has ended is dropped.
					if (true == mSearchResultValid) {
						Log.e("gateway lan search", "result:" + result);
						// The same reply from a gateway that connects twice is kept only once.
						if(!mSearchResult.contains(result))
						{
							mSearchResult.add(result);
						}
					}
				}

				socket.close();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}

	// 执行局域网搜索
	class TCPServerRunnable implements Runnable {

		@Override
		public void run() {
			ServerSocket serverSocket;
			try {
				serverSocket = new ServerSocket(SEARCH_TCP_LISTEN_PORT);

				// The accept loop only ends through an exception, for example when the port is
				// already in use. mSearchThread is then cleared so a later search can start a new
				// listener.
				while (true) {
					Socket socket = serverSocket.accept();
					log("get one gateway tcp connect");
					if (true == mSearchResultValid) {
						new Thread(new TCPReadDataRunnable(socket)).start();
					}
				}
			} catch (Exception e) {
				log("TCPServerRunnable exception!");
			}

			mSearchThread = null;
			log("exit TCP Listen thread");
		}
	}

}
