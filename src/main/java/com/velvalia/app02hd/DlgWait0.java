/*
 * Works like DlgWait, with the same Handler loop and text refresh, but on expiry it drives
 * reconnection through WHS before closing. When the count hits zero, run calls
 * WHS.reconnAllDevices0 ten times and schedules two more batches of ten with CountDownTimers at
 * 500 ms and 1 s. It then calls WHS.Wait, clears WHS.b_Wizard_running and dismisses.
 */
package com.velvalia.app02hd;

import android.app.AlertDialog;
import android.content.Context;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.torriza.connect.R;
import com.fenbevel.ceres.whs.WHS;

public class DlgWait0 extends AlertDialog implements Runnable
{
    protected TextView text_tip;
    
    protected int mCount = 30;
    protected int mTipsMsg = 0;
    private Context mcontext;
    
    private int m_period_ms = 1000;
    
    public DlgWait0(Context context, int count, int message)
    {
        super(context);
        
        mcontext = context;
        
        this.mCount = count;
        this.mTipsMsg = message;
        
        LayoutInflater layoutInflater = (LayoutInflater)getContext().getSystemService(context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.dlg_wait, null);
        
        setView(view);

        text_tip = (TextView)view.findViewById(R.id.text_tip);
        
        // As in DlgWait, ticking begins here, one second after construction.
        startTask(1000);
        
        String tipsMsg = String.format("%s\n%s",mcontext.getText(mTipsMsg).toString(), mcontext.getText(R.string.tips_wait_time).toString());
        tipsMsg = String.format(tipsMsg, mCount);
        
        text_tip.setText(tipsMsg);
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
    		{
        		for(int i=0; i<10; i++){
        			WHS.reconnAllDevices0();
            	}
        		
        		// reconnect again after 500 ms and after 1 s
        		new CountDownTimer(500,500)
        		{
        			public void onTick(long millisUntilFinished) 
        			{
        			} 
        			public void onFinish()
        			{ 
        				for(int i=0; i<10; i++){
            			    	WHS.reconnAllDevices0();
                			
            			}
        			}
        		}
        		.start();
        		
        		new CountDownTimer(1000,1000)
        		{
        			public void onTick(long millisUntilFinished) 
        			{
        				
        			} 
        			public void onFinish()
        			{ 
        				for(int i=0; i<10; i++){		
        					WHS.reconnAllDevices0();
            			}
        			}
        		}
        		.start();
        		// Called right after scheduling, before either timer fires.
        		WHS.Wait();
    		}
    		// Cleared only on expiry; if the dialog stops earlier, onStop cancels the loop and
    		// WHS.b_Wizard_running keeps its value.
    		WHS.b_Wizard_running = false;
    		dismiss();
    	}
    	else
    	{
       	 	handler.postDelayed(this, m_period_ms);                
       	 	
       	 	String tipsMsg = String.format("%s\n%s",mcontext.getText(mTipsMsg).toString(), mcontext.getText(R.string.tips_wait_time).toString());
            tipsMsg = String.format(tipsMsg, mCount);
            text_tip.setText(tipsMsg);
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
