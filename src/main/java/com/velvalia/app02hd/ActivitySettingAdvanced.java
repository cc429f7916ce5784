package com.velvalia.app02hd;

import android.app.Activity;

public class ActivitySettingAdvanced extends Activity {
}
