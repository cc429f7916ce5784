package com.fenbevel.ceres.whs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import com.torriza.connect.R;
import com.velvalia.WifiManager.WifiHotManager;
import com.velvalia.app02hd.Alert;
import com.velvalia.app02hd.IAVListener;
import com.velvalia.app02hd.IRecvIOCtrlListener;
import com.velvalia.app02hd.P2PDev;
import com.starx.utils.StarxPackgeUtil;
import com.fenbevel.gesturelock.LockPatternView;
import com.fenbevel.gesturelock.LockSetupActivity;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.json.JSONException;
import org.json.JSONObject;

public class WHS extends CordovaActivity implements IAVListener, WifiHotManager.WifiBroadCastOperations, IRecvIOCtrlListener {

    public static Handler mHandler;

    public static boolean AES_ENABLE = true;

    private static P2PGateway mP2PGwRunning = null;
    public static boolean mPinlockEnabled = false;
    public static boolean mGesturePwExist = false;

    public static int ACTIVITY_REQUEST_CODE_GESTUREPW_SETUP = 7;

    public static ArrayList<P2PDev> ms_devs = new ArrayList<>();
    public static boolean m_bClearCamConn = false;
    public static ArrayList<ItemModel> mItemsList = null;
    private int mStep = 0;
    private int eventHasGetCount = 0;
    private boolean m_bAddItem = false;
    private boolean gEableAESKeySetup = false;

