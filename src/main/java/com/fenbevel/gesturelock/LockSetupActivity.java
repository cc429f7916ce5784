package com.fenbevel.gesturelock;

import android.app.Activity;

public class LockSetupActivity extends Activity {
}
