package com.dradevio.watchcameraremocon;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

/**
 * Starts one app as a user does, under Robolectric as its host:
 * mvn test -Dtest=Start -Dapp=watch (or phone) [-Dseconds=10].
 * Both devices run for the given seconds, the apps' log goes to stdout and a PNG of each open
 * screen to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Device.DeviceCamera.class, Device.DeviceDisplay.class})
public class Start {
    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        Device device = new Device();
        if ("phone".equals(System.getProperty("app"))) {
            device.launch(MainActivity.class);
        } else {
            device.launch(WearActivity.class);
        }
        device.step(Long.getLong("seconds", 10) * 1000);
        device.screenshots(new File("target/screens"));
        WearActivity watch = device.find(WearActivity.class);
        if (watch != null) {
            Drawable frame = ((ImageView) watch.findViewById(R.id.preview)).getDrawable();
            System.out.println("Watch preview: " + (frame == null ? "no frame received"
                    : "frame received, " + frame.getIntrinsicWidth() + " x " + frame.getIntrinsicHeight()));
        }
    }
}
