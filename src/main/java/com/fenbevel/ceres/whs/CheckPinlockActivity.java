package com.fenbevel.ceres.whs;

import android.app.Activity;

public class CheckPinlockActivity extends Activity {
}
