/*
 * Hosts the Cordova web page and connects it to P2P gateways and IP cameras. The page calls public
 * methods through the "native" JavaScript interface. Most of those methods post codes to the
 * static mHandler, whose handleMessage sends each one to a connect, camera, search, upgrade, reset
 * or event-list handler. Results go back to the page through callJSFunction, which loads a
 * javascript: URL on the web view. Gateway commands go to the single running gateway in
 * mP2PGwRunning as a 4-byte header followed by JSON, which is AES-encrypted when AES_ENABLE is
 * set. A devicejsontree reply refills mItemsList and the static camera list ms_devs on a worker
 * thread. A gateway LAN search pairs a repeated UDP broadcast with a TCP listener that collects
 * replies for a fixed window.
 */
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
import com.starx.utils.StarxCheckGatewayUpgrade;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import org.apache.cordova.CordovaActivity;
import org.json.JSONArray;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Message;
import android.support.v7.app.NotificationCompat;
import android.widget.EditText;
import android.widget.Toast;
import com.p2p.pppp_api.SearchLAN_Result;
import com.velvalia.app02hd.ActivityLiveView;
import com.velvalia.app02hd.Alert;
import com.starx.utils.StarxNetworkUtil;
import com.fenbevel.gesturelock.LockActivity;
import java.util.Arrays;
import org.json.JSONException;
import org.json.JSONObject;
import android.app.ActivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import com.torriza.connect.ServerUtilities;
import com.p2p.pppp_api.SearchDID;
import com.velvalia.app02hd.ActivityWizard;
import java.io.File;
import java.util.List;
import java.util.TimeZone;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.view.LayoutInflater;
import com.starx.utils.StarxFileHandler;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import android.view.MenuItem;
import com.starx.utils.StarxPackageUtil;
import com.fenbevel.gesturelock.LockPatternView;
import com.fenbevel.gesturelock.LockSetupActivity;
import java.nio.Buffer;
import java.util.Iterator;
import org.apache.cordova.CordovaWebView;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import com.velvalia.app02hd.ActivitySettingAdvanced;
import com.velvalia.app02hd.Packet;
import android.net.wifi.ScanResult;
import com.p2p.pppp_api.P2P_Error_Message;

/**
 * Cordova activity that hosts the web UI and also receives camera frame and IO-control callbacks.
 * It walks a connection check sequence through mStep, where step 5 is the state every branch jumps
 * to when it skips or finishes.
 */
public class WHS extends CordovaActivity implements IAVListener, WifiHotManager.WifiBroadCastOperations, IRecvIOCtrlListener {
	/**
	 * Folder under the SD root where the downloaded gateway firmware is looked for.
	 * sendUpgradeCmd2GatewayReq and the accept branch of handleSendUpgradeCmd2GatewayRsp append
	 * GATEWAY_UPGRADE_FIRMWARE to it.
	 */
	public static final String APP_DIR = "/WHS/";
	/**
	 * Codes below are msg.what values handled in handler_init. For MSG_LOG, obj is either a string
	 * resource name or literal text, and it is shown as a toast.
	 */
	public static final int MSG_LOG = 0;
	public static final int MSG_ADD_GATEWAY = 4;
	public static final int MSG_LOAD_WEBAPP = 3;
	/**
	 * Posted by updateCheckStep with a one-second delay. The handler then runs the step currently
	 * stored in mStep.
	 */
	public static final int MSG_CHECK_STEP_STATE = 80;
	public static final int MSG_SEND_UPGRADECMD_DOWNLOAD_COMPLETE = 84;
	public static final int MSG_SEND_UPGRADECMD_DOWNLOAD_ERROR    = 85;
    /**
     * Posted by the firmware download listener with the new version string as obj. It starts the
     * upgrade request to the gateway.
     */
    public static final int MSG_SEND_UPGRADECMD_TO_GATEWAY_REQ = 82;
    /**
     * Handled by handleSendUpgradeCmd2GatewayRsp. obj is a JSON string with an "upgrade" field of
     * "accept" or "reject".
     */
    public static final int MSG_SEND_UPGRADECMD_TO_GATEWAY_RSP = 83;
    /**
     * obj is the gateway's JSON answer to saveAESKey, which must carry result.saved and
     * result.aeskey.
     */
    public static final int MSG_GATEWAY_SAVE_AESKEY_RSP        = 81;
	
	/**
	 * obj is a JSONObject with "did" and "password". arg1 is 1 for a connection the user started
	 * and 0 for a factory-reset connection.
	 */
	public static final int MSG_CONNECT_TO      = 1;
	public static final int MSG_DISCONNECT_FROM = 2;
	public static final int MSG_CONNECT_FAILED  = 5;
	public static final int MSG_CONNECT_SUCCEED = 6;
	
	public static final int RECONNECT_TIMES     = 3;
	/**
	 * obj is the gateway DID as a String. Posted by the Retry button and by the Wi-Fi restore
	 * methods.
	 */
	public static final int MSG_RECONNECT_TO    = 7;
	
	public static final int MSG_AUTH_OK         = 8;
	public static final int MSG_AUTH_NOTOK      = 9;
	
	/**
	 * obj is a JSON string, passed unchanged to the page function native_sensor_next_action.
	 */
	public static final int CMD_NEXTACTION     = 10;
	public static final int MSG_OPEN_CAMERA    = 11;
	public static final int MSG_CLOSE_CAMERA   = 12;
	public static final int MSG_ENTER_ADVANCED_SETTING = 13;
	public static final int MSG_GESTURE_UNLOCK = 14;
	public static final int MSG_SHOW_CAMERA_EVENTLIST = 15;
	public static final int MSG_CHECK_GATEWAY_UPGRADE = 16;
	public static final int MSG_CHECK_PINLOCK_SETUP = 17;
	public static final int MSG_DELETE_CAMERA_EVENTLIST = 22;
	
	/**
	 * obj is the new camera password, pushed to the page through update_ipc_password.
	 */
	public static final int MSG_CAMERA_MODIFY_SECURITY_CODE = 1001;
	/**
	 * obj is a resource name or literal text for the firmware status label.
	 */
	public static final int MSG_CHECK_GATEWAY_UPGRADE_TOAST = 20000;
	
	public static final int MSG_CHECK_GATEWAY_UPGRADE_EXIT = 20;
	public static final int MSG_OPEN_CAMERA_RECORD = 21;
	public static final int MSG_CONN_CAMERA = 18;
	public static final int MSG_APP_FULL_EXIT = 1000;
	
	/**
	 * obj is the command JSON string. Text containing "getEventListMix" is sent with the paged
	 * loop.
	 */
	public static final int MSG_NATIVE_SEND_P2P_COMMAND = 51;
	public static final int MSG_SEARCH_GATEWAY_INFO_RESULT = 52;
	public static final int MSG_SEARCH_CAMERA_WIZARD = 53;
	public static final int MSG_SEARCH_CAMERA_WIZARD_RESULT = 54;
	public static final int MSG_SEARCH_CAMERA_LAN = 55;
	public static final int MSG_SEARCH_CAMERA_LAN_RESULT = 56;
	
	/**
	 * obj is a JSONObject with "did", unlike most gateway messages, which carry a plain String.
	 */
	public static final int MSG_P2P_GATEWAY_LOGOUT = 102;
	/**
	 * obj is the JSON state string built in updateAVInfo, forwarded to native_ipc_state_change.
	 */
	public static final int MSG_P2P_CAMERA_STATE_CHANGE = 200;
	public static final int MSG_P2P_CAMERA_AVINFO_DATA = 201;
	public static final int MSG_P2P_CAMERA_AVINFO2_DATA = 202;
	public static final int MSG_P2P_CAMERA_IOCTRL_DATA = 203;
	public static final int MSG_P2P_CAMERA_NEW_SECURITY_CODE = 204;
	/**
	 * obj is the DID of a camera whose event list failed. The walk skips to the next camera.
	 */
	public static final int MSG_P2P_CAMERA_EVENTLIST_ERROR_DID = 300;
	
	public static final int MSG_RESET_BASE = 900;
	/**
	 * obj is the reply text of the resetfactory command.
	 */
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
	
	/**
	 * Values of mStep. Step 4 has no constant here, and handleUpdateCheckStep has no case for it.
	 */
	private static final int STEP_1 = 1;
	private static final int STEP_2 = 2;
	private static final int STEP_3 = 3;
	private static final int STEP_5 = 5;
	
	/**
	 * Also used as the menu item id, so onOptionsItemSelected can match the exit item by this
	 * value.
	 */
	private static final int OPT_MENU_ITEM_EXIT = 1;
	
	public static final int RESULT_REQ_CODE_MODI   = 1;
	public static final int RESULT_REQ_CAMERA_VIEW = 2;
	public static final int RESULT_REQ_PINCODE_VIEW= 3;
	/**
	 * Request code whose result carries the wizard search result under the "saerch_result" extra.
	 */
	public static final int RESULT_REQ_CODE_ADD    = 10;
	/**
	 * Request code for ActivitySettingAdvanced. Its result is only logged.
	 */
	public static final int REQ_CODE_ADV_SETTING = 11;
	/**
	 * Used as a handler message code as well. obj is then "name,did,password" from the finished
	 * wizard.
	 */
	public static final int REQ_CODE_WIZARD_FINISH = 100000;
	
	/**
	 * obj is a sensor status JSON string. A power-line failure is checked first, then the string
	 * goes to native_sensor_status.
	 */
	public static final int CMD_ITEMSTATUS = 101;
    public static final int MSG_CHECK_PINLOCK_CHANGESTATE = 19;
    public static final int MSG_JS_SHOW_TIME_FILTER = 90;
    
    /**
     * Set by enterStatusPage and cleared by leaveStatusPage and by opening live view or settings.
     * It decides whether a camera that reports code 5006 is reconnected.
     */
    public static boolean isEnteringStatusPage=false;    
    ///////////////////////////////////////////////////////////////////////////
    public static String TAG="WHS-Ceres";
    /**
     * Set in onCreate. Static helpers use it for toasts and system services, and cast it to the
     * listener interfaces when registering cameras.
     */
    public static Context main_global_context;
    /**
     * Dismissed when the wizard closes or starts. It is never created in this class.
     */
    public static ProgressDialog wait_dialog;
    ///////////////////////////////////////////////////////////////////////////
	private static final int MENU_ID_PIN_LOCK = Menu.FIRST;
	private static final int MENU_ID_EVENT_NOTIFY = Menu.FIRST +1;
	private static final int MENU_ID_ABOUT = Menu.FIRST + 2;
    ///////////////////////////////////////////////////////////////////////////
	  
	public static boolean b_Delay = false;
	/**
	 * Loaded at startup by load_scaleApp_index. It is the same page as URL_HOMEPAGE, and routes
	 * are chosen by the part after '#'.
	 */
	public static String URL_SCALEAPP_INDEX = "file:///android_asset/www/index.html";
	public static String URL_HOMEPAGE = "file:///android_asset/www/index.html";
    
    /**
     * load_homepage_url reloads the home page when the current URL contains "gatewaylist", so this
     * route always gets replaced.
     */
    public static String URL_GATEWAYLIST = "file:///android_asset/www/index.html#/gatewaylist";
    public static String URL_RECEIVERLIST = "file:///android_asset/www/index.html#/receiverlist";
    /**
     * Length of the gateway search result window in milliseconds. The CountDownTimer in
     * searchGatewayInfo posts the collected replies when it ends.
     */
    private static int  ONE_SEARCH_TIME =10000;
    
	public static boolean mGCMChecked = false;
	/**
	 * True while a firmware check or download is in progress. It is cleared on reject, on a
	 * download error, on user cancel, on either choice in the install dialog, and on a parse
	 * failure.
	 */
	public static boolean mGatewayUpgradeCheck = false;
	
	public static final String APK_UPGRADE_VERJSON = "apk_verion.json";
	public static final String APK_UPGRADE_FILE = "WHS.apk";
	public static final String APK_PACKAGE_NAME = "com.torriza.connect";
	public static final String GATEWAY_UPGRADE_VERJSON = "gateway_version.json";
	public static final String GATEWAY_UPGRADE_FIRMWARE = "gateway.zip";
	
	
	/**
	 * Selects AES framing in request_command, request_command_loop, request_devicejsontree and
	 * handleP2pResponse. When false, the JSON text is sent and read as plain bytes.
	 */
	public static boolean AES_ENABLE = true;
	/**
	 * Preference file holding simple mode, pinlock_enable, advance_mode_enable, and each gateway's
	 * firmware version keyed by its DID.
	 */
	public static final String GATEWAY_PREFERENCE_FILE = "gateway";
	public static final String GATEWAY_SIMPLE_MODE_KEY = "simple_mode";
	
	/**
	 * The gateway that every command goes to, or null when none is connected. Connect, reconnect,
	 * failure, disconnect and full exit all rewrite it.
	 */
	private static P2PGateway   mP2PGwRunning          =null;
	/**
	 * While true, a gesture unlock result only stores the password and does not start a new
	 * connection.
	 */
	public  static boolean      mPreConnectGateway     =false;
	
	public static String mGesturePwInput = null;
	public static boolean mPinlockEnabled = false;
	public static boolean mGesturePwExist = false;
	/**
	 * Starts true, so the first onResume shows the lock screen when a PIN lock and a pattern
	 * exist. onStop sets it again when the app leaves the foreground.
	 */
	public static boolean mAppRunInBackground = true;
	
	public static int ACTIVITY_REQUEST_CODE_GATEWAY_AUTH = 5;
	public static int ACTIVITY_REQUEST_CODE_GESTUREPW_UNLOCK = 6;
	public static int ACTIVITY_REQUEST_CODE_GESTUREPW_SETUP = 7;
	public static int ACTIVITY_REQUEST_CODE_AESKEY_SETUP = 8;
	//connect相關////////////////////////////////////////////////////////////////////////
	public static ArrayList<P2PDev> ms_devs = new ArrayList<P2PDev>();
	public static WHS SELF = null;
	public static volatile boolean m_bFromEventNotify = false;
	/**
	 * 1 for live view and 2 for playback. open_camera sets 1 and open_camera_record sets 2.
	 */
	public static volatile int m_LiveViewType = 1;
	
	/**
	 * Shared metrics object. getScreenSize and isPortrait both refill it from the default display.
	 */
	public static DisplayMetrics ms_displayM = new DisplayMetrics();
	public static int ms_nWidth = 1;
	public static int ms_nHeight = 1;
	public static int ms_nWidthOneItem = 1;
	public static int ms_nHeightOneItem = 1;
	public static int ms_nWidthVideo = 1;
	public static int ms_nHeightVideo = 1;
	
	/**
	 * Set to true just before live view or advanced settings is opened. This class never clears
	 * it.
	 */
	public static boolean b_onRegistered = false;
	public static AnimationDrawable  animation = null;
	public static boolean b_Observer = false;
	/**
	 * While true, a gateway disconnect shows no retry dialog. It is set when the wizard starts and
	 * cleared when the wizard returns a result.
	 */
	public static volatile boolean bInIPCamWizard = false;
	// **************************ipcam wizard****************************//
	private static WifiHotManager 	wifiHotM = null;
	/**
	 * Set once by getWifiInfo in onCreate. connect_save_SSID and connect_save_SSID2 use it to
	 * reconnect Wi-Fi after the wizard.
	 */
	private static WifiManager  	mWifiManager = null;
	public static String 	mSavedSSID = null;
    /**
     * DID of the gateway that was running when the wizard started. After the wizard it is
     * reconnected through MSG_RECONNECT_TO if no gateway is running.
     */
    private static String mSavedDID = null;
	/**
	 * Network id of the Wi-Fi in use at startup. connect_save_SSID2 re-enables it.
	 */
	public static int  		save_getNetworkId =0;
	
	public static boolean  	b_Wizard_running =false;
	public static P2PDev        save_mCurrentCam = null;
	public static int i_PT_type = 2;
	/**
	 * Wizard launch state, read and written by searchCameraWizard, searchCameraLan,
	 * close_run_wizard and the LAN result handler. See beginSearchCameraWizard for how each value
	 * is handled.
	 */
	public static int i_WiFi_Wizard_run = 0;
	/**
	 * When set, an empty LAN result or one with only known cameras switches to the wizard search,
	 * and other results go to the wizard LAN callback.
	 */
	public static boolean b_Run_Wizard = false;
	/**
	 * When set, the next close_run_wizard call skips opening the wizard and clears the flag.
	 */
	public static boolean b_Run_Wizard_exit = false;
	public static boolean b_checkGCM = true;
	public static boolean b_Wizard_connect = false;
	public static String wizard_mSSID = null;
	public static String wizard_mBSSID = null;
	/**
	 * Set by Live_View. The next device-tree refresh then disconnects and removes every camera
	 * before rebuilding the list.
	 */
	public static boolean m_bClearCamConn = false;
	public static int NOTIFICATION_ID =1;
	
	/**
	 * Volatile because the reset worker threads and the handler thread both read it. It switches
	 * the connect, auth and disconnect handlers into reset behaviour.
	 */
	public static volatile boolean mResetAllGatewayRunning=false;
	
	/**
	 * Items from the last devicejsontree reply. It stays null until the first one arrives, and
	 * several lookups assume it has been created.
	 */
	public static ArrayList<ItemModel> mItemsList=null;
	public static Handler mHandler;
	
	private StarxCheckGatewayUpgrade mGatewayUpgrade;
	private StarxCheckGatewayUpgrade.GwDownloadListener mGwDlListener;
	/**
	 * Passed to every P2PGateway created in p2p_gateway_connect_start.
	 */
	private String mInitString;
	/**
	 * The page URL saved before the non-native camera view replaces it. close_camera reloads it.
	 */
	private String mLastUrl;
	/**
	 * Camera video view created in onCreate. It is only made visible on the non-native path of
	 * open_camera.
	 */
	private Monitor mMonitorView;
	CountDownTimer mSearchTimer;
	private WebAppInterface mWebAppInterface;
	/**
	 * True while the admin password dialog is up. OK clears it after a successful send, and the
	 * code 48 reply opens settings only while it is false, then sets it back to true.
	 */
	private boolean m_bEnterAdvanced;
	/**
	 * Replaced by every allowMulticast call and released after each broadcast.
	 */
	private WifiManager.MulticastLock multicastLock;
	/**
	 * Set by userTerminateSearchAction. It stops the broadcast chain and suppresses the result
	 * report for the current search.
	 */
	private boolean stopGatewaySearch;
	private Handler updateFwHandler;
	private Runnable updateFwRunnable;
	
	/**
	 * UDP port that the search broadcast is sent from and sent to.
	 */
	private int SEARCH_BROADCAST_GATEWAY_PORT = 12000;
	/**
	 * The window during which gateway TCP replies are accepted. The CountDownTimer and
	 * userTerminateSearchAction write it, and the listener and reader threads read it.
	 */
	private boolean mSearchResultValid = false;
	private TCPServerRunnable mSearchThread = null;
	private ServerSocket mSearchServerSocket = null;
	/**
	 * Port of the local TCP listener. Its number goes into the broadcast payload so gateways know
	 * where to connect back.
	 */
	private int SEARCH_TCP_LISTEN_PORT = 13000;
	private int SEARCH_TCP_READ_TIMEOUT = 3000;
	/**
	 * Replies collected during a search, one "did,checksum,password" string each. Reader threads
	 * add to it inside a synchronized block on the list.
	 */
	private ArrayList<String> mSearchResult = null;
	private String mWebviewUrl = null;
	public P2PDev mCurrentCam = null;
	protected ArrayList<P2PGateway> mP2PGatewayList = null;
	/**
	 * Current check step. It stays 0 until a successful login sets step 1.
	 */
	private int mStep = 0;
	
	/**
	 * Gateway firmware version from the last devicejsontree reply. It stays "" until one arrives,
	 * and checkGatewayUpgrade refuses to start while it is empty.
	 */
	private String gatewayCurVersion = "";
	
	private ProgressDialog mProgressDialog = null;
	
	/**
	 * Seconds left in the firmware progress countdown. showProgressViewForFirmwareUpdate sets it
	 * to 300.
	 */
	int countDownCurrentIndex = 300;
	
	/**
	 * Raised just before the admin password is sent. Only one code 48 reply is acted on per raise.
	 */
	private boolean needCheckAdminPassword = false;
	private AlertDialog mDlg_auth_admin_pwd;
	
	private int eventHasGetCount = 0;
	
	/**
	 * Busy flag for addItem commands. While it is set, another addItem is answered with "addItem
	 * repeat" and not sent.
	 */
	private boolean  m_bAddItem = false;
	/////////////////////////////////////////////////////////////////////////////////////
	
	private boolean IPCAM_CONTROL_NATIVE = true;

	/**
	 * Gateways taken from the saved list for a reset-all run. mResetGatewayIndex walks through it.
	 */
	private JSONArray mResetGatewayArray = null;
	private int mResetGatewayIndex = -1;
	private String mResetFileName = "/factoryreset";
	/**
	 * Turns on the AES key setup steps. While it is false, checkStep2AesKeySetup jumps straight to
	 * step 5.
	 */
	private boolean gEnableAESKeySetup = false;
	/**
	 * Cleared when an event-list walk finishes or the event page is left.
	 */
	private boolean bIsGettingCamEvent = false;

	// Accepts gateway TCP replies during a gateway search and hands each one to a reader thread
	class TCPServerRunnable implements Runnable {
		@Override
		public void run() {
			// The port is freed when the listener ends, or when onDestroy closes it.
			try (ServerSocket serverSocket = new ServerSocket(SEARCH_TCP_LISTEN_PORT)) {
				// The socket is kept in a field so onDestroy can close it. accept then throws, and
				// the catch below ends this thread.
				mSearchServerSocket = serverSocket;
				while (true) {
					// Blocks until a gateway connects. This is the only place the listener waits.
					Socket socket = serverSocket.accept();
					log("get one gateway tcp connect");
										
					// Connections that arrive outside the result window are closed without being
					// read.
					if (true==mSearchResultValid) {
						//start read thread
						TCPReadDataRunnable task = new TCPReadDataRunnable(socket);
						// Each connection is read on its own thread, so a slow gateway never holds
						// up accept for the others.
						new Thread(task).start();
					}
					else
						socket.close();
				} 
			} catch (Exception e) {
				log("TCPServerRunnable exception!");	
				// Clearing the field lets the next searchGatewayInfo call start a new listener.
				mSearchThread = null;
				log("exit TCP Listen thread");
				return;
			}
		}
	}
	
	/**
	 * Requests one event page set for one camera. It reads the shared date range and
	 * mCurrentSearchEventCameraChannel, so those must be set before the thread starts.
	 */
	class GetCamsEventListRunnable implements Runnable {
		private P2PDev searchCamera = null;
		public GetCamsEventListRunnable(P2PDev did) {
			searchCamera = did;
		}
		@Override
		public void run() {
			log("getting eventlist for camera: " + searchCamera.dev_id1);
			log("start = " + mCamEventDateStart.toString() + ", end = " + mCamEventDateStop.toString());
			byte[] pIOData = Ex_IOCTRLListEventReq.parseContent(
					mCurrentSearchEventCameraChannel,
					mCamEventDateStart.getTime(),
					mCamEventDateStop.getTime(),
					(byte)0x00, (byte)0);
			// IO control type 10 with a 24-byte request. The camera's answer arrives as code 11 in
			// onRecvIOCtrlData.
			searchCamera.sendIOCtrl_outer(10, pIOData, 24);
		}
	}
	
