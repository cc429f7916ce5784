package com.fenbevel.gesturelock;

import android.app.Activity;

public class LockActivity extends Activity {
}
