package com.fenbevel.ceres.whs;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import com.torriza.connect.R;
import com.p2p.extend.Ex_IOCTRLListEventReq;
import com.p2p.extend.Ex_IOCTRLRemoveEventReq;
import com.p2p.pppp_api.PPPP_APIs;
import com.velvalia.WifiManager.WifiHotManager;
import com.velvalia.app02hd.IAVListener;
import com.velvalia.app02hd.IRecvIOCtrlListener;
import com.velvalia.app02hd.P2PDev;
import com.starx.utils.StarxCheckApkUpgrade;
import com.starx.utils.StarxCheckGatewayUpgrade;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.apache.cordova.CordovaActivity;
import org.json.JSONArray;

public class WHS extends CordovaActivity implements IAVListener, WifiHotManager.WifiBroadCastOperations, IRecvIOCtrlListener {
	public static final String APP_DIR = "/WHS/";
	public static final int MSG_LOG = 0;
	public static final int MSG_ADD_GATEWAY = 4;
	public static final int MSG_LOAD_WEBAPP = 3;
	public static final int MSG_CHECK_STEP_STATE = 80;
	public static final int MSG_SEND_UPGRADECMD_DOWNLOAD_COMPLETE = 84;
	public static final int MSG_SEND_UPGRADECMD_DOWNLOAD_ERROR    = 85;
    public static final int MSG_SEND_UPGRADECMD_TO_GATEWAY_REQ = 82;
    public static final int MSG_SEND_UPGRADECMD_TO_GATEWAY_RSP = 83;
    public static final int MSG_GATEWAY_SAVE_AESKEY_RSP        = 81;
	
	public static final int MSG_CONNECT_TO      = 1;
	public static final int MSG_DISCONNECT_FROM = 2;
	public static final int MSG_CONNECT_FAILED  = 5;
	public static final int MSG_CONNECT_SUCCEED = 6;
	
	public static final int RECONNECT_TIMES     = 3;
	public static final int MSG_RECONNECT_TO    = 7;
	
	public static final int MSG_AUTH_OK         = 8;
	public static final int MSG_AUTH_NOTOK      = 9;
	
	public static final int CMD_NEXTACTION     = 10;
	public static final int MSG_OPEN_CAMERA    = 11;
	public static final int MSG_CLOSE_CAMERA   = 12;
	public static final int MSG_ENTER_ADVANCED_SETTING = 13;
	public static final int MSG_GESTRUE_UNLOCK = 14;
	public static final int MSG_SHOW_CAMERA_EVENTLIST = 15;
	public static final int MSG_CHECK_GATEWAY_UPGRADE = 16;
	public static final int MSG_CHECK_PINLOCK_SETUP = 17;
	public static final int MSG_DELETE_CAMERA_EVENTLIST = 22;
	
	public static final int MSG_CAMERA_MODIFY_SECURITY_CODE = 1001;
	public static final int MSG_CHECK_GATEWAY_UPGRADE_TOAST = 20000;
	
	public static final int MSG_CHECK_GATEWAY_UPGRADE_EXIT = 20;
	public static final int MSG_OPEN_CAMERA_RECORD = 21;
	public static final int MSG_CONN_CAMERA = 18;
	public static final int MSG_APP_FULL_EXIT = 1000;
	
	public static final int MSG_NATIVE_SEND_P2P_COMMAND = 51;
	public static final int MSG_SEARCH_GATEWAY_INFO_RESULT = 52;
	public static final int MSG_SEARCH_CAMERA_WIZARD = 53;
	public static final int MSG_SEARCH_CAMERA_WIZARD_RESULT = 54;
	public static final int MSG_SEARCH_CAMERA_LAN = 55;
	public static final int MSG_SEARCH_CAMERA_LAN_RESULT = 56;
	
	public static final int MSG_P2P_GATEWAY_LOGOUT = 102;
	public static final int MSG_P2P_CAMERA_STATE_CHAGNE = 200;
	public static final int MSG_P2P_CAMERA_AVINFO_DATA = 201;
	public static final int MSG_P2P_CAMERA_AVINFO2_DATA = 202;
	public static final int MSG_P2P_CAMERA_IOCTRL_DATA = 203;
	public static final int MSG_P2P_CAMERA_NEW_SECURITY_CODE = 204;
	public static final int MSG_P2P_CAMERA_EVENTLIST_ERROR_DID = 300;
	
	public static final int MSG_RESET_BASE = 900;
	public static final int MSG_RESET_CMD_REPLY = 901;
	public static final int MSG_RESET_FINISH = 902;
	