	/**
	 * One camera event. The eight-argument constructor holds a received event. The three-argument
	 * one holds a deletion request, where name and seat stay null and camIndex, type and status
	 * are 0.
	 */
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
			// The time is printed in the default time zone through Date.toString. This is only
			// used for logging.
			Date d = new Date(utcTime);
			return id + "," + did + "," + name + "," + d.toString();
		}
  	};
  	
  	/**
  	 * All four deletion fields are -1 or null while no batch is running. clearDelCamEventsData
  	 * resets them.
  	 */
  	private int mCamEventDelTotal = -1;
	private int mCamEventDelIndex = -1;
	private ArrayList<CamEventInfo> mCamDelEventList = null;
	private DelCamsEventListRunnable mCamEventDelThread = null;
	/**
	 * Sends one remove request per queued event, 50 ms apart. Events whose DID is not in ms_devs
	 * are skipped but still counted, so mCamEventDelIndex ends equal to mCamEventDelTotal.
	 */
	class DelCamsEventListRunnable implements Runnable {
		@Override
		public void run() {			
			for (CamEventInfo e : mCamDelEventList) {
				// Incrementing before the DID check counts skipped events too. The index starts at
				// 0 in initDelCamEventData, so after n events it is n.
				++mCamEventDelIndex;	
				
				final int index = getCameraIndexFromDid(e.did);
				if (-1 == index) {
					log ("invalid did: " + e.did);
					continue;
				}
				final P2PDev cam = ms_devs.get(index);
        		
				final byte[] pIOData = Ex_IOCTRLRemoveEventReq.parseContent(0x00, e.utcTime, (byte)0x01, 1);
        		// IO control type 108 with a 16-byte payload. Each acknowledgement arrives as code
        		// 109 and calls handleDelEventlistResp.
        		cam.sendIOCtrl_outer(108, pIOData, 0x10);
				
        		try {Thread.sleep(50);} 
				catch (InterruptedException ie) {ie.printStackTrace();}
			}
		}
	}
	
	/**
	 * The range of the current event query. initGetCamEventData sets it, and clearGetCamEventsData
	 * and releaseSourceAfterLeaveEventPage null it.
	 */
	private Date mCamEventDateStart = null;
	private Date mCamEventDateStop = null;
	/**
	 * Position in mCamEventDIDList and the channel of the current event query.
	 * handleGetEventlistResp and handleP2PCamEventlistErrorDid move them forward.
	 */
	private int mCurrentSearchEventCameraIndex = 0;
	private int mCurrentSearchEventCameraChannel = 0;
	private ArrayList<P2PDev> mCamEventDIDList = new ArrayList<P2PDev>();
	private ArrayList<CamEventInfo> mCamEventList = new ArrayList<CamEventInfo>();
	private GetCamsEventListRunnable mCamEventGetThread = null;
	
	/**
	 * Start and end of the filter dialog. showTimeFilter creates them, and the picker listeners
	 * modify them.
	 */
	private Calendar calStart;
	private Calendar calStop;
	private SimpleDateFormat dateFormat;
	private SimpleDateFormat timeFormat;
	
	private Button event_startdate;
	private Button event_starttime;
	private Button event_enddate;
	private Button event_endtime;
	
	/**
	 * Events received for the current camera and channel query, summed across pages. When it
	 * equals eventTotalCount, the walk moves on.
	 */
	private int eventHasSendCount = 0;
	private int eventTotalCount = 0;
	
	/**
	 * Position in ms_devs of the camera whose advanced settings were requested. It is passed as
	 * "P2PDev_index".
	 */
	private int curIndex;
	
	private boolean bIsDelingCamEvent = false;
	
	private boolean debugEventList = false;
		
	/**
	 * Like the other three listeners, this one assumes showTimeFilter has already created
	 * calStart, the formatters and the buttons.
	 */
	private View.OnClickListener eventStartDateOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Dialog mDatePicker = new DatePickerDialog(SELF,new DatePickerDialog.OnDateSetListener() {
				@Override
				public void onDateSet(DatePicker datePicker,int selectedYear, int selectedMonth, int selectedDay) {
					// Setting year, month and day keeps the hour and minute chosen earlier. The
					// month is zero-based, as DatePicker reports it.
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
		public void onClick(View v) {
			Dialog mTimePicker = new TimePickerDialog(SELF,new TimePickerDialog.OnTimeSetListener() {
				@Override
				public void onTimeSet(TimePicker timePicker, int selectedHour,int selectedMinute) {
					// Only the hour and minute change, so the chosen date survives.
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
		public void onClick(View v) {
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
		public void onClick(View v) {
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
	

	/**
	 * Runs the startup sequence. Cordova builds appView, the static context and handler are set,
	 * P2P devices are initialised, the web view gets the JavaScript bridge, the index page loads,
	 * and the lock and Wi-Fi state are read.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// init creates appView, which the code below reads to reach the web view.
		super.init();
		log("WHS - onCreate");
        
		main_global_context = this;
		// ms_devs is static and can outlive an earlier instance of this activity, so it is emptied
		// here.
		ms_devs.clear();
		SELF = this;
		// No check step runs until p2p_gateway_auth_ok sets step 1.
		mStep = 0;
		getScreenSize();
		// *********************************************************//
		handler_init();
		// ********************************************************//
		final int n = PPPP_APIs.ms_verAPI;
		// The API version int holds four fields, one per byte, highest byte first. Each becomes
		// one dotted number.
		final String apiver = String.format("API ver: %d.%d.%d.%d",
			(n >> 24) & 0xFF,
			(n >> 16) & 0xFF,
			(n >> 8) & 0xFF,
			n & 0xFF);
		log(apiver);
		
		// Given unchanged to every P2PGateway created in p2p_gateway_connect_start.
		mInitString = "ECGBFFBJKAIEGHJAEBHLFGEMHLNBHCNIGEFCBNCIBIJALMLFCFAPCHODHOLCJNKIBIMCLDCNOBMOAKDMJGNMIJBJML";
		
		// The network flag and the P2P library are set up before any camera or gateway tries to
		// connect.
		initP2PDev();
        
        mP2PGatewayList = new ArrayList<P2PGateway>();
        // The height is fixed at 400 px. The view stays hidden unless the non-native camera path
        // shows it.
        mMonitorView = new Monitor(this, null);
        mMonitorView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 400));
        mMonitorView.setVisibility(View.GONE);
        
        mWebAppInterface = new WebAppInterface(this);
        WebView webView = (WebView)this.appView.getEngine().getView();
        // The page reaches WebAppInterface under the name "native". Its methods run on a WebView
        // binder thread, which is why many of them post to mHandler.
        webView.addJavascriptInterface(mWebAppInterface, "native");
        webView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);
        webView.getSettings().setLightTouchEnabled(false);
        
        // Only the key release is consumed, so the page's back handler runs once per press.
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
		// Nine scanning frames, 200 ms each. The animation is static and shared, and
		// setOneShot(false) makes it loop.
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
		 
		 // Both lock flags are read at startup. onResume rereads the pattern flag each time.
		 mPinlockEnabled = isPINLockEnabled();
	     mGesturePwExist = isGesturePwExist();
	     // Saves the SSID and network id in use now, so the wizard can restore them later.
	     getWifiInfo();
	}
	
    private boolean checkPlayServices() {
	    boolean b = false;
	    try {
	    	PackageManager packageManager = this.getApplicationContext().getPackageManager();
	    	// True only when the Play services package is installed; its version is not checked.
	    	PackageInfo packageInfo = packageManager.getPackageInfo("com.google.android.gms", 0);
	    	b = (null != packageInfo);
	    } catch (PackageManager.NameNotFoundException e) {
	    	e.printStackTrace();
	    }
        return b;
    }
    
	public boolean isTablet() {
		int cnf = this.getApplicationContext().getResources().getConfiguration().screenLayout;
		// Size classes 3 and above, large and extra large, count as a tablet.
		if((cnf & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
		    return true; //tablet
		} else {
		    return false;
		}
	}
	
	/**
	 * Shows a single notification titled "Gateway Warn". Tapping it reopens WHS with the text
	 * under the "message" extra.
	 */
	private void showGCMNotification(String content){
		log("showGCMNotification");
        NotificationManager manager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // This empty Notification is replaced by the one the builder returns below.
        Notification notification =new Notification();


        Intent in = new Intent(this, WHS.class);
        // A unique action per call makes each Intent distinct, so PendingIntent yields a separate
        // pending intent per notification instead of rewriting the extras of an earlier one.
        in.setAction("" + System.currentTimeMillis());
        in.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        in.putExtra("message", content);
        
		// setFlags replaces all earlier flags, so only NEW_TASK and CLEAR_TOP remain on the
		// intent.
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
		// Closing the listener socket makes accept throw in TCPServerRunnable, which ends that
		// thread and clears mSearchThread.
		if (mSearchServerSocket != null) {
			try {
				mSearchServerSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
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

		// Moving to another activity of this app leaves the process in the foreground, so it does
		// not set the flag.
		if (mPinlockEnabled && !isAppOnForeground()) {
			log("App run in background");
			mAppRunInBackground = true;
		}
	}
	
	/**
	 * Lets other code push a result through the same branches here and on to Cordova.
	 */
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
				// The "pw" extra comes from LockActivity, which MSG_GESTURE_UNLOCK starts with a
				// "gateway" extra.
				mGesturePwInput = intent.getStringExtra("pw");
				log("gesture unlock. did = " + did);
				Log.v("000000000000000000000000000000000000000000000000000000000",
						"000000000000000000000000000000000000000000000000000000000");
				// While a gateway pre-connect is in progress the entered password is only stored
				// in mGesturePwInput and no new connection is started.
				if (true == mPreConnectGateway) {
					log("P2PGateway will get mGesturePwInput...");
					toast(R.string.verify_password);
				}
				else {
					beginConnectGateway(did, mGesturePwInput);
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
				// Only whether a key came back is logged, never the key itself.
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
			mStep = STEP_3;
			updateCheckStep();
		}
		else if (REQ_CODE_ADV_SETTING == requestCode) {
			log("back from REQ_CODE_ADV_SETTING");
		}
		else if (RESULT_REQ_CODE_ADD == requestCode) {
			// The wizard has ended, so the wizard flag is cleared and the saved Wi-Fi and gateway
			// are restored before the result is parsed.
			bInIPCamWizard = false;
			connect_save_SSID();
			
			try {
				String search_ret = intent.getStringExtra("saerch_result");
				
				log("search_ret = " + search_ret);
				
				// The result is a JSON array of objects with "did" and "ipaddr". An empty array
				// still posts MSG_SEARCH_CAMERA_WIZARD_RESULT with an empty list; a null intent or malformed JSON is
				// caught and nothing is posted.
				JSONArray jArray = new JSONArray(search_ret);
				
				int size = jArray.length();
				log("wizard search IPC size = " + size);
				
				// Each entry keeps its IP address, but handleSearchCameraWizardResult later
				// forwards only the DID.
				ArrayList<SearchLAN_Result> result = new ArrayList<SearchLAN_Result>();
				
				if (size >= 1) {
					for (int i = 0; i < size; i++) {
						JSONObject jObj = jArray.getJSONObject(i);
						String did = jObj.getString("did");
						String ipaddr = jObj.getString("ipaddr");
						
						// The DID goes in as bytes in the platform default charset.
						SearchLAN_Result one = new SearchLAN_Result(did.getBytes(), ipaddr);
						
						result.add(one);
					}
				}
				
				Message msg = mHandler.obtainMessage();
				msg.what = MSG_SEARCH_CAMERA_WIZARD_RESULT;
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
		// Reads either the shared key or this DID's own key, depending on
		// AESKeySetup.GATEWAY_SHARE_AESKEY.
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
		mHandler.sendEmptyMessageDelayed(MSG_CHECK_STEP_STATE, 1000);
	}
	
	private void handleUpdateCheckStep() {
		log("handleUpdateCheckStep(). mStep = " + mStep);
		
		// Step 4 and any unknown step do nothing, which ends the sequence until mStep is set
		// again.
		switch (mStep) {
		case STEP_1:
			checkStep1GesturePw();
			break;
		case STEP_2:
			checkStep2AesKeySetup();
			break;
		case STEP_3:
			checkStep3DeviceSavedAesKey();
			break;
		case STEP_5:
			log("check step finish!!");
			break;
		default:
			break;
		}
	}
	
	private void getScreenSize(){
        // Fills the shared ms_displayM, and the size fields below are copied from it.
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
    /**
     * Sets the static network flag before initAll, so the library starts with the current
     * connectivity state.
     */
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
		// Anonymous Handler with no looper argument, bound to the thread that calls handler_init.
		// Every case unpacks msg.obj according to the code constants above.
		mHandler = new Handler(){

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) 
				{
					// obj is either a string resource name or literal text; getIdentifier returns
					// 0 when no resource matches and the text is shown as it is.
					case MSG_LOG: {
						// A resource named by obj takes precedence over literal text.
						String string = (String)msg.obj;
						int stringID=getApplicationContext().getResources().getIdentifier(string, "string", getPackageName());
						if(stringID != 0){
							string = getApplicationContext().getString(stringID);
						}
						Toast.makeText(getApplicationContext(), string,Toast.LENGTH_SHORT).show();
					break;
					}
					
					case MSG_CONNECT_TO:
						p2p_gateway_connect_start(msg);
					break;
						
					case MSG_DISCONNECT_FROM:
						p2p_gateway_disconnected(msg);
					break;
						
					case MSG_LOAD_WEBAPP:
						load_homepage_url();
					break;
						
					case MSG_ADD_GATEWAY: {
						JSONObject jo = (JSONObject)msg.obj;
						// The name falls back to the DID when it is absent. optString gives "" for
						// a missing did or password.
						addGateway(jo.optString("name", jo.optString("did")), jo.optString("did"), jo.optString("password"));
					break;
					}

					// obj is the DID as a String, and arg1 carries the error code for the message.
					case MSG_CONNECT_FAILED:
						p2p_gateway_connect_fail(msg);
					break;
					
					case MSG_CONNECT_SUCCEED:
						p2p_gateway_connect_success(msg);
					break;
					
					case MSG_RECONNECT_TO:
						p2p_gateway_reconnect_start(msg);
					break;
					
					case MSG_AUTH_OK:
						p2p_gateway_auth_ok(msg);
					break;
					
					case MSG_AUTH_NOTOK:
						p2p_gateway_auth_not_ok(msg);
					break;
					
					// Both sensor-related codes send the obj string unchanged as the third
					// JavaScript argument.
					case CMD_NEXTACTION:
						callJSFunction("native_sensor_next_action", "NextAction", (String)msg.obj);
					break;
					
					case MSG_OPEN_CAMERA:
						open_camera(msg);
					break;
						
					case MSG_CLOSE_CAMERA:
						close_camera();
					break;
						
					case MSG_ENTER_ADVANCED_SETTING:
						String did = (String)msg.obj;
						enter_advanced_setting(did);
						break;

					case MSG_GESTURE_UNLOCK:
						// The result comes back to onActivityResult under
						// ACTIVITY_REQUEST_CODE_GATEWAY_AUTH with "did" and "pw" extras.
						startActivityForResult(new Intent(WHS.this, LockActivity.class).putExtra("gateway", (String)msg.obj), ACTIVITY_REQUEST_CODE_GATEWAY_AUTH);
					break;

					// obj is JSON with "t" and "id". Playback of that event opens on channel 0.
					case MSG_SHOW_CAMERA_EVENTLIST:
						showCameraEventList(msg);
					break;

					case MSG_CHECK_GATEWAY_UPGRADE:
						checkGatewayUpgrade();
					break;
					
					// Always opens the gesture setup screen, whether or not a pattern already
					// exists.
					case MSG_CHECK_PINLOCK_SETUP:
						checkPinlockSetup();
					break;
					
					// obj is JSON with "did". Only that camera's connection is started.
					case MSG_CONN_CAMERA:
						conn_camera(msg);
					break;
						
					// obj is JSON with a boolean "enable". The preference and the static flag are
					// written directly.
					case MSG_CHECK_PINLOCK_CHANGESTATE:
						changePinlockState(msg);
					break;
						
					// obj is a resource name or text explaining why the upgrade stopped.
					case MSG_CHECK_GATEWAY_UPGRADE_EXIT:
						checkGatewayUpgradeExit(msg);
					break;
					
					case MSG_OPEN_CAMERA_RECORD:
						open_camera_record(msg);
					break;
					
					// obj is JSON with an "event_del" array. Only one deletion batch runs at a
					// time.
					case MSG_DELETE_CAMERA_EVENTLIST:
						beginDeleteCameraEventList(msg);
					break;
					
					case MSG_NATIVE_SEND_P2P_COMMAND:
						String cmdType = (String)msg.obj;
						// Commands whose text contains "getEventListMix" go to the looping
						// request; all others are sent once.
						if(cmdType.contains("getEventListMix")){
							request_command_loop(cmdType);
						}
						else{
							request_command(cmdType);
						}
					break;
					
					// obj is the ArrayList of reply strings collected during the search window.
					case MSG_SEARCH_GATEWAY_INFO_RESULT:
						handleSearchGatewayInfoResult(msg);
					break;
					
					case MSG_SEARCH_CAMERA_WIZARD:
						beginSearchCameraWizard();
					break;
					
					case MSG_SEARCH_CAMERA_WIZARD_RESULT:
						handleSearchCameraWizardResult(msg);
					break;
					
					case MSG_SEARCH_CAMERA_LAN:
						beginSearchCameraLan();
					break;
					
					case MSG_SEARCH_CAMERA_LAN_RESULT:
						handleSearchCameraLanResult(msg);
					break;
					
					case MSG_CHECK_STEP_STATE:
						handleUpdateCheckStep();
					break;
					
					// A saved and matching key sets the per-DID saved flag. The sequence then
					// moves on to step 5.
					case MSG_GATEWAY_SAVE_AESKEY_RSP:
						handleGatewaySaveAesKeyRsp(msg);
					break;

					case MSG_SEND_UPGRADECMD_TO_GATEWAY_REQ:
						sendUpgradeCmd2GatewayReq(msg);
					break;
						
					// An "accept" sends the firmware file on a worker thread. A "reject" clears
					// the upgrade flag and tells the user.
					case MSG_SEND_UPGRADECMD_TO_GATEWAY_RSP:
						handleSendUpgradeCmd2GatewayRsp(msg);
					break;
						
					case MSG_SEND_UPGRADECMD_DOWNLOAD_COMPLETE:
						handleGatewayDownloadComplete();
					break;
						
					case MSG_SEND_UPGRADECMD_DOWNLOAD_ERROR:
						handleGatewayDownloadError();
					break;
						
					case MSG_JS_SHOW_TIME_FILTER:
						showTimeFilter();
					break;
						
					// powerSwitchActionFail runs first, so its toast appears, and the status is
					// then forwarded either way.
					case CMD_ITEMSTATUS:
						powerSwitchActionFail((String)msg.obj);
						callJSFunction("native_sensor_status", "NextAction", (String)msg.obj);
					break;
					
					// Disconnects every camera before the gateway named in obj.
					case MSG_P2P_GATEWAY_LOGOUT:
						p2p_gateway_logout(msg);
					break;
				
				 case MSG_P2P_CAMERA_STATE_CHANGE:
					 log("inform html camera state: " + msg.obj);
					 callJSFunction("native_ipc_state_change", "IpCamState", (String)msg.obj);
					 break;
					 
				 // This and the AVInfo2 handler only log.
				 case MSG_P2P_CAMERA_AVINFO_DATA:
					 handleP2PCamAVInfoData(msg);
					 break;
				 case MSG_P2P_CAMERA_AVINFO2_DATA:
					 handleP2PCamAVInfo2Data(msg);
					 break;
				 case MSG_P2P_CAMERA_IOCTRL_DATA:
					 handleP2PCamIOCtrlData(msg);
					 break;
				 case MSG_P2P_CAMERA_NEW_SECURITY_CODE:
					 handleP2PCamNewSecurityCode(msg);
					 break;

					// Also used when the camera's event query fails, so the walk can continue with
					// the next camera.
					case MSG_P2P_CAMERA_EVENTLIST_ERROR_DID:
						handleP2PCamEventlistErrorDid(msg);
					break;
					
					// Posted by resetSendRestfactoryCommand once the blocking command returns. The
					// handler reports the result and starts the next gateway.
					case MSG_RESET_CMD_REPLY:
						getResetCommandReply(msg);
					break;
						
					case MSG_RESET_FINISH:
						stopResetAllGateways();
					break;
						
					// Disconnects the running gateway and all cameras and tells the page to log
					// out. The activity itself stays open.
					case MSG_APP_FULL_EXIT:
						fullExitApp();
					break;

				// obj is the new password. It is escaped for a single-quoted JavaScript string
				// before it reaches the page.
				case MSG_CAMERA_MODIFY_SECURITY_CODE:{
					String newCameraPassword = (String)msg.obj;
					syncCameraPasswordToItemModel(newCameraPassword);
					break;
				}
				
				// Same resource lookup as MSG_LOG, but the text goes to the firmware status label
				// instead of a toast.
				case MSG_CHECK_GATEWAY_UPGRADE_TOAST:{
					String text_label = (String)msg.obj;
					int labelID = getApplicationContext().getResources().getIdentifier(text_label, "string", getPackageName());
					if(labelID != 0){
						text_label = getApplicationContext().getString(labelID);
					}
					callJSFunction("update_firemware_status_label", text_label, null);
					break;
				}
					 
				// Posted by connect_save_SSID2, whose payload starts with a comma, so the name
				// field there is empty.
				case REQ_CODE_WIZARD_FINISH:{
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
					
					// The page receives one object with three keys. Each value is JSON-quoted, so
					// commas or quotes in it stay valid.
					String cameraInfo = String.format("{\"cameraName\":%s,\"cameraDID\":%s,\"cameraPassword\":%s}", JSONObject.quote(cameraName), JSONObject.quote(cameraDID), JSONObject.quote(cameraPassword));
					callJSFunction("native_search_camera_wizard_finish_result", "CameraSearchLan", cameraInfo);
					// The running flag is cleared and the live view is closed only after the
					// result has been posted to the page.
					b_Wizard_running = false;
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
				// Expects source.name, source.id and source.value. A missing key skips the toast
				// and the status update but still returns true.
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
				// powerID is passed as the first argument, and the second arrives as the string
				// 'null'.
				callJSFunction("updatePowerSwitchStatus", powerID, null);
				
			} catch (JSONException e) {
				e.printStackTrace();
				Log.e("powerSwitchActionFail", "Json error:" + e.toString());
			}
			ret = true;
		}
		return ret;
	}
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
		
		// Recorded now, because the code 48 handler opens settings for this index later.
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
		// A fresh dialog is built on every call. The field keeps the newest one so the code 48
		// reply can dismiss it.
		mDlg_auth_admin_pwd.setTitle(R.string.dialog_AuthAdminPasswd);
		mDlg_auth_admin_pwd.setIcon(android.R.drawable.ic_menu_more);
		
		View view = mDlg_auth_admin_pwd.getLayoutInflater().inflate(R.layout.auth_admin_passwd, null);
		mDlg_auth_admin_pwd.setView(view);

		// Read when OK is pressed, not when the dialog is built.
		final EditText edtAdminPassword = (EditText)view.findViewById(R.id.edtAdminPassword);
		
		Button btnOK = (Button)view.findViewById(R.id.btnOK);
		Button btnCancel = (Button)view.findViewById(R.id.btnCancel);
		
		// Final copy so the button listeners can reach the camera chosen on this call.
		final P2PDev refCam_sendIOCtrl = refCam;
		
		// -----------------------------------------------------
		// OK Button's onClick Listener
		// -----------------------------------------------------
		btnOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String adminPwd = edtAdminPassword.getText().toString();
				
				// Nothing is sent and the dialog stays open when the camera is not connected.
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
				// Cancel only unregisters and dismisses. m_bEnterAdvanced stays true, so a late
				// code 48 reply cannot open settings.
				mDlg_auth_admin_pwd.dismiss();
			}
		});
	
		// The dialog is shown only for devices whose getDevMode() is not 2.
		if (refCam != null && refCam.getDevMode() != 2) {
			mDlg_auth_admin_pwd.show();
		}
	}
	
	/**
	 * Undoes the web-path view from open_camera. It restores the saved page, stops the current
	 * camera's audio and video, and refills the window with the web view.
	 */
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
			webView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
			
			// Listeners are removed before audio and video stop, so no frames reach this activity
			// during teardown.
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
	
	/**
	 * Starts a connection for one camera. A null message only shows a toast.
	 */
	protected void conn_camera(Message msg) {
		log("==============> conn_camera");
		if(null == msg) {
			toast(R.string.please_click_connect_button);
		} else {
			log("conn camera params = " + msg.obj);
			try {
				// obj must be JSON with a "did" key; a parse error is only logged and no
				// connection is attempted.
				JSONObject jsonObject = new JSONObject((String)msg.obj);
				String did = jsonObject.getString("did");
				P2PDev cam = getP2PDevFromDid(did);
				if (cam != null) {
					// The start argument 0 makes this camera start at once.
					cam.startConn(0);
				} else {
					toast(R.string.camera_did_invalid);
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		
	}
	
	protected void open_camera(Message msg) {
		  // Requests are dropped silently while the app is not in the foreground.
		  if(!isAppOnForeground()) 
			  return;
        
        // The native path only looks up the camera and opens ActivityLiveView. The web path below
        // plays video inside this activity.
        if(IPCAM_CONTROL_NATIVE) {	// ipcamera control, native ---> java
        	// check message
        	if (msg == null ) {
        		toast(R.string.please_click_view_button);				
        	} 
        	else {
        		
        		log("opencamera params = " + msg.obj);
        		
        		try {
					// obj must be JSON with "did" and "password". A missing key ends in the catch,
					// and nothing opens.
					JSONObject root = new JSONObject((String)msg.obj);
					String did = root.getString("did");
					String passwd = root.getString("password");
					// start camera view
					Bundle b = new Bundle();
					b.putString("did", did);
					b.putString("passwd", passwd);
					// check did
					P2PDev cam = getP2PDevFromDid(did);
					if( cam!= null) {
						log("isVelvaLiaCanView = " + cam.isVelvaLiaCanView());
						// Only state 0 opens live view. Any other state is ignored silently here,
						// while playback shows the state text.
						if(cam.isVelvaLiaCanView() == 0) {
							try {
								// Blocks the calling thread for 500 ms before starting live view.
								Thread.sleep(500);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							b_onRegistered = true;
							m_LiveViewType = 1;
							Intent intent = new Intent();
							// The extra is the camera's position in ms_devs, which
							// ActivityLiveView uses to find it.
							intent.putExtra("index", getCameraIndexFromDid(did) );
							intent.putExtra("show_sensor_conrol", true );
							intent.setClass(this,ActivityLiveView.class);
							isEnteringStatusPage = false;
							startActivity(intent);
						}
					} 
				
					
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
                
        	}
        	
        }
        else {	// ipcamera control, web ---> java ---> web
            // The current page is saved before the receiver list webapp replaces it.
            mLastUrl = appView.getUrl();
            load_receiver_list_webapp();
        
            mMonitorView.setVisibility(View.VISIBLE); 
        
            //stop  all
            if(mCurrentCam!=null) {
            	mCurrentCam.m_bEnterLiveView = false;   
            	mCurrentCam.unregRecvIOCtrlListener(this);
                mCurrentCam.unregAVListener(this);
                mCurrentCam.audioStop();
                mCurrentCam.stopAV();
            }
        	// get dev
        	mCurrentCam = ms_devs.get(0);
        	// The web path always plays the first camera in ms_devs, whatever the message named.
        	mCurrentCam.m_bEnterLiveView = false;       
        	//start  play
	        mCurrentCam.regRecvIOCtrlListener(this);
	        // Frames go to the monitor view rather than this activity, while IO control replies
	        // still come here.
	        mCurrentCam.regAVListener(mMonitorView);
	        // The arguments to startAV are used as given.
	        mCurrentCam.startAV(1,0,0);	
	        mCurrentCam.audioStart();
	        
	        
	        
	         //resize webview
	     	WebView wv = (WebView)appView.getEngine().getView();  
	     	// The web view is reset to fill the parent, and the monitor is laid out alongside it.
	     	FrameLayout.LayoutParams	lp = new FrameLayout.LayoutParams(
	     			FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
	     	wv.setLayoutParams(lp);
        }

  }
  
  /**
   * Returns the camIndex of the first event whose id and timestamp both match, or -1 when the list
   * is empty or nothing matches. A non-numeric eventUtcTime throws NumberFormatException.
   */
  private int findEventItemByUtcAndIdentify(String cameraIdentify, String eventUtcTime)
	{
	  
	  	int camIndex = -1;
		int i=0;
		int size;
		
		if (mCamEventList == null )
			return camIndex;
		
		size  =  mCamEventList.size();
		
		if(size == 0)
			return camIndex;
		
		for(i=0; i<size; i++) {
			CamEventInfo evt = mCamEventList.get(i);
			// The string time is boxed with Long.valueOf, then unboxed for the == comparison, so
			// values compare numerically.
			if (evt.id.equals(cameraIdentify) && 
				evt.utcTime  == Long.valueOf(eventUtcTime)) {
				camIndex = evt.camIndex;
				break;
			}
		}
		
		return camIndex;
	}	  
  
  /**
   * Opens an event recording. A locally saved file plays in the system video viewer. Otherwise the
   * camera's playback opens once the event is found in the stored event list.
   */
  protected void open_camera_record(Message msg) {
	  
	  log("open_camera_record()");
	  
	  if (msg == null ) {
  		toast(R.string.parameter_error);				
  		return;
	  }
	 
	  Log.e("open Camera Record","params = " + msg.obj);        
      try {
		// obj must be JSON with string fields "id", "did", "utctime" and "t". utctime is in
		// milliseconds.
		JSONObject root = new JSONObject((String)msg.obj);
		String id = root.getString("id");
		String did = root.getString("did");
		String utctime = root.getString("utctime");
		
		// required field, value not used
		root.getString("t");
		
		// A null result here means the DID is not in ms_devs.
		P2PDev cam = getP2PDevFromDid(did);
		// Playback state is set before the DID is checked, so it changes even when the camera is
		// unknown.
		save_mCurrentCam =cam;
		m_LiveViewType = 2;
		Log.e("playback","save_mCurrentCam:"+(save_mCurrentCam != null ? save_mCurrentCam.dev_id1 : null));
		if( cam!= null) {			
			if(cam.isVelvaLiaCanView() == 0) {
				// Long.parseLong is outside the JSONException catch, so a non-numeric utctime
				// propagates to the caller.
				boolean bVideoOnStorage = checkVideoOnStorage(Long.parseLong(utctime));
				if(bVideoOnStorage){
					//code to view video					        
			        
					Intent intent = new Intent(Intent.ACTION_VIEW);					
					// This path must match the one built in checkVideoOnStorage, or a stored file
					// would be found but not opened.
					File outFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/record/"+getVideoFileName(Long.parseLong(utctime)));
					// Only the MIME type is given, so the system chooses the viewer.
					intent.setDataAndType(Uri.fromFile(outFile), "video/*");
					log("Intent Video file name: "+Uri.fromFile(outFile));
					startActivity(intent);
				}						
				else{
					// camIndex comes from the last event-list query, so a record opened after the
					// list was cleared is not found.
					int camIndex = findEventItemByUtcAndIdentify(id, utctime);
					int index = getCameraIndexFromDid(did);
					// Playback needs both a known device index and a matching stored event;
					// otherwise nothing happens.
					if (index != -1 && camIndex != -1) {
						// The start is delayed by one second on a handler bound to this thread.
						final  Intent intent = playbackIntent(index, camIndex, Long.parseLong(utctime));
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								WHS.this.startActivity(intent);
							}
						}, 1000);
					}
				}
			}						
			else {								
				// The state text is looked up with the camera's current connection code and 1 as
				// the second argument.
				toast(cam.getP2PDevStateStr(cam.m_nConnInfo, 1));
			}
		} else {					
			toast(R.string.camera_did_invalid);
		}
	
		
	} catch (JSONException e1) {
		e1.printStackTrace();
	}
  } 
  
    
  /** ActivityLiveView playing back channel camIndex of camera index (in ms_devs) from timeMs. */
  private Intent playbackIntent(int index, int camIndex, long timeMs) {
	  // LiveViewType 2 selects playback, and sensor controls are hidden.
	  Intent intent = new Intent(this, ActivityLiveView.class);
	  intent.putExtra("index", index );
	  intent.putExtra("LiveViewType", 2 );
	  intent.putExtra("CamIndex", camIndex);
	  intent.putExtra("PlaybackTime", timeMs);
	  intent.putExtra("show_sensor_conrol", false );
	  return intent;
  }

  /**
   * File names have second precision in the default time zone, so two times within the same second
   * map to one file. The format must stay identical to getVideoFileName.
   */
  public static boolean checkVideoOnStorage(long utcTime){
	  // Uses the local calendar, so the same instant gives a different file name in another time
	  // zone.
	  Calendar calendar = Calendar.getInstance();
	  calendar.setTimeInMillis(utcTime);

	  // Yields "video_" plus 14 digits plus ".avi", for example a time of 14:05:09 ends in
	  // "140509.avi".
	  SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
	  dateFormat.setTimeZone(TimeZone.getDefault());
      String dateText = dateFormat.format(calendar.getTime());
	  String fileName = "video_"+dateText+".avi";
	  	  
	  File out = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/record/"+fileName);
	  
	  return out.exists();
  }
  
  
  public static String getVideoFileName(long utcTime){
	  // Must format exactly as checkVideoOnStorage does, since open_camera_record opens the file
	  // checkVideoOnStorage found.
	  Calendar calendar = Calendar.getInstance();
	  calendar.setTimeInMillis(utcTime);

	  SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
	  dateFormat.setTimeZone(TimeZone.getDefault());
      String dateText = dateFormat.format(calendar.getTime());
	  return "video_"+dateText+".avi";
  }
  
  public boolean isAppOnForeground() {
	  
	   // A process that is only visible, not foreground, counts as background here.
	   ActivityManager activityManager = (ActivityManager)
	   getApplicationContext().getSystemService(
	   	Context.ACTIVITY_SERVICE);
	   String packageName = getApplicationContext().getPackageName();
	   List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
	   	      .getRunningAppProcesses();
	   // A null process list counts as not in foreground. Only the process named after the package
	   // is checked.
	   if (appProcesses == null)
	   	return false;
	   for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
	   	// The name of the process that this object is associated with.
	   	 if (appProcess.processName.equals(packageName)
	   	  && appProcess.importance
	   	  == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
	   	  return true;
	   	 }
	   }
	   return false; 
}
	
	/**
	 * Starts a connection the user asked for. It posts MSG_CONNECT_TO with arg1 1, so a running
	 * factory reset refuses it and the page is told "Connecting".
	 */
	private void beginConnectGateway(String did, String pw) {
		log("beginConnectGateway(). did = " + did);
		
		try {
			// org.json accepts '=' as a key separator. did and pw are inserted unquoted, so a
			// double quote or backslash in them makes the parse fail.
			JSONObject jo = new JSONObject(String.format("{\"did\"=\"%s\",\"password\"=\"%s\"}", did, pw));
			Message msg = new Message();
			msg.what = MSG_CONNECT_TO;
			msg.obj = jo;
			msg.arg1 = 1;
			mHandler.sendMessage(msg);
		} catch (JSONException e) {
			e.printStackTrace();
			log("json error!");
		}
	}
	
	public JSONArray removeGateway(String did) throws JSONException {
		JSONArray gatewayList = null;
		try {
			// A load failure leaves gatewayList null, and the loop below needs the list.
			gatewayList = JSONSharedPreferences.loadJSONArray(getApplicationContext(), "WHS", "gateway_list");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// keep every gateway except the removed one
		JSONArray newGatewayList = new JSONArray();
		// Every entry with a matching did is dropped, including duplicates.
		for (int i = 0; i < gatewayList.length(); i++) {
			JSONObject gateway = gatewayList.getJSONObject(i);
			if (!gateway.getString("did").equals(did)) {
				newGatewayList.put(gateway);
			}
		}
		// The filtered list is saved even when nothing matched, which rewrites the same entries.
		JSONSharedPreferences.saveJSONArray(getApplicationContext(), "WHS", "gateway_list", newGatewayList);
		
		getDidListString();
		// register the remaining devices with the server
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The list is read again inside the thread, so it reflects the saved state when
				// the thread runs.
				ArrayList<String> tempArray = getDidListString();
				String didString = tempArray.get(0);
				String nameString = tempArray.get(1);
				ServerUtilities.getInstance().registerAllDevice(didString, nameString);
			}
		}).start();
		
		// Returns as soon as the list is saved, without waiting for the server registration.
		return newGatewayList;
	}
	
	/**
	 * Wi-Fi drops broadcast and multicast packets unless a multicast lock is held.
	 */
	private void allowMulticast() {
		WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		// A new lock replaces the field on every call, and releaseMulticast releases only the
		// newest one.
		multicastLock = wifiManager.createMulticastLock("multicast.test");
		multicastLock.acquire();
	}
	
	private void releaseMulticast() {
		if (multicastLock != null)
			multicastLock.release();
	}
	
	/**
	 * Returns at once; the string only acknowledges the request to the page.
	 */
	public String searchCameraWizard() {
		log("searchCameraWizard()");
		
		Message msg = mHandler.obtainMessage();
		msg.what = MSG_SEARCH_CAMERA_WIZARD;
		msg.sendToTarget();
		
		return "waiting";
	}
	
	/**
	 * Resets the wizard state so the next wizard search opens the wizard activity again.
	 */
	public String i_WiFi_Wizard_run0() {
		i_WiFi_Wizard_run = 0;
		return "waiting";
	}
	
	public String i_WiFi_Wizard_run_close() {
		Log.v("WHS - i_WiFi_Wizard_run_close", "Timeout 300");
		
		// Ticks every 500 ms over 3 s, so handler_init runs about six times. onFinish then blocks
		// its thread for 2 s before closing the wizard.
		new CountDownTimer(3000, 500) {
			
			@Override
			public void onFinish() {
				SystemClock.sleep(2000);
				ActivityWizard.exitActivityWizard();
				if (wait_dialog != null)
					wait_dialog.dismiss();
			}
			
			@Override
			public void onTick(long millisUntilFinished) {
				// Each tick replaces the static mHandler with a new instance, so later posts go to
				// it. Messages already queued stay on the old one.
				handler_init();
			}
		}.start();
		
		return "close";
	}
	
	public String close_run_wizard() {
		bInIPCamWizard = true;
		if (mP2PGwRunning != null)
			mSavedDID = mP2PGwRunning.mGatewayDID;
		
		// The exit flag skips exactly one wizard launch and is then cleared.
		if (!b_Run_Wizard_exit) {
			// State 2 tells later wizard searches to drive this open wizard instead of starting
			// another.
			i_WiFi_Wizard_run = 2;
			Intent intent = new Intent();
			intent.setClass(this, ActivityWizard.class);
			startActivity(intent);
		}
		else {
			b_Run_Wizard_exit = false;
		}
		
		return "close";
	}
	
	private void beginSearchCameraWizard() {
		log("beginSearchCameraWizard");
		
		// Any open wait dialog is closed before the wizard starts or continues.
		if (wait_dialog != null)
			wait_dialog.dismiss();
		
		bInIPCamWizard = true;
		if (mP2PGwRunning != null)
			mSavedDID = mP2PGwRunning.mGatewayDID;
		
		// Wizard state: 0 opens the wizard and moves to 1, 2 drives the wizard that is already
		// open, and 3 (set by a LAN search) resets to 0 and opens it again. State 1 does nothing.
		if (i_WiFi_Wizard_run == 0) {
			i_WiFi_Wizard_run = 1;
			Intent intent = new Intent();
			intent.setClass(this, ActivityWizard.class);
			startActivity(intent);
		}
		else if (i_WiFi_Wizard_run == 2) {
			i_WiFi_Wizard_run = 2;
			ActivityWizard.WiFi_Wizard();
		}
		else if (i_WiFi_Wizard_run == 3) {
			i_WiFi_Wizard_run = 0;
			Intent intent = new Intent();
			intent.setClass(this, ActivityWizard.class);
			startActivity(intent);
		}
	}
	
	@SuppressWarnings("unchecked")
	private void handleSearchCameraWizardResult(Message msg) {
		log("handleSearchCameraWizardResult()");
		
		ArrayList<SearchLAN_Result> result = (ArrayList<SearchLAN_Result>) msg.obj;
		int size = result.size();
		JSONArray jarr = new JSONArray();
		
		// An empty result still reaches the page as "[]" after the toast.
		if (size != 0) {
			for (int i = 0; i < size; i++) {
				try {
					JSONObject jobj = new JSONObject();
					// Only the DID goes to the page. The IP address from the search is dropped.
					jobj.put("did", result.get(i).getDevId());
					jarr.put(jobj);
				} catch (Exception e) {
					e.printStackTrace();
					break;
				}
			}
		}
		else {
			toast(R.string.wizard_cam_search_null);
		}
		
		// The page is called even for an empty result, so it always gets an answer.
		callJSFunction("native_search_camera_wizard_result", "CameraSearchWizard", jarr.toString());
	}
	
	public String searchCameraLan() {
		log("searchCameraLan()");
		
		// State 3 makes the next wizard search reopen the wizard activity.
		i_WiFi_Wizard_run = 3;
		Message msg = mHandler.obtainMessage();
		msg.what = MSG_SEARCH_CAMERA_LAN;
		msg.sendToTarget();
		
		return "waiting";
	}
	
	public static void beginSearchCameraLan() {
		log("beginSearchCameraLan");
		toast(R.string.search_in_lan);
		
		// The search blocks, so it runs on a new thread and reports back through mHandler.
		new Thread(new Runnable() {
			@Override
			public void run() {
				ArrayList<SearchLAN_Result> m_listSearch = new ArrayList<SearchLAN_Result>();
				try {
					int[] nNum = {0};
					// The number of results is read from SearchDID.i_lan_search_number, not from
					// nNum.
					SearchLAN_Result[] result = SearchDID.searchLAN(nNum, 2);
					for (int i = 0; i < SearchDID.i_lan_search_number; i++) {
						m_listSearch.add(result[i]);
					}
					
					int num = m_listSearch.size();
					log("search camera LAN. num = " + num);
					for (int i = 0; i < num; i++) {
						String did = m_listSearch.get(i).getDevId();
						String ip = m_listSearch.get(i).getIPAddr();
						log("did = " + did + ", ip = " + ip);
					}
				} catch (Exception e) {
					e.printStackTrace();
					log("SearchLAN.searchLAN Exception!");
					// The finally block still runs after this return, so the handler always gets
					// MSG_SEARCH_CAMERA_LAN_RESULT with whatever results were added before the failure.
					return;
				} finally {
					// always report the (possibly empty) result
					Message msg = mHandler.obtainMessage();
					msg.what = MSG_SEARCH_CAMERA_LAN_RESULT;
					msg.obj = m_listSearch;
					msg.sendToTarget();
				}
			}
		}).start();
	}
	
	@SuppressWarnings("unchecked")
	private void handleSearchCameraLanResult(Message msg) {
		log("handleSearchCameraLanResult");
		
		boolean b_wizardStarted = false;
		ArrayList<SearchLAN_Result> result = (ArrayList<SearchLAN_Result>) msg.obj;
		int size = result.size();
		JSONArray jarr = new JSONArray();
		
		if (size != 0) {
			int i_number = 0;
			try {
				for (int i = 0; i < size; i++) {
					JSONObject jobj = new JSONObject();
					// skip cameras that are already in the device list
					boolean b_exist = false;
					for (int ii = 0; ii < ms_devs.size(); ii++) {
						P2PDev dev = ms_devs.get(ii);
						// Matching is exact and case-sensitive against dev_id1.
						if (result.get(i).getDevId().equals(dev.dev_id1)) {
							b_exist = true;
							break;
						}
					}
					if (!b_exist) {
						jobj.put("did", result.get(i).getDevId());
						jarr.put(jobj);
						i_number++;
					}
				}
				
				// When every camera found is already in the device list during the wizard flow,
				// the wizard search runs instead of a LAN result callback.
				if (i_number == 0 && b_Run_Wizard) {
					b_Run_Wizard = false;
					b_wizardStarted = true;
					i_WiFi_Wizard_run = 2;
					beginSearchCameraWizard();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		else {
			// An empty search shows a toast. In wizard mode it also falls through to the wizard
			// search instead of a page callback.
			toast(R.string.lan_cam_search_null);
			if (b_Run_Wizard) {
				if (wait_dialog != null)
					wait_dialog.dismiss();
				b_wizardStarted = true;
				i_WiFi_Wizard_run = 2;
				beginSearchCameraWizard();
			}
		}
		
		// The page gets a LAN result only if the wizard was not started above. The wizard flag is
		// consumed here so the next LAN search reports normally.
		if (!b_wizardStarted) {
			if (b_Run_Wizard) {
				b_Run_Wizard = false;
				// Wizard mode uses its own page callback, so the page can tell the two LAN results
				// apart.
				callJSFunction("native_search_camera_wizaer_lan_result", "CameraSearchLan", jarr.toString());
			}
			else {
				callJSFunction("native_search_camera_lan_result", "CameraSearchLan", jarr.toString());
			}
		}
	}
	
	public void userTerminateSearchAction() 
	{
		// Setting the flag stops further broadcasts and suppresses the pending result report.
		// Clearing the list discards any replies already received.
		stopGatewaySearch = true;
		mSearchResultValid = false;

		if (mSearchTimer != null) {
			mSearchTimer.cancel();
			mSearchTimer = null;
		}
		
		if (mSearchResult != null)
			mSearchResult.clear();
	}
	
	/**
	 * Starts a gateway LAN search and returns at once. Replies arrive over TCP, and the list
	 * reaches the page through native_gateway_info when the window closes.
	 */
	public String searchGatewayInfo() {
		log("searchGatewayInfo()");
		
		// Clears a stop left over from an earlier search, so this search can broadcast and report.
		stopGatewaySearch =false;
		
		// Cancelling the previous timer keeps an earlier search from posting its own result over
		// this one.
		if (mSearchTimer != null) {
			mSearchTimer.cancel();
		}
		
		// Starts the broadcast chain. It continues on timers while this method goes on to open the
		// window.
		sendUdpSearchRequest(0);
				
		// enable search result
		mSearchResultValid = true;
		
		// The list is reused between searches, so reader threads keep synchronizing on the same
		// object.
		if (mSearchResult == null)
			mSearchResult = new ArrayList<String>();
		else
			mSearchResult.clear();
		
		// Replies are collected for ONE_SEARCH_TIME. When it ends, the window closes and the list
		// is posted as MSG_SEARCH_GATEWAY_INFO_RESULT, unless the user stopped the search.
		mSearchTimer = new CountDownTimer (ONE_SEARCH_TIME, 1000) {

			@Override
			public void onFinish() {
				// prepare variable
				mSearchResultValid = false;
				// The timer drops itself, so a later cancel in searchGatewayInfo has nothing to
				// cancel.
				mSearchTimer = null;
				log("===================> SearchTimer finish");
				
				if (!stopGatewaySearch) {

					// The live list object is posted, not a copy.
					Message msg = mHandler.obtainMessage();
					msg.what = MSG_SEARCH_GATEWAY_INFO_RESULT;
					msg.obj = mSearchResult;
					msg.sendToTarget();
				}
			}
			
			@Override
			public void onTick(long millisUntilFinished) {
				log("===================> SearchTimer running");
			}
		}; 
		
		mSearchTimer.start();
		
		// Only one listener thread runs at a time. The thread clears this field when it exits, so
		// the next search starts a new one.
		if (mSearchThread == null ) {
			mSearchThread = new TCPServerRunnable();
			new Thread(mSearchThread).start();
		}
		
		toast(R.string.searching);

		return "waiting";
	}
	
	/**
	 * Sends one broadcast, then schedules the next three seconds later, until three have gone out
	 * or the search is stopped.
	 */
	private void sendUdpSearchRequest(int timeoutCount) {
		
		
		//stop if user press button
		if (timeoutCount >= 3 || stopGatewaySearch)
			return;
		
		// broadcast the search request
		new Thread(new Runnable() {
			public void run() {
				// The broadcast runs on its own thread because the Wi-Fi lookup, multicast lock
				// and socket send are blocking calls.
				sendSearchGatewayBroadcast();
			}
		}).start();
		

    	// Broadcasts are repeated up to three times, 3 s apart: counts 0, 1 and 2 send at about 0
    	// s, 3 s and 6 s, all inside the 10 s result window. A manual stop ends the chain at the
    	// next step.
    	final int nextTimeoutCount = timeoutCount + 1;
		 new CountDownTimer(3000, 1000) {

	  	     public void onTick(long millisUntilFinished) {
	  	     
	  	     }

	  	     public void onFinish() {
	  	    	// Checked again when the timer ends, so a stop during the three-second gap cancels
	  	    	// the next send.
	  	    	if (!stopGatewaySearch)
	  	    		sendUdpSearchRequest(nextTimeoutCount);
	  	     }
	  	  }.start();
		
	}

	private void pubCameraInfo2JS(String did) {
		log("pubCameraInfo2JS(). did = " + did);
			
		if (did != null) {
			// quote() escapes the DID, so the string stays valid JSON.
			String info = String.format("{\"did\":%s}", JSONObject.quote(did));           
			// send to JS
			callJSFunction("native_ipc_search_result", 
					"CameraSearch", 
					info);
		}
	}

	/**
	 * msg.obj holds "did,checksum,password" entries; with none, empty strings are still published
	 * so the page gets an answer, and with several the user chooses one by did.
	 */
	private void handleSearchGatewayInfoResult(Message msg) {
		log("handleSearchGatewayInfoResult()");
		
		@SuppressWarnings("unchecked")
		final ArrayList<String> result = (ArrayList<String>) msg.obj;
		
		final int size = result.size();
		// An empty search still sends empty strings, so the page leaves its waiting state.
		if (0 == size) {
			toast(R.string.gateway_search_null);
			pubGatewayInfo2JS("", "", "");
		}
		else if (1 == size) {
			String one = result.get(0);
			// split drops trailing empty fields, so an entry like "ABC,123," with an empty
			// password gives two parts and publishes nothing.
			String[] arr = one.split(",");
			if (3 == arr.length) {
				pubGatewayInfo2JS(arr[0], arr[1], arr[2]);
			}
		}
		else
		{
			// Only the DID part of each entry is shown in the choice list.
			String[] dids = new String[size];
			for (int i = 0; i < size; ++i) {
				String one = result.get(i);
				// Each entry must contain a comma; otherwise indexOf returns -1 and substring
				// throws.
				dids[i] = one.substring(0, one.indexOf(","));
			}

			// Cannot be dismissed outside its buttons. Cancel publishes nothing, and the page
			// keeps waiting.
			new AlertDialog.Builder(WHS.this)
					.setTitle(getString(R.string.Select_one_gateway))
					.setSingleChoiceItems(dids, 0,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// which is the row the user tapped, and it indexes the same
									// list the labels were built from.
									String one = result.get(which);
									String[] arr = one.split(",");
									if (3 == arr.length) {
										pubGatewayInfo2JS(arr[0], arr[1], arr[2]);
									}
									dialog.dismiss();
								}
							})
					.setNegativeButton(getString(R.string.Cancel), null)
					.setCancelable(false).show();
		}
	}

	private void pubGatewayInfo2JS(final String did, final String checksum,
			final String pw) {
		// The password is masked so it never reaches the log.
		log("pubGatewayInfo2JS(). did = " + did + ", checksum = " + checksum
				+ ", pw = ***");

		// quote() escapes the values, so the string stays valid JSON.
		if (did != null && checksum != null && pw != null) {
			String info = String.format(
					"{\"did\":%s,\"checkSum\":%s,\"password\":%s}",
					JSONObject.quote(did), JSONObject.quote(checksum), JSONObject.quote(pw));

			this.callJSFunction("native_gateway_info", "GatewayInfo", info);
		}
	}

	private static String intToIp(int i) {
		return (i & 0xFF) + "." + ((i >> 8) & 0xFF) + "." + ((i >> 16) & 0xFF)
				+ "." + (i >> 24 & 0xFF);
	}

	/**
	 * Returns the device's Wi-Fi IPv4 address in dotted form, which goes into the broadcast so
	 * gateways can reply.
	 */
	public static String getWiFiIP(Context ctx) {
		WifiManager wifiManager = (WifiManager) ctx
				.getSystemService(Context.WIFI_SERVICE);

		// 判断wifi是否开启
		if (!wifiManager.isWifiEnabled()) {
			// Switches Wi-Fi on when it is off, before reading the connection info.
			wifiManager.setWifiEnabled(true);
		}

		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		int ipAddress = wifiInfo.getIpAddress();

		return intToIp(ipAddress);
	}

	private void sendSearchGatewayBroadcast() {
		log("sendSearchGatewayBroadcast()");
    	DatagramSocket sendSocket = null;
    	DatagramPacket sendPacket;
		String myIP = getWiFiIP(WHS.this);
		// The payload is "search_gateway:" plus the local IP, a colon and the TCP listen port
		// 13000.
		String sendDate = "search_gateway:" + myIP + ":" + SEARCH_TCP_LISTEN_PORT;

		// Taken before the socket opens and released at the end, whether or not the send succeeds.
		allowMulticast();

		try {
			// The socket binds the same local port 12000 it sends to; if that port is already
			// held, the exception is logged and no broadcast is sent.
			sendSocket = new DatagramSocket(SEARCH_BROADCAST_GATEWAY_PORT);		

    		byte[] buffer = new byte[sendDate.length()];
   		 	sendPacket = new DatagramPacket(buffer, sendDate.length());

    		byte[] data = sendDate.getBytes();
    		sendPacket.setData(data);
    	    // The length is the byte count of the encoded payload, which replaces the placeholder
    	    // buffer set above.
    	    sendPacket.setLength(data.length);
    	    sendPacket.setPort(SEARCH_BROADCAST_GATEWAY_PORT);

			// The limited broadcast address (or the one the property whs.broadcast names) reaches only the local subnet.
			InetAddress broadcastAddr = InetAddress.getByName(System.getProperty("whs.broadcast", "255.255.255.255"));
			sendPacket.setAddress(broadcastAddr);
			sendSocket.send(sendPacket);
		} catch (Exception e) {
			e.printStackTrace();
			log("Exception! " + e.getMessage());
		}

		// Closed outside the try, so a socket that opened but failed to send is still closed.
		if (sendSocket != null) {
			sendSocket.close();
		}

		// This release pairs with allowMulticast and still runs after a failed send, because the
		// exception is caught above.
		releaseMulticast();
	}

	/**
	 * Returns the number of bytes read, or -1 on timeout, on an exception or at end of stream; a
	 * fresh pool is created for every call.
	 */
	private int readWithTimeout(final InputStream inputStream,
								final byte[] b, int msec) {
		log("readWithTimeout");
		// A one-element array holds the result. It stays -1 unless get returns in time.
		final int[] len = { -1 };

		// 创建一个线程池
		ExecutorService pool = Executors.newFixedThreadPool(2);

		// read may return fewer bytes than b.length. Only what arrived in that single call is
		// counted.
		Callable<Integer> c = new Callable<Integer>() {
			@Override
			public Integer call() throws Exception {
				return inputStream.read(b, 0, b.length);
			}
		};

		Future<Integer> f = pool.submit(c);

		try {
			// f.get可以返回任务执行后的值
			len[0] = f.get(msec, TimeUnit.MILLISECONDS);
		} catch (Exception e1) {
			log("exception!!");
		}

		// The read task is cancelled with interruption and the pool shut down on every path,
		// including after a timeout.
		f.cancel(true);
		pool.shutdown();
		return len[0];
	}

	/**
	 * Linear search by equals. A null newStr is never found.
	 */
	@SuppressWarnings("unused")
	private boolean isExist(ArrayList<String> list, String newStr){
		if(newStr != null){
			boolean bExist = false;
			int len = list.size();
			for(int i = 0; i< len; ++i){
				if(newStr.equals(list.get(i))){
					bExist = true;
					break;
				}
			}
			return bExist;
		}
		else{
			return false;
		}
	}
	
	/**
	 * Only the first entry whose did matches oldDid exactly (case-sensitive) is rewritten; entries
	 * without a did are skipped. Returns the loaded list, changed or not, or null if it could not
	 * be loaded.
	 */
	public JSONArray modifyGateway(final String oldDid, final String name, final String did, final String password) {
        log("modifyGateway. oldDid = " + oldDid);

		JSONArray gatewayList = null;

		try {
			// A load failure leaves the list null, and the method then only logs.
			gatewayList = JSONSharedPreferences.loadJSONArray(this.getApplicationContext(), "WHS", "gateway_list");
			
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (gatewayList != null) {
			JSONObject obj = null;
			int index = -1;
			final int length = gatewayList.length();
			// search for the old did.
			for (int i = 0; i < length; ++i) {
				try {
					// Entries that throw here, such as ones with no did, are skipped, and the
					// search continues.
					obj = gatewayList.getJSONObject(i);
					if (oldDid.equals(obj.getString("did"))) {
						index = i;
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			if (-1 != index) {
				log("update old gateway: " + index);

				try {
					// The found entry is changed in place, so the returned array already holds the
					// new values.
					JSONObject gateway = gatewayList.getJSONObject(index);
					gateway.put("name", name);
					gateway.put("did", did);
					gateway.put("password", password);

					JSONSharedPreferences.saveJSONArray(this.getApplicationContext(), "WHS",
							"gateway_list", gatewayList);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				log(oldDid + " not exist!");
			}
		}
		else
		{
			log("gateway_list in preference is null");
		}
		return gatewayList;
	}

	/**
	 * Appends without checking for an existing did; if the saved list cannot be loaded, nothing is
	 * saved and null is returned.
	 */
	public JSONArray addGateway(String name, String did, String password) {
		JSONArray gatewayList = null;

		try {
			gatewayList = JSONSharedPreferences.loadJSONArray(
					this.getApplicationContext(), "WHS", "gateway_list");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (gatewayList != null) {
			// Built even when did is empty. The entry is saved as given.
			JSONObject newGateway = new JSONObject();
			try {
				newGateway.put("name", name);
				newGateway.put("did", did);
				newGateway.put("password", password);
				gatewayList.put(newGateway);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			JSONSharedPreferences.saveJSONArray(this.getApplicationContext(), "WHS",
					"gateway_list", gatewayList);

			getDidListString();

			//register all sensors for push server.
			new Thread(new Runnable() {
				@Override
				public void run() {
					// The whole saved list is registered, not only the gateway just added.
					ArrayList<String> tempArray = getDidListString();
					String didString = tempArray.get(0);
					String nameString = tempArray.get(1);

					ServerUtilities.getInstance().registerAllDevice(didString, nameString);
				}
			}).start();
		}

		return gatewayList;
	}

	/**
	 * Returns a list of two strings: the comma-separated upper-case dids and the
	 * URL-encoded comma-separated names of the saved gateways; null on a JSON error.
	 **/
	private ArrayList<String> getDidListString() {
		ArrayList<String> mappingStringArray= new ArrayList<String>();

		Log.e("getDidListString", "start get");
		JSONArray gatewayList = null;
        try {
           // A corrupt saved list makes this method return null, and callers that read get(0) then
           // fail.
           gatewayList = JSONSharedPreferences.loadJSONArray(this.getApplicationContext(), "WHS", "gateway_list");
        } catch (JSONException e1) {
                e1.printStackTrace();
				return null;
        }
        Log.e("gatewayList", "gatewayList size:" + (gatewayList == null ? "null" : String.valueOf(gatewayList.length())));
        // Each saved entry must have both "did" and "name". Otherwise the whole result is null.
        int size = gatewayList.length();

		String bindString = "";
		String nameString = "";
		for (int i = 0; i < size; ++i) {
			JSONObject object = null;
			try {
				object = gatewayList.getJSONObject(i);
			} catch (JSONException e) {
				e.printStackTrace();
				return null;
			}
			String bind = null;
			String name = null;
			try {
				bind = object.getString("did");
				name = object.getString("name");
			} catch (JSONException e) {
				e.printStackTrace();
				return null;
			}
			Log.e("json gateway list", i + ":" + bind);
			// Only the DIDs are upper-cased. Names keep their case.
			bind = bind.toUpperCase();
			// Commas go only between entries; an empty list yields two empty strings.
			if (i == size - 1) {
				bindString += bind;
				nameString += name;
			} else {
				bindString+=bind+",";
				nameString+=name+",";
			}
		}

		try {
			// The comma separators are encoded too: names "Home" and "My Office" become
			// "Home%2CMy+Office".
			nameString = URLEncoder.encode(nameString, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// The DID string comes first and the names second. Callers read them as get(0) and get(1).
		mappingStringArray.add(bindString);
		mappingStringArray.add(nameString);
		return mappingStringArray;
	}

	public String showSearchFilter() {
		// Returns at once; the filter dialog result reaches the page later through a callback.
		mHandler.sendEmptyMessage(MSG_JS_SHOW_TIME_FILTER);
		return "waiting";
	}

    /**
     * Builds and shows the event time filter. On OK, the chosen start and end reach the page in
     * epoch milliseconds through native_seach_time_filter.
     */
    private void showTimeFilter() {
        View mView = LayoutInflater.from(this).inflate(R.layout.event_search,null);
        // The button fields are kept so the picker listeners can update their text after a choice.
        event_startdate = (Button) mView.findViewById(R.id.btn_event_startdate);
        event_starttime= (Button) mView.findViewById(R.id.btn_event_starttime);
        event_enddate = (Button) mView.findViewById(R.id.btn_event_enddate);
        event_endtime = (Button) mView.findViewById(R.id.btn_event_endtime);
        
        // 开始日期点击事件
        event_startdate.setOnClickListener(eventStartDateOnClickListener);
        // 开始时间点击事件
        event_starttime.setOnClickListener(eventStartTimeOnClickListener);
        // 结束日期点击事件
        event_enddate.setOnClickListener(eventStopDateOnClickListener);
        // 结束时间点击事件
        event_endtime.setOnClickListener(eventStopTimeOnClickListener);
        // The range defaults to the last hour, ending now.
        calStart = Calendar.getInstance();
        calStop = Calendar.getInstance();
        // 设置开始时间为当前时间的一小时前
        calStart.add(Calendar.HOUR, -1);
        // 获取一个日期格式化对象
        dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        // 获取一个时间格式化对象
        timeFormat = new SimpleDateFormat("HH:mm");
		
        // 先为Button设置文本为开始和结束的日期和时间
        event_startdate.setText(dateFormat.format(calStart.getTime()));
        event_starttime.setText(timeFormat.format(calStart.getTime()));
        event_enddate.setText(dateFormat.format(calStop.getTime()));
        event_endtime.setText(timeFormat.format(calStop.getTime()));
        
        AlertDialog eventFilterDialog = new AlertDialog.Builder(WHS.SELF)
        .setTitle(R.string.dialog_event_filter)
        .setView(mView)
        .setPositiveButton(R.string.btn_ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                            int which) {
						// Changing the time zone leaves the instant unchanged; getTimeInMillis
						// stays epoch milliseconds in any zone.
						calStart.setTimeZone(TimeZone.getTimeZone("gmt")); 
						calStop.setTimeZone(TimeZone.getTimeZone("gmt"));
                    	
						log("====================> calStart = " +  calStart.getTime() + ", calStop = " + calStop.getTime());
						log("========> start = " +  calStart.getTimeInMillis() + ", end = " + calStop.getTimeInMillis());
						// Both values are epoch milliseconds inserted as strings, for example
						// {"start":"…","end":"…"}.
						String info = String.format(
								"{\"start\":\"%s\",\"end\":\"%s\"}", calStart.getTimeInMillis(), calStop.getTimeInMillis());

						callJSFunction("native_seach_time_filter", "respSearchFilter", info);
                    }
                })
        .setNegativeButton(R.string.btn_cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                            int which) {
                    	
                    }
                })
        .create();
		// The dialog closes only through its buttons; Cancel sends no callback to the page.
		eventFilterDialog.setCanceledOnTouchOutside(false);
        eventFilterDialog.show();
    }

	public String getSimpleMode() {
		SharedPreferences gateway = this.getSharedPreferences(GATEWAY_PREFERENCE_FILE, MODE_PRIVATE);
		// Returns the stored did, or "empty" when simple mode is off.
		String did = gateway.getString(GATEWAY_SIMPLE_MODE_KEY, "empty");
		log("getSimpleMode(). did = " + did);
		return did;
	}

	public String setSimpleMode(String yesno, String did) {
		log("setSimpleMode(). yesno = " + yesno + ", did = " + did);

		SharedPreferences gateway = this.getSharedPreferences(GATEWAY_PREFERENCE_FILE, MODE_PRIVATE);
		SharedPreferences.Editor edit = gateway.edit();

		// Only exactly "yes" stores the did; any other value, including null, clears it. commit
		// writes synchronously before "success" is returned.
		if ("yes".equals(yesno)) {
			edit.putString(GATEWAY_SIMPLE_MODE_KEY, did);
		} else {
			edit.remove(GATEWAY_SIMPLE_MODE_KEY);
		}
		edit.commit();
		
		return "success";
	}

	private boolean isResetFileExist() {
		boolean exist = false;
		String sdPath =StarxFileHandler.getSDRootPath();
		if (sdPath != null){
			// The reset button shows only when this file exists under the SD root; with no SD path
			// it stays hidden.
			exist = StarxFileHandler.fileIsExists(sdPath+mResetFileName);
		}		
			
		return exist;
	}

	/**
	 * The page asks this to decide whether to show the reset button. It only checks the marker
	 * file.
	 */
	public boolean showResetButton() {
		return isResetFileExist();
	}

	/**
	 * check the specified sensor is existing or not
	 * @param sensorBind
	 * @return TRUE:sensor exists; FALSE: sensor is not existing
	 */
	public boolean checkIfSensorExisting(String sensorBind) {

		boolean flag = false;
		// mItemsList must not be null here, so this call is valid only after a devicejsontree
		// reply.
		int itemListCount = mItemsList.size();

		for (int i=0; i < itemListCount; i++) {

			ItemModel tempItem = mItemsList.get(i);

			if (tempItem != null){
				// The match ignores case and skips null items; mItemsList and sensorBind must not
				// be null.
				if (sensorBind.equalsIgnoreCase(tempItem.bind)) {

					Log.e("checkIfSensorExisting", "item"+String.valueOf(i)+":"+tempItem.bind);
					flag = true;
					break;
				}
			}
		}
		return flag;
	}

    public void backToPreviousPage(String previousPage) {

		// Expects "func(a, b)"; for example "showPage( x , y )" calls showPage with "x" and "y".
		// Arguments past the second are dropped, and missing parentheses make substring throw.
		int left_paren = previousPage.indexOf('(');
		int right_paren = previousPage.indexOf(')');
		
		String func = previousPage.substring(0, left_paren).trim();
		String params = previousPage.substring(left_paren + 1, right_paren).trim();
		if (params.length() == 0) {
			callJSFunction(func, null, null); //function(){}
		}
		else {
			// Whitespace around each comma is removed by the pattern, so "a , b" gives "a" and
			// "b".
			String[] params_list = params.split("\\s*,\\s*");
			if (params_list.length == 1) {
				callJSFunction(func, params_list[0], null); //function(param1){}
			}
			else {
				callJSFunction(func, params_list[0], params_list[1]); //function(param1, param2){}
			}
		}
	}

    /**
     * Same as the menu exit. The gateway and cameras are disconnected and the page is told to log
     * out.
     */
    public void exitAPP() {
		this.fullExitApp();
	}

	public void stopFirmwareUpgrade() {
		if (mGatewayUpgrade != null){
			// Stops the running check first. The listener reference is then dropped so no finished
			// download is reported.
			mGatewayUpgrade.stopUpgradeProgress();
		}
		if (mGwDlListener != null){
			// The listener reference is dropped before the user-cancel message is shown.
			mGwDlListener = null;
		}
		// The resource name resolves to text, which goes to both the status label and the update
		// result.
		exitGatewayUpgradeByUser("Gateway_upgrade_user_cancel_msg");
	}

	public void updateSensorStatusByTrigger(String itemID, String itemStatus) {
		Log.e("updateSensorStatusByTrigger", "itemID:"+itemID+",itemStatus:"+itemStatus);
		// Uses the same case-insensitive matching and On, Open, Off, Close rules as a status poll.
		this.getItemModelByItemKey(itemID, itemStatus);
    }
    
    /**
	 * 重置所有网关
	 */
	public boolean resetAllGateway() {
		// Returns true whether or not the reset starts; without a network only a toast is shown.
		if (true == StarxNetworkUtil.isNetworkAvailable(this)) {
			startResetAllGateways();
		}
		else{
			toast(R.string.please_check_network);
		}
		
		return true;
	}
		
	/**
	 * 开启重置多个網关
	 */
	private void startResetAllGateways(){
		// Resets the saved gateways one at a time. Each is connected in reset mode, sent
		// resetfactory, and the next one starts whatever the outcome.
		log("startResetAllGateways");
		
		// A second request during a running reset only shows a toast; the flag is cleared in
		// stopResetAllGateways.
		if (true == mResetAllGatewayRunning) {
			toast(R.string.reset_all_gateways);
		}
		else{
			// The list is read once. Gateways saved during the run are not included.
			mResetGatewayArray = getGatewayList();
			final int length = mResetGatewayArray.length();
			
			if (length >= 1) {
				mResetAllGatewayRunning = true;
				// Starting at -1 lets the first resetNextGateway advance to index 0.
				mResetGatewayIndex = -1;
				
				 // Every gateway is marked "hidden" in the page before the first reset starts; a
				 // bad entry ends the marking but the reset still proceeds.
				 for(int i = 0; i < length; i++){
						 String did = null;
						 
					try {
						did = mResetGatewayArray.getJSONObject(i).getString("did");						
						// The first argument carries the DID and the second the page state for
						// that gateway.
						callJSFunction("native_gateway_reset_result", did, "hidden");
					} catch (Exception e) {			
						e.printStackTrace();
						break;
					}				
				 }
				 
				 // Starts the chain, which moves from -1 to 0 on its worker thread.
				 resetNextGateway();
			}
			else{
				log("gateway length is 0");
			}
		}
	}

	/**
	 * Ends reset mode. Later connections then behave normally and can start again.
	 */
	private void stopResetAllGateways(){
		mResetAllGatewayRunning = false;
		mResetGatewayArray = null;
		mResetGatewayIndex = -1;
		
		toast(R.string.reset_all_gateways_finish);
	}
		
	/**
	 * Each call advances exactly one gateway and posts either MSG_CONNECT_TO with that gateway
	 * or MSG_RESET_FINISH once the index equals the list length.
	 */
	private void resetNextGateway() {
		log("resetOneGateway. last mResetGatewayIndex = " + mResetGatewayIndex);

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Incremented on a worker thread. Each run of this method handles exactly one
					// step.
					mResetGatewayIndex ++;
					log("check index = " + mResetGatewayIndex);
					log("total gateway = " + mResetGatewayArray.length());
					if (mResetGatewayIndex == mResetGatewayArray.length()) {
						// all gateways handled
						Message msg = mHandler.obtainMessage();
						msg.what = MSG_RESET_FINISH;
						msg.sendToTarget();
					}
					else {
						JSONObject one = mResetGatewayArray.getJSONObject(mResetGatewayIndex);
						
						// A new Message rather than obtainMessage, sent to the same handler.
						Message msg = new Message();
						msg.what = MSG_CONNECT_TO;
						msg.obj = one;
						// Mode 0 skips the reset-busy refusal and the "Connecting" report in
						// p2p_gateway_connect_start.
						msg.arg1 = 0;
						mHandler.sendMessage(msg);
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * The blocking request runs off the main thread, and the reply is handed back as MSG_RESET_CMD_REPLY.
	 */
	private void resetSendRestfactoryCommand() {
		log("resetSendRestfactoryCommand");
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Fixed call id "123" with empty param and option objects.
				String cmd = "{\"callid\":\"123\",\"method\":\"resetfactory\",\"param\":{},\"option\":{}}";
				// request_command blocks until the gateway replies or fails, which is why this
				// runs on its own thread.
				String reply = request_command(cmd);

				Message msg = mHandler.obtainMessage();
				msg.what = MSG_RESET_CMD_REPLY;
				msg.obj = reply;
				msg.sendToTarget();
			}
		}).start();
	}
	
	private void getResetCommandReply(Message msg) {
		log("getResetCommandReply");

		String reply = (String)msg.obj;
		log("reset reply = " + reply);

		try {
			// A reply without result.result, including the errorcode replies from request_command,
			// throws and is reported as Fail.
			JSONObject json = new JSONObject(reply);
			JSONObject json_result = json.getJSONObject("result");
			String result = json_result.getString("result");

			if ("success".equals(result)) {
				// mP2PGwRunning must be the gateway whose reply this is.
				callJSFunction("native_gateway_reset_result", mP2PGwRunning.mGatewayDID, "OK");
			}
			else {
				callJSFunction("native_gateway_reset_result", mP2PGwRunning.mGatewayDID, "Fail");
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			callJSFunction("native_gateway_reset_result", mP2PGwRunning.mGatewayDID, "Fail");
		}

		// The next gateway is started whether this one succeeded or failed, so one failure does
		// not halt the sequence.
		resetNextGateway();
	}

	/**
	 * Registers the saved gateways' dids and names with the push server.
	 * @return the list of gatewayList information.
	 */
	public JSONArray launchAppGetGatewayList() {
		// The registration runs on the calling thread, unlike in addGateway and removeGateway.
		JSONArray gatewayList = getGatewayList();
		ArrayList<String> tempArray = getDidListString();
		
		String didString = tempArray.get(0);
		String nameString = tempArray.get(1);
		
		ServerUtilities.getInstance().registerAllDevice(didString, nameString);
		return gatewayList;
	}

	/**
	 * @return the list of gatewayList information.
	 */
	public JSONArray getGatewayList() {
		// Returns null when the stored JSON cannot be parsed.
		JSONArray gatewayList = null;
		try {
			gatewayList = JSONSharedPreferences.loadJSONArray(this.getApplicationContext(), "WHS", "gateway_list");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return gatewayList;
	}
    
    /**
	 * 加载index.html
	 */
	protected void load_scaleApp_index() {
		log("load_scaleApp_index");
		
		mWebviewUrl = URL_SCALEAPP_INDEX;
		// Cordova's loadUrl on the activity is used here, while the receiver list goes through
		// appView directly.
		this.loadUrl(mWebviewUrl);
	}
	
	/**
	 * 加载首页，当前页面不是首页或是网关列表时才重新加载
	 */
	protected void load_homepage_url() {
		// Called for MSG_LOAD_WEBAPP. The page is reloaded only when it is not already the home
		// page, or when it shows the gateway list.
		log("load_homepage_url, current url: " + appView.getUrl());

		mWebviewUrl = URL_HOMEPAGE;
		try {
		    // If the view has no URL yet, the exception is caught and nothing is loaded.
		    if(!appView.getUrl().contains(mWebviewUrl) || appView.getUrl().contains("gatewaylist")){
		    	this.loadUrl(mWebviewUrl);
		    }
		} 
		catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
    /**
	 * 加载接收器列表页面 (index.html#/receiverlist)
	 */
	protected void load_receiver_list_webapp() {
		// Loads the route into the existing web view without touching the saved mLastUrl.
		mWebviewUrl = URL_RECEIVERLIST;
		this.appView.loadUrl(mWebviewUrl);
	}
	
	/**
	 * 以本类中的静态变量mP2PGwRunning的did作为网关个体，请求一次设备绑定关系树
	 */
	public String request_devicejsontree() {
		log("request_devicejsontree()");
		
		byte[] data = null;
		// A 256-byte buffer, of which only the first 4 bytes are sent.
		ByteBuffer hdr = ByteBuffer.allocate(256);
		hdr.order(ByteOrder.LITTLE_ENDIAN);
		// Little-endian order writes this int as the bytes 00 00 00 12; only these 4 of the 256
		// bytes are sent.
		hdr.putInt((0x12 << 24)); //cmd: devicejsontree
		
		// mP2PGwRunning must not be null here, since this method has no null check.
		data = mP2PGwRunning.sendAndWaitReply(hdr, 4);

		String reply = null;
		if (data == null) {
			reply = "{\"result\":\"Alert! gateway reply data is null!\",\"errorcode\":\"2\"}";
		}
		else if (AES_ENABLE) {
			// AES output is always a whole number of 16-byte blocks, so any other length is
			// answered with an alert JSON instead of being decrypted.
			if ((data.length % AESUtils.AES_BLOCK_SIZE) == 0) {
				reply = AESUtils.decryptAES(data);
				if (reply != null) {
					reply = AESUtils.delTailString(reply);
				}
			}
			else {
				reply = "{\"result\":\"Alert! gateway reply encrypted data length error!\"}";
			}
		}
		else {
			// Without AES the bytes are decoded with the platform default charset.
			reply = new String(data);
		}
		hdr.clear();
		// Unlike request_command, the reply is not inspected, so the item list is not refreshed
		// from it.
		return reply;
	}

    /**
     * This sends one JSON command to the gateway and returns the reply text, possibly reshaped.
     * Failures come back as JSON with errorcode 1 (bad reply length), 2 (no reply) or 3
     * (encryption or send failure).
     */
    public String request_command(String param) {
        System.gc();
        log("send command to p2p device. param = " + param);
        // The empty-string default is what the caller gets if decryption returns null.
        String reply = "";
        byte[] data = null;

        // This is checked before the addItem flag is raised, so a missing gateway never leaves the
        // flag set.
        if (mP2PGwRunning == null) {
            reply = "{\"result\":\"gateway disconnected\"}";
            return reply;
        }

        // A plain substring test. Any param containing "addItem", even inside a value, takes the
        // busy flag.
        if (param.contains("addItem")) {
            if (m_bAddItem) {
                reply = "{\"result\":\"addItem  repeat\"}";
                return reply;
            }
            else
                m_bAddItem = true;
        }

        ByteBuffer buffer = ByteBuffer.allocate(2048);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        int len;
        int header;
        if (AES_ENABLE) { //AES
            try {
                // Encryption uses whatever key AESUtils holds, which setGatewayAESKey sets on
                // connect.
                byte[] enData = AESUtils.encryptAES(param);
                // AES output must be a whole number of 16-byte blocks. Any other length is
                // reported as errorcode 3 and nothing is sent.
                if (enData.length % AESUtils.AES_BLOCK_SIZE == 0) {
                    len = enData.length;
                    // The 4-byte little-endian header holds the tag 272 in the top bits and the
                    // payload length in the low 20 bits. For a 32-byte payload it is 285212672 +
                    // 32 = 285212704 (0x11000020). The buffer is 2048 bytes, so the payload can be
                    // at most 2044 bytes.
                    header = P2PGateway.CMD_JSON << 20;
                    header += len;
                    buffer.putInt(header);
                    buffer.put(enData, 0, enData.length);
                    // The send length is the 4 header bytes plus the payload, for example 36 for a
                    // 32-byte payload.
                    data = mP2PGwRunning.sendAndWaitReply(buffer, 4+len);

                    log("get gateway reply encrypt data : " + data);
                    if (data != null ) {
                        log("data size = " + data.length);
                        if (data.length % AESUtils.AES_BLOCK_SIZE == 0) {
                            reply = AESUtils.decryptAES(data);
                            buffer.clear();
                            if (null != reply)
                                reply = AESUtils.delTailString(reply);
                        }
                        else
                            reply = "{\"result\":\"Alert! gateway reply encrypted data length error!\",\"errorcode\":\"1\"}";
                    }
                    else
                        reply = "{\"result\":\"Alert! gateway reply encrypted data is null!\",\"errorcode\":\"2\"}";
                }
                else
                    reply = "{\"result\":\"ERROR! encrypt data length error!\",\"errorcode\":\"3\"}";
            } catch (Exception e) {
                // Every failure in the AES path, including one raised during the send, is reported
                // as errorcode 3.
                Log.e("request_command", e.toString());
                reply = "{\"result\":\"ERROR! encrypt data length error!\",\"errorcode\":\"3\"}";
            }
        }
        else { //no AES
            // Without AES, the header length counts bytes in the platform default charset, not
            // characters.
            len = param.getBytes().length;
            header = P2PGateway.CMD_JSON << 20;
            header += len;
            buffer.putInt(header);
            buffer.put(param.getBytes(), 0, len);
            data = mP2PGwRunning.sendAndWaitReply(buffer, 4+len);
            // The reply bytes are decoded with the platform default charset.
            reply = (data != null) ? new String(data) : "{\"result\":\"Alert! gateway reply data is null!\",\"errorcode\":\"2\"}";
            buffer.clear();
        }
        // The flag is cleared only after the reply arrives or the request fails, so a second
        // addItem is rejected while the first is still waiting.
        if (param.contains("addItem"))
            m_bAddItem = false;
        log("request_command reply  = " + reply);

        // The branches test substrings in this order, so a reply containing "devicejsontree" is
        // handled there even if it also names another command.
        if (reply != null) {
            if (reply.contains("devicejsontree")) {
                // The reply is returned unchanged, and the item list is refilled in the
                // background.
                saveDeviceItemsInAndroid(reply);
            } else if (reply.contains("removeItem") && reply.contains("JSW-Camera-0001")) {
                //remove item device list with JSW_Camera
                try {
                    // Removing a camera needs result.did. Without it the exception is logged and
                    // the reply is returned unchanged.
                    JSONObject objSrc = new JSONObject(reply);
                    JSONObject jResult = objSrc.getJSONObject("result");
                    String did = jResult.getString("did");
                    stopP2PCamConn(did);
                    // The connection is stopped while the device can still be found by did, and
                    // only then is the device dropped.
                    deleteP2PDevFromDid(did);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else if (reply.contains("getIpValue")) {
                //Modify data output
                reply=reply.replace("\"\\n\"", "\"\"");
                // The replace just above turns a value that is exactly the escaped newline into an
                // empty string, so such fields read as "".
                try {
                    JSONObject objSrc = new JSONObject(reply);
                    JSONObject jResult = objSrc.getJSONObject("result");
                    // Keys absent from the reply stay empty, except dhcp_enable, which defaults to
                    // "1".
                    String wan_ip = "",wan_netmask = "",wan_gateway = "",dhcp_enable = "1" , wan_dns = "";

                    if (reply.contains("\"wan_ip\"")) {
                        if (jResult.getString("wan_ip") != null) {
                            // Only the first line of a multi-line value is kept.
                            wan_ip = jResult.getString("wan_ip").split("\n")[0];
                        }
                    }

                    if (reply.contains("\"wan_netmask\"")) {
                        if (jResult.getString("wan_netmask") != null) {
                            wan_netmask = jResult.getString("wan_netmask").split("\n")[0];
                        }
                    }

                    if (reply.contains("\"wan_gateway\"")) {
                        if (jResult.getString("wan_gateway") != null) {
                            wan_gateway = jResult.getString("wan_gateway").split("\n")[0];
                        }
                    }

                    if (reply.contains("\"dhcp_enable\"")) {
                        if (jResult.getString("dhcp_enable") != null) {
                            // "true" maps to "1" and "false" maps to "0". Any other value passes
                            // through as sent.
                            if (jResult.getString("dhcp_enable").equalsIgnoreCase("true")) {
                                dhcp_enable = "1";
                            } else if (jResult.getString("dhcp_enable").equalsIgnoreCase("false")) {
                                dhcp_enable = "0";
                            } else {
                                dhcp_enable = jResult.getString("dhcp_enable");
                            }
                        }
                    }

                    if (reply.contains("\"wan_dns\"")) {
                        if (jResult.getString("wan_dns") != null) {
                            wan_dns = jResult.getString("wan_dns").split("\n")[0];
                        }
                    }

                    JSONObject replyObj = new JSONObject();
                    replyObj.put("wan_ip", wan_ip);
                    replyObj.put("wan_netmask", wan_netmask);
                    replyObj.put("wan_gateway", wan_gateway);
                    replyObj.put("dhcp_enable", dhcp_enable);
                    replyObj.put("wan_dns", wan_dns);

                    // The caller gets a flat object with exactly these five keys in place of the
                    // gateway's "result" wrapper. On a parse error the raw reply is returned.
                    reply = replyObj.toString();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            else if (reply.contains("getGatewaySiren")) {
                try {
                    // A missing or non-boolean gatewaySiren throws, and the reply is then returned
                    // unchanged.
                    JSONObject objSrc = new JSONObject(reply);
                    JSONObject jResult = objSrc.getJSONObject("result");
                    // The reply becomes {"onoff":"true"} or {"onoff":"false"}. On a parse error
                    // the gateway text is returned as it is.
                    boolean gatewaySiren = jResult.getBoolean("gatewaySiren");
                    if(gatewaySiren){
                        JSONObject replyObj = new JSONObject();
                        replyObj.put("onoff", "true");
                        reply = replyObj.toString();
                    }else {
                        JSONObject replyObj = new JSONObject();
                        replyObj.put("onoff", "false");
                        reply = replyObj.toString();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            else if(reply.contains("getMultiItemOneStatus")){
                //update item status
                try {
                    // The status map lives under "result", keyed by item id.
                    JSONObject objSrc = new JSONObject(reply);
                    JSONObject jResult = objSrc.getJSONObject("result");
                    Log.e("native getMultiItemOneStatus","jResult:" + jResult.toString());
                    Log.e("native getMultiItemOneStatus","jResult.keys():" + String.valueOf(jResult.length()));
                    // Only the cached item states change here, and the reply text is returned
                    // unchanged.
                    this.updateItemModelStatusByDictionary(jResult);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return reply;
    }


    /**
     * This works like request_command, but for paged event lists. It keeps requesting until a page
     * comes back empty and joins all pages into one "result" array.
     */
    public String request_command_loop(String param) {
        System.gc();
        String reply = "";
        byte[] data = null;

        // No addItem busy flag is used here.
        if (mP2PGwRunning == null) {
            reply = "{\"result\":\"gateway disconnected\"}";
            return reply;
        }
        ByteBuffer buffer = ByteBuffer.allocate(2048);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        int len;
        int header;
        if (AES_ENABLE) { //AES
            try {
                byte[] enData = AESUtils.encryptAES(param);
                if (enData.length % AESUtils.AES_BLOCK_SIZE == 0) {
                    len = enData.length;
                    header = P2PGateway.CMD_JSON << 20;
                    header += len;
                    buffer.putInt(header);
                    buffer.put(enData, 0, enData.length);
                    // The first page goes through sendAndWaitReply. Later pages use loopWaitReply
                    // in handleP2pResponse.
                    data = mP2PGwRunning.sendAndWaitReply(buffer, 4 + len);

                    log("get gateway reply encrypt data : " + data);
                    if (data != null) {
                        log("data size = " + data.length);
                        if (data.length % AESUtils.AES_BLOCK_SIZE == 0) {
                            reply = AESUtils.decryptAES(data);
                            buffer.clear();
                            if (null != reply)
                            {
                                reply = AESUtils.delTailString(reply);
                                // For {"result":[{"t":1},{"t":2}]} the head is {"result":[ and the
                                // body is {"t":1},{"t":2}. Later pages contribute bodies only.
                                String replyHeadString = getHeadEventListResponse(reply);
                                // A first page without the "result":[ marker gives an empty body,
                                // and the caller then gets {"result":""}.
                                String splitTempReply = splitEventListResponse(reply);
                                boolean bCanLoop = false;
                                // An empty first page means there are no events, and the caller
                                // then gets {"result":""}.
                                if(splitTempReply.length()!=0){
                                    bCanLoop = true;
                                }
                                // The joined text starts with the first page's head, so keys
                                // before the array come from page one only.
                                String replyTempString = replyHeadString;
                                replyTempString =replyTempString+splitTempReply;

                                // keep fetching event pages until the gateway returns an empty list
                                while(bCanLoop) {
                                    // Each further page is requested by sending the same param
                                    // again. A null reply or an empty page ends the loop.
                                    String tempReply = this.handleP2pResponse(param);
                                    if (tempReply == null) {
                                        break;
                                    }
                                    String splitTempReply2 = splitEventListResponse(tempReply);
                                    if (splitTempReply2.length() == 0) {
                                        break;
                                    }
                                    // Pages are joined with a comma between bodies, giving one
                                    // array.
                                    replyTempString = replyTempString + ",";
                                    replyTempString =replyTempString+splitTempReply2;
                                    // This adds the piece count of the whole accumulated text
                                    // split on "t":, not just the new page. Text with three
                                    // markers splits into 4 pieces and adds 4. The counter is an
                                    // instance field and keeps growing across calls.
                                    eventHasGetCount = eventHasGetCount + replyTempString.split("\"t\":").length;
                                    Log.e("p2p loop", "current count:" + replyTempString.split("\"t\":").length);
                                    Log.e("p2p loop", "eventHasGetCount:" + eventHasGetCount);
                                }

                                if(bCanLoop){
                                    // This restores the closing "]}" that splitEventListResponse
                                    // cut from every page.
                                    replyTempString = replyTempString + "]}";
                                    reply =  replyTempString;
                                }else{
                                    reply = "{\"result\":\"\"}";
                                }
                            }
                        }else
                            reply = "{\"result\":\"Alert! gateway reply encrypted data length error!\",\"errorcode\":\"1\"}";
                    }else
                        reply = "{\"result\":\"Alert! gateway reply encrypted data is null!\",\"errorcode\":\"2\"}";
                }
                else
                    reply = "{\"result\":\"ERROR! encrypt data length error!\",\"errorcode\":\"3\"}";
            } catch (Exception e) {
                Log.e("request_command_loop", e.toString());
                reply = "{\"result\":\"ERROR! encrypt data length error!\",\"errorcode\":\"3\"}";
            }
        }
        else { //no AES
            // Without AES there is no paging. The single reply is returned as it came.
            len = param.getBytes().length;
            header = P2PGateway.CMD_JSON << 20;
            header += len;
            buffer.putInt(header);
            buffer.put(param.getBytes(), 0, len);
            data = mP2PGwRunning.sendAndWaitReply(buffer, 4+len);
            reply = (data != null) ? new String(data) : "{\"result\":\"Alert! gateway reply data is null!\",\"errorcode\":\"2\"}";
            buffer.clear();
        }
        return reply;
    }


    /**
     * Returns the prefix of the reply up to and including the opening bracket of the "result"
     * array.
     */
    private String getHeadEventListResponse(String reply){
        int resultIndex = reply.indexOf("\"result\":[");
        if(resultIndex==-1){
            return "";
        }else{
            // This keeps everything up to and including the 10-character marker "result":[ and
            // returns "" when the marker is absent.
            return reply.substring(0,resultIndex+10);
        }
    }

    private String splitEventListResponse(String reply){
        int resultIndex = reply.indexOf("\"result\":[");
        if(resultIndex==-1){
            return "";
        }else{
            // This drops the marker and the last two characters, so each page must end in "]}" for
            // the result to be only the array items.
            return reply.substring(resultIndex+10,reply.length()-2);
        }
    }

    /**
     * This sends one more page request through loopWaitReply. It returns "" when AES is off, when
     * there is no reply, when the reply length is not a multiple of 16, or when an exception
     * occurs. It returns null only when decryption yields null.
     */
    private String handleP2pResponse(String param){
        // The "" default is also what the loop sees for any failure, so an empty result ends the
        // paging.
        String reply = "";
        byte[] data = null;

        ByteBuffer buffer = ByteBuffer.allocate(2048);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        int len;
        int header;

        try {
            if (AES_ENABLE) { //AES
                byte[] enData = AESUtils.encryptAES(param);
                if (enData.length % AESUtils.AES_BLOCK_SIZE == 0) {
                    len = enData.length;
                    header = P2PGateway.CMD_JSON << 20;
                    header += len;
                    buffer.putInt(header);
                    buffer.put(enData, 0, enData.length);
                    data = mP2PGwRunning.loopWaitReply(buffer, 4 + len);

                    log("get gateway reply encrypt data : " + data);
                    if (data != null) {
                        log("data size = " + data.length);
                        if (data.length % AESUtils.AES_BLOCK_SIZE == 0) {
                            reply = AESUtils.decryptAES(data);
                            buffer.clear();
                            if (null != reply)
                                reply = AESUtils.delTailString(reply);

                        }
                    }
                }
            }
        }catch (Exception e) {
            Log.e("handleP2pResponse", "reply:"+reply);
        }
        return reply;
    }


    /**
     * This also runs when mItemsList is null. The resulting exception is caught here and logged as
     * a parse failure.
     */
    private void updateItemModelStatusByDictionary(JSONObject statusDictionary){
        //item id, status
        try {
            // Each key is an item id and each value its status string.
            Iterator itemKeys = statusDictionary.keys();
            while (itemKeys.hasNext()) {
                String itemKey = (String)itemKeys.next();
                String itemStatusOnOff = statusDictionary.getString(itemKey);
                getItemModelByItemKey(itemKey,itemStatusOnOff);
            }
        } catch (Exception e) {
            Log.e("updateItemModelStatusByDictionary","parse failed");
        }
    }

    /**
     * Ids are matched without regard to case, and every matching item is updated. Off or Close
     * turns an item off, On or Open turns it on, and any other status leaves it unchanged.
     */
    private void getItemModelByItemKey(String searchItemKey,String statusOnOff){
        for (int i = 0; i < mItemsList.size(); i++) {
            ItemModel item = mItemsList.get(i);
            if (item.id.equalsIgnoreCase(searchItemKey)) {
                if ((statusOnOff.equalsIgnoreCase("Off")) ||(statusOnOff.equalsIgnoreCase("Close"))){
                    item.stateOnOff = false;
                }else if ((statusOnOff.equalsIgnoreCase("On")) ||(statusOnOff.equalsIgnoreCase("Open"))){
                    item.stateOnOff = true;
                }
                Log.e("getItemModelByItemKey","item name:" + item.name + ",status:" + item.stateOnOff);
            }
        }
    }


    /**
     * Can be called from any thread, since the toast is posted to the UI thread.
     */
    protected void toastStatus(final String string) {
        runOnUiThread(new Runnable() {
            public void run() {
                // shown for about three seconds
                Toast.makeText(WHS.this, string, Toast.LENGTH_LONG).show();
            }
        });
    }


    /**
     * Gives other classes the static handler. It stays null until an instance has run onCreate.
     */
    public static Handler getHandler() {
        return mHandler;
    }

    /**
     * Returns true with no items, because the exit item is added in onPrepareOptionsMenu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // The menu is prepared each time it opens, and the size check adds the exit item only
        // once. Its id 1 is the id that onOptionsItemSelected handles.
        if (menu.size() == 0) {
            menu.add(Menu.NONE, OPT_MENU_ITEM_EXIT, 1, getText(R.string.opt_menuItem_exit).toString())
                    .setIcon(android.R.drawable.ic_menu_close_clear_cancel);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the exit id is handled here. Everything still goes on to the superclass.
        int id = item.getItemId();
        switch (id) {
            case OPT_MENU_ITEM_EXIT:
                fullExitApp();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // the back key goes to the page, which the WebView's key listener never sees under Cordova 4+
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            callJSFunction("get_back_button_action", null, null);
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Exposes the Cordova web view to other classes.
     */
    public CordovaWebView getAppView() {
        return appView;
    }

    private void saveDeviceItemsInAndroid(String reply) {
        log("saveDeviceItemsInAndroid(). ");

        if ( mItemsList == null) {
            mItemsList = new ArrayList<ItemModel>();
        }
        else {
            // The shared list is emptied here, before the background thread refills it, so any
            // reader in between sees an empty list.
            mItemsList.clear();
        }
        // Parsing and camera setup run off the calling thread, so request_command returns before
        // the list is filled.
        new Thread(new SaveDeviceItemsThread(reply)).start();
    }


    /**
     * Runs on the SaveDeviceItemsThread worker. It keeps ms_devs in step with the camera items
     * from the latest device tree by updating, reconnecting or adding P2PDev entries.
     */
    private void createP2PDevIfCamExist() {
        log("createP2PDevIfCamExist()");

        P2PDev cam;

        // This is a one-shot request. Every camera is disconnected and forgotten, and the flag is
        // then reset so later refreshes keep existing cameras.
        if (m_bClearCamConn) {
            disconnAllIPCams();
            ms_devs.clear();
            m_bClearCamConn = false;
        }

        // The count is taken once. Items appended later by another thread are not seen.
        int itemN = mItemsList.size();

        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        for (int i = 0; i < itemN; i++) {
            ItemModel model = mItemsList.get(i);
            // Only items with this full model number are treated as cameras.
            if ("JSW-Camera-0001".equals(model.fullmodelno)) {
                // Existing cameras are matched by DID in ms_devs. Cameras no longer listed are not
                // removed here.
                int index = getCameraIndexFromDid(model.did);

                // An existing camera always takes the new name and seat, but it reconnects only
                // when its password has changed.
                if (-1 != index) { // exist
                    cam = ms_devs.get(index);
                    cam.cam_name = model.name;
                    cam.cam_seat = model.seat;
                    log("camera exist: " + cam.cam_name + "," + cam.dev_id1);

                    // check password
                    if (!model.password.equals(cam.view_pwd)) { // take the new password
                        log("password changed! re-connect");
                        if (cam.isConnected()) {
                            // The 1 s pause after stopping comes before the restart with the new
                            // password.
                            cam.stopConn(false);
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }

                        cam.view_pwd = model.password;
                        cam.startConn(0);
                    } else
                        log("password is same.");
                } // if
                else {
                    cam = new P2PDev();
                    cam.cam_name = model.name;
                    cam.dev_id1 = model.did;
                    cam.view_pwd = model.password;
                    cam.cam_seat = model.seat;
                    // Builds the connection id from the fields set just above, so dev_id1 must be
                    // set first.
                    cam.assembleUID();
                    // Listeners are registered before the connection is started.
                    cam.regAVListener(this);
                    cam.regRecvIOCtrlListener(this);
                    // Each new camera gets a startConn argument from its list position: 0, 100,
                    // 200 and so on.
                    cam.startConn(i * 100);

                    cam.m_bEnterLiveView = false;
                    // Added after startConn, so the camera gets the next index in ms_devs.
                    ms_devs.add(cam);

                    log("new camera. name = " + cam.cam_name + ", did = " + cam.dev_id1);
                }
            } // if
        } // for
    }

    /**
     * when remove one camera,the did is only camera's did
     */
    private void stopP2PCamConn(String did) {
        log("stopP2PCamConn(). did = " + did);
        // A null or empty did is ignored.
        if ((null == did) || (did.length() <= 0))
            return;

        // The camera must exist. request_command calls this only with the DID from a removeItem
        // reply.
        P2PDev cam = getP2PDevFromDid(did);
        cam.unregAVListener(this);
        cam.unregRecvIOCtrlListener(this);
        if (cam.isConnected()) {
            cam.stopConn(false);
        }
    }


    private void checkPinlockSetup() {
        log("checkPinlockSetup()");

        if (!mGesturePwExist) {
            log("create new Pinlock");
        } else
            log("update Pinlock");

        // The setup result returns under ACTIVITY_REQUEST_CODE_GESTUREPW_SETUP, where RESULT_OK
        // shows a toast.
        Intent intent = new Intent(this, LockSetupActivity.class);
        startActivityForResult(intent, ACTIVITY_REQUEST_CODE_GESTUREPW_SETUP);
    }


    private boolean isPINLockEnabled() {
        log("isPINLockEnabled");

        boolean enabled = false;

        String yesno = getSharedPreferences(GATEWAY_PREFERENCE_FILE, Context.MODE_PRIVATE)
                .getString("pinlock_enable", "no");
        // Only the exact stored string "yes" counts as enabled. A missing key reads as "no".
        if ("yes".equals(yesno))
            enabled = true;
        log("enabled = " + enabled);
        return enabled;
    }

    /**
     * Returns the stored text as it is, "no" when absent, so the page may see values other than
     * yes or no.
     */
    public String getPINLockEnabled(){
        log("getPINLockEnabled()");
        return getSharedPreferences(GATEWAY_PREFERENCE_FILE, Context.MODE_PRIVATE)
                .getString("pinlock_enable", "no");

    }

    public String setPINLockEnabled(String yesno) {
        log("setPINLockEnabled(). yesno = " + yesno);
        String ret = "fail";

        // Settings are saved only while a gateway is connected. Otherwise the call returns "fail"
        // and nothing is written.
        if (mP2PGwRunning != null) {
            SharedPreferences preferences = getSharedPreferences(GATEWAY_PREFERENCE_FILE, Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = preferences.edit();
            edit.putString("pinlock_enable", yesno);
            edit.commit();
            ret = "success";

            // Rereads the stored value, so the static flag matches exactly what was saved.
            mPinlockEnabled = isPINLockEnabled();
        }
        return ret;
    }

    /**
     * Returns "true" or "false" as setAdvanceMode writes them. The default is "false".
     */
    public String getAdvanceMode(){
        log("getAdvanceMode()");
        return getSharedPreferences(GATEWAY_PREFERENCE_FILE, Context.MODE_PRIVATE)
                .getString("advance_mode_enable", "false");
    }

    public String setAdvanceMode(String yesno) {
        log("setAdvanceMode(). yesno = " + yesno);
        String ret = "fail";

        if (mP2PGwRunning != null) {
            SharedPreferences preferences = getSharedPreferences(GATEWAY_PREFERENCE_FILE, Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = preferences.edit();
            // Any value other than "yes", ignoring case, is stored as "false".
            if(yesno.equalsIgnoreCase("yes"))
                edit.putString("advance_mode_enable", "true");
            else
                edit.putString("advance_mode_enable", "false");
            edit.commit();
            ret = "success";
        }
        return ret;
    }

    /**
     * The version name of this app's own package.
     */
    public String getApkVersion(){
        return StarxPackageUtil.getVerName(this,getPackageName());

    }

    /**
     * Handles MSG_CHECK_PINLOCK_CHANGESTATE. Unlike setPINLockEnabled, it saves without checking
     * for a running gateway.
     */
    private void changePinlockState(final Message msg)
    {
        log("changePinlockState(). ");

        try {
            JSONObject obj = new JSONObject((String)msg.obj);
            boolean enable = obj.getBoolean("enable");
            log("enable = " + enable);
            SharedPreferences preferences = getSharedPreferences(GATEWAY_PREFERENCE_FILE, Context.MODE_PRIVATE);
            // A boolean "enable" is stored as "yes" or "no", the strings isPINLockEnabled expects.
            preferences.edit().putString("pinlock_enable", enable ? "yes" : "no").commit();

            mPinlockEnabled = enable;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void checkStep1GesturePw() {
        log("checkStep1GesturePw()");

        // Step 1 either offers gesture setup or, when a pattern is already stored, moves straight
        // to step 2.
        if (!mGesturePwExist) {
            beginGesturePasswdSetup();
        } else {
            mStep = STEP_2;
            updateCheckStep();
        }
    }


    private boolean isGesturePwExist() {
        boolean exist = false;
        log("isGesturePwExist()");

        String patternString = getSharedPreferences("gestrue_lock", Context.MODE_PRIVATE)
                .getString("lock_key", null);
        // Any stored lock_key value counts as an existing pattern.
        if (patternString != null) {
            exist = true;
            List<LockPatternView.Cell> lockPattern = LockPatternView.stringToPattern(patternString);
            LockPatternView.printPattern(lockPattern);
        }
        return exist;
    }


    private void beginGesturePasswdSetup() {
        log("beginGesturePasswdSetup()");

        // The dialog cannot be dismissed without a button, so the user must choose. Cancel moves
        // on to step 2.
        new AlertDialog.Builder(this).setTitle(getString(R.string.Alert))
                .setMessage(getString(R.string.Setup_PIN_Lock_now))
                .setPositiveButton(getString(R.string.btn_yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();

                        Intent intent = new Intent(WHS.this, LockSetupActivity.class);
                        startActivityForResult(intent, ACTIVITY_REQUEST_CODE_GESTUREPW_SETUP);
                    }
                }).setNegativeButton(getString(R.string.btn_cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        mStep = STEP_2;
                        updateCheckStep();
                    }
                }).setCancelable(false).show();

    }

    private void checkStep2AesKeySetup() {
        log("checkStep2AesKeySetup()");

         // When AES key setup is off, the flow jumps to step 5 and skips steps 3 and 4. When it is
         // on, a missing key for the gateway DID starts key setup, and otherwise step 3 follows.
         if(true == gEnableAESKeySetup){
             // Requires a running gateway, because its DID selects the key.
             String aesKey = getAesKey(mP2PGwRunning.mGatewayDID);
             if (aesKey == null) {
                 beginAESKeySetup();
             } else {
                 mStep = STEP_3;
                 updateCheckStep();
             }
        }else{
             mStep = STEP_5;
             updateCheckStep();
        }
    }
    // [end] about AESKey Save Check


    private boolean isDeviceSavedAESKey(String did) {
        log("isDeviceSavedAESKey()");

        SharedPreferences preferences = getSharedPreferences(AESKeySetup.AES_KEY_USER_FILE, MODE_PRIVATE);
        // This flag lives under "<did>_saved" in the "aes" preferences. It is written only by
        // handleGatewaySaveAesKeyRsp(), once the gateway confirms it holds the same key.
        return preferences.getBoolean(did + AESKeySetup.GATEWAY_AESKEY_SAVED_SUFFIX, false);
    }

    private String getAesKey(String did) {
        log("getAesKey() did = " + did);

        String aes = null;
        SharedPreferences preferences = getSharedPreferences(AESKeySetup.AES_KEY_USER_FILE, MODE_PRIVATE);
        // With a shared key, every gateway reads the single "aes_key" entry. Otherwise each
        // gateway has its own "<did>_key" entry, so one DID can have a key while another has none.
        if (true == AESKeySetup.GATEWAY_SHARE_AESKEY) {
            // share the aes key with all the gateways
            aes = preferences.getString(AESKeySetup.AES_KEY_SHARE, null);
        } else {
            // individuation aes key for each gateway
            aes = preferences.getString(did + AESKeySetup.GATEWAY_AESKEY_SUFFIX, null);
        }

        return aes;
    }

    /**
     * Asks whether to set up an encryption key now. Yes opens AESKeySetup, whose result, OK or
     * cancelled, moves the sequence to step 3.
     */
    private void beginAESKeySetup() {
        log("beginAESKeySetup()");

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.Alert)).
                setMessage(getString(R.string.Setup_Encryption_Key_now)).
                setPositiveButton(getString(R.string.btn_yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent intent = new Intent(WHS.this, AESKeySetup.class);
                        if (mP2PGwRunning != null) {
                            // The DID extra is only added while a gateway is connected, so
                            // AESKeySetup can start without it.
                            intent.putExtra("did", mP2PGwRunning.mGatewayDID);
                        }
                        // Returns to onActivityResult under ACTIVITY_REQUEST_CODE_AESKEY_SETUP.
                        startActivityForResult(intent, ACTIVITY_REQUEST_CODE_AESKEY_SETUP);
                    }
                }).
                setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Declining key setup does not stop the sequence. It moves straight on to
                        // step 5.
                        mStep = STEP_5;
                        updateCheckStep();
                    }
                }).
                setCancelable(false).show();
    }

    private void checkStep3DeviceSavedAesKey() {
        log("checkStep3DeviceSavedAesKey()");

        // check the Gateway saved my AES Key
        String aesKey = getAesKey(mP2PGwRunning.mGatewayDID);

        // Sending is skipped when there is no key, when the key length differs from
        // AES_KEY_LENGTH, or when this gateway already confirmed the key. Each of these cases
        // moves to step 5.
        if (aesKey == null
            || AESUtils.AES_KEY_LENGTH != aesKey.length()
            || true == isDeviceSavedAESKey(mP2PGwRunning.mGatewayDID)) {
            mStep = STEP_5;
            updateCheckStep();
            return;
        }

        if(mP2PGwRunning != null) {
            // When the gateway is not yet authenticated, nothing is sent and no further step is
            // posted, so the sequence stops at step 3.
            if(mP2PGwRunning.isAuth) {
                // The request carries a fixed callid of "123456". The key is inserted into the
                // JSON text as it is stored, with no escaping.
                String aeskey = String.format("{\"callid\":\"%s\",\"method\":\"saveAESKey\",\"param\":{\"aeskey\":\"%s\"},\"option\":{}}", "123456", getAesKey(mP2PGwRunning.mGatewayDID));
                mP2PGwRunning.sendUserAesKey(aeskey);
            }
        }
    }

    private void handleGatewaySaveAesKeyRsp(Message msg) {
        log("handleGatewaySaveAesKeyRsp()");

        String rspStr = (String)msg.obj;
        log("rspStr = " + rspStr);
        try {
            JSONObject jObj = new JSONObject(rspStr);
            // Both keys are read from the nested "result" object. A missing one throws and goes to
            // the catch.
            String res = jObj.getJSONObject("result").getString("saved");
            String rspAesKey = jObj.getJSONObject("result").getString("aeskey");
            String myAesKey = getAesKey(mP2PGwRunning.mGatewayDID);
            if (res == null || rspAesKey == null || myAesKey == null) {
                // Returning here leaves mStep unchanged, so the sequence does not advance on this
                // path.
                return;
            }
            // The saved flag is set only when the gateway answers "yes" and echoes the same key.
            // After that, step 3 skips sending on later connections. Every other result still
            // moves on to step 5.
            if ("yes".equals(res) && myAesKey.equals(rspAesKey)) {
                // save flag
                SharedPreferences preferences = getSharedPreferences(AESKeySetup.AES_KEY_USER_FILE, MODE_PRIVATE);
                preferences.edit().putBoolean(mP2PGwRunning.mGatewayDID + AESKeySetup.GATEWAY_AESKEY_SAVED_SUFFIX, true).commit();
                log("gate has saved my AES Key. it will be invalid when nect connect to gateway!!");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mStep = STEP_5;
        updateCheckStep();
    }

    public String getConnectGatewayDID() {

        // Returns "" rather than null when no gateway is connected.
        if (mP2PGwRunning != null)
            return mP2PGwRunning.mGatewayDID;
        else
            return "";
    }
    public String isDoorSensorOpening() {
        String alertMessage = "";
        // Counts open door sensors, so singular or plural wording can be chosen below.
        int doorCount = 0;

        for (int i = 0; i < mItemsList.size(); i++) {
            ItemModel item = mItemsList.get(i);
            // Matches the model number case-insensitively. stateOnOff true is treated as an open
            // door.
            if (item.fullmodelno.equalsIgnoreCase("JSW-GateMaglock-0001") &&item.stateOnOff == true) {
                // Every entry but the first is preceded by a newline. For example, two open sensors
                // give "Unable to arm.\nDoor sensors are still open:\nA at X\nB at Y". With none open
                // the result is "".
                if (doorCount++ > 0) {
                    alertMessage += "\n";
                }
                alertMessage += item.name + " at " + item.seat;
            }
        }

        // Without an open sensor the empty string is returned, and the page treats that as clear
        // to arm.
        if (doorCount > 0) {
            if (doorCount > 1) {
                alertMessage = "Unable to arm.\nDoor sensors are still open:\n" +alertMessage;
            } else {
                alertMessage = "Unable to arm.\nDoor sensor is still open:\n" +alertMessage;
            }
        }
        return alertMessage;
    }

    /**
     * "" until a devicejsontree reply has been parsed.
     */
    public String getConnectGatewayVersion() {
        return gatewayCurVersion;
    }

    private void checkGatewayUpgrade() {
        log("checkGatewayUpgrade() mGatewayUpgradeCheck = " + mGatewayUpgradeCheck);

        // When a check is already running, this only tells the user and the page. No second
        // download is started.
        if (true == mGatewayUpgradeCheck) {
            toast(R.string.gateway_upgrade_check);
            callJSFunction("update_firemware_status_label", getString(R.string.gateway_upgrade_check), null);
            return;
        }

        // Get Device Version
        String curVerName = gatewayCurVersion;
        log("gateway curVer = " + gatewayCurVersion);

        // gatewayCurVersion is "" until the device tree gives the version, and an empty version
        // starts no check.
        if (curVerName != null && !curVerName.isEmpty()) {
            mGatewayUpgradeCheck = true;
            // The listener is kept in a field, so stopFirmwareUpgrade can drop it.
            mGwDlListener = new StarxCheckGatewayUpgrade.GwDownloadListener() {
                @Override
                public void onDownloadFinish(String newVersion) {
                    // Called by the checker, possibly off the main thread. The message hands the
                    // new version back to mHandler.
                    Message msg = mHandler.obtainMessage();
                    msg.what = MSG_SEND_UPGRADECMD_TO_GATEWAY_REQ; // gateway firmware download finished
                    msg.obj = newVersion;
                    msg.sendToTarget();
                }
            };
            // The version manifest and the firmware package are fetched by these fixed names from
            // the firmware server (ProjectDefineValue.getFwServerUrl()).
            mGatewayUpgrade = new StarxCheckGatewayUpgrade(this, this.getApplicationContext(), ProjectDefineValue.getFwServerUrl(), GATEWAY_UPGRADE_VERJSON, GATEWAY_UPGRADE_FIRMWARE, curVerName);
            mGatewayUpgrade.setListener(mGwDlListener);
            mGatewayUpgrade.startCheckUpgrade();
        } else {
            toast(R.string.can_not_get_gateway_version);
            callJSFunction("update_firemware_status_label", getString(R.string.can_not_get_gateway_version), null);
            String why = "can not find current version.";
            callJSFunction("native_gateway_firmware_updates", "Fail", why);
        }
    }

    private void checkGatewayUpgradeExit(Message msg) {
        log("checkGatewayUpgradeExit()");

        // obj is a resource name or plain text, resolved in exitGatewayUpgradeByUser.
        String why = (String) msg.obj;
        exitGatewayUpgradeByUser(why);
    }

    private void exitGatewayUpgradeByUser(String textString) {
        mGatewayUpgradeCheck = false;
        // resolve the text as a string resource name when one exists
        int stringID = getApplicationContext().getResources().getIdentifier(
                textString, "string",
                getPackageName());
        if (stringID != 0) {
            textString = getApplicationContext().getString(stringID);
        }
        // The label gets the resolved text, and the result callback gets it again with "Fail".
        callJSFunction("update_firemware_status_label", textString, null);
        callJSFunction("native_gateway_firmware_updates", "Fail", textString);
    }

    /**
     * Step 4 form of the firmware check. It reads the version saved per DID in preferences instead
     * of gatewayCurVersion, and falls through to step 5 when none is stored.
     */
    private void checkStep4GatewayUpgrade() {
        log("checkStep4GatewayUpgrade()");

        // When a check is already running, step 4 is skipped rather than starting a second
        // download.
        if (true == mGatewayUpgradeCheck) {
            mStep = STEP_5;
            updateCheckStep();
            return;
        }

        // The flag is set before the stored version is read, so a repeated call during this step
        // takes the early exit above.
        mGatewayUpgradeCheck = true;

        // Get Device Version
        SharedPreferences preferences = getSharedPreferences(GATEWAY_PREFERENCE_FILE, MODE_PRIVATE);
        // The version is read from the "gateway" preferences, keyed by the gateway DID.
        String curVerName = preferences.getString(mP2PGwRunning.mGatewayDID, null);
        log("gateway curVer = " + curVerName);

        if (curVerName != null) {
            mGwDlListener = new StarxCheckGatewayUpgrade.GwDownloadListener() {
                @Override
                public void onDownloadFinish(String newVersion) {
                    Message msg = mHandler.obtainMessage();
                    msg.what = MSG_SEND_UPGRADECMD_TO_GATEWAY_REQ; // gateway firmware download finished
                    msg.obj = newVersion;
                    msg.sendToTarget();
                }
            };
            mGatewayUpgrade = new StarxCheckGatewayUpgrade(this, this.getApplicationContext(), ProjectDefineValue.getFwServerUrl(), GATEWAY_UPGRADE_VERJSON, GATEWAY_UPGRADE_FIRMWARE, curVerName);
            mGatewayUpgrade.setListener(mGwDlListener);
            mGatewayUpgrade.startCheckUpgrade();
        } else {
            // With no stored version the flag is cleared again, so a later check is not blocked.
            mGatewayUpgradeCheck = false;
            mStep = STEP_5;
            updateCheckStep();
        }
    }

    /**
     * Starts the upgrade handshake. If the firmware file exists and the gateway is authenticated,
     * its size, MD5 and the new version obj are sent. Otherwise the upgrade ends and the sequence
     * moves to step 5.
     */
    private void sendUpgradeCmd2GatewayReq(Message msg) {
        Log.e("firmware update", "sendUpgradeCmd2GatewayReq");
        // The expected file is gateway.zip under /WHS/ on the SD root.
        String filePath = StarxFileHandler.getSDRootPath() + APP_DIR + GATEWAY_UPGRADE_FIRMWARE;

        // check upgrade package and gateway connection
        if (StarxFileHandler.fileIsExists(filePath) && mP2PGwRunning != null && mP2PGwRunning.isAuth) {
            // Size and checksum are taken from the file on disk, so the gateway can check what it
            // receives.
            long fileSize = StarxFileHandler.getFileSizes(filePath);
            String md5 = StarxFileHandler.md5sum(filePath);
            // When the MD5 cannot be computed, nothing is sent and mStep stays where it is.
            if (md5 != null) {
                // The answer comes back as MSG_SEND_UPGRADECMD_TO_GATEWAY_RSP with an "upgrade"
                // field.
                mP2PGwRunning.sendUpgradeRequest(fileSize, md5, (String) msg.obj);
            }
        } else {
            // The upgrade flag is cleared, so a later check is not refused.
            mGatewayUpgradeCheck = false;
            mStep = STEP_5;
            updateCheckStep();
        }
    }

    private void handleSendUpgradeCmd2GatewayRsp(Message msg) {
        log("handleSendUpgradeCmd2GatewayRsp");
        String rspStr = (String) msg.obj;
        log("rspStr = " + rspStr);
        try {
            JSONObject jObj = new JSONObject(rspStr);
            // A reply without "upgrade" throws, and the catch clears the flag.
            String res = jObj.getString("upgrade");
            log("res = " + res);
            if (res != null) {
                if ("accept".equals(res)) {

                    // send upgrade file
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // The file send blocks, so it runs on a new thread. mP2PGwRunning is
                            // read when the thread runs.
                            mP2PGwRunning.sendUpgradeFirmware(StarxFileHandler.getSDRootPath() + APP_DIR + GATEWAY_UPGRADE_FIRMWARE);
                        }
                    }).start();
                } else if ("reject".equals(res)) {
                    // Rejection clears the flag and reports to both the toast and the status
                    // label.
                    mGatewayUpgradeCheck = false;
                    toast(R.string.gateway_reject_upgrade);
                    callJSFunction("update_firemware_status_label", getString(R.string.gateway_reject_upgrade), null);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // A parse failure clears the flag so that a later check can start again.
            mGatewayUpgradeCheck = false;
        }
    }

    /**
     * Asks whether the gateway should install the firmware now. Either choice is sent to the
     * gateway and ends the check, and yes also starts a five-minute progress dialog.
     */
    private void handleGatewayDownloadComplete() {
        log("handleGatewayUpgradeComplete()");

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The negative button is labelled yes and sends "yes", and the positive button is labelled
        // cancel and sends "no".
        builder.setTitle(getString(R.string.Gateway_update_in_progress))
                .setIcon(android.R.drawable.ic_dialog_info)
                .setMessage(getString(R.string.Gateway_will_reboot_and_beep_twice))
                .setNegativeButton(getString(R.string.btn_yes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                                // The answer goes to the gateway before the flag is cleared and
                                // the progress view appears.
                                mP2PGwRunning.sendStartUpgradeCmd("yes");
                                //set value false
                                mGatewayUpgradeCheck = false;
                                //show view about gateway update process
                                showProgressViewForFirmwareUpdate();
                            }
                        })
                .setPositiveButton(getString(R.string.btn_cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                                // Declining still tells the gateway "no" explicitly.
                                mP2PGwRunning.sendStartUpgradeCmd("no");
                                mGatewayUpgradeCheck = false;
                            }
                        }).setCancelable(false).show();
    }

    /**
     * Shows a non-cancellable horizontal progress bar that fills over five minutes. The gateway is
     * not polled.
     */
    private void showProgressViewForFirmwareUpdate() {
        // Five minutes in seconds. The ticker decrements it once per second.
        countDownCurrentIndex = 60 * 5;
        mProgressDialog = new ProgressDialog(this);

        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setTitle(R.string.start_to_upgrade_firmware);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setProgress(0);

        String message = getResources().getString(R.string.tips_waiting);
        mProgressDialog.setMessage(message);
        // The dialog is shown before the first tick is scheduled, so the ticker's isShowing check
        // sees it open.
        mProgressDialog.show();

        updateProgressViewForFirmwareUpdate();
    }



    private void updateProgressViewForFirmwareUpdate() {
        // A new handler and runnable replace any earlier pair, so the fields always describe the
        // newest countdown.
        updateFwHandler = new Handler();
        updateFwRunnable = new Runnable() {
            @Override
            public void run() {

                Log.e("updateFwHandler", "Calls");

                // When the dialog was dismissed elsewhere, ticking stops and the handler, runnable
                // and dialog references are dropped.
                if (mProgressDialog.isShowing() == false) {

                    if (null != updateFwHandler && null != updateFwRunnable) {
                        updateFwHandler.removeCallbacks(updateFwRunnable);
                        updateFwHandler = null;
                        updateFwRunnable = null;
                        mProgressDialog = null;
                    }

                } else {

                    // At zero the dialog is closed and no further tick is posted.
                    if (countDownCurrentIndex <= 0) {
                        if (null != mProgressDialog && mProgressDialog.isShowing()) {
                            mProgressDialog.dismiss();
                            mProgressDialog = null;
                        }

                        if (null != updateFwHandler && null != updateFwRunnable) {
                            updateFwHandler.removeCallbacks(updateFwRunnable);
                            updateFwHandler = null;
                            updateFwRunnable = null;
                        }

                    } else {

                        // Decremented before the percentage, so the first tick already shows
                        // progress above zero.
                        countDownCurrentIndex--;

                        // This maps the remaining seconds to 0–100 with integer division. For
                        // example, 299 left gives 100 - 29900/300 = 100 - 99 = 1, 150 left gives
                        // 50, and 0 left gives 100.
                        int percentage = 100 - (countDownCurrentIndex * 100 / (60 * 5));
                        mProgressDialog.setProgress(percentage);
                        // Reposts itself while time remains. The tick that reaches zero closes the
                        // dialog.
                        updateFwHandler.postDelayed(updateFwRunnable, 1000);
                    }
                }
            }
        };

        // The first tick runs one second after the dialog appears. Each tick reposts itself until
        // the countdown ends.
        updateFwHandler.postDelayed(updateFwRunnable, 1000);

    }



    /**
     * Handles a failed firmware download by clearing the upgrade flag and telling both the user
     * and the page.
     */
    private void handleGatewayDownloadError() {
        log("handleGatewayDownloadError()");

        mGatewayUpgradeCheck = false;

        toast(R.string.gateway_download_firmware_error);
        callJSFunction("update_firemware_status_label", getString(R.string.gateway_download_firmware_error), null);
    }

    public void fullExitApp() {

        log("fullExitApp()");

        if (mP2PGwRunning != null) {

            // The gateway is disconnected while its DID is still reachable, and only then is the
            // reference cleared.
            p2p_gateway_disconnect_by_myself(mP2PGwRunning.mGatewayDID);
            mP2PGwRunning = null;
        }

        disconnAllIPCams();
        // Tells the page to show its logged-out state after native state is torn down.
        callJSFunction("logout_gateway", null, null);

    }

    public void disconnAllIPCams() {
        log("disconnAllIPCams");

        if (ms_devs == null || ms_devs.size() == 0)
            return;

        for (int i=0; i< ms_devs.size(); i++) {
            P2PDev cam = ms_devs.get(i);
            // Listeners are removed before the connection is stopped, so no callbacks arrive in
            // this activity from cameras being torn down.
            cam.unregAVListener(this);
            cam.unregRecvIOCtrlListener(this);

            if (cam.isConnected()) {
                cam.stopConn(false);
            }
        }
        // ms_devs is static, so clearing it empties the camera list for every user of this class.
        ms_devs.clear();
    }

    /**
     * All log lines use TAG at verbose level with a "WHS> " prefix.
     */
    private static void log(String msg) {
        Log.v(TAG, "WHS> " + msg);
    }

    /**
     * Uses the activity as context. The static overload below uses main_global_context.
     */
    private void toast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }
    /**
     * Static toast that relies on main_global_context having been set before it is called.
     */
    private static void toast(int resID) {
        String msg = main_global_context.getString(resID);
        Toast.makeText(main_global_context, msg, Toast.LENGTH_SHORT).show();
    }

    private void printTimestamp(String func, int id) {
        // "HH" is the 24-hour clock, and only the time of day is logged.
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
        Date curDate = new Date(System.currentTimeMillis());
        String str = formatter.format(curDate);
        Log.v("TimeTrace", "=====> function:"+func + ", id = "+id +", time = "+str);
    }

    /**
     * Opens playback for one event from the page. obj gives the event time and item id, and the id
     * is mapped to a camera DID through mItemsList.
     */
    private void showCameraEventList(Message msg) {
        if (msg == null) {
            toast(R.string.parameter_error);
            return;
        }

        log("camera_list params = " + msg.obj);
        try {
            JSONObject root = new JSONObject((String) msg.obj);
            // The message must be JSON with string fields "t" and "id". A missing field ends in
            // the JSONException branch.
            String time = root.getString("t");
            String id = root.getString("id");
            // null when no item has this id, and then nothing opens.
            String did = getCameraDidFromId(id);
            log("did = " + did);
            if (did != null) {
                // Channel 0 is always used for this path.
                showCameraEventActivity(did, 0, time);
            } else {
                log("invalid camera id!");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void showCameraEventActivity(String did, int index, String time) {
        log("showCameraEventActivity(). did = " + did + ", index = " + index + ", time = " + time);
        // Position in ms_devs. -1 means the camera is unknown, and nothing opens.
        int camera = getCameraIndexFromDid(did);
        if (camera != -1) {
            // time is in seconds, as the "t" of the event list
            startActivity(playbackIntent(camera, index, Long.parseLong(time) * 1000));
        }
    }

    /**
     * Frames are not drawn here. The callback only satisfies IAVListener.
     */
    @Override
    public void updateVFrame(Bitmap bmp, Object obj) {
    }

    /**
     * Returns deletion state to idle, so a new batch can begin.
     */
    private void clearDelCamEventsData() {
        bIsDelingCamEvent = false;
        mCamEventDelTotal = -1;
        mCamEventDelIndex = -1;
        mCamDelEventList = null;
        mCamEventDelThread = null;
    }

    private void initDelCamEventData(JSONObject obj) throws JSONException {
        // The busy flag is set first, so a second request is refused while this one is in
        // progress. The method throws JSONException when "event_del" or an entry's "utctime", "id"
        // or "did" is missing, and the caller then clears the state.
        bIsDelingCamEvent = true;
        mCamDelEventList = new ArrayList<CamEventInfo>();

        JSONArray jArr = obj.getJSONArray("event_del");
        int len = jArr.length();
        for (int i = 0; i < len; i++) {
            JSONObject oneObj = jArr.getJSONObject(i);
            CamEventInfo evt = new CamEventInfo(oneObj.getLong("utctime"), oneObj.getString("id"), oneObj.getString("did"));
            mCamDelEventList.add(evt);
        }

        mCamEventDelTotal = mCamDelEventList.size();
        mCamEventDelIndex = 0;
    }

    /**
     * Starts deleting events. A worker sends one remove request per event, and
     * handleDelEventlistResp ends the batch once the last event has been handled.
     */
    private void beginDeleteCameraEventList(Message msg) {
        log("beginDeleteCameraEventList()");

        if (msg == null) {
            toast(R.string.parameter_error);
            return;
        }

        log("params = " + msg.obj);
        // Only one deletion batch may run at a time.
        if (true == bIsDelingCamEvent) {
            log("deleting eventlist");
            return;
        }

        // With no cameras nothing can match, so the message is dropped without starting a batch.
        if (ms_devs == null || ms_devs.size() == 0) {
            log("no cameras");
            return;
        }

        try {
            // A parse failure inside initDelCamEventData clears any partly built state in the
            // catch below.
            JSONObject obj = new JSONObject((String) msg.obj);
            initDelCamEventData(obj);
            // An empty batch sends nothing, so no reply would end it.
            if (mCamEventDelTotal == 0)
                clearDelCamEventsData();
            else
                new Thread(new DelCamsEventListRunnable()).start();
        } catch (JSONException e) {
            e.printStackTrace();
            clearDelCamEventsData();
        }
    }

    /**
     * Called for each code 109 acknowledgement. The batch state is cleared only after the worker
     * has stepped past the last event.
     */
    private void handleDelEventlistResp() {
        log("handleDelEventlistResp(). total = " + mCamEventDelTotal + ", currIndex = " + mCamEventDelIndex);

        // The state is reset only after the worker has stepped past the last queued event.
        if (mCamEventDelIndex >= mCamEventDelTotal) {
            log("delete camera event list finish!");
            clearDelCamEventsData();
        }
    }

    /**
     * Drops every trace of an event query, ready for the next one.
     */
    private void clearGetCamEventsData() {
        bIsGettingCamEvent = false;
        if (mCamEventDateStart != null) {
            mCamEventDateStart = null;
        }
        if (mCamEventDateStop != null) {
            mCamEventDateStop = null;
        }
        if (mCamEventGetThread != null) {
            mCamEventGetThread = null;
        }
        mCamEventDIDList.clear();
        mCamEventList.clear();
        // System.gc() is only a request to the VM. It does not guarantee that a collection runs.
        System.gc();
    }

    /**
     * Prepares a new event query. Only cameras connected right now are queried, in ms_devs order.
     */
    private void initGetCamEventData(long start, long end) {
        bIsGettingCamEvent = true;
        mCamEventDateStart = new Date(start);
        mCamEventDateStop = new Date(end);
        // Both lists are emptied again, so earlier results cannot mix with this query.
        mCamEventDIDList.clear();
        mCamEventList.clear();

        // collect the connected cameras
        if (ms_devs != null) {
            int num = ms_devs.size();
            for (int i = 0; i < num; i++) {
                P2PDev cam = ms_devs.get(i);
                // A camera that is not connected at this moment is left out of the whole walk.
                if (cam.isConnected()) {
                    mCamEventDIDList.add(cam);
                }
            }
        }
    }

    public boolean checkDidIsDWH(String did) {
        // Compares the first two characters to "AH" without regard to case. The DID must be
        // non-null and at least two characters long, otherwise subSequence throws.
        return did.subSequence(0, 2).toString().toUpperCase().equals("AH");
    }

    /**
     * Returns "waiting" at once. The events reach the page later through native_ipc_eventlist, not
     * through this return value.
     */
    public String beginGetAllCamEventlist(long start, long end) {
        String s = null;

        // A start or end of 0 is rejected before any state is touched.
        if ((0 == start) || (0 == end)) {
            s = "paramter error";
        } else if ((ms_devs == null) || (ms_devs.size() == 0)) {
            Log.e("beginAllCamEventlist()", "no cameras");
            s = "no cameras";
        } else {
            // The camera index and channel are reset before the first request, because
            // getNextCamEventlist reads them straight away.
            this.mCurrentSearchEventCameraIndex = 0;
            this.mCurrentSearchEventCameraChannel = 0;
            this.clearGetCamEventsData();
            this.initGetCamEventData(start, end);
            this.getNextCamEventlist();
            s = "waiting";
        }
        return s;
    }

    private void getNextCamEventlist() {
        Log.e("getNextCamEventlist()", "mCurrentSearchEventCameraIndex = "
                + this.mCurrentSearchEventCameraIndex);

        // The walk ends when the index reaches the end of mCamEventDIDList. All collected events
        // are then sent to the page in one call.
        if (mCurrentSearchEventCameraIndex == this.mCamEventDIDList.size()) {
            log("get all cameras event list finished!");
            printAllCamEventList();
            try {
                String jsonStr = buildCamEventlist2JsonStr();
                Log.e("print all camera event", "jsonStr = " + jsonStr);
                // The builder returns null when no events were collected, so the page is not
                // called in that case.
                if (null != jsonStr) {
                    callJSFunction("native_ipc_eventlist", "CameraEventList",
                            jsonStr);
                }
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            // The walk is finished, so a new beginGetAllCamEventlist can start.
            this.bIsGettingCamEvent = false;
        } else if (mCurrentSearchEventCameraIndex <= this.mCamEventDIDList
                .size()) {
            // The counters are per query, so they are reset before each camera or channel request.
            eventTotalCount = 0;
            eventHasSendCount = 0;
            // The request runs on a new thread. The reply comes back through onRecvIOCtrlData as
            // code 11 and continues the walk from handleGetEventlistResp.
            new Thread(
                    new GetCamsEventListRunnable(
                            mCamEventDIDList
                                    .get(mCurrentSearchEventCameraIndex)))
                    .start();
        }
    }

    /**
     * Parses one event page from a camera. Records are added to mCamEventList, and once all pages
     * for the current camera and channel have arrived the walk moves to the next channel or
     * camera.
     */
    private void handleGetEventlistResp(P2PDev camera, byte[] data) {
        String did = camera.dev_id1;
        // id and name come from the item list and ms_devs, and are null when no match exists. The
        // events are still stored.
        String id = getCameraIdFromDid(camera.dev_id1);
        String name = getCameraNameFromDid(camera.dev_id1);
        String seat = camera.cam_seat;

        // A short or missing payload is only logged. The counters then decide whether the walk
        // moves on.
        if ((data == null) || (data.length < 12)) {
            log("date length error. ");
        } else {
            // The response header is little-endian: bytes 0-3 camera index, 4-7 total events for
            // this query, 9 page count, 10 events in this page, 11 a 24-hour flag (1 means
            // 24-hour). Records follow at offset 12.
            int camIndex = Packet.byteArrayToInt_Little(data, 0);
            // Both values are read little-endian from the first eight bytes.
            int totalEvent = Packet.byteArrayToInt_Little(data, 4);
            // Read and kept but not used below.
            byte pageCount = data[9];
            // data[10] is a signed byte, so a count above 127 comes out negative and the loop
            // below adds no records.
            int numEvent = data[10];
            boolean uses24Hour = 1 == (data[11] & 0xff);

            // A query can be answered in several pages. The total is taken from each page, and the
            // received count adds up across pages until they match.
            eventTotalCount = totalEvent;
            eventHasSendCount += numEvent;

            if (numEvent > 0) {
                int index = 12;
                int LEN_HEAD = 12;
                int i;
                for (i = 0; i < numEvent; i++) {
                    byte[] t = new byte[8];
                    // Each record is 12 bytes: 8 bytes of time, then the event byte at +8 and the
                    // status byte at +9. Record 2, for example, starts at 12 + 2*12 = 36, with its
                    // event at 44.
                    System.arraycopy(data, i * LEN_HEAD + index, t, 0, 8);
                    Ex_DayTime_t time = new Ex_DayTime_t(t);
                    // The month is shifted down by one before the conversion below, which builds
                    // the timestamp from these fields.
                    time.month--;
                    byte event = data[i * LEN_HEAD + index + 8];
                    byte status = data[i * LEN_HEAD + index + 9];
                    log("======> cam:" + camIndex + ", event:" + event
                            + ", status: " + status + " -> " + time.year + "/"
                            + time.month + "/" + time.day + " " + time.hour
                            + ":" + time.minute + ":" + time.second + ") ");

                    // The stored time is epoch milliseconds. The constructor takes camIndex from
                    // the header, not from the channel.
                    CamEventInfo evt = new CamEventInfo(camIndex, event,
                            time.getTimeInMillis(uses24Hour), status, id, did,
                            name, seat);

                    this.mCamEventList.add(evt);
                }
            }
        }

        // The walk advances only when every page for the current camera and channel has arrived. A
        // reply with a total of 0 and no records advances at once.
        if (eventTotalCount == eventHasSendCount) {
            // A DWH camera is queried on channels 0 to 3 before the next camera. Any other camera
            // gets one query, on channel 0.
            if (checkDidIsDWH(camera.dev_id1)) {
                if (mCurrentSearchEventCameraChannel == 3) {
                    mCurrentSearchEventCameraIndex++;
                    mCurrentSearchEventCameraChannel = 0;
                } else {
                    mCurrentSearchEventCameraChannel++;
                }
            } else {
                mCurrentSearchEventCameraIndex++;
            }
            getNextCamEventlist();
        }

    }

    /**
     * Handles a camera that could not answer its event query by skipping it, so the walk still
     * finishes.
     */
    private void handleP2PCamEventlistErrorDid(Message msg) {
        log("handleP2PCamEventlistErrorDid()");
        String did = (String) msg.obj;
        log("did = " + did);

        // The failed camera is skipped, with any channels it has left.
        mCurrentSearchEventCameraIndex++;
        mCurrentSearchEventCameraChannel = 0;
        this.getNextCamEventlist();
    }

    private String buildCamEventlist2JsonStr() throws JSONException {
        String res = null;
        log("buildCamEventlist2JsonStr");

        if (this.mCamEventList != null && this.mCamEventList.size() > 0) {
            // Each event becomes {"t":seconds,"source":{id,did,name,utctime,seat}}, which is what
            // the page expects.
            JSONArray jArray = new JSONArray();

            int size = mCamEventList.size();
            for (int i = 0; i < size; i++) {
                CamEventInfo evt = this.mCamEventList.get(i);

                JSONObject objSrc = new JSONObject();
                objSrc.put("id", evt.id);
                objSrc.put("did", evt.did);
                objSrc.put("name", evt.name);
                objSrc.put("utctime", evt.utcTime);
                objSrc.put("seat", evt.seat);
                JSONObject objEvent = new JSONObject();
                // "t" is the time in whole seconds and "utctime" stays in milliseconds. For
                // example, 1700000000123 gives t = 1700000000.
                objEvent.put("t", (evt.utcTime / 1000));
                objEvent.put("source", objSrc);
                jArray.put(objEvent);
            }
            res = jArray.toString();
        }
        return res;
    }

    private void printAllCamEventList() {
        log("printAllCamEventList");
        // Logs every collected event through CamEventInfo.toString, for tracing only.
        if (this.mCamEventList != null && this.mCamEventList.size() >= 1) {
            int size = this.mCamEventList.size();
            for (int i = 0; i < size; i++) {
                CamEventInfo info = this.mCamEventList.get(i);
                log(i + ":" + info.toString());
            }
        }
    }

    public void updateAVInfo(int codeInfo, Object o, int errCode, int intValue) {
        log("WHS - updateAVInfo(). codeInfo = " + codeInfo + ", errCode = "
                + errCode + ", intValue = " + intValue);
        P2PDev obj = (P2PDev) o;
        // The device is looked up again by DID, so a callback for a device no longer in ms_devs is
        // ignored.
        P2PDev cam = getP2PDevFromDid(obj.dev_id1);
        if (cam != null) {
            // A null state means the code is not reported to the page. Only the connection-loss
            // handling below still applies.
            String state = cam.getP2PDevStateStr(codeInfo, errCode);
            log(cam.dev_id1 + " state = " + state);
            if (state != null) {
                log(getCameraNameFromDid(cam.dev_id1) + ":" + state);
                // The page knows cameras by item id, so a camera with no item cannot be reported.
                String camId = getCameraIdFromDid(cam.dev_id1);

                // Without a matching item the method returns here, before the 5006 handling below.
                if (camId == null) {
                    log("something is error!");
                    return;
                }

                Message msg = mHandler.obtainMessage();
                msg.what = MSG_P2P_CAMERA_STATE_CHANGE;
                msg.obj = String
                        .format("{\"id\":\"%s\",\"did\":\"%s\",\"state\":\"%s\",\"code\":\"%s\"}",
                                camId, cam.dev_id1, state,
                                String.valueOf(codeInfo));

                // The state goes to the page as JSON in a MSG_P2P_CAMERA_STATE_CHANGE message, posted after 10 ms.
                mHandler.sendMessageDelayed(msg, 10);
            } else {
                log(getCameraNameFromDid(cam.dev_id1) + ": ignore");
            }

            // On code 5006 the connection is stopped. It is started again only while the status
            // page is being entered.
            if (5006 == codeInfo) {
                cam.stopConn(true);
                if (isEnteringStatusPage) {
                    cam.startConn(0);
                }
            }
        }
    }

    /**
     * Second AV callback. It is not used here.
     */
    public void updateAVInfo2(int codeInfo, Object o, int intValue,
            int intValue2) {
    }

    /**
     * This forwards the reply as a MSG_P2P_CAMERA_IOCTRL_DATA message so that it is handled on mHandler's thread.
     * The payload travels in the bundle under "data", and the bundle is only set when data is
     * non-null.
     */
    public void onRecvIOCtrlData(int codeInfo, Object devO, byte[] data) {
        log("WHS - onRecvIOCtrlData(). codeInfo = " + codeInfo);
        Message msg = mHandler.obtainMessage();
        msg.what = MSG_P2P_CAMERA_IOCTRL_DATA;
        msg.arg1 = codeInfo;
        msg.obj = devO;
        if (data != null) {
            Bundle bundle = new Bundle();
            bundle.putByteArray("data", data);
            msg.setData(bundle);
        }
        mHandler.sendMessage(msg);
    }

    public void handleP2PCamAVInfoData(Message msg) {
        log("handleP2PCamAVInfoData()");
    }

    public void handleP2PCamAVInfo2Data(Message msg) {
        log("handleP2PCamAVInfo2Data()");
    }

    /**
     * Handles IO control replies on mHandler's thread. The codes are 50 for a set-admin-password
     * answer, 11 for an event-list page, 22 for a set-password answer, 109 for a delete
     * acknowledgement and 48 for the admin password check.
     */
    private void handleP2PCamIOCtrlData(Message msg) {
        log("handleP2PCamIOCtrlData()");

        int codeInfo = msg.arg1;
        log("codeInfo = " + codeInfo);
        // The camera object that sent the reply, as onRecvIOCtrlData stored it.
        P2PDev devTmp = (P2PDev) msg.obj;
        Bundle bundle = msg.getData();
        byte[] data = null;
        if (bundle != null) {
            data = bundle.getByteArray("data");
        }

        switch (codeInfo) {
        // Only logged. No state changes for this code.
        case 50:
            bundle = msg.getData();
            if (bundle != null) {
                data = bundle.getByteArray("data");
            }
            log("IOCTRL_TYPE_SET_ADMIN_PASSWORD_RESP");
            break;
        // Any exception while parsing a page is dropped here.
        case 11:
            try {
                handleGetEventlistResp(devTmp, data);
            } catch (Exception e) {

            }
            break;
        // Logs each byte of the reply. data must be non-null for this loop.
        case 22:
            bundle = msg.getData();
            if (bundle != null) {
                data = bundle.getByteArray("data");
            }
            log("IOCTRL_TYPE_SETPASSWORD_RESP");

            for (int i = 0; i < data.length; i++) {
                log("data[" + i + "] = " + data[i]);
            }

            break;
        // A deletion acknowledgement. The payload is not read.
        case 109:
            this.handleDelEventlistResp();
            break;
        // Reply to the admin password sent as type 47 from the enter_advanced_setting dialog.
        case 48:
            // Only one reply is taken per check. The flag is cleared first so that a repeated
            // reply is ignored.
            if (needCheckAdminPassword) {
                needCheckAdminPassword = false;
                bundle = msg.getData();
                if (bundle != null) {
                    data = bundle.getByteArray("data");
                }
                // data[0] == 0 means the admin password was accepted. Otherwise a positive data[1]
                // means another user holds the lock.
                if (data[0] == 0) {
                    if (mDlg_auth_admin_pwd != null) {
                        mDlg_auth_admin_pwd.dismiss();
                        mDlg_auth_admin_pwd = null;
                    }
                    // m_bEnterAdvanced keeps the advanced settings screen from being started
                    // twice.
                    if (!m_bEnterAdvanced) {
                        m_bEnterAdvanced = true;
                        isEnteringStatusPage = false;
                        WHS.b_onRegistered = true;
                        Intent intent = new Intent();
                        // ActivitySettingAdvanced gets the ms_devs position stored by
                        // enter_advanced_setting, and its result comes back under
                        // REQ_CODE_ADV_SETTING.
                        intent.putExtra("P2PDev_index", curIndex);
                        intent.setClass(this,
                                ActivitySettingAdvanced.class);
                        // curIndex goes to the settings screen as "P2PDev_index".
                        startActivityForResult(intent, REQ_CODE_ADV_SETTING);
                    }
                } else {
                    if (data[1] > 0) {
                        Alert.showToast(this,
                                getText(R.string.adv_lock_by_others).toString());
                    } else {
                        Alert.showToast(this,
                                getText(R.string.toast_wrong_admin_passwd)
                                        .toString());
                    }
                }
            }
            break;
        default:
            break;
        }
    }

    /**
     * Reports a camera's new security code. It is sent to the page as {"password":...} and shown
     * in a toast.
     */
    private void handleP2PCamNewSecurityCode(Message msg) {
        log("handleP2PCamNewSecurityCode()");
        String newPw = (String) msg.obj;
        log("new security code received");

        String info = String.format("{\"password\":\"%s\"}", newPw);

        callJSFunction("native_ipc_security_code", "CameraSecurityCode", info);
        // The toast shows the saved-password text followed by the code itself.
        toast(getString(R.string.save_new_password) + newPw);
    }

    /**
     * mItemsList must be set before this lookup and id must be non-null. The result is null when
     * nothing matches.
     */
    private String getCameraDidFromId(String id) {
        String did = null;
        int size = mItemsList.size();
        for (int i = 0; i < size; i++) {
            ItemModel item = mItemsList.get(i);
            if (id.equals(item.id)) {
                did = item.did;
                break;
            }
        }
        return did;
    }

    /**
     * mItemsList must be set and did must be non-null. The result is null when nothing matches,
     * and callers then skip their work.
     */
    private String getCameraIdFromDid(String did) {
        String id = null;
        int size = mItemsList.size();
        for (int i = 0; i < size; i++) {
            ItemModel item = mItemsList.get(i);
            if (did.equals(item.did)) {
                id = item.id;
                break;
            }
        }
        return id;
    }

    /**
     * did must be non-null, since it is the receiver of equals. The first match wins.
     */
    public static P2PDev getP2PDevFromDid(String did) {
        P2PDev dev = null;
        int size = ms_devs.size();
        for (int i = 0; i < size; i++) {
            if (did.equals(ms_devs.get(i).dev_id1)) {
                dev = ms_devs.get(i);
                break;
            }
        }
        return dev;
    }

    /**
     * Removes the first camera with this DID from ms_devs and leaves listeners and connections as
     * they are. Callers stop the camera first.
     */
    public static void deleteP2PDevFromDid(String did) {
        int i = 0;
        int size = ms_devs.size();
        for (i = 0; i < size; i++) {
            if (did.equals(ms_devs.get(i).dev_id1)) {
                break;
            }
        }
        // i equals size only when no camera matched; otherwise only the first match is removed.
        if (i != size)
            ms_devs.remove(i);
    }

    /**
     * True when any camera in ms_devs has exactly this DID.
     */
    public static boolean isP2PDevExistFromDid(String did) {
        int i = 0;
        int size = ms_devs.size();
        for (i = 0; i < size; i++) {
            if (did.equals(ms_devs.get(i).dev_id1)) {
                break;
            }
        }
        return i == size ? false : true;
    }

    /**
     * Returns -1 when no camera has this DID.
     */
    public static int getCameraIndexFromDid(String did) {
        int index = -1;
        P2PDev cam = null;
        int size = ms_devs.size();
        for (int i = 0; i < size; i++) {
            cam = ms_devs.get(i);
            if (did.equals(cam.dev_id1)) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Returns the cam_name of the first camera with this DID, or null when there is none.
     */
    public static String getCameraNameFromDid(String did) {
        String name = null;
        P2PDev cam = null;
        int size = ms_devs.size();
        for (int i = 0; i < size; i++) {
            cam = ms_devs.get(i);
            if (did.equals(cam.dev_id1)) {
                name = cam.cam_name;
                break;
            }
        }
        return name;
    }

    /**
     * SELF must be set. A square display counts as not portrait.
     */
    public static boolean isPortrait() {
        WHS.SELF.getWindowManager().getDefaultDisplay()
                .getMetrics(ms_displayM);
        int nWidth = ms_displayM.widthPixels;
        int nHeight = ms_displayM.heightPixels;
        return (nWidth < nHeight);
    }

    /**
     * Codes not listed here, including 5006, map to an empty string.
     */
    public static String infoCode2Str(Context context, int infoCode) {
        String str = "";
        switch (infoCode) {
        case 5001:
            str = context.getString(R.string.info_connecting);
            break;
        case 5003:
            str = context.getString(R.string.info_connect_wrong_did);
            break;
        case 5004:
            str = context.getString(R.string.info_connect_wrong_pwd);
            break;
        case 5005:
            str = context.getString(R.string.info_connect_fail);
            break;
        case 5007:
            str = context.getString(R.string.info_connected);
            break;
        }
        return str;
    }

    /**
     * Calls a page function with a raw argument list. It is posted to mHandler, so callers on
     * other threads can use it.
     */
    public void confirmToDeleteItem(final String functionName,
            final String functionParameter) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.e("confirmToDeleteItem", "javascript:" + functionName
                        + "(" + functionParameter + ");");
                // functionParameter goes in unquoted and unescaped, so it must already be a valid
                // JavaScript argument list.
                WebView webView = (WebView) appView.getEngine().getView();
                webView.loadUrl("javascript:" + functionName + "("
                        + functionParameter + ");", null);
            }
        });
    }

    /**
     * Called when the page leaves the event list. It clears the query flag, dates and lists. A
     * page that arrives afterwards is parsed against the empty state.
     */
    public void releaseSourceAfterLeaveEventPage() {
        bIsGettingCamEvent = false;
        if (mCamEventDateStart != null) {
            mCamEventDateStart = null;
        }
        if (mCamEventDateStop != null) {
            mCamEventDateStop = null;
        }
        mCamEventDIDList.clear();
        mCamEventList.clear();
    }

    /**
     * Pushes a new camera password to the page's update_ipc_password function as a single-quoted
     * string.
     */
    private void syncCameraPasswordToItemModel(final String password) {
        // escape for use inside a single-quoted JavaScript string literal
        final String escapedPassword = password == null ? null
                : password.replace("\\", "\\\\").replace("'", "\\'");
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                WebView webView = (WebView) appView.getEngine().getView();
                webView.loadUrl("javascript:update_ipc_password('" + escapedPassword
                        + "');", null);
            }
        });
    }

    /**
     * Calls a page function with two single-quoted string arguments. This is how every result and
     * state report reaches the page.
     */
    private void callJSFunction(final String func, final String param1,
            final String param2) {
        log("callJSFunction(). func = " + func + ", param1 = " + param1
                + ", param2 = " + param2);

        // escape for use inside single-quoted JavaScript string literals
        final String escapedParam1 = param1 == null ? null
                : param1.replace("\\", "\\\\").replace("'", "\\'");
        // As with param1, backslashes are doubled before quotes are escaped. Reversing the order
        // would double the backslash added in front of each quote. A null value reaches the page
        // as the string 'null'.
        final String escapedParam2 = param2 == null ? null
                : param2.replace("\\", "\\\\").replace("'", "\\'");

        // The load is posted to mHandler, so this can be called from worker threads and the web
        // view is only touched on the handler's thread.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                WebView webView = (WebView) appView.getEngine().getView();
                // Both arguments are always passed, so the page function receives two strings.
                webView.loadUrl("javascript:" + func + "('" + escapedParam1 + "', '"
                        + escapedParam2 + "');", null);
            }
        });
    }

    /**
     * refNetType is an optional out-parameter. Its slot 0 gets the network type only when a
     * network is active.
     */
    private static boolean isNetworkAvailable0(int[] refNetType) {
        ConnectivityManager connectivityManager = ((ConnectivityManager) main_global_context
                .getSystemService(Context.CONNECTIVITY_SERVICE));
        NetworkInfo activeNetworkInfo = connectivityManager
                .getActiveNetworkInfo();

        if (activeNetworkInfo != null && refNetType != null) {
            refNetType[0] = activeNetworkInfo.getType();
        }

        return !(activeNetworkInfo == null);
    }

    /**
     * Reconnects every camera in ms_devs when a network is active, staggering the starts.
     * Connected cameras not in live view also fetch one picture.
     */
    public static void reconnAllDevices0() {
        P2PDev.ms_bNetworkAvailable = isNetworkAvailable0(null);

        if (P2PDev.ms_bNetworkAvailable) {
            int val = 0;

            for (P2PDev camera : ms_devs) {
                // main_global_context must implement both listener interfaces, or these casts
                // throw.
                camera.regAVListener((IAVListener) main_global_context);
                camera.regRecvIOCtrlListener((IRecvIOCtrlListener) main_global_context);
                // The start times are staggered by 50 per camera, so the third camera gets 100.
                camera.startConn(val * 50);

                // Checked right after startConn, so only cameras already connected fetch a
                // picture.
                if (camera.isConnected()) {
                    if (!camera.m_bEnterLiveView) {
                        camera.startGetOnePicFromRealStream();
                    }
                }
                ++val;
            }

        } else {

            Alert.showToast(
                    main_global_context,
                    main_global_context
                            .getText(R.string.tips_no_network).toString());
        }
    }

    /**
     * Shows a six-second wait dialog and restores the saved Wi-Fi and gateway right away.
     */
    public static void Wait() {
        final ProgressDialog dialog = ProgressDialog.show(main_global_context,
                "Wait", "waiting...", true);
        // The dialog closes itself after 6 seconds on a background thread. connect_save_SSID2 runs
        // immediately and does not wait for it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(6000);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    dialog.dismiss();
                }
            }
        }).start();
        connect_save_SSID2();
    }

    /**
     * An empty or null DID returns -1 without touching mP2PGatewayList.
     */
    private int getP2PGatewayIndexFromDid(String did) {
        int index = -1;
        int size;
        if ((null != did) && (did.length() > 0)) {
            size = mP2PGatewayList.size();
            for (int i = 0; i < size; i++) {
                P2PGateway gw = mP2PGatewayList.get(i);
                if (did.equals(gw.mGatewayDID)) {
                    index = i;
                    break;
                }
            }
        }
        return index;
    }

    /**
     * Returns the first gateway in mP2PGatewayList with this DID, or null. An empty or null DID is
     * not searched.
     */
    private P2PGateway getP2PGatewayFromDid(String did) {
        P2PGateway gw = null;
        int size = 0;

        if ((null != did) && (did.length() > 0)) {
            size = mP2PGatewayList.size();
            for (int i = 0; i < size; i++) {
                if (did.equals(mP2PGatewayList.get(i).mGatewayDID)) {
                    gw = mP2PGatewayList.get(i);
                    break;
                }
            }
        }
        return gw;
    }

    private void p2p_gateway_disconnect_all() {
        log("p2p_gateway_disconnect_all");
        int size = mP2PGatewayList.size();
        String did = null;

        // The running gateway is cleared before any disconnect, so it never points at a gateway
        // being torn down.
        mP2PGwRunning = null;

        for (int i = 0; i < size; i++) {
            P2PGateway gw = mP2PGatewayList.get(i);
            did = gw.mGatewayDID;
            p2p_gateway_disconnect_by_myself(did);
        }
    }

    /**
     * Disconnects the gateway with this DID. An unknown DID only shows a toast, and mP2PGwRunning
     * is left as it is.
     */
    protected void p2p_gateway_disconnect_by_myself(String did) {
        log("p2p_gateway_disconnect_by_myself. did = " + did);
        P2PGateway gw = getP2PGatewayFromDid(did);

        if (gw == null) {
            toast(R.string.gateway_not_exist);
        } else {
            gw.disconnect();
        }
    }

    protected void p2p_gateway_connect_start(Message msg) {
        log("p2p_gateway_connect_start(). ");
        String did = null;
        String password = null;

        // A message without a JSON object is ignored.
        if (msg.obj == null) {

        } else {
            // 如果标识连接时，则需要检测当前网络状态
            if (StarxNetworkUtil.isNetworkAvailable(this) == false) {
                // A missing network only shows a toast; the connection attempt still goes ahead.
                toast(R.string.please_check_network);
            }

            // 在主动连接时，如果有网关正在恢复出厂设置，则直接返回。
            int mode = msg.arg1;
            log("connect mode = " + mode);

            // Mode 1 is a connection started by the user. It is refused while a factory reset of
            // the gateways is running, and only this mode reports "Connecting" to the page.
            if (1 == mode) {
                if (WHS.mResetAllGatewayRunning) {
                    toast(R.string.reset_busy);
                    return;
                }

                callJSFunction("native_p2p_connect_result", "Connecting", "");
            }

            // obj must be a JSONObject. A missing did or password ends in the catch, and no
            // gateway starts.
            JSONObject jo = (JSONObject) msg.obj;
            try {
                // 让所有的设备都先断开
                p2p_gateway_disconnect_all();

                did = jo.getString("did");
                password = jo.getString("password");
                log("did = " + did);
                // Gateways are reused by DID, so mP2PGatewayList holds at most one entry for each
                // DID connected this way.
                P2PGateway gw = getP2PGatewayFromDid(did);
                if (null == gw) {
                    // An existing gateway with this DID is reused, and only its password is
                    // replaced.
                    gw = new P2PGateway(mHandler, mInitString, did, password);
                    mP2PGatewayList.add(gw);
                } else {
                    gw.mGatewayPassword = password;
                }

                // The AES key is set before the gateway is marked running and asked to connect.
                setGatewayAESKey(gw.mGatewayDID);
                mP2PGwRunning = gw;

                // 开始连接网关
                mP2PGwRunning.start_to_connect();
            } catch (JSONException e) {

                e.printStackTrace();
            }
        }
    }
	
	/**
	 * Reconnects a gateway already in mP2PGatewayList. It is made the running gateway,
	 * disconnected and started again.
	 */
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

	/**
	 * Called once the transport to a gateway is up. do_loop is called on the listed gateway, and
	 * an unknown DID is ignored.
	 */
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
			resetSendRestfactoryCommand();
		} else {
			toast(R.string.password_ok);

			callJSFunction("native_p2p_connect_result", "AuthOK", "");
			mStep = STEP_1;
			updateCheckStep();
		}
	}

	/**
	 * Handles a rejected login. In reset mode the DID is reported as Fail and the batch moves on.
	 * Otherwise the page gets AuthNotOK and the gateway is marked not connected.
	 */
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
			// The gateway object stays in the list, so a later attempt can reuse it.
			P2PGateway gw = getP2PGatewayFromDid(did);
			if (null != gw) {
				gw.isConnected = false;
			}
		}
	}

	/**
	 * Handles a logout from the gateway. All cameras are disconnected, a logout toast appears, and
	 * the gateway named in obj is disconnected.
	 */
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

	/**
	 * Handles a failed connection. In reset mode it moves to the next gateway. Otherwise it
	 * reports ConnectFailed, drops the running gateway and offers a retry.
	 */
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

			// arg1 holds the error code, which is turned into text when the library knows it.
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

			// Shown even when no gateway was running, unlike the disconnect path.
			retryConnectDialog(did);
		}
	}

	/**
	 * Handles a dropped gateway. In reset mode it is only logged. Otherwise the page is told the
	 * link broke, and a retry dialog is offered unless the camera wizard is active.
	 */
	private void p2p_gateway_disconnected(Message msg) {
		log("p2p_gateway_disconnected. mResetAllGatewayRunning = "
				+ mResetAllGatewayRunning);

		if (mResetAllGatewayRunning) {
			log("in Reset mode");
		} else {
			callJSFunction("native_p2p_gateway_broken", "", "");
			String did = (String) msg.obj;
			log("p2p_gateway_disconnected. did = " + did
					+ ", bInIPCamWizard = " + bInIPCamWizard);

			// The retry dialog appears only if a gateway was running. A repeated disconnect after
			// it was cleared shows nothing, and inside the camera wizard no dialog is shown.
			if (null != mP2PGwRunning) {
				mP2PGwRunning.disconnect();
				mP2PGwRunning = null;

				if (true == bInIPCamWizard) {
					// nothing. Just exit.
				} else {
					retryConnectDialog(did);
				}
			}
		}
	}

	/**
	 * Non-cancellable choice after a failed or lost connection. Cancel sends the page to its
	 * gateway list, and Retry posts MSG_RECONNECT_TO for the same DID.
	 */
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
									// The page itself decides what to show once native gives up on
									// the gateway.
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

									// restart the gateway connection
									Message msg = mHandler.obtainMessage();
									// The gateway must still be in mP2PGatewayList for the
									// reconnect to do anything.
									msg.what = MSG_RECONNECT_TO;
									msg.obj = did;
									msg.sendToTarget();
								}
							}).setCancelable(false).show();
		} catch (Exception e) {
			log("show connect failed dialog exception!");
		}
	}

	/**
	 * Wi-Fi hotspot callbacks required by the interface. They do nothing here.
	 */
	@Override
	public void disPlayWifiScanResult(List<ScanResult> wifiList) {

	}

	@Override
	public boolean disPlayWifiConResult(boolean boolPassWifi,
			WifiInfo wifiInfo) {

		return false;
	}

	@Override
	public void operationByType(WifiHotManager.OperationsType type, String SSID, String pWd) {

	}

	/**
	 * Saves the SSID and network id in use at startup, so they can be restored after the camera
	 * wizard changes networks.
	 */
	private void getWifiInfo() {
		log("getWifiInfo()");

		mWifiManager = (WifiManager) getSystemService(WIFI_SERVICE);

		if (null == mWifiManager) {
			return;
		}

		// When Wi-Fi is off, the saved SSID and network id keep their previous values.
		if (mWifiManager.isWifiEnabled()) {
			WifiInfo wi = mWifiManager.getConnectionInfo();
			if (null != wi) {
				String save_SSID = wi.getSSID();
				// The network id is kept so connect_save_SSID2 can re-enable this network after
				// the wizard.
				save_getNetworkId = wi.getNetworkId();

				log("str_save_SSID = " + save_SSID);
				// strip the surrounding double quotes from the SSID
				// If the SSID starts with a double quote, the first and last characters are dropped,
				// so "\"Home\"" becomes Home. SSIDs without a leading quote are kept as they are.
				String str_quote = "\"";
				if ((save_SSID == null)
						|| save_SSID.isEmpty()
						|| !save_SSID.subSequence(0, 1).equals(str_quote)) {

				} else {
					save_SSID = (String) save_SSID.subSequence(1,
							save_SSID.length() - 1);
				}
				mSavedSSID = save_SSID;
			}
		}
	}

	/**
	 * Restores Wi-Fi and, if no gateway is running, reconnects the gateway saved when the wizard
	 * started.
	 */
	private void connect_save_SSID() {
		log("connect_save_SSID. ");
		// mWifiManager must already be set by getWifiInfo.
		mWifiManager.reconnect();
		// A connect is only posted when no gateway is running and a DID was saved.
		if (null == mP2PGwRunning && null != mSavedDID) {
				Message msg = mHandler.obtainMessage();
				msg.what = MSG_RECONNECT_TO;
				msg.obj = mSavedDID;
				msg.sendToTarget();
		}
	}
	
	/**
	 * Static form used by Wait after the wizard. It restores Wi-Fi and the gateway, reports the
	 * wizard camera to the page, and switches back to the saved network.
	 */
	public static void connect_save_SSID2() {
		log("connect_save_SSID. ");
		mWifiManager.reconnect();
		if (null == mP2PGwRunning && null != mSavedDID) {
				Message msg = mHandler.obtainMessage();
				msg.what = MSG_RECONNECT_TO;
				msg.obj = mSavedDID;
				msg.sendToTarget();
		}

		Log.v(TAG, "exit");
		// This second message is always posted, whether or not a reconnect was posted above.
		Message msg = mHandler.obtainMessage();
		msg.what = REQ_CODE_WIZARD_FINISH;
		// The payload starts with a comma, then the DID and the view password, as ",<did>,<pwd>".
		// ActivityLiveView.wizard_curCamera must be set first.
		msg.obj = "," + ActivityLiveView.wizard_curCamera.dev_id1 + "," + ActivityLiveView.wizard_curCamera.view_pwd;
		msg.sendToTarget();
		
		// save_getNetworkId is 0 when getWifiInfo found no connection.
		int NETWORKID = save_getNetworkId;
		Log.e("wizard", String.valueOf(NETWORKID));
		// With attemptConnect true, WifiManager also disables the other configured networks.
		mWifiManager.enableNetwork(NETWORKID, true);
	}

	/**
	 * Creates a camera for the DID the wizard found, adds it to ms_devs, and opens live view on
	 * it. m_bClearCamConn is then set, so the next device-tree refresh rebuilds the list.
	 */
	public static void Live_View() {
		P2PDev wizardCam = new P2PDev();
		wizardCam.cam_name = ActivityWizard.str_did;
		wizardCam.dev_id1 = ActivityWizard.str_did;
		// The view password is fixed here, and connect_save_SSID2 later reports this same value to
		// the page.
		wizardCam.view_pwd = "123456";
		wizardCam.assembleUID();
		wizardCam.regAVListener((IAVListener) main_global_context);
		wizardCam.regRecvIOCtrlListener((IRecvIOCtrlListener) main_global_context);
		// Starts with 100 as the startConn argument, the same as the second camera in
		// createP2PDevIfCamExist.
		wizardCam.startConn(100);
		wizardCam.m_bEnterLiveView = false;
		ms_devs.add(wizardCam);
		log("new camera. name = " + wizardCam.cam_name + ", did = " + wizardCam.dev_id1
				+ ", pwd = " + wizardCam.view_pwd);
		// Kept statically so connect_save_SSID2 can report its DID and password when the wizard
		// finishes.
		ActivityLiveView.wizard_curCamera = wizardCam;

		String did = ActivityWizard.str_did;
		String passwd = "123456";

		// This bundle is filled but never attached to the intent below.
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
			// CLEAR_TOP removes any activities above an existing ActivityLiveView.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.setClass(main_global_context, ActivityLiveView.class);
			isEnteringStatusPage = false;
			main_global_context.startActivity(intent);
			// The next devicejsontree refresh will disconnect and drop every camera, this one
			// included, and rebuild from the gateway's list.
			m_bClearCamConn = true;
		}

	}
	
	/**
	 * Marks the status page as open and starts a connection for every camera that is not connected
	 * yet.
	 */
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

	/**
	 * After this, a camera reporting 5006 is stopped and not restarted.
	 */
	public void leaveStatusPage() {
		isEnteringStatusPage = false;
	}

	/**
	 * The static index lookup is called through this. It is true when any camera has exactly this
	 * DID.
	 */
	public boolean IsCameraExist(String strDID) {
		int index = this.getCameraIndexFromDid(strDID);
		if (-1 == index) {
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * Worker that parses a devicejsontree reply. It saves the gateway version under its DID,
	 * appends one ItemModel per item to mItemsList, and then rebuilds cameras through
	 * createP2PDevIfCamExist.
	 */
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
				// Everything else in the reply is nested under "result".
				JSONObject result = json.getJSONObject("result");
				JSONObject gateway = result.getJSONObject("gateway");
				
				String gwVer = gateway.getString("gateway_app_version");
				String did = gateway.getString("did");
				SharedPreferences preferences = getSharedPreferences(GATEWAY_PREFERENCE_FILE,MODE_PRIVATE);
				// The stored gateway version is keyed by the gateway DID, so each gateway keeps
				// its own entry.
				preferences.edit().putString(did, gwVer).commit();
				Log.e("gwVer:", "DID :"+did +",gwVer:"+ gwVer);
				
				// Written from this worker thread and read later on the handler thread by
				// checkGatewayUpgrade.
				gatewayCurVersion = gwVer;
					
				// "item" must be an object keyed by item id. If it is missing, the version is
				// saved but no items are added.
				JSONObject item = result.getJSONObject("item");

				Iterator<String> it = item.keys();

				while (it.hasNext()) {
					// The map key is only used to fetch the entry. model.id comes from the entry's
					// own "id" field.
					String id = it.next();
					JSONObject one = item.getJSONObject(id);

					model = new ItemModel();

					try {
						// Each field has its own try, so one missing field does not drop the rest
						// of the item.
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

					// Every item starts off. Status polls set the real state later.
					model.stateOnOff = false;
					// Items are appended, not replaced. mItemsList starts as null and must be
					// created first, or the outer catch ends the run after the version is saved.
					mItemsList.add(model);
				}

				log("total items = " + mItemsList.size());
				// Runs on this worker thread after the list is complete, so cameras see every
				// item.
				createP2PDevIfCamExist();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}
	
	/**
	 * Reads one search reply from a gateway connection, stores it if the window is still open,
	 * then closes the socket.
	 */
	class TCPReadDataRunnable implements Runnable {

		private Socket socket;

		public TCPReadDataRunnable(Socket s) {
			socket = s;
		}

		@Override
		public void run() {
			try {
				log("reading data from gateway...");
				// The stream belongs to the accepted socket, which is closed at the end of run on
				// the normal path.
				InputStream inputStream = socket.getInputStream();
				byte[] data = new byte[128];
				// At most 128 bytes are read, so a longer reply is cut off. A return of -1 means
				// nothing usable arrived within SEARCH_TCP_READ_TIMEOUT.
				int size = readWithTimeout(inputStream, data, SEARCH_TCP_READ_TIMEOUT);

				if (-1 != size) {
					// The bytes are decoded with the platform default charset.
					String result = new String(data, 0, size);
					// The flag is checked again after the read, so a reply that arrives after the
					// search has ended is dropped.
					if (true == mSearchResultValid) {
						Log.e("gateway lan search", "result:" + result);
						// The same reply from a gateway that connects twice is kept only once.
						synchronized (mSearchResult) {
							if(!mSearchResult.contains(result))
							{
								mSearchResult.add(result);
							}
						}
					}
				}

				// Reached on both the stored and the dropped path. An exception before it skips
				// the close.
				socket.close();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}
}
