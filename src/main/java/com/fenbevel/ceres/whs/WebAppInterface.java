/*
 * Exposes a bridge object to a WebView page, where every @JavascriptInterface method can be called
 * from the page's JavaScript. Most methods forward to the owning WHS activity and turn its JSON
 * results into strings. The rest build native alert dialogs whose button taps call back into the
 * page through WHS.confirmToDeleteItem with a function name and a parameter. The count-down dialog
 * shares countDownCurrentIndex, stopTimer, mHandler and mRunnable between its one-second ticker,
 * its button handlers and the delayed wait view. So only one count-down is tracked at a time, and
 * starting another overwrites those fields.
 */
package com.fenbevel.ceres.whs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.webkit.JavascriptInterface;
import android.widget.TextView;

import com.torriza.connect.R;

import org.json.JSONException;

public class WebAppInterface {  
    /**
     * Owning activity, used both as the target of delegated calls and as the context for the
     * dialogs built here.
     */
    WHS mContext;
    /**
     * Seconds left in the active count-down; the ticker decrements it and the button handlers read
     * it to decide whether the lock seconds have passed.
     */
    private int countDownCurrentIndex = 0;
    /**
     * Set by a count-down button tap; on its next run the ticker sees it, dismisses the dialog and
     * stops rescheduling.
     */
    private boolean stopTimer;
    /**
     * Handler and runnable of the current count-down ticker; they are always nulled together once
     * the ticker stops, which the paired null checks before removeCallbacks rely on.
     */
    private Handler mHandler;
    private Runnable mRunnable;
    /** Instantiate the interface and set the context */  
    WebAppInterface(WHS whsContext) {  
        mContext = whsContext;  
    }  

    @JavascriptInterface
    public String getLanguage() {  
        return mContext.getString(R.string.app_language);  
    }  	

    @JavascriptInterface
    public boolean getDeviceTypeIsTablet(){
        return mContext.isTablet();
    }

    @JavascriptInterface
    public String getCustomerID(){
        return ProjectDefineValue.CUSTOMER_ID;
    }

    @JavascriptInterface
    public String getSimpleMode(){
        return mContext.getSimpleMode();
    }

    @JavascriptInterface
    public String setSimpleMode(String yesno, String callBackFunction){
        return mContext.setSimpleMode(yesno, callBackFunction);
    }

    @JavascriptInterface
    public boolean showResetButton(){
        return mContext.showResetButton();
    }

    @JavascriptInterface
    public boolean resetAllGateway(){
        return mContext.resetAllGateway();
    }

    @JavascriptInterface
    public String getGatewayList(){
        return mContext.launchAppGetGatewayList().toString();
    }

    @JavascriptInterface
    public String showSearchFilter(){
        return mContext.showSearchFilter().toString();
    }

    @JavascriptInterface
    public String searchCameraLan(){
        // Records in the shared WHS flag that a plain LAN search, not the wizard, is running,
        // before the search starts.
        mContext.b_Run_Wizard = false;
        return mContext.searchCameraLan().toString();
    }

    @JavascriptInterface
    public String searchCameraWizard(){
        // Same flag set to true before the wizard search, so WHS can tell the two flows apart.
        mContext.b_Run_Wizard = true;
        return mContext.searchCameraWizard().toString();
    }

    @JavascriptInterface
    public String i_WiFi_Wizard_run0(){
        return mContext.i_WiFi_Wizard_run0().toString();
    }

    @JavascriptInterface
    public String i_WiFi_Wizard_run_close(){
        return mContext.i_WiFi_Wizard_run_close().toString();
    }

