package com.fenbevel.ceres.whs;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.webkit.WebView;

import com.torriza.connect.R;
import com.p2p.extend.Ex_IOCTRLListEventReq;
import com.velvalia.WifiManager.WifiHotManager;
import com.velvalia.app02hd.ActivitySettingAdvanced;
import com.velvalia.app02hd.Alert;
import com.velvalia.app02hd.IAVListener;
import com.velvalia.app02hd.IRecvIOCtrlListener;
import com.velvalia.app02hd.P2PDev;
import com.velvalia.app02hd.Packet;
import com.starx.utils.StarxNetworkUtil;
import java.util.ArrayList;
import java.util.Date;

import org.apache.cordova.CordovaActivity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WHS extends CordovaActivity implements IAVListener, WifiHotManager.WifiBroadCastOperations,
        IRecvIOCtrlListener {
    public static Handler mHandler;
    public static Context main_global_context;
    public static boolean isEnteringStatusPage = false;
    private static P2PGateway mP2PGwRunning = null;
    public static ArrayList<P2PDev> ms_devs = new ArrayList<P2PDev>();
    public static WHS SELF = null;
    public static DisplayMetrics ms_displayM = new DisplayMetrics();
    public static boolean b_onRegistered = false;
    public static volatile boolean mResetAllGatewayRunning = false;
    public static ArrayList<ItemModel> mItemsList = null;
    private int curIndex;
    private AlertDialog mDlg_auth_admin_pwd;
    private String mInitString;
    private boolean m_bEnterAdvanced;
    protected ArrayList<P2PGateway> mP2PGatewayList = null;
    private boolean needCheckAdminPassword = false;
    private boolean bIsGettingCamEvent = false;
    private Date mCamEventDateStart = null;
    private Date mCamEventDateStop = null;
    private int mCurrentSearchEventCameraIndex = 0;
    private int mCurrentSearchEventCameraChannel = 0;
    private ArrayList<P2PDev> mCamEventDIDList = new ArrayList<P2PDev>();
    private ArrayList<CamEventInfo> mCamEventList = new ArrayList<CamEventInfo>();
    private int eventHasSendCount = 0;
    private int eventTotalCount = 0;

    /**
     * Sends one event-list request for a single camera, using the current channel and the shared
     * start and stop dates. Those dates must be non-null when it runs, and
     * releaseSourceAfterLeaveEventPage sets them to null.
     */
    class GetCamsEventListRunnable implements Runnable {
        private P2PDev searchCamera;

        public GetCamsEventListRunnable(P2PDev did) {
            this.searchCamera = did;
        }

        @Override
        public void run() {
            log("getting eventlist for camera: "
                    + this.searchCamera.dev_id1);
            log("start = " + mCamEventDateStart.toString()
                    + ", end = " + mCamEventDateStop.toString());

            byte[] pIOData = Ex_IOCTRLListEventReq.parseConent(
                    mCurrentSearchEventCameraChannel,
                    mCamEventDateStart.getTime(), mCamEventDateStop.getTime(),
                    (byte) 0, (byte) 0);
            // Request type 10 with the 24-byte payload; the answer is handled as code 11.
            this.searchCamera.sendIOCtrl_outer(
                    10, pIOData, 24);
        }
    }

    class CamEventInfo {
        private int camIndex = 0;
        private int EventType = 0;
        private long utcTime = 0;
        private int EventStatus = 0;
        private boolean bSeled = false;
        private String id;
        private String did;
        private String name;
        private String seat;

        public CamEventInfo(int cam_index, int event, long time, int status,
                String id, String did, String name, String seat) {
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
         * name and seat stay null with this constructor, and toString prints them as "null".
         */
        public CamEventInfo(long time, String id, String did) {
            this.utcTime = time;
            this.id = id;
            this.did = did;
        }

        public String toString() {
            Date d = new Date(this.utcTime);
            return this.id + "," + this.did + "," + this.name + ","
                    + d.toString();
        }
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
            this.initGetamEventData(start, end);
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

    private void handleGetEventlistResp(P2PDev camera, byte[] data) {
        String did = camera.dev_id1;
        String id = getCameraIdFromDid(camera.dev_id1);
        String name = getCameraNameFromDid(camera.dev_id1);
        String seat = camera.cam_seat;

        if ((data == null) || (data.length < 12)) {
            log("date length error. ");
        } else {
            // The response header is little-endian: bytes 0-3 camera index, 4-7 total events for
            // this query, 9 page count, 10 events in this page, 11 a 24-hour flag (1 means
            // 24-hour). Records follow at offset 12.
            int camIndex = Packet.byteArrayToInt_Little(data, 0);
            int totalEvent = Packet.byteArrayToInt_Little(data, 4);
            byte pageCount = data[9];
            // data[10] is a signed byte, so a count above 127 comes out negative and the loop
            // below adds no records.
            int numEvent = data[10];
            boolean uses24Hour = (1 == (data[11] & 0xff)) ? true : false;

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

    private void handleP2PCamEventlistErrorDid(Message msg) {
        log("handleP2PCamEventlistErrorDid()");
        String did = (String) msg.obj;
        log("did = " + did);

        this.getNextCamEventlist();
    }

    private String buildCamEventlist2JsonStr() throws JSONException {
        String res = null;
        log("buildCamEventlist2JsonStr");

        if (this.mCamEventList != null && this.mCamEventList.size() > 0) {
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
        P2PDev cam = getP2PDevFromDid(obj.dev_id1);
        if (cam != null) {
            // A null state means the code is not reported to the page. Only the connection-loss
            // handling below still applies.
            String state = cam.getP2PDevStateStr(codeInfo, errCode);
            log(cam.dev_id1 + " state = " + state);
            if (state != null) {
                log(getCameraNameFromDid(cam.dev_id1) + ":" + state);
                String camId = getCameraIdFromDid(cam.dev_id1);

                // Without a matching item the method returns here, before the 5006 handling below.
                if (camId == null) {
                    log("something is error!");
                    return;
                }

                Message msg = mHandler.obtainMessage();
                msg.what = 200;
                String temp = String
                        .format("{\"id\":\"%s\",\"did\":\"%s\",\"state\":\"%s\",\"code\":\"%s\"}",
                                camId + "", cam.dev_id1, state,
                                String.valueOf(codeInfo));

                msg.obj = temp;
                // The state goes to the page as JSON in a what=200 message, posted after 10 ms.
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

    public void updateAVInfo2(int codeInfo, Object o, int intValue,
            int intValue2) {
    }

    /**
     * This forwards the reply as a what=203 message so that it is handled on mHandler's thread.
     * The payload travels in the bundle under "data", and the bundle is only set when data is
     * non-null.
     */
    public void onRecvIOCtrlData(int codeInfo, Object devO, byte[] data) {
        log("WHS - onRecvIOCtrlData(). codeInfo = " + codeInfo);
        Message msg = mHandler.obtainMessage();
        msg.what = 203;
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

    private void handleP2PCamIOCtrlData(Message msg) {
        log("handleP2PCamIOCtrlData()");

        int codeInfo = msg.arg1;
        log("codeInfo = " + codeInfo);
        P2PDev devTmp = (P2PDev) msg.obj;
        Bundle bundle = msg.getData();
        byte[] data = null;
        if (bundle != null) {
            data = bundle.getByteArray("data");
        }

        switch (codeInfo) {
        case 50:
            bundle = msg.getData();
            if (bundle != null) {
                data = bundle.getByteArray("data");
            }
            log("IOCTRL_TYPE_SET_ADMIN_PASSWORD_RESP");
            break;
        case 11:
            try {
                handleGetEventlistResp(devTmp, data);
            } catch (Exception e) {

            }
            break;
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
        case 109:
            this.handleDelEventlistResp();
            break;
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
                        intent.putExtra("P2PDev_index", curIndex);
                        intent.setClass(this,
                                ActivitySettingAdvanced.class);
                        // curIndex goes to the settings screen as "P2PDev_index", with request
                        // code 11.
                        startActivityForResult(intent, 11);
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

    private void handleP2PCamNewSecurityCode(Message msg) {
        log("handleP2PCamNewSecurityCode()");
        String newPw = (String) msg.obj;
        log("new security code received");

        String info = String.format("{\"password\":\"%s\"}", newPw);

        callJSFunction("native_ipc_security_code", "CameraSecurityCode", info);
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

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                WebView webView = (WebView) appView.getEngine().getView();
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

            JSONObject jo = (JSONObject) msg.obj;
            try {
                // 让所有的设备都先断开
                p2p_gateway_disconnect_all();

                did = jo.getString("did");
                password = jo.getString("password");
                log("did = " + did);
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

}