    /**
     * This sends one JSON command to the gateway and returns the reply text, possibly reshaped.
     * Failures come back as JSON with errorcode 1 (bad reply length), 2 (no reply) or 3
     * (encryption or send failure).
     */
    public String request_command(String param) {
        System.gc();
        log("send command to p2p device. param = " + param);
        String reply = "";
        byte[] data = null;

        // This is checked before the addItem flag is raised, so a missing gateway never leaves the
        // flag set.
        if (mP2PGwRunning == null) {
            reply = "{\"result\":\"gateway disconnected\"}";
            return reply;
        }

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
        int info2;
        if (AES_ENABLE) { //AES
            try {
                byte[] enData = AESUtils.encryptAES(param);
                // AES output must be a whole number of 16-byte blocks. Any other length is
                // reported as errorcode 3 and nothing is sent.
                if (enData.length % 16 == 0) {
                    len = enData.length;
                    // The 4-byte little-endian header holds the tag 272 in the top bits and the
                    // payload length in the low 20 bits. For a 32-byte payload it is 285212672 +
                    // 32 = 285212704 (0x11000020). The buffer is 2048 bytes, so the payload can be
                    // at most 2044 bytes.
                    info2 = 272 << 20;
                    info2 += len;
                    buffer.putInt(info2);
                    buffer.put(enData, 0, enData.length);
                    // The send length is the 4 header bytes plus the payload, for example 36 for a
                    // 32-byte payload.
                    data = mP2PGwRunning.sendAndWaitReply(buffer, 4+len);
                    // The flag is cleared only after the reply arrives, so a second addItem is
                    // rejected while the first is still waiting.
                    if (param.contains("addItem"))
                        m_bAddItem = false;

                    log("get gateway reply encrypt data : " + data);
                    if (data != null ) {
                        log("data size = " + data.length);
                        if (data.length % 16 == 0) {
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
            len = param.getBytes().length;
            info2 = 272 << 20;
            info2 += len;
            buffer.putInt(info2);
            buffer.put(param.getBytes(), 0, len);
            data = mP2PGwRunning.sendAndWaitReply(buffer, 4+len);
            reply = new String(data);
            buffer.clear();
        }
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
                try {
                    JSONObject objSrc = new JSONObject(reply);
                    JSONObject jResult = objSrc.getJSONObject("result");
                    // Keys absent from the reply stay empty, except dhcp_enable, which defaults to
                    // "1".
                    String wan_ip = "",wan_netmask = "",wan_gateway = "",dhcp_enable = "1" , wan_dns = "";

                    if (reply.contains("\"wan_ip\"")) {
                        if (jResult.getString("wan_ip") != null) {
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

                    JSONObject objSrc1 = new JSONObject();
                    objSrc1.put("wan_ip", wan_ip);
                    objSrc1.put("wan_netmask", wan_netmask);
                    objSrc1.put("wan_gateway", wan_gateway);
                    objSrc1.put("dhcp_enable", dhcp_enable);
                    objSrc1.put("wan_dns", wan_dns);

                    // The caller gets a flat object with exactly these five keys in place of the
                    // gateway's "result" wrapper. On a parse error the raw reply is returned.
                    reply = objSrc1.toString();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            else if (reply.contains("getGatewaySiren")) {
                try {
                    JSONObject objSrc = new JSONObject(reply);
                    JSONObject jResult = objSrc.getJSONObject("result");
                    // The reply becomes {"onoff":"true"} or {"onoff":"false"}. On a parse error
                    // the gateway text is returned as it is.
                    Boolean gatewaySiren = Boolean.valueOf(jResult.getBoolean("gatewaySiren"));
                    if(gatewaySiren){
                        JSONObject objSrc1 = new JSONObject();
                        objSrc1.put("onoff", "true");
                        reply = objSrc1.toString();
                    }else {
                        JSONObject objSrc1 = new JSONObject();
                        objSrc1.put("onoff", "false");
                        reply = objSrc1.toString();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            else if(reply.contains("getMultiItemOneStatus")){
                //update item status
                try {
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

        if (mP2PGwRunning == null) {
            reply = "{\"result\":\"gateway disconnected\"}";
            return reply;
        }
        ByteBuffer buffer = ByteBuffer.allocate(2048);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        int len;
        int info2;
        if (AES_ENABLE) { //AES
            try {
                byte[] enData = AESUtils.encryptAES(param);
                if (enData.length % 16 == 0) {
                    len = enData.length;
                    info2 = 272 << 20;
                    info2 += len;
                    buffer.putInt(info2);
                    buffer.put(enData, 0, enData.length);
                    data = mP2PGwRunning.sendAndWaitReply(buffer, 4 + len);

                    log("get gateway reply encrypt data : " + data);
                    if (data != null) {
                        log("data size = " + data.length);
                        if (data.length % 16 == 0) {
                            reply = AESUtils.decryptAES(data);
                            buffer.clear();
                            if (null != reply)
                            {
                                reply = AESUtils.delTailString(reply);
                                // For {"result":[{"t":1},{"t":2}]} the head is {"result":[ and the
                                // body is {"t":1},{"t":2}. Later pages contribute bodies only.
                                String replyHeadString = getHeadEventListResponse(reply);
                                String splitTempReply = splitEventListResponse(reply);
                                boolean bCanLoop = false;
                                // An empty first page means there are no events, and the caller
                                // then gets {"result":""}.
                                if(splitTempReply.length()!=0){
                                    bCanLoop = true;
                                }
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
            len = param.getBytes().length;
            info2 = 272 << 20;
            info2 += len;
            buffer.putInt(info2);
            buffer.put(param.getBytes(), 0, len);
            data = mP2PGwRunning.sendAndWaitReply(buffer, 4+len);
            reply = new String(data);
            buffer.clear();
        }
        return reply;
    }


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
        String reply = "";
        byte[] data = null;

        ByteBuffer buffer = ByteBuffer.allocate(2048);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        int len;
        int info2;

        try {
            if (AES_ENABLE) { //AES
                byte[] enData = AESUtils.encryptAES(param);
                if (enData.length % 16 == 0) {
                    len = enData.length;
                    info2 = 272 << 20;
                    info2 += len;
                    buffer.putInt(info2);
                    buffer.put(enData, 0, enData.length);
                    data = mP2PGwRunning.loopWaitReply(buffer, 4 + len);

                    log("get gateway reply encrypt data : " + data);
                    if (data != null) {
                        log("data size = " + data.length);
                        if (data.length % 16 == 0) {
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


    protected void toastStatus(final String string) {
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    // The 3000 ms sleep runs on the UI thread, so the activity does not respond
                    // while it lasts.
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
    }


    public static Handler getHandler() {
        return mHandler;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // The menu is prepared each time it opens, and the size check adds the exit item only
        // once. Its id 1 is the id that onOptionsItemSelected handles.
        if (menu.size() == 0) {
            menu.add(Menu.NONE, 1, 1, getText(R.string.opt_menuItem_exit).toString())
                    .setIcon(android.R.drawable.ic_menu_close_clear_cancel);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case 1:
                fullExitApp();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // the back key is consumed and does nothing
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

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
        new Thread(new SaveDeviceItemsThread(reply)).start();
    }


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

        int itemN = mItemsList.size();

        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        for (int i = 0; i < itemN; i++) {
            ItemModel model = mItemsList.get(i);
            if ("JSW-Camera-0001".equals(model.fullmodelno)) {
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
                    cam.assembleUID();
                    // Listeners are registered before the connection is started.
                    cam.regAVListener(this);
                    cam.regRecvIOCtrlListener(this);
                    // Each new camera gets a startConn argument from its list position: 0, 100,
                    // 200 and so on.
                    cam.startConn(i * 100);

                    cam.m_bEnterLiveView = false;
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

        Intent intent = new Intent(this, LockSetupActivity.class);
        startActivityForResult(intent, ACTIVITY_REQUEST_CODE_GESTUREPW_SETUP);
    }


    private boolean isPINLockEnabled() {
        log("isPINLockEnabled");

        boolean enabled = false;

        String yesno = getSharedPreferences("gateway", Context.MODE_PRIVATE)
                .getString("pinlock_enable", "no");
        // Only the exact stored string "yes" counts as enabled. A missing key reads as "no".
        if ("yes".equals(yesno))
            enabled = true;
        log("enabled = " + enabled);
        return enabled;
    }

    public String getPINLockEnabled(){
        log("getPINLockEnabled()");
        String yesno = getSharedPreferences("gateway", Context.MODE_PRIVATE)
                .getString("pinlock_enable", "no");
        return yesno;

    }

    public String setPINLockEnabled(String yesno) {
        log("setPINLockEnabled(). yesno = " + yesno);
        String ret = "fail";

        // Settings are saved only while a gateway is connected. Otherwise the call returns "fail"
        // and nothing is written.
        if (mP2PGwRunning != null) {
            SharedPreferences preferences = getSharedPreferences("gateway", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = preferences.edit();
            edit.putString("pinlock_enable", yesno);
            edit.commit();
            ret = "success";

            mPinlockEnabled = isPINLockEnabled();
        }
        return ret;
    }

    public String getAdvanceMode(){
        log("getAdvanceMode()");
        String yesno = getSharedPreferences("gateway", Context.MODE_PRIVATE)
                .getString("advance_mode_enable", "false");
        return yesno;
    }

    public String setAdvanceMode(String yesno) {
        log("setAdvanceMode(). yesno = " + yesno);
        String ret = "fail";

        if (mP2PGwRunning != null) {
            SharedPreferences preferences = getSharedPreferences("gateway", Context.MODE_PRIVATE);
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

    public String getApkVersion(){
        String curVerName = StarxPackgeUtil.getVerName(this,getPackageName());
        return curVerName;

    }

    private void changePinlockState(final Message msg)
    {
        log("changePinlockState(). ");

        try {
            JSONObject obj = new JSONObject((String)msg.obj);
            Boolean enable = obj.getBoolean("enable");
            log("enable = " + enable);
            SharedPreferences preferences = getSharedPreferences("gateway", Context.MODE_PRIVATE);
            preferences.edit().putBoolean("pinlock_enable", enable).commit();

            mPinlockEnabled = enable;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void checkStep1GestruePw() {
        log("checkStep1GestruePw()");

        // Step 1 either offers gesture setup or, when a pattern is already stored, moves straight
        // to step 2.
        if (!mGesturePwExist) {
            beginGestruePasswdSetup();
        } else {
            mStep = 2;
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


    private void beginGestruePasswdSetup() {
        log("beginGestruePasswdSetup()");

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
                        mStep = 2;
                        updateCheckStep();
                    }
                }).setCancelable(false).show();

    }

    private void checkStep2AesKeySetup() {
        log("checkStep2AesKeySetup()");

         // When AES key setup is off, the flow jumps to step 5 and skips steps 3 and 4. When it is
         // on, a missing key for the gateway DID starts key setup, and otherwise step 3 follows.
         if(true == gEableAESKeySetup){
             String aesKey = getAesKey(mP2PGwRunning.mGatewayDID);
             if (aesKey == null) {
                 beginAESKeySetup();
             } else {
                 mStep = 3;
                 updateCheckStep();
             }
        }else{
             mStep = 5;
             updateCheckStep();
        }
    }
}
