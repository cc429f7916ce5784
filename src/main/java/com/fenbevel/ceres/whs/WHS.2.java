package com.fenbevel.ceres.whs;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.NotificationCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.torriza.connect.R;
import com.p2p.pppp_api.SearchLAN_Result;
import com.velvalia.WifiManager.WifiHotManager;
import com.velvalia.app02hd.ActivityLiveView;
import com.velvalia.app02hd.Alert;
import com.velvalia.app02hd.IAVListener;
import com.velvalia.app02hd.IRecvIOCtrlListener;
import com.velvalia.app02hd.P2PDev;
import com.starx.utils.StarxNetworkUtil;
import com.fenbevel.gesturelock.LockActivity;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.cordova.CordovaActivity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WHS extends CordovaActivity implements IAVListener, WifiHotManager.WifiBroadCastOperations, IRecvIOCtrlListener{

	//States
	public static boolean mPreConnectGateway = false;
	public static String mGestruePwInput = null;//save gesture password input
	public static boolean mPinlockEnabled = false;
	public static boolean mGesturePwExist = false;
	/**
	 * Starts true so that the first onResume after launch shows the lock screen when a pin lock
	 * and gesture password exist.
	 */
	public static boolean mAppRunInBackground = true;

	//Common Const
	public static int ACTIVITY_REQUEST_CODE_GATEWAY_AUTH = 5;
	public static int ACTIVITY_REQUEST_CODE_GESTUREPW_SETUP = 7;
	public static int ACTIVITY_REQUEST_CODE_AESKEY_SETUP = 8;

	//For IPCamera
	public static ArrayList<P2PDev> ms_devs = new ArrayList<P2PDev>();
	public static DisplayMetrics ms_displayM = new DisplayMetrics();
	/**
	 * Kept at 1 until getScreenSize fills them from the display.
	 */
	public static int ms_nWidth = 1;
	public static int ms_nHeight = 1;
	public static int ms_nWidthOneItem = 1;
	public static int ms_nHeightOneItem = 1;
	public static int ms_nWidthVideo = 1;
	public static int ms_nHeightVideo = 1;
	
	public static volatile boolean bInIPCamWizrad = false;
	public static boolean b_Wizaer_runing = false;
	public static int NOTIFICATION_ID = 1; 
	
	//UI
	public static Handler mHandler = null;
	private Monitor mMonitorView;
	public P2PDev mCurrentCam = null;

	private String mLastUrl;
	private int mStep = 0; //current check step, advanced through the handler
	private boolean needCheckAdminPassword = false;
	
    private boolean checkPlayServices() {
	    boolean b = false;
	    try {
	    	PackageManager packageManager = this.getApplicationContext().getPackageManager();
	    	// True only when the Play services package is installed; its version is not checked.
	    	PackageInfo pianfo = packageManager.getPackageInfo("com.google.android.gms", 0);
	    	b = (null != pianfo);
	    } catch (PackageManager.NameNotFoundException e) {
	    	e.printStackTrace();
	    }
        return b;
    }
    
	public boolean isTablet() {
		int cnf = this.getApplicationContext().getResources().getConfiguration().screenLayout;
		// Size classes 3 and above, large and extra large, count as a tablet.
		if((cnf & Configuration.SCREENLAYOUT_SIZE_MASK) >= 3/*Configuration.SCREENLAYOUT_SIZE_LARGE*/) {
		    return true; //tablet
		} else {
		    return false;
		}
	}
	
	private void showGCMNotification(String content){
		log("showGCMNotification");
        NotificationManager manager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification =new Notification();


        Intent in = new Intent(this, WHS.class);
        // A unique action per call makes each Intent distinct, so PendingIntent yields a separate
        // pending intent per notification instead of rewriting the extras of an earlier one.
        in.setAction("" + System.currentTimeMillis());
        in.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        in.putExtra("message", content);
        
		in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pIntent = PendingIntent.getActivity(this, 0, in, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        notification = builder.setContentIntent(pIntent)
                .setSmallIcon(R.drawable.icon_small)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setContentTitle("Gateway Warn")
                .setContentText(content).build();
        // Every notification uses the same NOTIFICATION_ID, so a new warning replaces the one
        // still shown instead of stacking.
        manager.notify(NOTIFICATION_ID, notification);    
    }

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
 
	@Override
	protected void onResume() {
		super.onResume();
		mGesturePwExist = isGesturePwExist();
		Log.e("onResume","mAppRunInBackground = " + mAppRunInBackground);

		// The flag is cleared before LockActivity starts, so the lock screen opens once per return
		// from background and not again when this activity resumes after unlocking.
		if (mAppRunInBackground && mPinlockEnabled && mGesturePwExist){
			mAppRunInBackground = false;
			Intent in = new Intent(this,LockActivity.class);
			startActivity(in);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		log("WHS - onStart()");
	}

	// activity onstop
	@Override
	protected void onStop() {
		super.onStop();
		log("WHS - onStop()");

		if (mPinlockEnabled && !isAppOnForeground()) {
			log("App run in background");
			mAppRunInBackground = true;
		}
	}
	
	public void doActivityResult(int requestCode, int resultCode, Intent intent) {
		onActivityResult(requestCode,resultCode,intent);
	}

	/**
	 * 重写cordova onActivityResult方法
	 * PINLOCK 解锁成功返回该回调方法
	 * */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		log("onActivityResult(). requestCode = " + requestCode);

		if (ACTIVITY_REQUEST_CODE_GATEWAY_AUTH == requestCode) {
			switch (resultCode) {
			case RESULT_OK:{
				//gesture auth ok information from intent
				String did = intent.getStringExtra("did");
				mGestruePwInput = intent.getStringExtra("pw");
				log("gesture unlock. did = " + did);
				Log.v("000000000000000000000000000000000000000000000000000000000",
						"000000000000000000000000000000000000000000000000000000000");
				// While a gateway pre-connect is in progress the entered password is only stored
				// in mGestruePwInput and no new connection is started.
				if (true == mPreConnectGateway) {
					log("P2PGateway will get mGestruePwInput...");
					toast(R.string.verify_password);
				}
				else {
					beginConnecGateway(did, mGestruePwInput);
				}
				break;
			}
			case RESULT_CANCELED:
			default:
				break;
			}
		}
		else if (ACTIVITY_REQUEST_CODE_GESTUREPW_SETUP == requestCode) {
			log("return from gesture password setup activity");
			switch (resultCode) {
			case RESULT_OK:{
				toast(R.string.pinlock_setup_ok);
				break;
			}
			case RESULT_CANCELED:
			default:
				break;
			}
		}
		else if (ACTIVITY_REQUEST_CODE_AESKEY_SETUP == requestCode) {
			log("return from gesture AES key setup activity");
			switch (resultCode) {
			case RESULT_OK:{
				String aeskey = intent.getStringExtra("aeskey");
				log("aes key returned = " + (aeskey != null));
				break;
			}
			case RESULT_CANCELED:{
				String aeskey = intent.getStringExtra("aeskey");
				log("aes key returned = " + (aeskey != null));
				break;
			}
			default:
				break;
			}
			
			// Either result, OK or cancelled, moves the check sequence on to step 3.
			mStep = 3;//jump to 3
			updateCheckStep();
		}
		else if (11 == requestCode) {
			log("back from REQ_CODE_ADV_SETTING");
		}
		else if (10 == requestCode) {
			bInIPCamWizrad = false;
			connect_save_SSID();
			
			try {
				String search_ret = intent.getStringExtra("saerch_result");
				
				log("search_ret = " + search_ret);
				
				// The result is a JSON array of objects with "did" and "ipaddr". An empty array
				// still posts message 54 with an empty list; a null intent or malformed JSON is
				// caught and nothing is posted.
				JSONArray jArray = new JSONArray(search_ret);
				
				int size = jArray.length();
				log("wizard search IPC size = " + size);
				
				ArrayList<SearchLAN_Result> result = new ArrayList<SearchLAN_Result>();
				
				if (size >= 1) {
					for (int i = 0; i < size; i++) {
						JSONObject jObj = jArray.getJSONObject(i);
						String did = jObj.getString("did");
						String ipaddr = jObj.getString("ipaddr");
						
						SearchLAN_Result one = new SearchLAN_Result(did.getBytes(), ipaddr);
						
						result.add(one);
					}
				}
				
				Message msg = mHandler.obtainMessage();
				msg.what = 54;
				msg.obj = result;
				msg.sendToTarget();
				

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// Every request code is passed on to Cordova so plugin-started activities still receive
		// their results.
		super.onActivityResult(requestCode, resultCode, intent);
	}
	
	private void setGatewayAESKey(String did) {
		log("setGatewayAESKey() did = " + did);
		String aesKey = getAesKey(did);
		// The key is applied only when one exists and the device has saved it; otherwise AESUtils
		// is not touched here.
		if ((null != aesKey) && isDeviceSavedAESKey(did)) {
			AESUtils.setAesKey(aesKey);
			log("Uesed AES Key");
		}
	}
	
	private void updateCheckStep() {
		log("updateCheckStep()");
		// The step runs one second later on the handler, and mStep is read at that time, not when
		// this is called.
		mHandler.sendEmptyMessageDelayed(80, 1000);
	}
	
	private void handleUpdateCheckStep() {
		log("handleUpdateCheckStep(). mStep = " + mStep);
		
		// Step 4 and any unknown step do nothing, which ends the sequence until mStep is set
		// again.
		switch (mStep) {
		case 1:
			checkStep1GestruePw();
			break;
		case 2:
			checkStep2AesKeySetup();
			break;
		case 3:
			checkStep3DeviceSavedAesKey();
			break;
		case 5:
			log("check step finish!!");
			break;
		default:
			break;
		}
	}
	
	private void getScreenSize(){
        getWindowManager().getDefaultDisplay().getMetrics(ms_displayM);  
        ms_nWidth = ms_displayM.widthPixels;
        ms_nHeight = ms_displayM.heightPixels;
        
        ms_nWidthVideo =  ms_displayM.widthPixels;
        // Video and list items use a 4:3 box with integer division. A width of 1080 gives video
        // 1080x810 and an item of 1068x801.
        ms_nHeightVideo =  ms_nWidthVideo * 3 / 4;
        
        ms_nWidthOneItem = ms_displayM.widthPixels - 12;
        ms_nHeightOneItem = ms_nWidthOneItem * 3 / 4;
    }
    private void initP2PDev(){
        P2PDev.ms_bNetworkAvailable = StarxNetworkUtil.isNetworkAvailable(this);
        P2PDev.initAll();
    }
	/**
	 * mHandler is static and stays null until this runs; updateCheckStep and the wizard result
	 * both post to it. A Handler built with no looper binds to the looper of the thread that
	 * creates it.
	 */
	private void handler_init()
	{
		mHandler = new Handler(){

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) 
				{
					// obj is either a string resource name or literal text; getIdentifier returns
					// 0 when no resource matches and the text is shown as it is.
					case 0: {
						String string = (String)msg.obj;
						int stringID=getApplicationContext().getResources().getIdentifier(string, "string", getPackageName());
						if(stringID != 0){
							string = getApplicationContext().getString(stringID);
						}
						Toast.makeText(getApplicationContext(), string,Toast.LENGTH_SHORT).show();
					break;
					}
					
					case 1:
						p2p_gateway_connect_start(msg);
					break;
						
					case 2:
						p2p_gateway_disconnected(msg);
					break;
						
					case 3:
						load_homepage_url();
					break;
						
					case 5:
						p2p_gateway_connect_fail(msg);
					break;
					
					case 6:
						p2p_gateway_connect_success(msg);
					break;
					
					case 7:
						p2p_gateway_reconnect_start(msg);
					break;
					
					case 8:
						p2p_gateway_auth_ok(msg);
					break;
					
					case 9:
						p2p_gateway_auth_not_ok(msg);
					break;
					
					case 10:
						callJSFunction("native_sensor_next_action", "NextAction", (String)msg.obj);
					break;
					
					case 11:
						open_camera(msg);
					break;
						
					case 12:
						close_camera();
					break;
						
					case 13:
						String did = (String)msg.obj;
						enter_advanced_setting(did);
						break;

					case 15:
						showCameraEventList(msg);
					break;

					case 16:
						checkGatewayUpgrade();
					break;
					
					case 17:
						checkPinlockSetup();
					break;
					
					case 18:
						conn_camera(msg);
					break;
						
					case 19:
						changePinlockState(msg);
					break;
						
					case 20:
						checkGatewayUpgradeExit(msg);
					break;
					
					case 21:
						open_camera_record(msg);
					break;
					
					case 22:
						beginDeleteCameraEventList(msg);
					break;
					
					case 51:
						String cmdType = (String)msg.obj;
						// Commands whose text contains "getEventListMix" go to the looping
						// request; all others are sent once.
						if(cmdType.contains("getEventListMix")){
							request_command_loop((String)msg.obj);
						}
						else{
							request_command((String)msg.obj);
						}
					break;
					
					case 52:
						handleSearchGatewayInfoResult(msg);
					break;
					
					case 53:
						beginSearchCameraWizard();
					break;
					
					case 54:
						handleSearchCameraWizardResult(msg);
					break;
					
					case 55:
						beginSearchCameraLan();
					break;
					
					case 56:
						handleSearchCameraLanResult(msg);
					break;
					
					case 80:
						handleUpdateCheckStep();
					break;
					
					case 81:
						handleGatewaySaveAesKeyRsp(msg);
					break;

					case 82:
						sendUpgradeCmd2GatewayReq(msg);
					break;
						
					case 83:
						handleSendUpgradeCmd2GatewayRsp(msg);
					break;
						
					case 84:
						handleGatewayDownloadComplete();
					break;
						
					case 85:
						handleGatewayDownloadError();
					break;
						
					case 90:
						showTimeFilter();
					break;
						
					case 101:
						powerSwitchActionFail((String)msg.obj);
						callJSFunction("native_sensor_status", "NextAction", (String)msg.obj);
					break;
					
					case 102:
						p2p_gateway_logout(msg);
					break;
				
				 case 200:
					 log(new StringBuilder().append("inform html camera state: ").append((String)msg.obj).toString());
					 callJSFunction("native_ipc_state_change", "IpCamState", (String)msg.obj);
					 break;
					 
				 case 201:
					 handleP2PCamAVInfoData(msg);
					 break;
				 case 202:
					 handleP2PCamAVInfo2Data(msg);
					 break;
				 case 203:
					 handleP2PCamIOCtrlData(msg);
					 break;
				 case 204:
					 handleP2PCamNewSecurityCode(msg);
					 break;

					case 300:
						handleP2PCamEventlistErrorDid(msg);
					break;
					
					case 901:
						getResetCommandReply(msg);
					break;
						
					case 902:
						stopResetAllGateways();
					break;
						
					case 1000:
						fullExitApp();
					break;

				case 1001:{
					String newCameraPassword = (String)msg.obj;
					syncCameraPasswordToItemModel(newCameraPassword);
					break;
				}
				
				case 20000:{
					String text_label = (String)msg.obj;
					int labelID = getApplicationContext().getResources().getIdentifier(text_label, "string", getPackageName());
					if(labelID != 0){
						text_label = getApplicationContext().getString(labelID);
					}
					callJSFunction("update_firemware_status_label", text_label, null);
					break;
				}
					 
				case 100000:{
					final JSONArray jarr = new JSONArray();
					String cameraInfoString = (String)msg.obj;
					// obj must be "name,did,password". Fewer than three comma-separated fields
					// throws, and a comma inside a field shifts the later ones.
					final String cameraName = cameraInfoString.split(",")[0];
					final String cameraDID = cameraInfoString.split(",")[1];
					final String cameraPassword = cameraInfoString.split(",")[2];
					try {
						JSONObject jobj = new JSONObject();
						jobj.put("cameraName", cameraName);
						
						JSONObject jobj2 = new JSONObject();
						jobj2.put("cameraDID", cameraDID);
						
						JSONObject jobj3 = new JSONObject();
						jobj3.put("cameraPassword", cameraPassword);
						
						jarr.put(jobj);
						jarr.put(jobj2);
						jarr.put(jobj3);
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					String cameraInfo = String.format("{\"cameraName\":\"%s\",\"cameraDID\":\"%s\",\"cameraPassword\":\"%s\"}", cameraName, cameraDID, cameraPassword);
					callJSFunction("native_search_camera_wizard_finish_result", "CameraSearchLan", cameraInfo);
					b_Wizaer_runing = false;
					ActivityLiveView.quit();
					break;
				}
					default:
						break;
				}
			}
			
		};
	}
	
	protected boolean powerSwitchActionFail(String jsonString){
		boolean ret = false;
		// Returns true for any string carrying the RFLinkstaus status, even when parsing then
		// fails; any other string returns false and changes nothing.
		if(!jsonString.contains("\"status\":\"RFLinkstaus\"")){
			Log.e("powerSwitchActionFail", "not power switch fail event");
		}
		else{
			try {
				JSONObject object = new JSONObject(jsonString);
				object = object.getJSONObject("source");
				String powerName = object.getString("name");
				String powerID = object.getString("id");
				// The warning toast appears only when source.value is not "OK", ignoring case; the
				// JavaScript status update runs either way.
				if(!object.getString("value").equalsIgnoreCase("OK")){
					String toastString = String.format(getString(R.string.Error_PowerLine_Off), powerName);
					toast(toastString);
				}
				callJSFunction("updatePowerSwitchStatus", powerID, null);
				
			} catch (JSONException e) {
				e.printStackTrace();
				Log.e("powerSwitchActionFail", "Json error:" + e.toString());
			}
			ret = true;
		}
		return ret;
	}
	
	private int curIndex;
	private boolean m_bEnterAdvanced;
	private AlertDialog mDlg_auth_admin_pwd;
	protected void enter_advanced_setting(String did){
		log("enter_advanced_setting. did = " + did);
		
		P2PDev refCam = null;
		int P2PDev_index = -1;
		// The first device whose dev_id1 equals did is used; later duplicates are ignored.
		for (int i = 0; i < ms_devs.size(); i++)
		{
			P2PDev dev = ms_devs.get(i);
			if (dev.dev_id1.equals(did))
			{
				P2PDev_index = i;
				refCam = dev;
				break;
			}
		}
		log("enter_advanced_setting P2PDev_index:"+P2PDev_index);
		if(P2PDev_index < 0){
			toast(R.string.can_not_find_cam);
			return;
		}
		else if(refCam.isVelvaLiaCanView() != 0){
			toast(R.string.camera_connect_failed);
			return;
		}
		
		curIndex = P2PDev_index;

		refCam = ms_devs.get(P2PDev_index);

		// The listener is registered before the dialog exists, so it is in place whether or not
		// the dialog is shown; Cancel is the only path here that removes it.
		refCam.regRecvIOCtrlListener(this);

		
		if (mDlg_auth_admin_pwd != null) {
			mDlg_auth_admin_pwd = null;
		}
		m_bEnterAdvanced = true;
		
		// Show an input dialog for the camera's admin password
		mDlg_auth_admin_pwd = new AlertDialog.Builder(this).create();
		mDlg_auth_admin_pwd.setTitle(R.string.dialog_AuthAdminPasswd);
		mDlg_auth_admin_pwd.setIcon(android.R.drawable.ic_menu_more);
		
		View view = mDlg_auth_admin_pwd.getLayoutInflater().inflate(R.layout.auth_admin_passwd, null);
		mDlg_auth_admin_pwd.setView(view);

		final EditText edtAdminPassword = (EditText)view.findViewById(R.id.edtAdminPassword);
		
		Button btnOK = (Button)view.findViewById(R.id.btnOK);
		Button btnCancel = (Button)view.findViewById(R.id.btnCancel);
		
		final P2PDev refCam_sendIOCtrl = refCam;
		
		// -----------------------------------------------------
		// OK Button's onClick Listener
		// -----------------------------------------------------
		btnOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String adminPwd = edtAdminPassword.getText().toString();
				
				if (refCam_sendIOCtrl != null && refCam_sendIOCtrl.isConnected()) {
					byte[] bytAdminPwd = adminPwd.getBytes();
					
					// Send admin password to camera
					byte[] bytPasswd = new byte[40];
					Arrays.fill(bytPasswd, (byte)0);
					// At most 32 bytes of the password are copied; the rest of the 40-byte buffer
					// stays zero. A 5-byte password fills bytes 0 to 4 and leaves 35 zero bytes.
					int nLen = bytAdminPwd.length > 32 ? 32 : bytAdminPwd.length;
					System.arraycopy(bytAdminPwd, 0, bytPasswd, 0, nLen);
					
					needCheckAdminPassword = true;
					// needCheckAdminPassword is set before sending so it is already true when the
					// camera's reply reaches the IO control listener.
					int nRet = refCam_sendIOCtrl.sendIOCtrl_outer(47, bytPasswd, bytPasswd.length);
					
					// On a failed send m_bEnterAdvanced stays true; it is cleared only when the
					// command was handed to the camera.
					if (nRet < 0) {
						Alert.showToast(WHS.this, getText(R.string.toast_fail_send_admin_passwd).toString());
					}
					else {
						m_bEnterAdvanced = false;
					}
				}
			}
		});
		
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				refCam_sendIOCtrl.unregRecvIOCtrlListener(WHS.this);
				mDlg_auth_admin_pwd.dismiss();
			}
		});
	
		// The dialog is shown only for devices whose getDevMode() is not 2.
		if (refCam != null && refCam.getDevMode() != 2) {
			mDlg_auth_admin_pwd.show();
		}
	}
	
	protected void close_camera() {
		log("close_camera(). You should not come here!!!");
		// Nothing happens unless the web view and a previously loaded URL both exist.
		if (appView != null && mLastUrl != null) {
			appView.loadUrl(mLastUrl);
			mMonitorView.setVisibility(View.GONE);
			WebView webView = (WebView) appView.getEngine().getView();
			// The web view is hidden while its layout is reset to fill the parent and shown again
			// at the end.
			webView.setVisibility(View.GONE);
			webView.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
			
			if (mCurrentCam != null) {
				mCurrentCam.unregRecvIOCtrlListener(this);
				mCurrentCam.unregAVListener(this);
				mCurrentCam.audioStop();
				mCurrentCam.stopAV();
			}
			mCurrentCam = null;
			
			webView.setVisibility(View.VISIBLE);
		}
	}
	
	protected void conn_camera(Message msg) {
		log("==============> conn_camera");
		if(null == msg) {
			toast(R.string.please_click_connect_button);
		} else {
			log("conn camera params = " + (String)msg.obj);
			try {
				// obj must be JSON with a "did" key; a parse error is only logged and no
				// connection is attempted.
				JSONObject jsonObject = new JSONObject((String)msg.obj);
				String did = jsonObject.getString("did");
				P2PDev cam = getP2PDevFromDid(did);
				if (cam != null) {
					cam.startConn(0);
				} else {
					toast(R.string.camera_did_invalid);
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		
	}
}
