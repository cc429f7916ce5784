/*
 * Repeats a callback on the Handler's thread at a fixed interval until stopped. startTimer posts
 * run at once; run calls IUpdate.onTimerUpdate and reposts itself with mTimeSpan while bStarted is
 * set; stopTimer removes pending posts and clears the flag.
 */
package com.velvalia.app02hd;

import android.os.Handler;
import android.util.Log;

import java.util.Calendar;

public class TimerRefresh implements Runnable
{
    interface IUpdate
    {
        void onTimerUpdate();
    }

    public static final int TIMESPAN1 = 1000;
    public static final int TIMESPAN2 = 2000;
    
    /**
     * Made with the no-argument Handler constructor, so it is bound to the Looper of the thread
     * that builds this object.
     */
    HandlerRefresh handler = new HandlerRefresh();
    IUpdate updateMethod;
    
    int mTimeSpan = TIMESPAN1;
    
    boolean bStarted = false;

    public TimerRefresh(IUpdate interfaceArg)
    {
        updateMethod = interfaceArg;
    }

    public void run()
    {
        // The callback runs before the repost, so an exception thrown here ends the cycle, and a
        // stopTimer called from it is not undone.
        updateMethod.onTimerUpdate();
        if (bStarted)
        {
            handler.postDelayed(this, mTimeSpan);
        }
    }

    public void startTimer(int timeSpan_ms)
    {
    	// A second startTimer while running is ignored, even with a different interval; call
    	// stopTimer first to change it.
    	if (!bStarted)
    	{
    		bStarted = true;
    		
    		// Negative intervals fall back to 1000 ms; zero is kept and reposts with no delay.
    		if (timeSpan_ms < 0)
    		{
    			mTimeSpan = TIMESPAN1;
    		}
    		else
    		{
    			mTimeSpan = timeSpan_ms;
    		}
    		
    		// post, not postDelayed, so the first callback comes on the next loop pass rather than
    		// after one interval.
    		handler.post(this);
    	}
    }

    public void stopTimer()
    {
    	handler.removeCallbacks(this);
    	bStarted = false;
    }
    
    public void printDateInfo() 
    {
    	Calendar c = Calendar.getInstance();
    	int mYear = c.get(Calendar.YEAR); // 获取当前年份
    	// Calendar.MONTH counts from 0, so January is logged as 0.
    	int mMonth = c.get(Calendar.MONTH);// 获取当前月份
    	int mDay = c.get(Calendar.DAY_OF_MONTH);// 获取当前日
    	int mHour = c.get(Calendar.HOUR_OF_DAY);//时
    	int mMinute = c.get(Calendar.MINUTE);//分
    	int mSec = c.get(Calendar.SECOND);//秒
    	int mMillsec = c.get(Calendar.MILLISECOND);
    	
    	Log.i("ju", mYear+"-"+mMonth+"-"+mDay+" "+mHour+":"+mMinute+":"+mSec+"."+mMillsec);
	}
    
    
    class HandlerRefresh extends Handler 
    {
	}
}
