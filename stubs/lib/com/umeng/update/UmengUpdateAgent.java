// Stand-in for Umeng's update SDK UmengUpdateAgent (not served by any registry): Umeng's app-update
// service is not here, so update() finds no update and only logs that.
package com.umeng.update;

import android.content.Context;
import android.util.Log;

public class UmengUpdateAgent {
    public static void update(Context context) {
        Log.i("UmengUpdateAgent", "stand-in: no update service here, no update found");
    }
}
