package com.fenbevel.ceres.whs;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.torriza.connect.R;
import com.torriza.connect.ServerUtilities;
import com.velvalia.WifiManager.WifiHotManager;
import com.velvalia.app02hd.IAVListener;
import com.velvalia.app02hd.IRecvIOCtrlListener;
import com.starx.utils.StarxCheckGatewayUpgrade;
import com.starx.utils.StarxFileHandler;
import com.starx.utils.StarxNetworkUtil;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CordovaActivity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WHS extends CordovaActivity implements IAVListener,
                                                    WifiHotManager.WifiBroadCastOperations,
                                                    IRecvIOCtrlListener 
{

	public static String URL_SCALEAPP_INDEX = "file:///android_asset/www/index.html";
	public static String URL_HOMEPAGE = "file:///android_asset/www/index.html";
	public static String URL_RECEIVERLIST = "file:///android_asset/www/index.html#/receiverlist";
	public static boolean AES_ENABLE = true;
	private static P2PGateway mP2PGwRunning = null;

	public static WHS SELF = null;
	/**
	 * volatile so a change is seen across threads without locking.
	 */
	public static volatile boolean mResetAllGatewayRunning = false;
	public static ArrayList<ItemModel> mItemsList = null;
	
	private int SEARCH_BROADCAST_GATEWAY_PORT = 12000;
	private int SEARCH_TCP_LISTEN_PORT = 13000;
	private String mWebviewUrl = null;
	private JSONArray mResetGatewayArray = null;
	/**
	 * -1 means no gateway has been processed yet.
	 */
	private int mResetGatewayIndex = -1;
	/**
	 * Path relative to the SD root.
	 */
	private String mResetFileName = "/factoryreset";
	
	/*************************[ GW Upgrade ]*******************************/
	private StarxCheckGatewayUpgrade mGatewayUpgrade; // OTA
	private StarxCheckGatewayUpgrade.GwDownloadListener mGwDlListener;
	/***************************************************************************/	
	
	/*************************[ Event Search ]*******************************/
	private Calendar calStart; //开始日期
	private Calendar calStop; //结束日期
	private SimpleDateFormat dateFormat; // 日期格式
	private SimpleDateFormat timeFormat; // 时间格式
	private Button event_startdate; // 开始日期
	private Button event_starttime; // 开始时间
	private Button event_enddate; // 结束日期
	private Button event_endtime; // 结束时间	
	/*******************************************************************/
	
	public static Handler mHandler;

	/**
	 * msg.obj holds "did,checksum,password" entries; with none, empty strings are still published
	 * so the page gets an answer, and with several the user chooses one by did.
	 */
	private void handleSearchGatewayInfoResult(Message msg) {
		log("handleSearchGatewayInfoResult()");
		
		@SuppressWarnings("unchecked")
		final ArrayList<String> result = (ArrayList<String>) msg.obj;
		
		final int size = result.size();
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
			String[] dids = new String[size];
			for (int i = 0; i < size; ++i) {
				String one = result.get(i);
				// Each entry must contain a comma; otherwise indexOf returns -1 and substring
				// throws.
				dids[i] = one.substring(0, one.indexOf(","));
			}

			new AlertDialog.Builder(WHS.this)
					.setTitle(getString(R.string.Select_one_gateway))
					.setSingleChoiceItems(dids, 0,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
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

		// Values go into the JSON text as they are, so they must not contain quotes or
		// backslashes.
		if (did != null && checksum != null && pw != null) {
			String info = String.format(
					"{\"did\":\"%s\",\"checkSum\":\"%s\",\"password\":\"%s\"}",
					did, checksum, pw);

			this.callJSFunction("native_gateway_info", "GatewayInfo", info);
		}
	}

	private static String intToIp(int i) {
		return (i & 0xFF) + "." + ((i >> 8) & 0xFF) + "." + ((i >> 16) & 0xFF)
				+ "." + (i >> 24 & 0xFF);
	}

	public static String getWiFiIP(Context ctx) {
		WifiManager wifiManager = (WifiManager) ctx
				.getSystemService(Context.WIFI_SERVICE);

		// 判断wifi是否开启
		if (!wifiManager.isWifiEnabled()) {
			wifiManager.setWifiEnabled(true);
		}

		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		int ipAddress = wifiInfo.getIpAddress();
    	String ip = null;
		ip = intToIp(ipAddress);

		return ip;
	}

	private void sendSearchGatewayBroadcast() {
		log("sendSearchGatewayBroadcast()");
    	DatagramSocket sendSocket = null;
    	DatagramPacket sendPacket;
		String myIP = getWiFiIP(WHS.this);
		String sendDate = "search_gateway:" + myIP + ":" + SEARCH_TCP_LISTEN_PORT;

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

			// The limited broadcast address reaches only the local subnet.
			InetAddress broadcastAddr = InetAddress.getByName("255.255.255.255");
			sendPacket.setAddress(broadcastAddr);
			sendSocket.send(sendPacket);
		} catch (Exception e) {
			e.printStackTrace();
			log("Exception! " + e.getMessage());
		}

		if (sendSocket != null) {
			sendSocket.close();
		}

		// This release pairs with allowMulticast and still runs after a failed send, because the
		// exception is caught above.
		releaseMulicast();
	}

	/**
	 * Returns the number of bytes read, or -1 on timeout, on an exception or at end of stream; a
	 * fresh pool is created for every call.
	 */
	private int readWithTimeout(final InputStream inputStream,
								final byte[] b, int msec) {
		log("readWithTimeout");
		final int[] len = { -1 };

		// 创建一个线程池
		ExecutorService pool = Executors.newFixedThreadPool(2);

		Callable<Integer> c = new Callable<Integer>() {
			@Override
			public Integer call() throws Exception {
				return inputStream.read(b, 0, b.length);
			}
		};

		Future<Integer> f = pool.submit(c);

		long timeout = (long) msec;
		try {
			// f.get可以返回任务执行后的值
			len[0] = f.get(timeout, TimeUnit.MILLISECONDS);
		} catch (Exception e1) {
			log("exception!!");
		}

		// The read task is cancelled with interruption and the pool shut down on every path,
		// including after a timeout.
		f.cancel(true);
		pool.shutdown();
		return len[0];
	}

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
           gatewayList = JSONSharedPreferences.loadJSONArray(this.getApplicationContext(), "WHS", "gateway_list");
        } catch (JSONException e1) {
                e1.printStackTrace();
				return null;
        }
        Log.e("gatewayList", "gatewayList size:" + (gatewayList == null ? "null" : String.valueOf(gatewayList.length())));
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
		mappingStringArray.add(bindString);
		mappingStringArray.add(nameString);
		return mappingStringArray;
	}

	public String showSearchFilter() {
		// Returns at once; the filter dialog result reaches the page later through a callback.
		mHandler.sendEmptyMessage(90);
		return "waiting";
	}

    private void showTimeFilter() {
        View mView = LayoutInflater.from(this).inflate(R.layout.event_search,null);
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
		SharedPreferences gateway = this.getSharedPreferences("gateway", 0);
		// Returns the stored did, or "empty" when simple mode is off.
		String did = gateway.getString("simple_mode", "empty");
		log("getSimpleMode(). did = " + did);
		return did;
	}

	public String setSimpleMode(String yesno, String did) {
		log("setSimpleMode(). yesno = " + yesno + ", did = " + did);

		SharedPreferences gateway = this.getSharedPreferences("gateway", 0);
		SharedPreferences.Editor edit = gateway.edit();

		// Only exactly "yes" stores the did; any other value, including null, clears it. commit
		// writes synchronously before "success" is returned.
		if ("yes".equals(yesno)) {
			edit.putString("simple_mode", did);
		} else {
			edit.remove("simple_mode");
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

	public boolean showResetButton() {
		final boolean show = isResetFileExist();
		return show;
	}

	/**
	 * check the specified sensor is existing or not
	 * @param sensorBing
	 * @return TRUE:sensor exists; FALSE: sensor is not existing
	 */
	public boolean checkIfSensorExisting(String sensorBing) {

		boolean flag = false;
		int itemListCount = mItemsList.size();

		for (int i=0; i < itemListCount; i++) {

			ItemModel tempItem = mItemsList.get(i);

			if (tempItem != null){
				// The match ignores case and skips null items; mItemsList and sensorBing must not
				// be null.
				if (sensorBing.equalsIgnoreCase(tempItem.bind)) {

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
			String[] params_list = params.split("\\s*,\\s*");
			if (params_list.length == 1) {
				callJSFunction(func, params_list[0], null); //function(param1){}
			}
			else {
				callJSFunction(func, params_list[0], params_list[1]); //function(param1, param2){}
			}
		}
	}

    public void exitAPP() {
		this.fullExitApp();
	}

	public void stopFirmwareUpgrade() {
		if (mGatewayUpgrade != null){
			mGatewayUpgrade.stopUpgradeProgress();
		}
		if (mGwDlListener != null){
			// The listener reference is dropped before the user-cancel message is shown.
			mGwDlListener = null;
		}
		exitGatewayUpgradeByUser("Gateway_upgrade_user_cancel_msg");
	}

	public void updateSensorStatusByTrigger(String itemID, String itemStatus) {
		Log.e("updateSensorStatusByTrigger", "itemID:"+itemID+",itemStatus:"+itemStatus);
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
		log("startResetAllGateways");
		
		// A second request during a running reset only shows a toast; the flag is cleared in
		// stopResetAllGateways.
		if (true == mResetAllGatewayRunning) {
			toast(R.string.reset_all_gateways);
		}
		else{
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
						callJSFunction("native_gateway_reset_result", did, "hidden");
					} catch (Exception e) {			
						e.printStackTrace();
						break;
					}				
				 }
				 
				 resetNextGateway();
			}
			else{
				log("gateway length is 0");
			}
		}
	}

	private void stopResetAllGateways(){
		mResetAllGatewayRunning = false;
		mResetGatewayArray = null;
		mResetGatewayIndex = -1;
		
		toast(R.string.reset_all_gateways_finish);
	}
		
	/**
	 * Each call advances exactly one gateway and posts either message 1 with that gateway or
	 * message 902 once the index equals the list length.
	 */
	private void resetNextGateway() {
		log("resetOneGateway. last mResetGatewayIndex = " + mResetGatewayIndex);

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					mResetGatewayIndex ++;
					log("check index = " + mResetGatewayIndex);
					log("total gateway = " + mResetGatewayArray.length());
					if (mResetGatewayIndex == mResetGatewayArray.length()) {
						// all gateways handled
						Message msg = mHandler.obtainMessage();
						msg.what = 902;
						msg.sendToTarget();
					}
					else {
						JSONObject one = mResetGatewayArray.getJSONObject(mResetGatewayIndex);
						
						Message msg = new Message();
						msg.what = 1;
						msg.obj = one;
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
	 * The blocking request runs off the main thread, and the reply is handed back as message 901.
	 */
	private void resetSendRestfactoryCommand() {
		log("resetSendRestfactoryCommand");
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				String cmd = "{\"callid\":\"123\",\"method\":\"resetfactory\",\"param\":{},\"option\":{}}";
				String reply = request_command(cmd);

				Message msg = mHandler.obtainMessage();
				msg.what = 901;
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
		this.loadUrl(mWebviewUrl);
	}
	
	/**
	 * 加载首页，当前页面不是首页或是网关列表时才重新加载
	 */
	protected void load_homepage_url() {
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
		mWebviewUrl = URL_RECEIVERLIST;
		this.appView.loadUrl(mWebviewUrl);
	}
	
	/**
	 * 以本类中的静态变量mP2PGwRunning的did作为网关个体，请求一次设备绑定关系树
	 */
	public String request_devicejsontree() {
		log("request_devicejsontree()");
		
		byte[] data = null;
		ByteBuffer hdr = ByteBuffer.allocate(256);
		hdr.order(ByteOrder.LITTLE_ENDIAN);
		// Little-endian order writes this int as the bytes 00 00 00 12; only these 4 of the 256
		// bytes are sent.
		hdr.putInt((0x12 << 24)); //cmd: devicejsontree
		
		data = mP2PGwRunning.sendAndWaitReply(hdr, 4);

		String reply = null;
		if (AES_ENABLE) {
			// AES output is always a whole number of 16-byte blocks, so any other length is
			// answered with an alert JSON instead of being decrypted.
			if ((data.length % 16) == 0) {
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
		return reply;
	}
}