	public static final int COLOR_TEXT_DISCONN = -65536;
	public static final int COLOR_TEXT_NORMAL = -1;
	public static final int COLOR_TEXT_ONLINE = -16711936;
	
	public static final int UI_NOCAM = 0;
	public static final int UI_HASCAM = 1;
	public static final int UI_CAM_START = 2;
	public static final int UI_CAM_STOP = 3;
	public static final int UI_BTN_START_ENABLE_false = 4;
	public static final int UI_BTN_START_ENABLE_true = 5;
	
	private static final int STEP_1 = 1;
	private static final int STEP_2 = 2;
	private static final int STEP_3 = 3;
	private static final int STEP_5 = 5;
	
	private static final int OPT_MENU_ITEM_EXIT = 1;
	
	public static final int RESULT_REQ_CODE_MODI   = 1;
	public static final int RESULT_REQ_CAMERA_VIEW = 2;
	public static final int RESULT_REQ_PINCODE_VIEW= 3;
	public static final int RESULT_REQ_CODE_ADD    = 10;
	public static final int REQ_CODE_ADV_SETTING = 11;
	public static final int REQ_CODE_WIZARD_FINISH = 100000;
	
	public static final int CMD_ITEMSTATUS = 101;
    public static final int MSG_CHECK_PINLOCK_CHANGESTATE = 19;
    public static final int MSG_JS_SHOW_TIME_FILTER = 90;
    
    public static boolean isEnteringStatusPage=false;    
    ///////////////////////////////////////////////////////////////////////////
    public static String TAG="WHS-Ceres";
    public static Context main_global_context;
    public static ProgressDialog wait_dialog;
    ///////////////////////////////////////////////////////////////////////////
	private static final int MENU_ID_PIN_LOCK = Menu.FIRST;
	private static final int MENU_ID_EVENT_NOTIFY = Menu.FIRST +1;
	private static final int MENU_ID_ABOUT = Menu.FIRST + 2;
    ///////////////////////////////////////////////////////////////////////////
	  
	public static boolean b_Delay = false;
	public static String URL_SCALEAPP_INDEX = "file:///android_asset/www/index.html";
	public static String URL_HOMEPAGE = "file:///android_asset/www/index.html";
    
    public static String URL_GATEWAYLIST = "file:///android_asset/www/index.html#/gatewaylist";
    public static String URL_RECEIVERLIST = "file:///android_asset/www/index.html#/receiverlist";
    private static int  ONE_SEARCH_TIME =10000;
    
	public static boolean mGCMChecked = false;
	public static boolean mGatewayUpgradeCheck = false;
	
	public static final String APK_UPGRADE_VERJSON = "apk_verion.json";
	public static final String APK_UPGRADE_FILE = "WHS.apk";
	public static final String APK_PACKAGE_NAME = "com.torriza.connect";
	public static final String GATEWAY_UPGRADE_VERJSON = "gateway_version.json";
	public static final String GATEWAY_UPGRADE_FIRMWARE = "gateway.zip";
	
	
	public static final String UPGRADE_SERVER_URL = ProjectDefineValue.getFwServerUrl();

	public static boolean AES_ENABLE = true;
	public static final String GATEWAY_PREFERENCE_FILE = "gateway";
	public static final String GATEWAY_SIMPLE_MODE_KEY = "simple_mode";
	
	private static P2PGateway   mP2PGwRunning          =null;
	public  static boolean      mPreConnectGateway     =false;
	
	public static String mGestruePwInput = null;
	public static boolean mPinlockEnabled = false;
	public static boolean mGesturePwExist = false;
	public static boolean mAppRunInBackground = true;
	
	public static int ACTIVITY_REQUEST_CODE_GATEWAY_AUTH = 5;
	public static int ACTIVITY_REQUEST_CODE_GESTUREPW_UNLOCK = 6;
	public static int ACTIVITY_REQUEST_CODE_GESTUREPW_SETUP = 7;
	public static int ACTIVITY_REQUEST_CODE_AESKEY_SETUP = 8;
	//connect相關////////////////////////////////////////////////////////////////////////
	public static ArrayList<P2PDev> ms_devs = new ArrayList<P2PDev>();
	public static WHS SELF = null;
	public static volatile boolean m_bFromEventNotify = false;
	public static volatile int m_LiveViewType = 1;
	