    @JavascriptInterface
    public String delete_all_event_file(String alert) {

        // Shows a non-cancelable message dialog and returns "ok" at once, without waiting for the
        // user or reporting which button was tapped; neither button calls back into the page.
        AlertDialog.Builder dialog_list = new AlertDialog.Builder(mContext);
        dialog_list.setIcon(android.R.drawable.ic_dialog_info);
        dialog_list.setMessage(alert);
        dialog_list.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

            }
        });

        dialog_list.setNegativeButton(android.R.string.cancel,new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

            }

        });

        dialog_list.setCancelable(false);
        final AlertDialog dialog = dialog_list.show();
        // The message view is looked up only after show(), since the dialog's views exist only
        // once it has been shown; the text is then centred.
        TextView messageText = (TextView)dialog.findViewById(android.R.id.message);
        messageText.setGravity(Gravity.CENTER);
        dialog.show();

        return "ok";
    }

    @JavascriptInterface
    public String close_run_wizard(){
        return mContext.close_run_wizard().toString();
    }

		 @JavascriptInterface
		 public void  enterStatusPage(){
		  mContext.enterStatusPage();
		 }

		@JavascriptInterface
		public void  leaveStatusPage(){  
		  mContext.leaveStatusPage();
		}
		
		@JavascriptInterface 		
		public String searchGateway(){
			return mContext.searchGatewayInfo().toString();
		}

    @JavascriptInterface
    public String modifyGateway(String old_value,String name,String did,String password){
        return mContext.modifyGateway(old_value,name,did,password).toString();
    }

    @JavascriptInterface
    public String addGateway(String name,String did,String password){
        return mContext.addGateway(name,did,password).toString();
    }

    @JavascriptInterface
    public String getAllCamEventlist(String js_start,String js_end){
        System.out.println("getAllCamEventlist start = " + js_start +", end = " + js_end);
        Log.e("js interface","start find event");
        // Both bounds arrive as strings and are parsed as longs; a null bound returns an error
        // string instead, while non-numeric text makes Long.parseLong throw NumberFormatException.
        if(js_start != null && js_end != null)
        {
            return mContext.beginGetAllCamEventlist(Long.parseLong(js_start),Long.parseLong(js_end)).toString();
        }
        else
        {
            return "pass param error";
        }
    }

    @JavascriptInterface
    public String removeGateway(String value) {
        // Falls back to "error" when WHS.removeGateway throws JSONException, so the page gets a
        // string rather than the exception.
        String str = "error";
        try {
           str = mContext.removeGateway(value).toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return str;
    }

    @JavascriptInterface
    public String getPINLockEnabled(){
        return mContext.getPINLockEnabled();
    }

    @JavascriptInterface
    public String setPINLockEnabled(String callBackFunc) {
        return mContext.setPINLockEnabled(callBackFunc);
    }

    @JavascriptInterface
    public String getAdvanceMode(){
        return mContext.getAdvanceMode();
    }

    @JavascriptInterface
    public String setAdvanceMode(String callBackFunc){
        return mContext.setAdvanceMode(callBackFunc);
    }

    @JavascriptInterface
    public String getApkVersion(){
        return mContext.getApkVersion();
    }

    @JavascriptInterface
    public String getConnectGatewayVersion(){
        return mContext.getConnectGatewayVersion();
    }

    @JavascriptInterface
    public String getConnectGatewayDID(){
        return mContext.getConnectGatewayDID();
    }

    @JavascriptInterface
    public String isDoorSensorOpening(){
        return mContext.isDoorSensorOpening();
    }

    @JavascriptInterface
    public void showAlertView(String alertMessage,String functionName,String functionParameter,String negative_functionName,String negative_functionParameter,String buttonTitle,String negative_ButtonTitle,boolean cancelable){

        Log.e("showAlertView", "alertMessage:"+alertMessage);
        Log.e("showAlertView", "functionName:"+functionName);
        Log.e("showAlertView", "functionParameter:"+functionParameter);

        String str = mContext.getString(R.string.btn_cancel);
        String sure = mContext.getString(R.string.btn_ok);

        // Null titles keep the localized OK and cancel texts; an empty string is used as given.
        if(buttonTitle!=null)
            sure = buttonTitle;

        if(negative_ButtonTitle!=null)
            str = negative_ButtonTitle;

        AlertDialog.Builder dialog_list = new AlertDialog.Builder(mContext);
        dialog_list.setIcon(android.R.drawable.ic_dialog_info);
        dialog_list.setMessage(alertMessage);
        // The positive slot carries the cancel-side label and runs the negative callback, while
        // the negative slot carries the confirm label and runs the main callback; the negative
        // callback is skipped when its name is null, the main one never is.
        dialog_list.setPositiveButton(str, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if(negative_functionName != null) {
                    mContext.confirmToDeleteItem(negative_functionName, negative_functionParameter);
                }
            }
        });

        dialog_list.setNegativeButton(sure,new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                mContext.confirmToDeleteItem(functionName, functionParameter);

            }
        });

        // Here the page decides whether back or an outside tap may close the dialog; closing that
        // way runs no callback.
        dialog_list.setCancelable(cancelable);
        final AlertDialog dialog = dialog_list.show();
        TextView messageText = (TextView)dialog.findViewById(android.R.id.message);
        messageText.setGravity(Gravity.CENTER);
        dialog.show();
    }

    @JavascriptInterface
    public void showAlertViewOK(String alertMessage, final String functionName, final String functionParameter) {

        Log.e("showAlertView", "alertMessage:" + alertMessage);
        Log.e("showAlertView", "functionName:" + functionName);
        Log.e("showAlertView", "functionParameter:" + functionParameter);
        AlertDialog.Builder builder =  new AlertDialog.Builder(mContext);
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setMessage(alertMessage);
        // A single button that always invokes the given page function; with cancelable false this
        // is the only way to close the dialog.
        builder.setNegativeButton(mContext.getString(R.string.btn_ok), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                mContext.confirmToDeleteItem(functionName, functionParameter);
            }
        });

        builder.setCancelable(false);
        final AlertDialog ad = builder.show();
        TextView msg =  (TextView) ad.findViewById(android.R.id.message);
        msg.setGravity(Gravity.CENTER);
        ad.show();
    }

    @JavascriptInterface
    public void showAlertViewCountDownType(final String alertCountDownNumber,
                                           String alertTitle,
                                           final String positiveFunctionName,
                                           final String positiveFunctionParameter,
                                           String positiveButtonTitle,
                                           final String negative_functionName,
                                           final String negative_functionParameter,
                                           String negativeButtonTitle,
                                           String alertCountDownLockSeconds){

        mHandler = new Handler();
        stopTimer = false;
        // Worked example: a count-down of 10 with 3 lock seconds gives alertCountOriginInt 7, the
        // index where the lock ends. Both inputs must be numeric strings or Integer.parseInt
        // throws.
        int alertCountDownInt = Integer.parseInt(alertCountDownNumber);
        countDownCurrentIndex = Integer.parseInt(alertCountDownNumber);
        final int alertCountOriginInt = alertCountDownInt - Integer.parseInt(alertCountDownLockSeconds);

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setTitle(alertTitle);
        builder.setMessage(alertCountDownNumber + mContext.getString(R.string.Web_Count_Down_Alert_Sec));
        // A button is added only when its title is non-empty, so the page can show one or both;
        // titles must not be null. The positive-named callback goes into the negative slot, and
        // the negative-named one into the positive slot.
        if(!positiveButtonTitle.equalsIgnoreCase(""))
        {
            builder.setNegativeButton(positiveButtonTitle, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    stopTimer = true;
                    dialog.dismiss();
                    Log.e("showAlertViewCountDownType","countDownCurrentIndex:"+String.valueOf(countDownCurrentIndex));
                    Log.e("showAlertViewCountDownType","alertCountOriginInt:"+String.valueOf(alertCountOriginInt));
                    // Tapped at index 9 with origin 7, the lock is still running, so a wait view
                    // delays the callback by 9 - 7 = 2 seconds; tapped at index 5, the callback
                    // runs at once.
                    if(countDownCurrentIndex > alertCountOriginInt)
                    {
                        int waitSeconds = countDownCurrentIndex - alertCountOriginInt;
                        alertCountDownWaitView(waitSeconds, positiveFunctionName, positiveFunctionParameter);
                    }
                    else
                    {
                        alertCountDownCallBack(positiveFunctionName, positiveFunctionParameter);
                    }
                }
            });
        }

        if(!negativeButtonTitle.equalsIgnoreCase(""))
        {
            builder.setPositiveButton(negativeButtonTitle,new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                stopTimer = true;
                dialog.dismiss();
                Log.e("showAlertViewCountDownType","countDownCurrentIndex:"+String.valueOf(countDownCurrentIndex));
                Log.e("showAlertViewCountDownType","alertCountOriginInt:"+String.valueOf(alertCountOriginInt));
                if(countDownCurrentIndex > alertCountOriginInt)
                {
                    int waitSeconds = countDownCurrentIndex - alertCountOriginInt;
                    alertCountDownWaitView(waitSeconds,negative_functionName,negative_functionParameter);
                }
                else
                {
                    alertCountDownCallBack(negative_functionName, negative_functionParameter);
                }

            }

            });
        }

        builder.setCancelable(false);
        final AlertDialog dialog = builder.show();
        TextView messageText = (TextView)dialog.findViewById(android.R.id.message);
        messageText.setGravity(Gravity.CENTER);
        dialog.show();

        // Runs once per second on mHandler: it dismisses the dialog and stops when a button has
        // set stopTimer or the index has reached 0; otherwise it counts down by one and updates
        // the text. Reaching 0 runs no page callback; the dialog simply closes.
        mRunnable = new Runnable() {
            @Override
            public void run() {

                Log.e("Handlers", "Calls");
                if(stopTimer)
                {
                    dialog.dismiss();
                    // Clearing both fields here lets the null check in alertCountDownCallBack skip
                    // a ticker that has already stopped.
                    if(mHandler!=null && mRunnable != null) {
                        mHandler.removeCallbacks(mRunnable);
                        mHandler = null;
                        mRunnable = null;
                    }
                }
                else
                {
                    if(countDownCurrentIndex <= 0)
                    {
                        dialog.dismiss();
                        if(mHandler!=null && mRunnable != null) {
                            mHandler.removeCallbacks(mRunnable);
                            mHandler = null;
                            mRunnable = null;
                        }
                    }
                    else
                    {
                        countDownCurrentIndex--;
                        dialog.setMessage(String.valueOf(countDownCurrentIndex) + mContext.getString(R.string.Web_Count_Down_Alert_Sec));
                        // Reposting itself is what keeps the count going; the stopping branches
                        // just don't repost.
                        mHandler.postDelayed(mRunnable, 1000);
                    }
                }
            }
        };

        // The first tick comes one second after display, so the starting number stays visible for
        // a full second.
        mHandler.postDelayed(mRunnable,1000);
    }

    /**
     * Shows a non-cancelable waiting dialog for the rest of the lock seconds, then runs the chosen
     * callback and closes the dialog; waitSeconds is turned into milliseconds for postDelayed.
     */
    private void alertCountDownWaitView(int waitSeconds, final String callbackFunctionName, final String callbackFunctionParameter)
    {
        // Show tips wait
        Log.e("alertCountDownWaitView","waitSeconds:"+String.valueOf(waitSeconds));
        AlertDialog.Builder tips_wait = new AlertDialog.Builder(mContext);
        tips_wait.setIcon(android.R.drawable.ic_dialog_info);
        tips_wait.setMessage(R.string.tips_waiting);
        tips_wait.setCancelable(false);
        final AlertDialog dialog = tips_wait.show();
        TextView messageText = (TextView)dialog.findViewById(android.R.id.message);
        messageText.setGravity(Gravity.CENTER);
        dialog.show();

        Handler update = new Handler();
        update.postDelayed(new Runnable() {
            @Override
            public void run() {
                alertCountDownCallBack(callbackFunctionName,callbackFunctionParameter);
                dialog.dismiss();
            }
        },waitSeconds * 1000);
    }

    private void alertCountDownCallBack(String callbackFunctionName, String callbackFunctionParameter)
    {
        // Zeroing the index and removing any pending tick keeps the count-down from running on
        // after the page callback fires.
        countDownCurrentIndex = 0;
        if(mHandler != null && mRunnable != null) {
            mHandler.removeCallbacks(mRunnable);
            mHandler = null;
            mRunnable = null;
        }
        // Every count-down path ends here, handing the page function name and its parameter to
        // WHS.confirmToDeleteItem.
        mContext.confirmToDeleteItem(callbackFunctionName, callbackFunctionParameter);
    }

    @JavascriptInterface
    public void releaseSourceAfterLeaveEventPage(){
        Log.e("releaseSourceAfterLeaveEventPage","leave event page");
        mContext.releaseSourceAfterLeaveEventPage();
    }

    @JavascriptInterface
    public boolean checkIfSensorExisting(String sensorBind){
        return mContext.checkIfSensorExisting(sensorBind);
    }

    @JavascriptInterface
    public void backToPreviousPage(String name){
        mContext.backToPreviousPage(name);
    }

    @JavascriptInterface
    public void exitAPP(){
        mContext.exitAPP();
    }

    @JavascriptInterface
    public void stop_firmware_upgrade() {
        mContext.stopFirmwareUpgrade();
    }

    @JavascriptInterface
    public void updateSensorStatusByTrigger(String sensor_did, String sensor_status) {

       mContext.updateSensorStatusByTrigger(sensor_did, sensor_status);
    }

    @JavascriptInterface
    public void userTerminateSearchAction(){
        mContext.userTerminateSearchAction();
    }
  

    
private void log(String log) {  
        Log.v("devuser",log);  
    }

    @JavascriptInterface
    public boolean IsCameraExist(String str_did){
        Log.e("IsCameraExist",str_did);
        return mContext.IsCameraExist(str_did);
    }
  
}
