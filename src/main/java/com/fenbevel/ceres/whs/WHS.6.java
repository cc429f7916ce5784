package com.fenbevel.ceres.whs;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.torriza.connect.R;
import com.p2p.extend.Ex_IOCTRLRemoveEventReq;
import com.velvalia.WifiManager.WifiHotManager;
import com.velvalia.app02hd.IAVListener;
import com.velvalia.app02hd.IRecvIOCtrlListener;
import com.velvalia.app02hd.P2PDev;
import com.starx.utils.StarxCheckGatewayUpgrade;
import com.starx.utils.StarxFileHandler;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.cordova.CordovaActivity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova activity that hosts the web UI and also receives camera frame and IO-control callbacks.
 * It walks a connection check sequence through mStep, where step 5 is the state every branch jumps
 * to when it skips or finishes.
 */
public class WHS extends CordovaActivity implements IAVListener, WifiHotManager.WifiBroadCastOperations,
        IRecvIOCtrlListener {
    public static Handler mHandler;
    public static String TAG = "WHS-Ceres";

    private StarxCheckGatewayUpgrade mGatewayUpgrade;
    private StarxCheckGatewayUpgrade.GwDownloadListener mGwDlListener;

    /**
     * Static flag that stops a second firmware check from starting while one is running. It is
     * cleared on download error, on user exit, on a response parse failure, and once the user
     * answers the start-upgrade dialog.
     */
    public static boolean mGatewayUpgradeCheck = false;

    public static final String UPGRADE_SERVER_URL = ProjectDefineValue.getFwServerUrl();
    private Handler updateFwHandler;
    private Runnable updateFwRunnable;

    public static Context main_global_context;

    private static P2PGateway mP2PGwRunning = null;

    private String gatewayCurVersion = "";

    // [begin] about AESKey Save Check
    public static int ACTIVITY_REQUEST_CODE_AESKEY_SETUP = 8;
    /**
     * Current position in the check sequence handed to updateCheckStep(). The key-save and upgrade
     * steps set it to 5 when they skip or finish.
     */
    private int mStep = 0;
    // [end] about AESKey Save Check


    private boolean isDeviceSavedAESKey(String did) {
        log("isDeviceSavedAESKey()");

        SharedPreferences preferences = getSharedPreferences("aes", MODE_PRIVATE);
        // This flag lives under "<did>_saved" in the "aes" preferences. It is written only by
        // handleGatewaySaveAesKeyRsp(), once the gateway confirms it holds the same key.
        boolean isSaved = preferences.getBoolean(did + "_saved", false);
        return isSaved;
    }

    private String getAesKey(String did) {
        log("getAesKey() did = " + did);

        String aes = null;
        SharedPreferences preferences = getSharedPreferences("aes", MODE_PRIVATE);
        // With a shared key, every gateway reads the single "aes_key" entry. Otherwise each
        // gateway has its own "<did>_key" entry, so one DID can have a key while another has none.
        if (true == AESKeySetup.GATEWAY_SHARE_AESKEY) {
            // share the aes key with all the gateways
            aes = preferences.getString("aes_key", null);
        } else {
            // individuation aes key for each gateway
            aes = preferences.getString(did + "_key", null);
        }

        return aes;
    }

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
                        startActivityForResult(intent, ACTIVITY_REQUEST_CODE_AESKEY_SETUP);
                    }
                }).
                setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Declining key setup does not stop the sequence. It moves straight on to
                        // step 5.
                        mStep = 5;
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
            mStep = 5;
            updateCheckStep();
            return;
        }

        if(mP2PGwRunning != null) {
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
                SharedPreferences preferences = getSharedPreferences("aes", MODE_PRIVATE);
                preferences.edit().putBoolean(mP2PGwRunning.mGatewayDID + "_saved", true).commit();
                log("gate has saved my AES Key. it will be invalid when nect connect to gateway!!");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mStep = 5;
        updateCheckStep();
    }

    public String getConnectGatewayDID() {

        // Returns "" rather than null when no gateway is connected.
        if (mP2PGwRunning != null)
            return mP2PGwRunning.mGatewayDID;
        else
            return "";
    }

    public static ArrayList<ItemModel> mItemsList = null;
    public String isDoorSensorOpening() {
        String alertMessage = "";
        int doorCount = 0;

        for (int i = 0; i < mItemsList.size(); i++) {
            ItemModel item = mItemsList.get(i);
            // Matches the model number case-insensitively. stateOnOff true is treated as an open
            // door.
            if (item.fullmodelno.equalsIgnoreCase("JSW-GateMaglock-0001") &&item.stateOnOff == true) {
                // The counter is incremented before the test, so the test holds every time and
                // every entry, the first one included, is preceded by a newline. For example, two
                // open sensors give "Unable to arm.\nDoor sensors are still open:\n\nA at X\nB at
                // Y". With none open the result is "".
                if (++doorCount > 0) {
                    alertMessage += "\n";
                }
                alertMessage += item.name + " at " + item.seat;
            }
        }

        if (doorCount > 0) {
            if (doorCount > 1) {
                alertMessage = "Unable to arm.\nDoor sensors are still open:\n" +alertMessage;
            } else {
                alertMessage = "Unable to arm.\nDoor sensor is still open:\n" +alertMessage;
            }
        }
        return alertMessage;
    }

    public String getConnectGatewayVersion() {
        return gatewayCurVersion;
    }

    private ProgressDialog mProgressDialog = null;
    /**
     * Countdown length in seconds: 60 * 5 = 300 one-second ticks, which is five minutes.
     */
    int countDownCurrentIndex = 60 * 5;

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

        // gatewayCurVersion starts as "", which passes this null test, so an empty version still
        // starts a check.
        if (curVerName != null) {
            mGatewayUpgradeCheck = true;
            mGwDlListener = new StarxCheckGatewayUpgrade.GwDownloadListener() {
                @Override
                public void onDownloadFinish(String newVersion) {
                    Message msg = mHandler.obtainMessage();
                    msg.what = 82; // gateway firmware download finished
                    msg.obj = newVersion;
                    msg.sendToTarget();
                }
            };
            // The version manifest and the firmware package are fetched by these fixed names from
            // UPGRADE_SERVER_URL.
            mGatewayUpgrade = new StarxCheckGatewayUpgrade(this, this.getApplicationContext(), UPGRADE_SERVER_URL, "gateway_version.json", "gateway.zip", curVerName);
            mGatewayUpgrade.setListenre(mGwDlListener);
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
        callJSFunction("update_firemware_status_label", textString, null);
        callJSFunction("native_gateway_firmware_updates", "Fail", textString);
    }

    private void checkStep4GatewayUpgrade() {
        log("checkStep4GatewayUpgrade()");

        // When a check is already running, step 4 is skipped rather than starting a second
        // download.
        if (true == mGatewayUpgradeCheck) {
            mStep = 5;
            updateCheckStep();
            return;
        }

        // The flag is set before the stored version is read, so a repeated call during this step
        // takes the early exit above.
        mGatewayUpgradeCheck = true;

        // Get Device Version
        SharedPreferences preferences = getSharedPreferences("gateway", MODE_PRIVATE);
        // The version is read from the "gateway" preferences, keyed by the gateway DID.
        String curVerName = preferences.getString(mP2PGwRunning.mGatewayDID, null);
        log("gateway curVer = " + curVerName);

        if (curVerName != null) {
            mGwDlListener = new StarxCheckGatewayUpgrade.GwDownloadListener() {
                @Override
                public void onDownloadFinish(String newVersion) {
                    Message msg = mHandler.obtainMessage();
                    msg.what = 82; // gateway firmware download finished
                    msg.obj = newVersion;
                    msg.sendToTarget();
                }
            };
            mGatewayUpgrade = new StarxCheckGatewayUpgrade(this, this.getApplicationContext(), UPGRADE_SERVER_URL, "gateway_version.json", "gateway.zip", curVerName);
            mGatewayUpgrade.setListenre(mGwDlListener);
            mGatewayUpgrade.startCheckUpgrade();
        } else {
            mStep = 5;
            updateCheckStep();
        }
    }

    private void sendUpgradeCmd2GatewayReq(Message msg) {
        Log.e("firmware update", "sendUpgradeCmd2GatewayReq");
        String filePath = StarxFileHandler.getSDRootPath() + "/WHS/gateway.zip";

        // check upgrade package and gateway connection
        if (StarxFileHandler.fileIsExists(filePath) && mP2PGwRunning != null && mP2PGwRunning.isAuth) {
            long fileSize = StarxFileHandler.getFileSizes(filePath);
            String md5 = StarxFileHandler.md5sum(filePath);
            // When the MD5 cannot be computed, nothing is sent and mStep stays where it is.
            if (md5 != null) {
                mP2PGwRunning.sendUpgradeRequest(fileSize, md5, (String) msg.obj);
            }
        } else {
            mStep = 5;
            updateCheckStep();
        }
    }

    private void handleSendUpgradeCmd2GatewayRsp(Message msg) {
        log("handleSendUpgradeCmd2GatewayRsp");
        String rspStr = (String) msg.obj;
        log("rspStr = " + rspStr);
        try {
            JSONObject jObj = new JSONObject(rspStr);
            String res = jObj.getString("upgrade");
            log("res = " + res);
            if (res != null) {
                if ("accept".equals(res)) {

                    // send upgrade file
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            mP2PGwRunning.sendUpgradeFirmware(StarxFileHandler.getSDRootPath() + "/WHS/gateway.zip");
                        }
                    }).start();
                } else if ("reject".equals(res)) {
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

    private void handleGatewayDownloadComplete() {
        log("handleGatewayUpgradeComplete()");

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.Gateway_update_in_progress))
                .setIcon(android.R.drawable.ic_dialog_info)
                .setMessage(getString(R.string.Gateway_will_reboot_and_beep_twice))
                .setNegativeButton(getString(R.string.btn_yes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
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
                                mP2PGwRunning.sendStartUpgradeCmd("no");
                                mGatewayUpgradeCheck = false;
                            }
                        }).setCancelable(false).show();
    }

    private void showProgressViewForFirmwareUpdate() {
        mProgressDialog = new ProgressDialog(this);

        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setTitle(R.string.start_to_upgrade_firmware);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setProgress(0);

        String message = getResources().getString(R.string.tips_waiting);
        mProgressDialog.setMessage(message);
        mProgressDialog.show();

        updateProgressViewForFirmwareUpdate();
    }



    private void updateProgressViewForFirmwareUpdate() {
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

                        countDownCurrentIndex--;

                        // This maps the remaining seconds to 0–100 with integer division. For
                        // example, 299 left gives 100 - 29900/300 = 100 - 99 = 1, 150 left gives
                        // 50, and 0 left gives 100.
                        int percentage = 100 - (countDownCurrentIndex * 100 / (60 * 5));
                        mProgressDialog.setProgress(percentage);
                        updateFwHandler.postDelayed(updateFwRunnable, 1000);
                    }
                }
            }
        };

        // The first tick runs one second after the dialog appears. Each tick reposts itself until
        // the countdown ends.
        updateFwHandler.postDelayed(updateFwRunnable, 1000);

    }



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
        callJSFunction("logout_gateway()", null, null);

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

    private static void log(String msg) {
        Log.v(TAG, "WHS> " + msg);
    }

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

    private void showCameraEventList(Message msg) {
        if (msg == null) {
            toast(R.string.parameter_error);
            return;
        }

        log("camera_list params = " + (String) msg.obj);
        try {
            JSONObject root = new JSONObject((String) msg.obj);
            // The message must be JSON with string fields "t" and "id". A missing field ends in
            // the JSONException branch.
            String time = root.getString("t");
            String id = root.getString("id");
            String did = getCameraDidFromId(id);
            log("did = " + did);
            if (did != null) {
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
    }

    @Override
    public void updateVFrame(Bitmap bmp, Object obj) {
    }

    class CamEventInfo {
        private int camIndex = 0;
        private int EventType = 0;
        private long utcTime = 0;
        private int EventStatus = 0;
        private String id;
        private String did;
        private String name;
        private String seat;
        private boolean bSeled = false;

        public CamEventInfo(int cam_index, int event, long time, int status, String id, String did, String name, String seat) {
            this.camIndex = cam_index;
            this.EventType = event;
            this.utcTime = time;
            this.EventStatus = status;
            this.bSeled = false;
            this.id = id;
            this.did = did;
            this.name = name;
            this.seat = seat;
        }

        /**
         * Short form used for deletion requests. The index, type, status, name and seat keep their
         * defaults.
         */
        public CamEventInfo(long time, String id, String did) {
            this.utcTime = time;
            this.id = id;
            this.did = did;
        }

        @Override
        public String toString() {
            // utcTime is read as milliseconds since the epoch.
            Date date = new Date(utcTime);
            return this.id + "," + this.did + "," + this.name +"," + date.toString();
        }
    }

    private boolean bIsGettingCamEvent = false;
    private Date mCamEventDateStart = null;
    private Date mCamEventDateStop = null;
    private ArrayList<P2PDev> mCamEventDIDList = new ArrayList<P2PDev>();
    private ArrayList<CamEventInfo> mCamEventList = new ArrayList<CamEventInfo>();
    private GetCamsEventListRunnable mCamEventGetThread = null;
    private boolean bIsDelingCamEvent = false;
    private int mCamEventDelTotal = -1;
    private int mCamEventDelIndex = -1;
    private ArrayList<CamEventInfo> mCamDelEventList = null;
    private DelCamsEventListRunnable mCamEventDelThread = null;
    public static ArrayList<P2PDev> ms_devs = new ArrayList<P2PDev>();

    class DelCamsEventListRunnable implements Runnable {

        @Override
        public void run() {
            // Runs on a worker thread. The index is advanced before the DID lookup, so skipped
            // entries still count toward mCamEventDelTotal. For example, 3 events take the index
            // from 0 to 3, which satisfies the finish test in handleDelEventlistResp().
            for (CamEventInfo e : mCamDelEventList) {
                mCamEventDelIndex++;
                //get cam did
                int index = getCameraIndexFromDid(e.did);
                if (-1 == index) {
                    log("invalid did: " + e.did);
                    continue;
                }
                P2PDev cam = ms_devs.get(index);
                byte[] pIOData = Ex_IOCTRLRemoveEventReq.parseConent(0, e.utcTime, (byte) 1, 1);
                cam.sendIOCtrl_outer(108, pIOData, 16);
                try {
                    // Pauses 50 ms between commands so the requests go out one at a time.
                    Thread.sleep(50);
                } catch (InterruptedException ie) {
                    ie.printStackTrace();
                }
            }
        }
    }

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

    private void beginDeleteCameraEventList(Message msg) {
        log("beginDeleteCameraEventList()");

        if (msg == null) {
            toast(R.string.parameter_error);
            return;
        }

        log("params = " + (String) msg.obj);
        // Only one deletion batch may run at a time.
        if (true == bIsDelingCamEvent) {
            log("deleting eventlist");
            return;
        }

        if (ms_devs == null || ms_devs.size() == 0) {
            log("no cameras");
            return;
        }

        try {
            JSONObject obj = new JSONObject((String) msg.obj);
            initDelCamEventData(obj);
            new Thread(new DelCamsEventListRunnable()).start();
        } catch (JSONException e) {
            e.printStackTrace();
            clearDelCamEventsData();
        }
    }

    private void handleDelEventlistResp() {
        log("handleDelEventlistResp(). total = " + mCamEventDelTotal + ", currIndex = " + mCamEventDelIndex);

        // The state is reset only after the worker has stepped past the last queued event.
        if (mCamEventDelIndex >= mCamEventDelTotal) {
            log("delete camera event list finish!");
            clearDelCamEventsData();
        }
    }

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

    private void initGetamEventData(long start, long end) {
        bIsGettingCamEvent = true;
        mCamEventDateStart = new Date(start);
        mCamEventDateStop = new Date(end);
        mCamEventDIDList.clear();
        mCamEventList.clear();

        // collect the connected cameras
        if (ms_devs != null) {
            int num = ms_devs.size();
            for (int i = 0; i < num; i++) {
                P2PDev cam = ms_devs.get(i);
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
}