	public static DisplayMetrics ms_displayM = new DisplayMetrics();
	public static int ms_nWidth = 1;
	public static int ms_nHeight = 1;
	public static int ms_nWidthOneItem = 1;
	public static int ms_nHeightOneItem = 1;
	public static int ms_nWidthVideo = 1;
	public static int ms_nHeightVideo = 1;
	
	public static boolean b_onRegistered = false;
	public static AnimationDrawable  animation = null;
	public static boolean b_Observer = false;
	public static volatile boolean bInIPCamWizrad = false;
	// **************************ipcam wizard****************************//
	private static WifiHotManager 	wifiHotM = null;
	private static WifiManager  	mWifiManager = null;
	public static String 	mSavedSSID = null;
    private static String mSavedDID = null;
	public static int  		save_getNetworkId =0;
	
	public static boolean  	b_Wizaer_runing =false;
	public static P2PDev        save_mCurrentCam = null;
	public static int i_PT_type = 2;
	public static int i_WiFi_Wizard_run = 0;
	public static boolean b_Run_Wizard = false;
	public static boolean b_Run_Wizard_exit = false;
	public static boolean b_checkGCM = true;
	public static boolean b_Wizard_connect = false;
	public static String wizard_mSSID = null;
	public static String wizard_mBSSID = null;
	public static boolean m_bClearCamConn = false;
	public static int NOTIFICATION_ID =1;
	
	public static volatile boolean mResetAllGatewayRunning=false;
	
	public static ArrayList<ItemModel> mItemsList=null;
	public static Handler mHandler;
	
	private StarxCheckApkUpgrade mApkUpgrade;
	private StarxCheckGatewayUpgrade mGatewayUpgrade;
	private StarxCheckGatewayUpgrade.GwDownloadListener mGwDlListener;
	private String mInitString;
	private String mLastUrl;
	private Monitor mMonitorView;
	CountDownTimer mSearchTimer;
	private WebAppInterface mWebAppInterface;
	private boolean m_bEnterAdvanced;
	private WifiManager.MulticastLock multicastLock;
	private boolean stopGatewaySearch;
	private Handler updateFwHandler;
	private Runnable updateFwRunnable;
	
	private int SEARCH_BROADCAST_GATEWAY_PORT = 12000;
	private boolean mSearchResultValid = false;
	private TCPServerRunnable mSearchThread = null;
	private int SEARCH_TCP_LISTEN_PORT = 13000;
	private int SEARCH_TCP_READ_TIMEOUT = 3000;
	private ArrayList<String> mSearchResult = null;
	private String mWebviewUrl = null;
	public P2PDev mCurrentCam = null;
	protected ArrayList<P2PGateway> mP2PGatewayList = null;
	private int mStep = 0;
	
	private String gatewayCurVersion = "";
	
	private ProgressDialog mProgressDialog = null;
	
	int countDownCurrentIndex = 300;
	
	private boolean needCheckAdminPassword = false;
	private AlertDialog mDlg_auth_admin_pwd;
	
	private int eventHasGetCount = 0;
	
	private boolean  m_bAddItem = false;
	/////////////////////////////////////////////////////////////////////////////////////
	
	private boolean IPCAM_CONTROL_NATIVE = true;

	private JSONArray mResetGatewayArray = null;
	private int mResetGatewayIndex = -1;
	private String mResetFileName = "/factoryreset";
	private boolean gEableAESKeySetup = false;
	private boolean bIsGettingCamEvent = false;

	// Accepts gateway TCP replies during a gateway search and hands each one to a reader thread
	class TCPServerRunnable implements Runnable {
		@Override
		public void run() {
			try {
				ServerSocket serverSocket = new ServerSocket(SEARCH_TCP_LISTEN_PORT);	
				while (true) {
					Socket socket = serverSocket.accept();
					log("get one gateway tcp connect");
										
					if (true==mSearchResultValid) {
						//start read thread
						TCPReadDataRunnable task = new TCPReadDataRunnable(socket);
						new Thread(task).start();
					}
				} 
			} catch (Exception e) {
				log("TCPServerRunnable exception!");	
				mSearchThread = null;
				log("exit TCP Listen thread");
				return;
			}
		}
	}
	
	class GetCamsEventListRunnable implements Runnable {
		private P2PDev searchCamera = null;
		public GetCamsEventListRunnable(P2PDev did) {
			searchCamera = did;
		}
		@Override
		public void run() {
			log("getting eventlist for camera: " + searchCamera.dev_id1);
			log("start = " + mCamEventDateStart.toString() + ", end = " + mCamEventDateStop.toString());
			byte[] pIOData = Ex_IOCTRLListEventReq.parseConent(
					mCurrentSearchEventCameraChannel,
					mCamEventDateStart.getTime(),
					mCamEventDateStop.getTime(),
					(byte)0x00, (byte)0);
			searchCamera.sendIOCtrl_outer(10, pIOData, 24);
		}
	}
	
