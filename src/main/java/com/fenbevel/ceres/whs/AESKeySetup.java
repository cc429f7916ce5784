/*
 * Lets the user pick a 16-character AES key for one gateway and return it to the calling activity.
 * onCreate publishes a static UiHandler, and AESKeySetupView posts the generated key to it as
 * message 1. That message stores the key and enables OK. OK saves the key in the "aes"
 * preferences, resets the gateway's saved flag and returns the key as the "aeskey" extra. Cancel
 * returns the extra "error".
 */
package com.fenbevel.ceres.whs;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.torriza.connect.R;

public class AESKeySetup extends CheckPinlockActivity{
	/**
	 * Chooses where OK stores the key: under AES_KEY_SHARE for every gateway when true, or per
	 * gateway under did plus GATEWAY_AESKEY_SUFFIX, e.g. did "abc" gives "abc_key".
	 */
	public static boolean GATEWAY_SHARE_AESKEY = true;
	public static final String AES_KEY_SHARE = "aes_key";	
	public static final String GATEWAY_AESKEY_SUFFIX = "_key";	
	public static final String GATEWAY_AESKEY_SAVED_SUFFIX = "_saved";	
	public static final String AES_KEY_USER_FILE = "aes";
	private Button mCancelBtn = null;
	private Button mOkBtn = null;
	
	private String mGatewayDid = null;
	private String mKey = null;
	/**
	 * Static so AESKeySetupView can reach it through getHandler without holding the activity; it
	 * is null until the first onCreate and replaced on each later one.
	 */
	public static UiHandler mUiHandler;

	private View.OnClickListener mBtnListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Intent result = new Intent();
			switch (v.getId()) {
			case R.id.left_btn:
				// Even a cancel result carries the "aeskey" extra, with "error" in place of a key.
				result.putExtra("aeskey", "error");
				setResult(RESULT_CANCELED, result);
				AESKeySetup.this.finish();
				break;
			case R.id.right_btn:
				SharedPreferences sp = getSharedPreferences(AES_KEY_USER_FILE, MODE_PRIVATE);
				if(true == GATEWAY_SHARE_AESKEY){
					sp.edit().putString(AES_KEY_SHARE, mKey).commit();
				} else {
					sp.edit().putString(mGatewayDid + GATEWAY_AESKEY_SUFFIX, mKey).commit();
				}
				// The saved flag is keyed by did in both storage modes, so a null did gives the
				// key "null_saved".
				sp.edit().putBoolean(mGatewayDid + GATEWAY_AESKEY_SAVED_SUFFIX, false).commit(); // 将GATEWAY_AESKEY_SAVED_SUFFIX保存为false
				result.putExtra("aeskey", mKey);
				setResult(RESULT_OK, result);
				AESKeySetup.this.finish();
				break;
			default:
				break;
			}				
		}
	};

	public static Handler getHandler() {
    	return mUiHandler;
    }

    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_aeskey_setup);
		
		initView();
		
		// The no-argument Handler binds to the looper of the thread running onCreate, the UI
		// thread, so handleAESKeyGenerate may touch the button directly.
		mUiHandler = new UiHandler();
		
		mGatewayDid = getIntent().getStringExtra("did");
		cjlog("gateway did = " + mGatewayDid);
	}
	
	private void initView(){
		mCancelBtn = (Button) findViewById(R.id.left_btn);
		mOkBtn = (Button) findViewById(R.id.right_btn);
		mCancelBtn.setOnClickListener(mBtnListener);
		mOkBtn.setOnClickListener(mBtnListener);
		mCancelBtn.setText("Cancel");
		// OK stays disabled until a key arrives, so the right_btn branch does not run with mKey
		// still null.
		mOkBtn.setEnabled(false);
	}
	
	class UiHandler extends Handler {
		public void handleMessage(Message msg) {
			switch(msg.what){
				case 1:
					handleAESKeyGenerate(msg);
					break;
					
				default:
					break;
			}
		}
	}
	private void handleAESKeyGenerate( Message msg ){
		cjlog("handleAESKeyGenerate()");
		mKey = (String) msg.obj;
		mOkBtn.setText("Ok");
		mOkBtn.setEnabled(true);
	}
 
	
	
	/******************************* log *********************************/
	private void cjlog( String msg ){
		Log.v("appdebug", "====>" + msg );
	}
	
}
