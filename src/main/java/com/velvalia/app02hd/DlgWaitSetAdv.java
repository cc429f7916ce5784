/*
 * Shows a fixed message from a string resource and dismisses itself after count one-second ticks,
 * without showing the remaining time. It uses the same self-reposting Handler loop as DlgWait,
 * cancelled in onStop.
 */
package com.velvalia.app02hd;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.torriza.connect.R;

public class DlgWaitSetAdv extends AlertDialog implements Runnable
{
    protected TextView text_tip;
    
    protected int mCount = 30;
    protected int mTipsMsg = 0;
    private Context mcontext;
    
    private int m_period_ms = 1000;
    
    public DlgWaitSetAdv(Context context, int count, int message)
    {
        super(context);
        
        mcontext = context;
        
        this.mCount = count;
        this.mTipsMsg = message;
        
        LayoutInflater layoutInflater = (LayoutInflater)getContext().getSystemService(context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.loading_dlgwait, null);
        
        setView(view);

        text_tip = (TextView)view.findViewById(R.id.text_tip);
        // setText(int) looks up mTipsMsg as a string resource ID, so the caller must pass a valid
        // one.
        text_tip.setText(mTipsMsg);
        
        startTask(1000);
    }
    
    @Override
	protected void onStop() 
    {	
    	stopTask();
		super.onStop();
	}

	public void run()
    {
    	mCount--;
    	if(0 >= mCount)
    	{
    		dismiss();
    	}
    	else
    	{
       	 	// Only reposts, with no text change, so a count of 5 keeps the message up for five
       	 	// seconds.
       	 	handler.postDelayed(this, m_period_ms);                
    	}
    }
    
    protected void startTask(int period_ms)
    {
    	m_period_ms = period_ms;
    	handler.postDelayed(this, period_ms);        
    }
    
    protected void stopTask()
    {
    	mCount = 100;
    	handler.removeCallbacks(this);
    }

    HandlerTask handler = new HandlerTask();
    class HandlerTask extends Handler
    {

    }
}