	class CamEventInfo {
		private int camIndex;
		private int EventType;
		private long utcTime;
		private int EventStatus;
		private boolean bSeled;
		
		private String id;
		private String did;
		private String name;
		private String seat;
		
		public CamEventInfo(int cam_index, int event, long time, int status, String id, String did, String name, String seat) {
			camIndex = cam_index;
			EventType = event;
			utcTime = time;
			EventStatus = status;
			bSeled = false;
			
			this.id = id;
			this.did = did;
			this.name = name;
			this.seat = seat;
		}
		
		public CamEventInfo(long time, String id, String did) {
			this.camIndex = 0;
			this.EventType = 0;
			utcTime = time;
			this.EventStatus = 0;
			bSeled = false;
			
			this.id = id;
			this.did = did;
		}
		
		@Override
		public String toString() {
			Date d = new Date(utcTime);
			return id + "," + did + "," + name + "," + d.toString();
		}
  	};
  	
  	private int mCamEventDelTotal = -1;
	private int mCamEventDelIndex = -1;
	private ArrayList<CamEventInfo> mCamDelEventList = null;
	private DelCamsEventListRunnable mCamEventDelThread = null;
	class DelCamsEventListRunnable implements Runnable {
		@Override
		public void run() {			
			for (CamEventInfo e : mCamDelEventList) {
				++mCamEventDelIndex;	
				
				final int index = getCameraIndexFromDid(e.did);
				if (-1 == index) {
					log ("invalid did: " + e.did);
					continue;
				}
				final P2PDev cam = ms_devs.get(index);
        		
				final byte[] pIOData = Ex_IOCTRLRemoveEventReq.parseConent(0x00, (long)e.utcTime, (byte)0x01, 1);
        		cam.sendIOCtrl_outer(108, pIOData, 0x10);
				
        		try {Thread.sleep(50);} 
				catch (InterruptedException ie) {ie.printStackTrace();}
			}
		}
	}
	
	private Date mCamEventDateStart = null;
	private Date mCamEventDateStop = null;
	private int mCurrentSearchEventCameraIndex = 0;
	private int mCurrentSearchEventCameraChannel = 0;
	private ArrayList<P2PDev> mCamEventDIDList = new ArrayList<P2PDev>();
	private ArrayList<CamEventInfo> mCamEventList = new ArrayList<CamEventInfo>();
	private GetCamsEventListRunnable mCamEventGetThread = null;
	
	private Calendar calStart;
	private Calendar calStop;
	private SimpleDateFormat dateFormat;
	private SimpleDateFormat timeFormat;
	
	private Button event_startdate;
	private Button event_starttime;
	private Button event_enddate;
	private Button event_endtime;
	
	private int eventHasSendCount = 0;
	private int eventTotalCount = 0;
	
	private int curIndex;
	
	private boolean bIsDelingCamEvent = false;
	
	private boolean debugEventList = false;
		
