/*
 * Simulates the hardware and system services both apps use inside one Robolectric process. The
 * constructor registers a back and a front camera and an accelerometer, and resets the Wearable,
 * LocalBroadcastManager and app statics so each test starts fresh. step is the clock. It advances
 * the main looper, builds the activities that intents ask for, tears down activities that are
 * finishing, and feeds MainActivity a frame every 100 ms while a camera previews. launch, drag,
 * tap, shake and accelerate are the inputs a test gives; find, running and started show what is
 * open.
 */
package com.dradevio.watchcameraremocon;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;

import com.google.android.gms.wearable.Wearable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowView;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The devices both apps need under Robolectric, their host: two cameras, an accelerometer, the
 * phone's display (frames for the TextureView) and the activity manager that builds the
 * activities the apps start and takes finished ones down. Test code, not part of the apps.
 */
public class Device {
    /** Camera 0 faces back with zoom, flash, effects and white balance; camera 1 faces front without flash. */
    @Implements(Camera.class)
    public static class DeviceCamera extends ShadowCamera {
        /**
         * Static so that step can see which camera previews, and reset in the Device constructor
         * because statics outlive a test.
         */
        static DeviceCamera previewing;
        @RealObject Camera camera;
        /**
         * Built once per camera. Because getParameters returns this same object, changes made on
         * it by the caller persist between calls.
         */
        private Camera.Parameters parameters;

        @Implementation
        protected Camera.Parameters getParameters() {
            // Starts from the base shadow's parameters and adds the values the app reads.
            if (parameters == null) {
                parameters = super.getParameters();
                parameters.set("whitebalance", "auto");
                parameters.set("whitebalance-values", "auto,daylight,cloudy-daylight");
                parameters.set("effect", "none");
                parameters.set("effect-values", "none,mono,negative,sepia");
                // The camera id is read by reflection from ShadowCamera's private field.
                if ((int) ReflectionHelpers.getField(this, "id") == 0) {
                    parameters.set("flash-mode", "auto");
                    parameters.set("flash-mode-values", "auto,on,off,torch");
                    // Only camera 0 gets zoom keys, so camera 1 reads zoom as "N/A".
                    parameters.set("zoom-supported", "true");
                    parameters.set("zoom", "0");
                    parameters.set("max-zoom", "59");
                } else {
                    // Removed so that getFlashMode on the front camera returns null.
                    parameters.remove("flash-mode");
                    parameters.remove("flash-mode-values");
                }
            }
            return parameters;
        }

        @Implementation
        protected void startPreview() {
            super.startPreview();
            // Recorded so that step knows frames are flowing.
            previewing = this;
        }

        @Implementation
        protected void stopPreview() {
            super.stopPreview();
            previewing = null;
        }

        @Implementation
        protected void release() {
            // stopPreview is called first so that previewing is cleared when the camera goes.
            stopPreview();
            super.release();
        }

