package com.fenbevel.ceres.whs;

import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.torriza.connect.R;
import com.torriza.connect.ServerUtilities;
import com.p2p.pppp_api.SearchDID;
import com.p2p.pppp_api.SearchLAN_Result;
import com.velvalia.WifiManager.WifiHotManager;
import com.velvalia.app02hd.ActivityLiveView;
import com.velvalia.app02hd.ActivityWizard;
import com.velvalia.app02hd.IAVListener;
import com.velvalia.app02hd.IRecvIOCtrlListener;
import com.velvalia.app02hd.P2PDev;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.cordova.CordovaActivity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WHS extends CordovaActivity implements
	IAVListener, WifiHotManager.WifiBroadCastOperations, IRecvIOCtrlListener
{
        /** IPCamera Related **/
	private boolean IPCAM_CONTROL_NATIVE = true;	// Will control IPCamera from native or from web
	private ArrayList<CamEventInfo> mCamEventList = new ArrayList<CamEventInfo>();
	public static volatile boolean bInIPCamWizrad = false;
	private static String mSavedDID = null;	// DID of the running gateway, saved when the camera wizard starts
	private static P2PGateway mP2PGwRunning = null;
	public P2PDev mCurrentCam = null;			// camera currently viewed
	public static P2PDev save_mCurrentCam = null;			// camera opened for playback
	public static int i_WiFi_Wizard_run=0;				// state of the WiFi wizard flow
	public static boolean b_Run_Wizard=false;				
	public static boolean b_Run_Wizard_exit=false;
	public static Handler mHandler;
	public static ProgressDialog wait_dialog;
	// check if go to status page
	public static boolean isEnteringStatusPage = false;
	
	// monitor and live view type
	private Monitor mMonitorView;
	private String mLastUrl;
	/**
	 * 1 means live view and 2 means playback, as set by the two open methods.
	 */
	public static volatile int m_LiveViewType = 1; 
	public static boolean b_onRegistered = false;
	
	public static ArrayList<P2PDev> ms_devs = new ArrayList<P2PDev>();
	
	private WifiManager.MulticastLock multicastLock;
	
	class CamEventInfo
	{
		private int camIndex = 0;
		private int EventType = 0;
		private long utcTime = 0;
		private int EventStatus = 0;
		private String did;
		private String id;
		private String name;
		private String seat;
		private boolean bSeled = false;
		public CamEventInfo(int cam_index, int event, long time, int status, String id, String did, String name, String seat)
		{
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
		
		/**
		 * Leaves camIndex at 0 and name and seat null. toString then prints "null" for the name.
		 */
		public CamEventInfo(long time, String id, String did)
		{
			
			utcTime = time;
			this.id = id;
			this.did = did;
		}
		
		public String toString() {
			Date d = new Date(utcTime);
			
			return id+","+did+","+name+","+d.toString();
		}
	}
	
	protected void open_camera(Message msg) {
		  // Requests are dropped silently while the app is not in the foreground.
		  if(!isAppOnForeground()) 
			  return;
        
        if(IPCAM_CONTROL_NATIVE) {	// ipcamera control, native ---> java
        	// check message
        	if (msg == null ) {
        		toast(R.string.please_click_view_button);				
        	} 
        	else {
        		
        		log("opencamera params = " + (String) msg.obj);
        		
        		try {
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
        	mCurrentCam.m_bEnterLiveView = false;       
        	//start  play
	        mCurrentCam.regRecvIOCtrlListener(this);
	        mCurrentCam.regAVListener(mMonitorView);
	        mCurrentCam.startAV(1,0,0);	
	        mCurrentCam.audioStart();
	        
	        
	        
	         //resize webview
	     	WebView wv = (WebView)appView.getEngine().getView();  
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
			if (evt.id.equals(cameraIdentify) && 
				evt.utcTime  == Long.valueOf(eventUtcTime)) {
				camIndex = evt.camIndex;
				break;
			}
		}
		
		return camIndex;
	}	  
  
  protected void open_camera_record(Message msg) {
	  
	  log("open_camera_record()");
	  
	  if (msg == null ) {
  		toast(R.string.parameter_error);				
  		return;
	  }
	 
	  Log.e("open Camera Record","params = " + (String) msg.obj);        
      try {
		JSONObject root = new JSONObject((String)msg.obj);
		String id = root.getString("id");
		String did = root.getString("did");
		String utctime = root.getString("utctime");
		
		// required field, value not used
		root.getString("t");
		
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
					intent.setDataAndType(Uri.fromFile(outFile), "video/*");
					log("Intent Video file name: "+Uri.fromFile(outFile));
					startActivity(intent);
				}						
				else{
					int camIndex = findEventItemByUtcAndIdentify(id, utctime);
					int index = getCameraIndexFromDid(did);
					// Playback needs both a known device index and a matching stored event;
					// otherwise nothing happens.
					if (index != -1 && camIndex != -1) {
						final  Intent intent = new Intent();
						intent.putExtra("index", index );
						intent.putExtra("LiveViewType", 2 );
						intent.putExtra("CamIndex", camIndex);
						intent.putExtra("PlaybackTime", Long.parseLong(utctime));
						intent.putExtra("show_sensor_conrol", false );
		 
						intent.setClass(this,ActivityLiveView.class);
						Handler mHandler = new Handler();
						mHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								WHS.this.startActivity(intent);
							}
						}, 1000);
					}
				}
			}						
			else {								
				toast(cam.getP2PDevStateStr(cam.m_nConnInfo, 1));
			}
		} else {					
			toast(R.string.camera_did_invalid);
		}
	
		
	} catch (JSONException e1) {
		e1.printStackTrace();
	}
  } 
  
    
  /**
   * File names have second precision in the default time zone, so two times within the same second
   * map to one file. The format must stay identical to getVideoFileName.
   */
  public static boolean checkVideoOnStorage(long utcTime){
	  boolean bReturn = false;
	  Calendar calendar = Calendar.getInstance();
	  calendar.setTimeInMillis(utcTime);

	  // Yields "video_" plus 14 digits plus ".avi", for example a time of 14:05:09 ends in
	  // "140509.avi".
	  SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
	  dateFormat.setTimeZone(TimeZone.getDefault());
      String dateText = dateFormat.format(calendar.getTime());
	  String fileName = "video_"+dateText+".avi";
	  	  
	  File out = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/record/"+fileName);
	  
	  bReturn = out.exists();
	  
	  return bReturn;
  }
  
  
  public static String getVideoFileName(long utcTime){
	  Calendar calendar = Calendar.getInstance();
	  calendar.setTimeInMillis(utcTime);

	  SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
	  dateFormat.setTimeZone(TimeZone.getDefault());
      String dateText = dateFormat.format(calendar.getTime());
	  String fileName = "video_"+dateText+".avi";
	  
	  return fileName;
  }
  
  public boolean isAppOnForeground() {
	  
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
	
	private void beginConnecGateway(String did, String pw) {
		log("beginConnecGateway(). did = " + did);
		
		try {
			// org.json accepts '=' as a key separator. did and pw are inserted unquoted, so a
			// double quote or backslash in them makes the parse fail.
			JSONObject jo = new JSONObject(String.format("{\"did\"=\"%s\",\"password\"=\"%s\"}", did, pw));
			Message msg = new Message();
			msg.what = 1;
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
		JSONSharedPreferences.saveJSONArray(getApplicationContext(), "WHS", "gateway_list", newGatewayList);
		
		getDidListString();
		// register the remaining devices with the server
		new Thread(new Runnable() {
			@Override
			public void run() {
				ArrayList<String> tempArray = getDidListString();
				String didString = tempArray.get(0);
				String nameString = tempArray.get(1);
				ServerUtilities.getInstance().registerAllDevice(didString, nameString);
			}
		}).start();
		
		return newGatewayList;
	}
	
	/**
	 * Wi-Fi drops broadcast and multicast packets unless a multicast lock is held.
	 */
	private void allowMulticast() {
		WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		multicastLock = wifiManager.createMulticastLock("multicast.test");
		multicastLock.acquire();
	}
	
	private void releaseMulicast() {
		if (multicastLock != null)
			multicastLock.release();
	}
	
	/**
	 * Returns at once; the string only acknowledges the request to the page.
	 */
	public String searchCameraWizard() {
		log("searchCameraWizard()");
		
		Message msg = mHandler.obtainMessage();
		msg.what = 53;
		msg.sendToTarget();
		
		return "waiting";
	}
	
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
				handler_init();
			}
		}.start();
		
		return "close";
	}
	
	public String close_run_wizard() {
		bInIPCamWizrad = true;
		if (mP2PGwRunning != null)
			mSavedDID = mP2PGwRunning.mGatewayDID;
		
		// The exit flag skips exactly one wizard launch and is then cleared.
		if (!b_Run_Wizard_exit) {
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
		
		if (wait_dialog != null)
			wait_dialog.dismiss();
		
		bInIPCamWizrad = true;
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
		
		callJSFunction("native_search_camera_wizard_result", "CameraSearchWizard", jarr.toString());
	}
	
	public String searchCameraLan() {
		log("searchCameraLan()");
		
		// State 3 makes the next wizard search reopen the wizard activity.
		i_WiFi_Wizard_run = 3;
		Message msg = mHandler.obtainMessage();
		msg.what = 55;
		msg.sendToTarget();
		
		return "waiting";
	}
	
	public static void beginSearchCameraLan() {
		log("beginSearchCameraLan");
		toast(R.string.search_in_lan);
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				ArrayList<SearchLAN_Result> m_listSearch = new ArrayList<SearchLAN_Result>();
				try {
					int[] nNum = {0};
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
					// message 56 with whatever results were added before the failure.
					return;
				} finally {
					// always report the (possibly empty) result
					Message msg = mHandler.obtainMessage();
					msg.what = 56;
					msg.obj = m_listSearch;
					msg.sendToTarget();
				}
			}
		}).start();
	}
	
	@SuppressWarnings("unchecked")
	private void handleSearchCameraLanResult(Message msg) {
		log("handleSearchCameraLanResult");
		
		boolean b_temp_callJSFunction = false;
		ArrayList<SearchLAN_Result> result = (ArrayList<SearchLAN_Result>) msg.obj;
		int size = result.size();
		JSONArray jarr = new JSONArray();
		
		if (size != 0) {
			int i_number = 0;
			try {
				for (int i = 0; i < size; i++) {
					JSONObject jobj = new JSONObject();
					// skip cameras that are already in the device list
					boolean b_temp = false;
					for (int ii = 0; ii < ms_devs.size(); ii++) {
						P2PDev dev = ms_devs.get(ii);
						if (result.get(i).getDevId().equals(dev.dev_id1)) {
							b_temp = true;
							break;
						}
					}
					if (!b_temp) {
						jobj.put("did", result.get(i).getDevId());
						jarr.put(jobj);
						i_number++;
					}
				}
				
				// When every camera found is already in the device list during the wizard flow,
				// the wizard search runs instead of a LAN result callback.
				if (i_number == 0 && b_Run_Wizard) {
					b_Run_Wizard = false;
					b_temp_callJSFunction = true;
					i_WiFi_Wizard_run = 2;
					beginSearchCameraWizard();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		else {
			toast(R.string.lan_cam_search_null);
			if (b_Run_Wizard) {
				if (wait_dialog != null)
					wait_dialog.dismiss();
				b_temp_callJSFunction = true;
				i_WiFi_Wizard_run = 2;
				beginSearchCameraWizard();
			}
		}
		
		// The page gets a LAN result only if the wizard was not started above. The wizard flag is
		// consumed here so the next LAN search reports normally.
		if (!b_temp_callJSFunction) {
			if (b_Run_Wizard) {
				b_Run_Wizard = false;
				callJSFunction("native_search_camera_wizaer_lan_result", "CameraSearchLan", jarr.toString());
			}
			else {
				callJSFunction("native_search_camera_lan_result", "CameraSearchLan", jarr.toString());
			}
		}
	}
	
	private boolean mSearchResultValid 		= false;
	private TCPServerRunnable mSearchThread = null;
	private ArrayList<String> mSearchResult = null;
	CountDownTimer 				mSearchTimer;
	/**
	 * Three broadcasts 3 s apart fit inside this window.
	 */
	private static int ONE_SEARCH_TIME 		= 10000;	// 10 seconds
	private boolean stopGatewaySearch;					// user mannually stop
	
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
	
	public String searchGatewayInfo() {
		log("searchGatewayInfo()");
		
		stopGatewaySearch =false;
		
		// Cancelling the previous timer keeps an earlier search from posting its own result over
		// this one.
		if (mSearchTimer != null) {
			mSearchTimer.cancel();
		}
		
		sendUdpSearchRequest(0);
				
		// enable search result
		mSearchResultValid = true;
		
		if (mSearchResult == null)
			mSearchResult = new ArrayList<String>();
		else
			mSearchResult.clear();
		
		// Replies are collected for ONE_SEARCH_TIME. When it ends, the window closes and the list
		// is posted as message 52, unless the user stopped the search.
		mSearchTimer = new CountDownTimer (ONE_SEARCH_TIME, 1000) {

			@Override
			public void onFinish() {
				// prepare variable
				mSearchResultValid = false;
				mSearchTimer = null;
				log("===================> SearchTimer finish");
				
				if (!stopGatewaySearch) {

					Message msg = mHandler.obtainMessage();
					msg.what = 52;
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
	
	private void sendUdpSearchRequest(int timeoutCount) {
		
		
		//stop if user press button
		if (timeoutCount >= 3 || stopGatewaySearch)
			return;
		
		// broadcast the search request
		new Thread(new Runnable() {
			public void run() {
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
	  	    	if (!stopGatewaySearch)
	  	    		sendUdpSearchRequest(nextTimeoutCount);
	  	     }
	  	  }.start();
		
	}

	// when find gateway, the gateway will do a TCP connect to me.
	class TCPServerRunnable implements Runnable 
	{

		@Override
		public void run() {
			try {
				ServerSocket s = new ServerSocket(SEARCH_TCP_LISTEN_PORT);
				
				while(true) {
					// accept() blocks until a gateway connects. The loop only ends through an
					// exception, such as the port already being in use.
					Socket inSocket = s.accept();
					log("get one gateway tcp connect");
					
					// Connections that arrive outside the search window are accepted but never
					// read, so late replies do not reach the result list.
					if (true == mSearchResultValid) {
						new Thread (new TCPReadDataRunnable(inSocket)).start();
					}
				}
			} catch (Exception e) {
				log("TCPServerRunnable exception!");
			}
			
			mSearchThread = null;
			log("exit TCP Listen thread");
		}
		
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
  
}
