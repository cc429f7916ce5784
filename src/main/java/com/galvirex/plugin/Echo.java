/*
 * Bridges JavaScript calls from a Cordova web view to the host WHS activity. execute dispatches on
 * the action string. Most actions parse the first argument, wrap it in an android.os.Message with
 * a WHS message code and post it to the activity's handler without answering the callback.
 * "devicejsontree" and "command" instead run a P2PRequestDeviceJSONTree task, which calls the
 * activity on a worker thread and answers the callback with the JSON reply. Every path casts
 * cordova.getActivity() to WHS, so the plugin depends on that host activity.
 */
package com.galvirex.plugin;

import android.os.AsyncTask;
import android.os.Message;
import android.util.Log;

import com.fenbevel.ceres.whs.WHS;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Echo extends CordovaPlugin {
	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) throws JSONException {
		// Stays true for every recognized action, including those that never answer the callback;
		// only the final else sets false, which Cordova reports back to JavaScript as an
		// unrecognized action.
		boolean result = true;
		System.out.println("------------> action: " + action);
		if (action.equals("echo")) {
			// args.getString(0) throws JSONException when the argument array is empty, and it
			// propagates out of execute; the same holds for every branch that reads args.
			String message = args.getString(0);
			this.echo(message, callbackContext);
		} else if (action.equals("devicejsontree")) {
			this.devicejsontree(callbackContext);
		} else if (action.equals("addgateway")) {
			// The callback succeeds with the literal "addgateway" before the parameters are
			// parsed, so JavaScript sees success even if the later "did" or "password" lookups
			// throw.
			this.echo("addgateway", callbackContext);
			String params = args.getString(0);
			JSONObject jo = new JSONObject(params);

			System.out.println("------------> params did: " + jo.getString("did"));
			// Prints six asterisks when a password is present and an empty string otherwise, so
			// the value itself never reaches the console.
			System.out.println("------------> params password: " + (jo.getString("password").length() > 0 ? "******" : ""));

			Message msg = new Message();
			msg.what = WHS.MSG_ADD_GATEWAY;
			// The gateway, exit and logout actions pass a parsed JSONObject as obj, while the
			// camera, unlock and pinlock actions pass the raw argument string, so the WHS handler
			// must cast obj according to the message code.
			msg.obj = jo;
			sendMessageToWHSActivity(msg);


		} else if (action.equals("command")) {
			String params = args.getString(0);
			this.request_command(callbackContext, action, params);
		} else if (action.equals("exit")) {
			String params = args.getString(0);

			JSONObject jo = new JSONObject(params);
			
			Message msg = new Message();
			msg.what = WHS.MSG_APP_FULL_EXIT;
			msg.obj = jo;
			sendMessageToWHSActivity(msg);
		} else if(action.equals("logout")) {
			String params = args.getString(0);
			JSONObject jo = new JSONObject(params);
			
			Message msg = new Message();
			msg.what = WHS.MSG_P2P_GATEWAY_LOGOUT;
			msg.obj = jo;
			sendMessageToWHSActivity(msg);
		}  else if (action.equals("connect_gateway")) {
			String params = args.getString(0);


			JSONObject jo = new JSONObject(params);

			System.out.println("------------> params did: " + jo.getString("did"));
			System.out.println("------------> params password: " + (jo.getString("password").length() > 0 ? "******" : ""));


			Message msg = new Message();
			msg.what = WHS.MSG_CONNECT_TO;
			msg.obj = jo;
			msg.arg1 = 1;
			sendMessageToWHSActivity(msg);
		} else if(action.equals("reconnect_gateway")) {
			
			Message msg = new Message();
			msg.what = WHS.MSG_RECONNECT_TO;
			// Like connect_gateway this sets arg1 to 1, but it sends no obj at all.
			msg.arg1 = 1;
			sendMessageToWHSActivity(msg);
			
		} else if (action.equals("conncamera")) {
			String params = args.getString(0);
			
			Message msg = new Message();
			msg.what = WHS.MSG_CONN_CAMERA;
			msg.obj = params;
			sendMessageToWHSActivity(msg);
			

		} else if (action.equals("opencamera")) {
			String params = args.getString(0);
			
			Message msg = new Message();
			msg.what = WHS.MSG_OPEN_CAMERA;
			msg.obj = params;
			sendMessageToWHSActivity(msg);
			
		} else if(action.equals("opencamerarecord")) {
			String params = args.getString(0);
			
			Message msg = new Message();
			msg.what = WHS.MSG_OPEN_CAMERA_RECORD;
			msg.obj = params;
			sendMessageToWHSActivity(msg);

		} else if (action.equals("closecamera")) {
			
			Message msg = new Message();
			msg.what = WHS.MSG_CLOSE_CAMERA;
			sendMessageToWHSActivity(msg);
			
		} else if (action.equals("enter_advanced_setting")) {


			System.out.println("enter_advanced_setting");

			String params = args.getString(0);

			JSONObject jo = new JSONObject(params);
			
			Message msg = new Message();
			msg.what = WHS.MSG_ENTER_ADVANCED_SETTING;
			// Only the "did" field is forwarded, as whatever type JSONObject.get returns; a
			// missing key throws JSONException.
			msg.obj = jo.get("did");
			sendMessageToWHSActivity(msg);
		} else if (action.equals("gestrure_unlock")) {
			String params = args.getString(0);
			
			Message msg = new Message();
			msg.what = WHS.MSG_GESTURE_UNLOCK;
			msg.obj = params;
			sendMessageToWHSActivity(msg);
		} else if (action.equals("cameraEventList")) {
			String params = args.getString(0);
			
			Message msg = new Message();
			msg.what = WHS.MSG_SHOW_CAMERA_EVENTLIST;
			msg.obj = params;
			sendMessageToWHSActivity(msg);
		} else if (action.equals("deletecameraevent")) {
			String params = args.getString(0);
			
			Message msg = new Message();
			msg.what = WHS.MSG_DELETE_CAMERA_EVENTLIST;
			msg.obj = params;
			sendMessageToWHSActivity(msg);
		} else if(action.equals("checkGatewayUpgrade")){
			
			Message msg = new Message();
			msg.what = WHS.MSG_CHECK_GATEWAY_UPGRADE;
			sendMessageToWHSActivity(msg);
			
		} else if(action.equals("PinlockSetup")){
			
			Message msg = new Message();
			msg.what = WHS.MSG_CHECK_PINLOCK_SETUP;
			sendMessageToWHSActivity(msg);
			
		} else if(action.equals("PinlockChangeState")){
			String params = args.getString(0);
			
			Message msg = new Message();
			msg.what = WHS.MSG_CHECK_PINLOCK_CHANGESTATE;
			msg.obj = params;
			sendMessageToWHSActivity(msg);
		}
		else {
			result = false;
		}
		return result;
	}

	/**
	 * Answers the callback at once: a non-empty string comes back as success, and null or empty
	 * produces the fixed error text.
	 */
	private void echo(String message, CallbackContext callbackContext) {
		if (message != null && message.length() > 0) {
			callbackContext.success(message);
		} else {
			callbackContext.error("Expected one non-empty string argument.");
		}
	}

	/**p2p request**/
	public class P2PRequestParam {
		/**
		 * Carries the callback to answer, the request kind ("devicejsontree" or "command") and its
		 * raw parameter string from the UI thread into the background task.
		 */
		public CallbackContext callbackContext;
		public String method;
		public String param;
	}


	/**
	 * Posts the message to the WHS activity's handler and returns immediately, so the message is
	 * handled later on that handler's thread; the cast throws ClassCastException if the host
	 * activity is not a WHS.
	 */
	private void sendMessageToWHSActivity(Message msg){		
		
		WHS activity = (WHS) cordova.getActivity();
		activity.getHandler().sendMessage(msg);
		
	}

	private void devicejsontree(CallbackContext callbackContext) {
		P2PRequestParam p = new P2PRequestParam();
		p.callbackContext = callbackContext;
		p.method = "devicejsontree";
		// doInBackground reads param only on the command path, so its value does not matter here.
		p.param = "";

		new P2PRequestDeviceJSONTree().execute(p);
	}

	private void request_command(CallbackContext callbackContext, String action, String params) {
		P2PRequestParam p = new P2PRequestParam();
		p.callbackContext = callbackContext;
		// Always "command", because execute calls this method only for that action, and that value
		// routes doInBackground to its command branch.
		p.method = action;
		p.param = params;

		// A new task is created for each call, since an AsyncTask instance can execute only once.
		new P2PRequestDeviceJSONTree().execute(p);
	}



	private void cjlog(String msg) {
		Log.v("devlog", "======= " + msg);
	}

	/**
	 * Runs one request per instance. doInBackground calls the WHS activity on a worker thread and
	 * returns its reply string, then onPostExecute parses it into a JSONObject for the stored
	 * callback on the main thread.
	 */
	public class P2PRequestDeviceJSONTree extends AsyncTask<P2PRequestParam, Integer, String> {
		private static final String TAG = "P2P-Request";
		/**
		 * Set in doInBackground and read by onPostExecute and onCancelled to find the callback to
		 * answer.
		 */
		private P2PRequestParam mRequestParam = null;

		@Override
		protected void onPreExecute() {
			Log.i(TAG, "onPreExecute() enter");
		}

		@Override
		protected String doInBackground(P2PRequestParam... params) {
			Log.i(TAG, "doInBackground(String... params) enter");
			String reply = null;
			try {
				mRequestParam = params[0];
				WHS myAct = (WHS) cordova.getActivity();
				// A method other than the two handled here leaves reply null, which onPostExecute
				// turns into an error.
				if (mRequestParam.method.equals("devicejsontree")) {
					reply = myAct.request_devicejsontree();
				} else if (mRequestParam.method.equals("command")) {
					Log.e("doInBackground", "param:" + mRequestParam.param);
					// This is a substring match on the whole parameter string, so any command text
					// containing "getEventListMix" goes to request_command_loop instead of
					// request_command.
					if (mRequestParam.param.contains("getEventListMix")) {
						reply = myAct.request_command_loop(mRequestParam.param);
					} else {
						reply = myAct.request_command(mRequestParam.param);
					}
				}
				Log.i(TAG, "reply = " + reply);
			} catch (Exception e) {
				// Any failure, including a ClassCastException from the activity cast, becomes a
				// null reply, and JavaScript then receives only the generic "request <method>
				// failed." message.
				reply = null;
			}
			return reply;
		}

		@Override
		protected void onProgressUpdate(Integer... progresses) {
			Log.i(TAG, "onProgressUpdate(Integer... progresses) enter");
		}

		@Override
		protected void onPostExecute(String result) {
			Log.i(TAG, "onPostExecute(). result = " + result);
			try {
				if(result != null){
					// The reply must parse as a JSON object; a JSON array or plain text makes the
					// constructor throw and lands in the catch below.
					mRequestParam.callbackContext.success(new JSONObject(result));
				}else{
					mRequestParam.callbackContext.error("request " + mRequestParam.method + " failed.");
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
				// The raw, unparsable reply is returned as the error payload rather than a generic
				// message.
				mRequestParam.callbackContext.error(result);
			}
		}

		@Override
		protected void onCancelled() {
			Log.i(TAG, "onCancelled() called");
			// The error text is fixed to devicejsontree, whichever method the task was running.
			mRequestParam.callbackContext.error("request devicejsontree failed.");
		}
	}

}