        /** The picture is a real JPEG of the frame the camera sees. */
        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                Camera.PictureCallback jpeg) {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            // The frame is captured at 640×480 and JPEG quality 90, before preview stops.
            frame(640, 480).compress(Bitmap.CompressFormat.JPEG, 90, os);
            stopPreview();
            // The base gets a null JPEG callback, so the picture is delivered once, here, before
            // takePicture returns.
            super.takePicture(shutter, raw, null);
            if (jpeg != null) {
                jpeg.onPictureTaken(os.toByteArray(), camera);
            }
        }
    }

    /** The phone's display: the TextureView shows what the open camera sees. */
    @Implements(TextureView.class)
    public static class DeviceDisplay extends ShadowView {
        @RealObject TextureView view;

        @Implementation
        protected Bitmap getBitmap() {
            // Sized to the view, so the app receives a bitmap as large as its TextureView.
            return frame(view.getWidth(), view.getHeight());
        }
    }

    /** A frame that changes with the clock, so that successive frames differ. */
    static Bitmap frame(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // t steps every 100 ms of uptime. Red is t*7 % 256, green 128, blue t*13 % 256; for
        // example t = 10 gives red 70 and blue 130.
        long t = SystemClock.uptimeMillis() / 100;
        bitmap.eraseColor(Color.rgb((int) (t * 7 % 256), 128, (int) (t * 13 % 256)));
        return bitmap;
    }

    /**
     * Controllers in start order; finished ones are removed by step.
     */
    public final List<ActivityController<? extends Activity>> running = new ArrayList<>();
    /**
     * Short class names of every activity ever started, kept after the activity finishes.
     */
    public final List<String> started = new ArrayList<>();
    private final SensorManager mSensorManager;
    private final Sensor mAccelerometer;
    /**
     * One texture, shared by the latest TextureView that was set up.
     */
    private SurfaceTexture mTexture;
    /**
     * Uptime before which no new frame is sent.
     */
    private long mNextFrame;

    public Device() {
        // Camera 0 faces back and camera 1 faces front, matching the per-id parameters in
        // DeviceCamera.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
        DeviceCamera.previewing = null;
        mSensorManager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(
                android.content.Context.SENSOR_SERVICE);
        mAccelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // Registers the sensor so apps asking SensorManager for an accelerometer get this one.
        shadowOf(mSensorManager).addSensor(mAccelerometer);
        // Each test is a fresh start of both processes.
        Wearable.reset();
        // Clears the LocalBroadcastManager singleton so receivers from an earlier test are gone.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        MainService.mReStartActivity = false;
        WearService.mReStartActivity = false;
        // The app statics are reset to the values a fresh start has, with a 280×280 watch display.
        MainActivity.mWearDisplaySize.set(280, 280);
        ReflectionHelpers.setStaticField(MainActivity.class, "mTimeElapsed", 0);
        ReflectionHelpers.setStaticField(MainActivity.class, "mRecordingTime", 0);
        WearActivity.mSingleCamera = false;
        WearActivity.mZoomSupport = true;
        WearActivity.mFlashSupport = true;
        WearActivity.mCurrentZoom = 0;
        WearActivity.mMaxZoom = 59;
        WearActivity.mTakingPhoto = false;
        WearActivity.mTakingVideo = false;
    }

    /** Starts an app from the launcher, as a user does, and returns its activity. */
    public <T extends Activity> T launch(Class<T> activity) {
        // The same MAIN and LAUNCHER intent a launcher sends.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), activity);
        return activity.cast(start(intent));
    }

    private Activity start(Intent intent) {
        // Drops the leading dot of the short name; for example ".Exiter" is recorded as "Exiter".
        started.add(intent.getComponent().getShortClassName().substring(1));
        // Only a SINGLE_TOP intent reuses a running instance of the same class, through newIntent.
        // Any other intent builds a new activity.
        for (ActivityController<? extends Activity> c : running) {
            if (c.get().getClass().getName().equals(intent.getComponent().getClassName())
                    && (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
                c.newIntent(intent);
                return c.get();
            }
        }
        ActivityController<? extends Activity> c;
        try {
            c = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        running.add(c);
        // setup runs create, start and resume.
        c.setup();
        // The texture is attached and the listener told here, as a real screen would. This is what
        // opens the phone camera.
        TextureView view = c.get().findViewById(R.id.textureview);
        if (view != null) {
            mTexture = new SurfaceTexture(0);
            view.setSurfaceTexture(mTexture);
            view.getSurfaceTextureListener().onSurfaceTextureAvailable(mTexture, view.getWidth(), view.getHeight());
        }
        return c.get();
    }

    /** The running instance of an activity, or null. */
    public <T extends Activity> T find(Class<T> activity) {
        // Returns the first match in start order.
        for (ActivityController<? extends Activity> c : running) {
            if (activity.isInstance(c.get())) {
                return activity.cast(c.get());
            }
        }
        return null;
    }

    /**
     * Runs both devices for the given time in 10 ms slices: the main looper, the background
     * threads, the activities started and finished, and a camera frame every 100 ms.
     */
    public void step(long millis) {
        // Runs in 10 ms slices; for example step(5000) runs 500 slices.
        for (long t = 0; t < millis; t += 10) {
            // idleFor advances the clock by 10 ms and runs the tasks due in that time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                // A real 1 ms sleep gives background threads a chance to run.
                Thread.sleep(1);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            Intent intent;
            // Drains every intent started during this slice.
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                start(intent);
            }
            // Iterates over a copy because finished controllers are removed inside the loop.
            for (ActivityController<? extends Activity> c : new ArrayList<>(running)) {
                if (c.get().isFinishing()) {
                    running.remove(c);
                    TextureView view = c.get().findViewById(R.id.textureview);
                    // The activity is paused and stopped, then its texture is destroyed, which
                    // closes the camera, and only then is it destroyed.
                    c.pause().stop();
                    if (view != null) {
                        view.getSurfaceTextureListener().onSurfaceTextureDestroyed(mTexture);
                    }
                    c.destroy();
                }
            }
            MainActivity main = find(MainActivity.class);
            // Frames go only to a running MainActivity while a camera previews, so none arrive
            // while takePicture has preview stopped.
            if (main != null && DeviceCamera.previewing != null && SystemClock.uptimeMillis() >= mNextFrame) {
                mNextFrame = SystemClock.uptimeMillis() + 100;
                TextureView view = main.findViewById(R.id.textureview);
                view.getSurfaceTextureListener().onSurfaceTextureUpdated(mTexture);
            }
        }
    }

    /** A finger down on the view's centre, moved by (dx, dy) in 10 ms steps, held, then lifted. */
    public void drag(View view, float dx, float dy, long holdMillis) {
        int[] xy = new int[2];
        view.getLocationInWindow(xy);
        // The touch point is the view's centre in window coordinates.
        float x = xy[0] + view.getWidth() / 2f;
        float y = xy[1] + view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        Activity activity = (Activity) view.getContext();
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // With no movement there are no moves, so a tap is down, a 50 ms hold, then up. Otherwise
        // ten moves cover the distance in tenths over 100 ms; for example dx = 100 puts the fifth
        // move at x + 50.
        for (int i = 1; i <= 10 && (dx != 0 || dy != 0); i++) {
            step(10);
            activity.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(),
                    MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10, 0));
        }
        step(holdMillis);
        activity.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(),
                MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        // A final 10 ms slice lets the up event's work run.
        step(10);
    }

    public void tap(View view) {
        drag(view, 0, 0, 50);
    }

    /** One accelerometer reading, in m/s². */
    public void accelerate(float x, float y, float z) {
        shadowOf(mSensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(mAccelerometer).setValues(new float[] {x, y, z})
                .setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
    }

    /** Shakes the device for 400 ms. */
    public void shake() {
        // Eight readings of 20 m/s² on each axis, 50 ms apart.
        for (int i = 0; i < 8; i++) {
            accelerate(20f, 20f, 20f);
            step(50);
        }
    }

    /** Writes a PNG of each open screen into the folder. */
    public void screenshots(File folder) throws Exception {
        folder.mkdirs();
        // Draws each running activity's decor view at its own size. A second instance of the same
        // class overwrites the first one's file.
        for (ActivityController<? extends Activity> c : running) {
            View root = c.get().getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(new File(folder,
                    c.get().getClass().getSimpleName() + ".png"))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }
}
