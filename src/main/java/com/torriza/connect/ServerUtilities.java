/*
 * Sends registration requests to a push server as fire-and-forget HTTP GETs. A lazily created
 * singleton works alongside a static token, regId, which registClient stores and registerAllDevice
 * later sends, so registClient must run first for the mapping to carry a token. getServerRequest
 * turns a query string into a URL and hands it to RequestTask, an AsyncTask that performs the GET
 * off the main thread and only logs the response.
 */
package com.torriza.connect;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public final class ServerUtilities {

    public static String regId = "";
    private static ServerUtilities uniqInstance = null;
    private Context mContext;

    /**
     * Synchronized so that concurrent first calls cannot create two instances.
     */
    public static synchronized ServerUtilities getInstance() {
        if (uniqInstance == null) {
            uniqInstance = new ServerUtilities();              
        }
        return uniqInstance;
    }
 
    private ServerUtilities() {

    }
    
	public void getServerRequest(String message) throws IOException{
		
		// The base URL comes from the system property whs.push.server when it is set, otherwise
		// from SERVER_URL; message must already be an encoded query string, since it is appended
		// verbatim after "/apns.php?".
		String sourceurl = System.getProperty("whs.push.server", CommonUtilities.SERVER_URL) + "/apns.php?" + message;		
		RequestTask request=new RequestTask();
		request.execute(sourceurl);
		
    }	
	
	public boolean registerAllDevice(String did_list, String alias_list) {
		String strPackageName = this.getClass().getPackage().getName();
		
		boolean result = false;
		try {
			// The token, device ids and package name are percent-encoded; for example, a did_list
			// of "a,b" becomes did=a%2Cb.
			String params = "cmd=reg_mapping&token=" + encodeParam(regId) + "&did=" + encodeParam(did_list) + "&appid="
					+ encodeParam(strPackageName) + "&alias=" + alias_list + "&pst=" + "gcm"; // alias_list comes URL-encoded (WHS.getDidListString)

			Log.e("reg_mapping",params);
			getServerRequest(params);
			// true means only that the request was queued; the server's answer is never checked.
			result = true;
		} catch (IOException e) {
			e.printStackTrace();
			
		}
		
		return result;
	}

	private static String encodeParam(String value) throws UnsupportedEncodingException {
		// String.valueOf turns null into the text "null", so a null argument is sent as that
		// literal instead of throwing.
		return URLEncoder.encode(String.valueOf(value), "UTF-8");
	}
	
	public void registClient(String params, String strToken) {
		// Overwrites the shared token used by later registerAllDevice calls; params is sent as
		// given, without encoding.
		regId = strToken;
		
		Log.e("reg_mapping",params);
		try {
			getServerRequest(params);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public class RequestTask extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... urls) {
			// Stays null when the response has no entity.
			String response = null;
			HttpClient client = new DefaultHttpClient();
			try {
				Log.e("http get","url:" + urls[0]);  
				HttpGet httpget = new HttpGet(urls[0]);	    
				// Execute HTTP Get Request	   
				HttpResponse httpget_response = client.execute(httpget);
				HttpEntity resEntityGet = httpget_response.getEntity();
				   
				if (resEntityGet != null) {
				    // the entity content can only be read once
				    response = EntityUtils.toString(resEntityGet, "utf-8");
				    Log.e("http get","result:" + response);
				}
			}catch(Exception e){
				// On failure the exception text becomes the result, so in the log a failed request
				// looks like a response.
				response = e.toString(); 
			} finally {
				// Each task builds its own client and shuts its connection manager down afterward,
				// so no connections are shared between requests.
				client.getConnectionManager().shutdown();
			}
			return response;
		}		
		@Override
		protected void onProgressUpdate(String... values) {
		}	
		@Override
		protected void onPostExecute(String result) {
			// The result is only logged; callers never learn the outcome.
			Log.e("http get","result:" + result);  
		}
		
    }	
    public Context GetContext() {
        return this.mContext;
    }
        
    public void SetContext(Context mContext) {
        this.mContext = mContext;
    }
    
}
