package com.dradevio.watchcameraremocon;

import android.app.Activity;
import android.os.Bundle;

/**
 * Started by MainActivity after its closing ad, in a new task excluded from recents. It closes at
 * once and takes its task with it.
 */
public class Exiter extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finishAndRemoveTask();
    }
}
