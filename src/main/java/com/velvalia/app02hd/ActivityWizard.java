/*
 * Guides the user through joining a camera's own Wi-Fi hotspot and then finding the camera on that
 * network. A Wi-Fi scan is started, and WifiReceiver picks the first access point whose SSID has
 * the camera prefix. It joins that access point through Wizard_connectToHotspot, and NextSet polls
 * until the phone is connected to it before offering the next step. The next tap runs
 * btnThirdStep, which searches the LAN for a device ID and then either opens live view through WHS
 * or returns to the retry screen. The steps are driven by the shared static i_btn, the b_finish
 * flag read by finish, and flags in WHS, and each wait is a CountDownTimer that finish cancels.
 */
package com.velvalia.app02hd;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torriza.connect.R;
import com.p2p.extend.Ex_SWifiAp;
import com.p2p.pppp_api.SearchDID;
import com.p2p.pppp_api.SearchLAN_Result;
import com.velvalia.WifiManager.WifiHotManager;
import com.fenbevel.ceres.whs.WHS;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ActivityWizard extends Activity implements WifiHotManager.WifiBroadCastOperations{
	
	public static final int RESULT_REQ_CODE_ADD = 0;
	/**
	 * Holds the current activity so the static WiFi_Wizard and exitActivityWizard can reach its
	 * views and instance methods; onCreate sets it.
	 */
	public static Context context;
	/**
	 * These views are static because the static WiFi_Wizard updates them; onCreate refills them
	 * each time the activity is created.
	 */
	private static TextView text_view1;
	private static TextView text_view2;
	private static TextView text_view22;
	private TextView text_view3;
	private static ImageView image_view;
	private static Button image_btn;
	private static Button image_btn2;	
	private static LinearLayout layout_temp;
	
	private EditText edtCamName;
	private static EditText edtDev_id1;
	private CheckBox check_event_notify;
	private CheckBox check_email;
	private boolean isModify = false;
	private P2PDev refCam = null;
	private boolean bNeedReconnect = false;
	private int curIndex = -1;
	
	private static WifiManager mWifiManager = null;
 	public static List<ScanResult> mWifiScanResultList = new ArrayList<ScanResult>();
 	private static WifiInfo mWifiInfo = null;
 	/**
 	 * SSID of the matched camera hotspot, or null while none is chosen; NextSet branches on it,
 	 * and each new scan attempt resets it to null.
 	 */
 	public static String str_wifi = null;
 	public static String str_did = null;
 	public boolean b_add_Camera = false;
 	/**
 	 * Step selector read by onClick: -2 is the first screen after onCreate, 0 the retry screen, 1
 	 * scanning or connected, and -1 ignores further taps.
 	 */
 	public static int i_btn = -2;		
    public String str_camPrefix = null;
	public String str_ssidPrefix = null;
    public String mSSID = null;
    public String mBSSID = null;
    private static ArrayList<Ex_SWifiAp> m_wifiList = new ArrayList<Ex_SWifiAp>();
	public boolean b_again = false;
	/**
	 * Set by btnThirdStep so a second tap during the LAN search does not start another search;
	 * cleared whenever a retry screen is shown.
	 */
	public static boolean b_btn_one = false;
	public static boolean b_call_Live_View = false;
	public boolean b_cameraFound = false;
	/**
	 * When false, finish resets the wizard to its first screen instead of closing;
	 * exitActivityWizard sets it true so the activity really closes.
	 */
	public static boolean b_finish = false;
	public static boolean b_hotspotFound = false;
	public boolean b_hotspotConnected = false;
	/**
	 * Static so WifiReceiver and the static WiFi_Wizard can cancel the scan timer, whichever path
	 * started it.
	 */
	private static CountDownTimer counter = null;
	private CountDownTimer counter2 = null;
	private CountDownTimer counter3 = null;
	private CountDownTimer counter4 = null;
	private CountDownTimer counter5 = null;
	private WifiReceiver wifiReceiver;
	public static String str_temp_ssid = null;
	public WifiHotManager wifiHotM = null;
    /**
     * Armed by getWiFiInfo before each scan request; WifiReceiver handles one result per arming,
     * so a broadcast that arrives while it is not armed is ignored.
     */
    public boolean b_ScanResult = false;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wizard);
		context = this;
		text_view1 = (TextView) findViewById(R.id.text_view1);	
		text_view2 = (TextView) findViewById(R.id.text_view2);		
		text_view2.setVisibility(View.VISIBLE);
		text_view22 = (TextView) findViewById(R.id.text_view22);		
		text_view22.setVisibility(View.VISIBLE);
		text_view3 = (TextView) findViewById(R.id.text_view3);
		text_view3.setVisibility(View.INVISIBLE);
		image_btn = (Button) findViewById(R.id.image_btn);	
		image_btn.setBackgroundResource(R.drawable.next_button_n);
		image_btn.setTextColor(Color.WHITE);
		image_btn.setText(R.string.Wizard_image_btn_content1);
		image_btn2 = (Button) findViewById(R.id.image_btn2);
		image_btn2.setTextColor(-16501615);
		image_btn2.setText(R.string.Wizard_image_btn2_content1);
		layout_temp = (LinearLayout) findViewById(R.id.layout_temp);
		b_finish = true;
		image_view = (ImageView) findViewById(R.id.image_view);
		Log.v("wwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwww",Integer.toString(WHS.i_WiFi_Wizard_run));
		// WHS.i_WiFi_Wizard_run chooses the start: 0 closes at once, 1 waits on the first screen
		// for the button, 2 starts scanning straight away; any other value leaves i_btn at its
		// current static value.
		if(WHS.i_WiFi_Wizard_run == 0){
			exitActivityWizard();	
		}else if(WHS.i_WiFi_Wizard_run == 1){	
			i_btn = -2;
		}else if(WHS.i_WiFi_Wizard_run == 2){
			i_btn = 0;
			WHS.b_Wizard_connect = false;
			WiFi_Wizard();			
		}
		// The receiver is registered even in mode 0, after finish was requested; onDestroy
		// unregisters it.
		mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);				
	    wifiReceiver = new WifiReceiver();
	    registerReceiver(wifiReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));       
	    mWifiManager.startScan();
	}	
	
	private final class WifiReceiver extends BroadcastReceiver
	{
		public void onReceive(Context c, Intent intent)
		{
			// Disarming b_ScanResult first means a later broadcast is handled only after the next
			// getWiFiInfo call.
			if((WHS.b_Wizard_connect == false) & (b_ScanResult == true))
			{  		
				b_ScanResult = false;
	            if (mWifiScanResultList.size() != 0)
	            {
	            	mWifiScanResultList.clear();
	            }
				mWifiScanResultList = mWifiManager.getScanResults();
				mWifiInfo = mWifiManager.getConnectionInfo();	
		        
				for (int i = 0; i < mWifiScanResultList.size(); ++i)
				{ 							
					mBSSID = null;
					mSSID = null;
					mSSID = mWifiScanResultList.get(i).SSID;			
					mBSSID = mWifiScanResultList.get(i).BSSID;	
					int level = mWifiScanResultList.get(i).level;
		            
					str_camPrefix = "HD-";
					str_ssidPrefix = "0";
					// An SSID matches only when it is longer than five characters and its first
					// three characters equal str_camPrefix. For example, "HD-1234" (7 chars)
					// yields "HD-" and matches, while "HD-12" (5 chars) sets the prefix to "0" and
					// is skipped.
					if(mSSID.length() > 5){
						str_ssidPrefix = mSSID.substring(0, 3);
			        }else{
			        	str_wifi = null;
			        	str_ssidPrefix = "0";
			        }
					
					if (str_ssidPrefix.equals("0"))
					{
						str_wifi = null;
					}
					else if (str_camPrefix.equals(str_ssidPrefix))
					{				
						// Setting WHS.b_Wizard_connect stops this receiver from handling later
						// scans, and the return leaves the loop, so only the first match in scan
						// order is used.
						WHS.b_Wizard_connect = true;
			        	Log.v("WifiReceiver::onReceive", mSSID);        
			        	str_wifi = mSSID;
			        	WHS.wizard_mSSID = mSSID;
			        	WHS.wizard_mBSSID = mBSSID;				        	
						// The third argument is not read. Wizard_connectToHotspot sets its own key.
						Wizard_connectToHotspot(WHS.wizard_mSSID, WHS.wizard_mBSSID, "12345678");				
						// b_hotspotFound = true makes the polling timer's ticks do nothing. The timer is
						// then cancelled, so NextSet runs once from here.
						b_hotspotFound = true;
						if (counter != null)
						{
							counter.cancel();
						}	
						text_view2.setVisibility(View.INVISIBLE);
						text_view22.setVisibility(View.INVISIBLE);
						// str_wifi is set at this point, so NextSet starts the connection poll
						// rather than showing the retry screen.
						NextSet();
						return;
					}
				}				  
			}
		}
	}
	
	/**
	 * Marks the wizard to start scanning at its next onCreate (mode 2) and shows a modal progress
	 * dialog kept in WHS.wait_dialog.
	 */
	private void btnFirstStep() {
		WHS.i_WiFi_Wizard_run = 2;
		WHS.b_Run_Wizard = true;
		WHS.wait_dialog = ProgressDialog.show(ActivityWizard.this, "Wait", "waiting...", true);
	}
	
	/**
	 * Starts a manual scan from the first or retry screen: it hides the buttons, shows the
	 * scanning animation, requests a scan, and polls for 30 seconds in one-second ticks.
	 */
	private void btnSecondStep() {
		str_wifi = null;
		b_finish = false;
		b_btn_one = false;
		text_view1.setText(R.string.Wizard_first_content2);	
		image_btn.setVisibility(View.INVISIBLE);
		image_btn2.setVisibility(View.INVISIBLE);
		layout_temp.setVisibility(View.INVISIBLE);						
		text_view2.setVisibility(View.INVISIBLE);
		text_view22.setVisibility(View.INVISIBLE);
		image_view.setVisibility(View.VISIBLE);
		image_view.setBackgroundDrawable(WHS.animation);
        WHS.animation.start();	
		str_wifi = null;
		mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);		
		getWiFiInfo();					
		b_hotspotFound = false;	
		Log.v("zzzzzzzzzzzzzzzzzzz", "zzzzzzzzzzzzzzzzzzz");
		// Each tick re-requests a scan while str_wifi is null. When WifiReceiver matches a
		// hotspot, it calls NextSet and sets b_hotspotFound itself, so later ticks do nothing.
		counter = new CountDownTimer(30000, 1000) { 
			int eighteenCount = 0;
			public void onTick(long millisUntilFinished) {					
				if(b_hotspotFound == false)
				{
					if(str_wifi == null)
					{
						text_view2.setVisibility(View.INVISIBLE);
						text_view22.setVisibility(View.INVISIBLE);
						getWiFiInfo();
					}
					else
					{									
						b_hotspotFound = true;
						if (counter != null)
						{
							counter.cancel();
						}
						if(eighteenCount == 18)
						{		
							text_view2.setVisibility(View.INVISIBLE);
							text_view22.setVisibility(View.INVISIBLE);
							WHS.animation.stop();
							image_view.setBackgroundResource(R.drawable.scanning_08);
							NextSet();
						}
						eighteenCount++;
					}
				}
			}
			
			// After 30 seconds without a match, NextSet sees str_wifi null and b_cameraFound false
			// and shows the retry screen with i_btn 0.
			public void onFinish() {						
				if(b_hotspotFound == false)
				{
					text_view2.setVisibility(View.INVISIBLE);
					text_view22.setVisibility(View.INVISIBLE);
					WHS.animation.stop();
					image_view.setBackgroundResource(R.drawable.scanning_08);
					NextSet();
				}
			}
		}.start();
		// Set right after the timer starts, so a tap on the main button during scanning or after
		// connection goes to btnThirdStep.
		i_btn = 1;		
	}
	
	/**
	 * Runs the LAN search once the hotspot is joined. Without b_add_Camera, which only NextSet's
	 * success path sets, it closes the wizard instead.
	 */
	private void btnThirdStep() {
		b_btn_one = true;				
		i_btn = -1;
		if (b_add_Camera)
		{
			image_btn.setBackgroundResource(R.drawable.next_button_s);
			image_btn.setText(R.string.Wizard_image_btn_content2);
			try {
				Thread.sleep(100);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			b_cameraFound = false;			
			// A half-second timer defers the search. The search itself runs on a worker thread off
			// the main thread, and the retry screen is shown through runOnUiThread.
			CountDownTimer counter_temp = new CountDownTimer(500, 500) {	
				public void onTick(long millisUntilFinished) {
				}			
				public void onFinish() {
				new Thread(new Runnable() {							
					@Override
					public void run() {										
						List<SearchLAN_Result> m_listSearch = new ArrayList<SearchLAN_Result>();						
						int[] nNum = {0};
						try {	
							// Only the first SearchDID.i_lan_search_number entries of the returned
							// array are copied, so that count must not exceed the array length.
							SearchLAN_Result[] result = SearchDID.searchLAN(nNum, 2);
							int num = 0;
							for (int i = 0; i < SearchDID.i_lan_search_number; i++)
							{
				        		m_listSearch.add(result[i]);
				      	    }							
				      	    num = m_listSearch.size();					      	    
							String did = null;
				    		for (int i = 0; i < num; i++)
				    		{
				    			did = m_listSearch.get(i).getDevId();
				    			String ipAddr = m_listSearch.get(i).getIPAddr();
				    			str_did = did;			    				
					    		Log.v("nnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnn", str_did);					    		
					    		if(str_did != null)
					    		{
						    		Log.v("n2n2n2n2n2n2n2n2n2n2n2n2n2n2n2n2n2n2n2", Integer.toString(str_did.length()));
					    			// Any device ID of at least 11 characters counts as a camera;
					    			// str_did keeps the last ID seen, whether it matched or not.
					    			if(str_did.length() >= 11)
					    			{
							    		Log.v("n3n3n3n3n3n3n3n3n3n3n3n3n3n3n3n3n3", str_did);
					    				b_cameraFound = true;
					    			}	
					    		}
									
				    		}
						} catch (Exception e) {
							e.printStackTrace();
						}finally{							
							//Start Live View or Scan
							if(b_cameraFound)
							{
								str_wifi = null;
								b_call_Live_View = true;
								// WHS.Live_View is called from the worker thread, and then the
								// wizard closes with b_finish true.
								WHS.Live_View();
								exitActivityWizard();								
							}
							else
							{
								// This branch also runs when the search throws, because b_cameraFound is
								// still false then. It reconnects to the network saved in
								// WHS.save_getNetworkId and returns to the retry screen.
								str_did = null;
								str_wifi = null;
								b_add_Camera = false;
								i_btn = 0;
								b_btn_one = false;
								// Rejoins the network saved in WHS.save_getNetworkId; when a new
								// WifiManager has to be fetched, Wi-Fi is turned on first.
								if(mWifiManager != null){
									mWifiManager.enableNetwork(WHS.save_getNetworkId, true);
								}else{
									mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
									if(mWifiManager != null){
										if(!mWifiManager.isWifiEnabled())
											mWifiManager.setWifiEnabled(true);
										if(mWifiManager.isWifiEnabled()){
											mWifiManager.enableNetwork(WHS.save_getNetworkId, true);
										}
									}									
								}
								runOnUiThread(new Runnable() {
									public void run() {
										NextSet();
									}
								});
							}
						}
					}
				}).start();					
				}
			}.start();			
		}
		else
		{
			b_finish = true;	
			exitActivityWizard();
		}
	}

	/**
	 * The main button's action follows i_btn, and -1 ignores taps. image_btn2 always cancels: it
	 * marks the run as ended (3) and closes the wizard.
	 */
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.image_btn:				
				WHS.b_Run_Wizard_exit = false;
				if (i_btn == -2)
				{
					WHS.b_Wizard_connect = false;
					btnSecondStep();
				}
				else if (i_btn == 0)
				{
					WHS.b_Wizard_connect = false;
					btnSecondStep();
				}
				else if (i_btn == 1)
				{
					if (b_btn_one == false)
					{
						btnThirdStep();
					}
				}	
				break;			
				
			case R.id.image_btn2:
				WHS.i_WiFi_Wizard_run = 3;
				i_btn = -1;
				b_finish = true;
				WHS.b_Run_Wizard_exit = true;
				exitActivityWizard();	
				break;	
		}
	}
	
	/**
	 * Requests one scan for WifiReceiver while no hotspot is chosen, turning Wi-Fi on if it is
	 * off. If Wi-Fi still reads as off right after setWifiEnabled, nothing is armed and the next
	 * timer tick tries again.
	 */
	private void getWiFiInfo()
	{
		if(mWifiManager == null)
		{}
		else
		{
			if(str_wifi == null)
			{
				if(!mWifiManager.isWifiEnabled())
					mWifiManager.setWifiEnabled(true);
				if (mWifiManager.isWifiEnabled()&&str_wifi == null)
				{													
				    b_ScanResult = true;
			        mWifiManager.startScan();
				}						    
			}
		}
	}
	
	/**
	 * Chooses the screen after a scan. With no SSID and no camera found, it shows the retry
	 * screen; with an SSID, it starts a two-minute poll that waits for the phone to join that
	 * hotspot.
	 */
	public void NextSet()
	{
		text_view1.setVisibility(View.VISIBLE);
		if(str_wifi == null)
    	{
    		if(b_cameraFound == false)
    		{
    			b_add_Camera = false;
    			text_view1.setText(R.string.Wizard_first_content4);
    			image_btn.setVisibility(View.VISIBLE);
    			image_btn.setBackgroundResource(R.drawable.next_button_n);
    			image_btn.setText(R.string.Wizard_image_btn_content3);
    			image_btn2.setVisibility(View.VISIBLE);
    			layout_temp.setVisibility(View.VISIBLE);
				i_btn = 0;
				b_btn_one = false;
				text_view2.setVisibility(View.INVISIBLE);
				text_view22.setVisibility(View.INVISIBLE);
				text_view3.setVisibility(View.INVISIBLE);
    		}	 		
    	}
    	else
    	{
    		Log.v("Nextset ", str_wifi); 			
			str_temp_ssid = "";
			b_hotspotConnected = false;
					// Ticks every 4 seconds, so there are up to 30 checks. getSSID returns the
					// name in double quotes, hence the quoted comparison: for str_wifi HD-1234,
					// the connection must read "HD-1234" with quotes.
					counter5 = new CountDownTimer(120000, 4000) {
						
						public void onTick(long millisUntilFinished) {
							if(b_hotspotConnected == false)
							{
								
								mWifiManager = null;
								mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
								if (mWifiManager != null)
								{
									mWifiInfo = mWifiManager.getConnectionInfo();
									str_temp_ssid = mWifiInfo.getSSID();
									String str_quotedWifi = "\"" + str_wifi + "\"";
									if(str_quotedWifi.equals(str_temp_ssid))
									{							
										ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
										NetworkInfo networkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
										// Both the SSID and the Wi-Fi connected state must match.
										// Any other outcome calls Wizard_connectToHotspot again
										// with the mSSID and mBSSID last set by WifiReceiver.
										if (networkInfo.isConnected()){
											b_hotspotConnected = true;	
											if (counter5 != null)
											{
												counter5.cancel();												
											}	
												// Shows the success screen after a two-second delay.
												// b_add_Camera true and i_btn still 1 make the next
												// tap run btnThirdStep.
												CountDownTimer counter6 = new CountDownTimer(2000, 2000) {
													
													public void onTick(long millisUntilFinished) {
													}
													
													public void onFinish() {
														WHS.animation.stop();   	
														image_view.setBackgroundResource(R.drawable.scanning_08);   	
														b_hotspotConnected = true;	
														b_add_Camera = true;
														text_view1.setText("Camera added successfully");
														text_view3.setVisibility(View.VISIBLE);
														String str = "( Camera Name: " + str_wifi + " )";
														text_view3.setText(str);
														image_view.setVisibility(View.INVISIBLE);
														text_view2.setVisibility(View.INVISIBLE);
														text_view22.setVisibility(View.INVISIBLE);
														image_btn.setVisibility(View.VISIBLE);
														image_btn.setBackgroundResource(R.drawable.next_button_n);
														image_btn.setText("Live View");
														
													}
												}.start();
										}else{
											Wizard_connectToHotspot(mSSID, mBSSID, "12345678");
										}
									}
									else
									{
										Wizard_connectToHotspot(mSSID, mBSSID, "12345678");
										
									}
								}							
							}
						}
						
						// If two minutes pass without a connection, this shows the reconnect
						// screen with i_btn 0, so the next tap scans again.
						public void onFinish() {
							if(b_hotspotConnected == false)
							{
								WHS.animation.stop();
								image_view.setBackgroundResource(R.drawable.scanning_08);
								b_add_Camera = false;
								text_view1.setText("Camera not found");
								image_btn.setVisibility(View.VISIBLE);
								image_btn.setBackgroundResource(R.drawable.next_button_n);
								image_btn.setText("Reconnect");
								image_btn2.setVisibility(View.VISIBLE);
								layout_temp.setVisibility(View.VISIBLE);
								i_btn = 0;
								b_btn_one = false;
								text_view2.setVisibility(View.INVISIBLE);
								text_view22.setVisibility(View.INVISIBLE);
								text_view3.setVisibility(View.INVISIBLE);
							}
							
						}
					}.start(); 				
    		
    		
    	}		
	}		

	/**
	 * Static counterpart of btnSecondStep, used for the automatic start from onCreate; it reaches
	 * instance methods through context. It polls every 2 seconds for 20 seconds, about ten scan
	 * requests, and sets WHS.i_WiFi_Wizard_run to 3, so a later onCreate takes none of its three
	 * branches.
	 */
	public static void WiFi_Wizard()
	{
		WHS.i_WiFi_Wizard_run = 3;
		i_btn = 0;
		b_finish = false;
		b_btn_one = false;
		text_view1.setText(R.string.Wizard_first_content2);	
		image_btn.setVisibility(View.INVISIBLE);
		image_btn2.setVisibility(View.INVISIBLE);
		layout_temp.setVisibility(View.INVISIBLE);						
		text_view2.setVisibility(View.INVISIBLE);
		text_view22.setVisibility(View.INVISIBLE);
		image_view.setVisibility(View.VISIBLE);
		image_view.setBackgroundDrawable(WHS.animation);
        WHS.animation.start();	
		str_wifi = null;
		mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);		
		((ActivityWizard) context).getWiFiInfo();					
		b_hotspotFound = false;	
		counter = new CountDownTimer(20000, 2000) {					
			public void onTick(long millisUntilFinished) {					
				if(b_hotspotFound == false)
				{
					if(str_wifi == null)
					{
						text_view2.setVisibility(View.VISIBLE);
						text_view22.setVisibility(View.VISIBLE);
						((ActivityWizard) context).getWiFiInfo();
					}
					else
					{									
						b_hotspotFound = true;
						if (counter != null)
						{
							counter.cancel();
						}						
						text_view2.setVisibility(View.INVISIBLE);
						text_view22.setVisibility(View.INVISIBLE);
						((ActivityWizard) context).NextSet();
					}
				}
			}
			
			public void onFinish() {						
				if(b_hotspotFound == false)
				{
					text_view2.setVisibility(View.INVISIBLE);
					text_view22.setVisibility(View.INVISIBLE);
					WHS.animation.stop();
					image_view.setBackgroundResource(R.drawable.scanning_08);	
					((ActivityWizard) context).NextSet();
				}
			}
		}.start();
		i_btn = 1;	
	}
	
	/**
	 * Empty callbacks of WifiHotManager.WifiBroadCastOperations; scan results reach the wizard
	 * through WifiReceiver instead.
	 */
	public void disPlayWifiScanResult(List<ScanResult> wifiList) {
	}

	@Override
	public boolean disPlayWifiConResult(boolean isConnected, WifiInfo wifiInfo) {
		return false;
	}

	@Override
	public void operationByType(WifiHotManager.OperationsType operationsType, String SSID, String pswd) {
		
	}
	 
	BroadcastReceiver wifiScanReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context c, Intent intent) {
	       
	    }
	};  
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public void onDestroy() {
		// onCreate registered the scan receiver once, for the activity's whole life.
		unregisterReceiver(wifiReceiver);
		super.onDestroy();
	}
	
	/**
	 * Cancels every wizard timer, then either resets the wizard to its first screen or closes the
	 * activity.
	 */
	@Override
	public void finish()
	{
		if (counter != null)
		{
			counter.cancel();
		}
		if (counter2 != null)
		{
			counter2.cancel();
		}
		if (counter3 != null)
		{
			counter3.cancel();
		}
		if (counter4 != null)
		{
			counter4.cancel();
		}
		if (counter5 != null)
		{
			counter5.cancel();
		}
		// b_finish is false from the start of a scan in btnSecondStep or WiFi_Wizard until a close
		// is requested. A finish call in that window, such as the default back-key handling,
		// returns to the first screen with i_btn 0 and keeps the activity open.
		if (b_finish == false)
		{
			b_finish = true;
			if (counter != null)
			{
				counter.cancel();
				WHS.animation.stop();
			}
			str_wifi = null;
			i_btn = 0;
			b_btn_one = false;
			b_add_Camera = false;
			text_view1.setText(R.string.Wizard_first_content1);
			image_btn.setBackgroundResource(R.drawable.next_button_n);
			image_btn.setVisibility(View.VISIBLE);
			image_btn.setText(R.string.Wizard_image_btn_content1);
			image_btn2.setVisibility(View.VISIBLE);
			layout_temp.setVisibility(View.VISIBLE);					
			text_view2.setVisibility(View.VISIBLE);
			text_view22.setVisibility(View.VISIBLE);
			text_view3.setVisibility(View.INVISIBLE);
			image_view.setBackgroundResource(R.drawable.power_cable);
			image_view.setVisibility(View.VISIBLE);
		}
		else
		{		
			if (i_btn == -1)
			{				
			}
			else
			{
			}
			// WHS.b_onRegistered is set on every real close, before the platform finish runs.
			WHS.b_onRegistered = true;
			super.finish();
		}
	}
	

	/**
	 * Sets b_finish first so the overridden finish closes the activity held in context instead of
	 * resetting it.
	 */
	public static void exitActivityWizard()
	{
		b_finish = true;
		((Activity) context).finish();
	}
	

	/**
	 * Joins the given hotspot. If IsExists finds a saved configuration with that SSID, it is
	 * reused; otherwise a WPA-PSK configuration pinned to the BSSID is added with mPassword as its
	 * key.
	 */
	public void Wizard_connectToHotspot(String SSID, String BSSID, String password) {
		mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		String mPassword = "12345678";
		WifiConfiguration tempConfig = this.IsExists(SSID);
		if (tempConfig == null)
		{
			WifiConfiguration config = new WifiConfiguration();
			config.BSSID = BSSID;
			config.SSID = "\"" + SSID + "\"";
			config.status = WifiConfiguration.Status.ENABLED;
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
			// A key of exactly 64 hex digits is passed raw; any other key is wrapped in quotes as
			// an ASCII passphrase, as WifiConfiguration expects.
			if (mPassword.matches("[0-9A-Fa-f]{64}"))
			{
				config.preSharedKey = mPassword;
			}
			else
			{
				config.preSharedKey = "\"" + mPassword + "\"";
			}
			int wcgID = mWifiManager.addNetwork(config);
	        boolean bSuccess = this.mWifiManager.enableNetwork(wcgID, true);
	        if (bSuccess)
			{
	        	Log.v("Wizard_connectToHotspot new wifi ", "success");
			}
	        else
			{
	        	Log.v("Wizard_connectToHotspot new wifi ", "failed");
			}
		}
		else
		{
	        boolean bSuccess = mWifiManager.enableNetwork(tempConfig.networkId, true);
	        if (bSuccess)
			{
	        	Log.v("Wizard_connectToHotspot Exist", "success");
			}
	        else
			{
	        	Log.v("Wizard_connectToHotspot Exist ", "failed");
			}
		}	
		// reconnect is called on both paths, whether or not enableNetwork succeeded.
		mWifiManager.reconnect();
	}
	
	/**
	 * Returns the first saved network whose SSID equals the name in double quotes, or null; the
	 * match is exact and case-sensitive.
	 */
	public WifiConfiguration IsExists(String SSID)
	{
		List<WifiConfiguration> existingConfigs = mWifiManager.getConfiguredNetworks();
		Iterator<WifiConfiguration> iterator = existingConfigs.iterator();
		WifiConfiguration configuration;
		while (iterator.hasNext())
		{
			configuration = iterator.next();
			if (configuration.SSID.equals("\"" + SSID + "\""))
			{
				return configuration;
			}
		}
		return null;
	}
	 
}
