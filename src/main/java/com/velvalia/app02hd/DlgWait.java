/*
 * Shows a message plus a remaining-seconds line and closes itself when the count runs out. The
 * constructor starts a one-second Handler loop in which run decrements mCount, refreshes the text
 * and reposts itself until the count reaches zero; onStop cancels the loop.
 */
package com.velvalia.app02hd;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.torriza.connect.R;

public class DlgWait extends AlertDialog implements Runnable
{
    protected TextView text_tip;
    
    protected int mCount = 30;
    protected int mTipsMsg = 0;
    private Context mcontext;
    
    private int m_period_ms = 1000;
    
    public DlgWait(Context context, int count, int message)
    {
        super(context);
        
        mcontext = context;
        
        this.mCount = count;
        this.mTipsMsg = message;
        
        LayoutInflater layoutInflater = (LayoutInflater)getContext().getSystemService(context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.dlg_wait, null);
        
        setView(view);

        text_tip = (TextView)view.findViewById(R.id.text_tip);
        
        // The countdown starts at construction, not when the dialog is shown; handler already
        // exists because field initializers run before the constructor body.
        startTask(1000);
        
        // The joined text is then used as a format string, so its first specifier receives mCount.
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
    	// With count 30 the first tick shows 29 after one second and the dialog dismisses 30
    	// seconds after construction; a count of 1 or less dismisses on the first tick.
    	mCount--;
    	if(0 >= mCount)
    	{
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
    	// Removing the pending callback is what stops the loop; mCount is left at 100.
    	mCount = 100;
    	handler.removeCallbacks(this);
    }

    HandlerTask handler = new HandlerTask();
    class HandlerTask extends Handler
    {

    }
}
