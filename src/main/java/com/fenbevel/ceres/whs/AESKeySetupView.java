/*
 * Collects up to four touch points and draws a circle bitmap at each one. Once four are held, it
 * builds a 16-character key from random characters and the point coordinates. It sends that key to
 * AESKeySetup's handler as message 1. The activity is the only link between the two classes,
 * through the static getHandler.
 */
package com.fenbevel.ceres.whs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.torriza.connect.R;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Random;

/**
 *触摸事件
 */
public class AESKeySetupView extends View implements View.OnTouchListener 
{
	/**
	 * Touch points in view coordinates, in touch order; only ACTION_DOWN adds, and only while
	 * fewer than four are held.
	 */
	private ArrayList<Point> mPoints;
	private Bitmap circle;
	private Paint mPaint; 
	private static final String TAG = "TouchView";
	public AESKeySetupView(Context context, AttributeSet attrs)
	{	
		super(context, attrs);
		mPoints = new ArrayList<Point>();
		mPaint  = new Paint();
		circle = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.circle126);
	
	}
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
	}
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		int size = mPoints.size();
		Point point;
		for (int i = 0; i < size; i++)
		{
			point = mPoints.get(i);
			// The bitmap's top-left corner, not its centre, sits at the touch point.
			canvas.drawBitmap(circle, point.x, point.y, mPaint);
		}      
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		return false;
	}
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		Point p;
		switch (event.getAction() )
		{
			case MotionEvent.ACTION_DOWN:
				if( mPoints.size() < 4 ){
					p = 	new Point( 	(int)event.getX(), (int)event.getY());
					mPoints.add(p);
				}
				break;		
		}
		invalidate();
		// four touch points produce a 16-character key
		if( mPoints.size() == 4 ){
			String alphaStr = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
			int len = alphaStr.length();
			StringBuffer buf = new StringBuffer();
			Random rand = new SecureRandom();
			// Each point adds four characters: random, x-based, random, y-based. Example: x = 100
			// and a random 5 give (105) % 62 = 43, which is 'H'.
			for( int i = 0; i < 4; i++ ){
				p = mPoints.get(i);
				buf.append( alphaStr.charAt( rand.nextInt(len) ) );
				buf.append( alphaStr.charAt( (p.x + rand.nextInt(len)) % len ) );
				
				buf.append( alphaStr.charAt( rand.nextInt(len) ) );
				buf.append( alphaStr.charAt( (p.y + rand.nextInt(len)) % len ) );
			}
			// The alphabet has no whitespace, so trim leaves all 16 characters, matching
			// AESUtils.AES_KEY_LENGTH.
			String key = buf.toString().trim();
			if( 16 != key.length() ){
				mPoints.clear();
			} else {
				Handler h = AESKeySetup.getHandler();
				// If AESKeySetup has not been created yet, the handler is null and the key is
				// dropped.
				if( h != null ){
					Message m = h.obtainMessage();
					m.what = 1;
					m.obj = key;
					m.sendToTarget();
				}
			}
		}
		return super.onTouchEvent(event);
	}
}
