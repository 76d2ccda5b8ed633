/*
 * Shared base for the tests that run both apps together on a simulated Device and read back what
 * their screens show. Each test gets a new Device, which resets the platform and the apps' static
 * state. connect must run before phone, watch or any helper that reads them. It launches the
 * watch, runs 5 s of simulated time, then picks up the phone activity the watch brought up, which
 * is null if none is running.
 */
package com.dradevio.watchcameraremocon;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.support.wearable.view.GridViewPager;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

/** Both apps under Robolectric with the device, and what a user sees of them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Device.DeviceCamera.class, Device.DeviceDisplay.class})
public abstract class AppsTest {
    // Node name passed to Wearable.setNodeInRange to take the phone out of reach.
    static final String PHONE = "com.dradevio.watchcameraremocon:phone";
    Device device;
    MainActivity phone;
    WearActivity watch;

    @Before
    public void setUp() {
        // A new Device per test also clears the static state left by the previous test.
        device = new Device();
    }

    /** The watch starts as a user starts it and runs until the phone streams to it. */
    void connect() {
        watch = device.launch(WearActivity.class);
        device.step(5000);
        phone = device.find(MainActivity.class);
    }

    SurfaceTextureListener camera() {
        // Reads the listener the activity installed on its TextureView, so it is the live camera.
        return (SurfaceTextureListener) ((TextureView) phone.findViewById(R.id.textureview)).getSurfaceTextureListener();
    }

    Bitmap shown(Activity activity, int id) {
        BitmapDrawable drawable = (BitmapDrawable) ((ImageView) activity.findViewById(id)).getDrawable();
        // Null when the ImageView holds no drawable yet.
        return drawable == null ? null : drawable.getBitmap();
    }

    ImageFragment page(int row, int col) {
        return (ImageFragment) ((GridViewPager) watch.findViewById(R.id.gridview)).getAdapter().getFragment(row, col);
    }

    String label(int row, int col) {
        return ((TextView) page(row, col).getView().findViewById(R.id.text)).getText().toString();
    }

    /** The last text the phone showed over its preview (OSD or countdown), or null. */
    String phoneText() {
        ViewGroup root = phone.findViewById(R.id.root);
        // Scans from the last child to find the newest overlay. The exact class test skips
        // TextView subclasses such as buttons.
        for (int i = root.getChildCount() - 1; i >= 0; i--) {
            View child = root.getChildAt(i);
            if (child.getClass() == TextView.class) {
                return ((TextView) child).getText().toString();
            }
        }
        return null;
    }

    TextView watchText() {
        return watch.findViewById(R.id.text);
    }

    File[] pictures() {
        File[] files = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
        // listFiles returns null when the Pictures folder does not exist yet, so an empty array is
        // returned instead.
        return files == null ? new File[0] : files;
    }
}