	private View.OnClickListener eventStartDateOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View paramView) {
			Dialog mDatePicker = new DatePickerDialog(SELF,new DatePickerDialog.OnDateSetListener() {
				@Override
				public void onDateSet(DatePicker datePicker,int selectedYear, int selectedMonth, int selectedDay) {
					calStart.set(selectedYear, selectedMonth, selectedDay);
					event_startdate.setText(dateFormat.format(calStart.getTime()));
				}
			}, 
			calStart.get(Calendar.YEAR),
			calStart.get(Calendar.MONTH), 
			calStart.get(Calendar.DAY_OF_MONTH));
			mDatePicker.show();
		}
	};
	
	private View.OnClickListener eventStartTimeOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View paramView) {
			Dialog mTimePicker = new TimePickerDialog(SELF,new TimePickerDialog.OnTimeSetListener() {
				@Override
				public void onTimeSet(TimePicker timePicker, int selectedHour,int selectedMinute) {
					calStart.set(Calendar.HOUR_OF_DAY, selectedHour);
					calStart.set(Calendar.MINUTE, selectedMinute);
					event_starttime.setText(timeFormat.format(calStart.getTime()));
				}
			}, 
			calStart.get(Calendar.HOUR_OF_DAY),
			calStart.get(Calendar.MINUTE), true);
			mTimePicker.show();
		}
	};
	
	private View.OnClickListener eventStopDateOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View paramView) {
			Dialog mDatePicker = new DatePickerDialog(SELF,new DatePickerDialog.OnDateSetListener() {
				@Override
				public void onDateSet(DatePicker datePicker,int selectedYear, int selectedMonth, int selectedDay) {
					calStop.set(selectedYear, selectedMonth, selectedDay);
					event_enddate.setText(dateFormat.format(calStop.getTime()));
				}
			}, 
			calStop.get(Calendar.YEAR),
			calStop.get(Calendar.MONTH), 
			calStop.get(Calendar.DAY_OF_MONTH));
			mDatePicker.show();
		}
	};
	
	private View.OnClickListener eventStopTimeOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View paramView) {
			Dialog mTimePicker = new TimePickerDialog(SELF,new TimePickerDialog.OnTimeSetListener() {
				@Override
				public void onTimeSet(TimePicker timePicker, int selectedHour,int selectedMinute) {
					calStop.set(Calendar.HOUR_OF_DAY, selectedHour);
					calStop.set(Calendar.MINUTE, selectedMinute);
					event_endtime.setText(timeFormat.format(calStop.getTime()));
				}
			}, 
			calStop.get(Calendar.HOUR_OF_DAY),
			calStop.get(Calendar.MINUTE), true);
			mTimePicker.show();
		}
	};	
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.init();
		log("WHS - onCreate");
        
		main_global_context = this;
		ms_devs.clear();
		SELF = this;
		mStep = 0;
		getScreenSize();
		// *********************************************************//
		handler_init();
		// ********************************************************//
		final int n = PPPP_APIs.ms_verAPI;
		final String apiver = String.format("API ver: %d.%d.%d.%d",
			(n >> 24) & 0xFF,
			(n >> 16) & 0xFF,
			(n >> 8) & 0xFF,
			n & 0xFF);
		log(apiver);
		
		mInitString = "ECGBFFBJKAIEGHJAEBHLFGEMHLNBHCNIGEFCBNCIBIJALMLFCFAPCHODHOLCJNKIBIMCLDCNOBMOAKDMJGNMIJBJML";
		
		initP2PDev();
        
        mP2PGatewayList = new ArrayList<P2PGateway>();
        mMonitorView = new Monitor(this, null);
        mMonitorView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 400));
        mMonitorView.setVisibility(View.GONE);
        
        mWebAppInterface = new WebAppInterface(this);
        WebView webView = (WebView)this.appView.getEngine().getView();
        webView.addJavascriptInterface(mWebAppInterface, "native");
        webView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);
        webView.getSettings().setLightTouchEnabled(false);
        
        webView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean taken = false;
				if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP)) {
					// call JS here
					Log.e("key press", "get back hard key event");
					callJSFunction("get_back_button_action", null, null);
					taken = true;
				}
				return taken;
			}
		});
		load_scaleApp_index();
		//新增gif動畫範圍
		int delay = 200;
		animation = new AnimationDrawable(); 
		 if (animation != null && this.getResources() != null) {
			 animation.addFrame( this.getResources().getDrawable(R.drawable.scanning_00), delay);}
		 if (animation != null && this.getResources() != null) {
			 animation.addFrame( this.getResources().getDrawable(R.drawable.scanning_01), delay);}
		 if (animation != null && this.getResources() != null) {
			 animation.addFrame( this.getResources().getDrawable(R.drawable.scanning_02), delay);  }
		 if (animation != null && this.getResources() != null) {
			 animation.addFrame( this.getResources().getDrawable(R.drawable.scanning_03), delay); }
		 if (animation != null && this.getResources() != null) {
			 animation.addFrame( this.getResources().getDrawable(R.drawable.scanning_04), delay); }
		 if (animation != null && this.getResources() != null) {
			 animation.addFrame( this.getResources().getDrawable(R.drawable.scanning_05), delay); }
		 if (animation != null && this.getResources() != null) {
			 animation.addFrame( this.getResources().getDrawable(R.drawable.scanning_06), delay);} 
		 if (animation != null && this.getResources() != null) {
			 animation.addFrame( this.getResources().getDrawable(R.drawable.scanning_07), delay); } 
		 if (animation != null && this.getResources() != null) {
			 animation.addFrame( this.getResources().getDrawable(R.drawable.scanning_08), delay); } 
		 if (animation != null) {
			 animation.setOneShot(false);	 } 
		 
		 mPinlockEnabled = isPINLockEnabled();
	     mGesturePwExist = isGesturePwExist();
	     getWifiInfo();
	}
}
