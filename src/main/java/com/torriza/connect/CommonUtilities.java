/*
 * Holds push-related constants and two helpers that report text to the UI. Both helpers send a
 * broadcast whose action is DISPLAY_MESSAGE_ACTION and whose EXTRA_MESSAGE extra carries the text.
 */
package com.torriza.connect;

import android.content.Context;
import android.content.Intent;

/**
 * Shared GCM constants and broadcast helpers.
 */
public final class CommonUtilities {

	public static final String TAG = "WHS-Ceres";

    /**
     * Base URL of the push server.
     */
    public static final String SERVER_URL = "http://push.example";

    /**
     * Google API project id registered to use GCM.
     */
   public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    /**
     * Intent used to display a message in the screen.
     */
    public static final String DISPLAY_MESSAGE_ACTION =
            "com.torriza.connect.DISPLAY_MESSAGE";

    /**
     * Intent's extra that contains the message to be displayed.
     */
    public static final String EXTRA_MESSAGE = "message";

    /**
     * Notifies UI to display a message.
     *
     * @param context application's context.
     * @param message message to be displayed.
     */
    public static void displayMessage(Context context, String message) {
        // Both helpers use this same action, so one receiver filter catches messages from either.
        Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
        intent.putExtra(EXTRA_MESSAGE, message);
        context.sendBroadcast(intent);
    }
    
    
    public static void gcmStateMessage(Context context, String message) {
        
        Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
        // The prefix is the only difference from displayMessage: "registered" arrives as
        // "GCM:registered".
        intent.putExtra(EXTRA_MESSAGE, "GCM:" + message);
        
        context.sendBroadcast(intent);
    }
    
    
}
