/*
 * Tests each feature of the remote camera end to end, from user input to saved file or screen.
 * Each test starts from a fresh Device and usually calls connect. It then taps, drags or holds on
 * the watch grid or taps the phone's buttons, runs simulated time with step, and checks pictures
 * on disk, watch labels and text, phone overlays, and camera and activity state. Waiting times are
 * in simulated milliseconds; several hold slightly over a threshold, such as 1.5 s for a
 * one-second countdown step.
 */
package com.dradevio.watchcameraremocon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.gms.wearable.Wearable;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** One test for each job of the two apps, through the apps as they join themselves. */
public class JobsTest extends AppsTest {
    @Test
    public void watchStartShowsThePhonePreview() {
        connect();
        assertNotNull(phone);
        Bitmap frame = shown(watch, R.id.preview);
        // The watch preview is scaled to the watch display size.
        assertEquals(watch.mDisplySize.x, frame.getWidth());
        assertEquals(watch.mDisplySize.y, frame.getHeight());
        // The expected colour is computed from the clock now and compared with a pixel near the
        // corner. The tolerance of 24 per channel allows for the frame having moved on and for
        // compression.
        Bitmap seen = Device.frame(1, 1);
        int pixel = frame.getPixel(frame.getWidth() - 2, frame.getHeight() - 2);
        assertEquals(Color.red(seen.getPixel(0, 0)), Color.red(pixel), 24);
        assertEquals(Color.blue(seen.getPixel(0, 0)), Color.blue(pixel), 24);
    }

    @Test
    public void phoneStartBringsUpTheWatch() {
        // Starting from the phone side this time; 5 s is enough for the watch to come up and show
        // a frame.
        phone = device.launch(MainActivity.class);
        device.step(5000);
        watch = device.find(WearActivity.class);
        assertNotNull(watch);
        assertNotNull(shown(watch, R.id.preview));
    }

    @Test
    public void watchTapTakesAPhoto() throws Exception {
        connect();
        // A tap without movement on the grid takes a photo; the test camera delivers it before
        // takePicture returns.
        device.tap(watch.findViewById(R.id.gridview));
        device.step(500);
        File[] pictures = pictures();
        assertEquals(1, pictures.length);
        // Matches getOutputFile's name: 8 date digits, an underscore, 6 time digits and ".jpg".
        assertTrue(pictures[0].getName().matches("\\d{8}_\\d{6}\\.jpg"));
        byte[] jpeg = Files.readAllBytes(pictures[0].toPath());
        assertNotNull(BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length));
        assertNotNull(shown(phone, R.id.snap_image));
        assertNotNull(shown(watch, R.id.clicked));
        // Cleared by the JPEG callback after the picture was saved and shown.
        assertFalse(camera().picturing);
    }

    @Test
    public void phoneSelfTimerCountsDownOnBothThenShoots() {
        connect();
        // One timer tap gives a 5 s delay, as phoneControlsShowOnTheWatch checks.
        device.tap(phone.findViewById(R.id.timer));
        device.tap(phone.findViewById(R.id.shutter));
        // About 1.6 s after the shutter tap, counting both taps' 60 ms, the count reads 4 on both
        // screens.
        device.step(1500);
        assertEquals(" 4 ", phoneText());
        assertEquals(View.VISIBLE, watchText().getVisibility());
        assertEquals("4", watchText().getText().toString());
        assertEquals(0, pictures().length);
        // At about 5.6 s the photo is taken and the watch's count text is hidden.
        device.step(4000);
        assertEquals(1, pictures().length);
        assertEquals(View.GONE, watchText().getVisibility());
    }

    @Test
    public void videoRecordsWithTheTimeOnTheWatch() {
        connect();
        // One mode tap switches to video, so the shutter starts a recording.
        device.tap(phone.findViewById(R.id.mode));
        device.tap(phone.findViewById(R.id.shutter));
        // After 2.6 s the watch shows the elapsed time, rounded down to whole seconds, in red.
        device.step(2600);
        assertTrue(camera().recording);
        assertEquals("0:02", watchText().getText().toString());
        assertEquals(Color.RED, watchText().getCurrentTextColor());
        // A second shutter tap stops the recording and hides the watch text.
        device.tap(phone.findViewById(R.id.shutter));
        device.step(500);
        assertFalse(camera().recording);
        assertEquals(View.GONE, watchText().getVisibility());
    }

    @Test
    public void watchDragsZoomThePhoneCamera() {
        connect();
        // A 100 px drag right, held for 500 ms, raises the zoom by at least 8 steps.
        device.drag(watch.findViewById(R.id.gridview), 100, 0, 500);
        int zoom = WearActivity.mCurrentZoom;
        assertTrue(zoom >= 8);
        // The label reads max zoom, a backslash, then the current zoom; the backslash is doubled
        // in Java.
        assertEquals("59 \\ " + zoom, label(1, 0));
        // 100 ms later the phone has applied the zoom and shows it in its overlay.
        device.step(100);
        assertEquals(String.valueOf(zoom), camera().getCurrentParameters()[4]);
        assertEquals("Zoom " + zoom, phoneText());
        // Dragging left lowers the zoom, and the other label shows it as zoom / max.
        device.drag(watch.findViewById(R.id.gridview), -100, 0, 200);
        assertTrue(WearActivity.mCurrentZoom < zoom);
        assertEquals(WearActivity.mCurrentZoom + " / 59", label(1, 2));
    }

    @Test
    public void watchDragUpCyclesCameraAndMode() {
        connect();
        // A 100 px drag in positive y, held for 1.5 s, moves the watch to the front camera in
        // photo mode.
        device.drag(watch.findViewById(R.id.gridview), 0, 100, 1500);
        assertEquals("Front photo", label(0, 1));
        device.step(300);
        // Slot 0, the face button and the overlay show the phone followed.
        assertEquals("facing front", camera().getCurrentParameters()[0]);
        assertEquals(1, phone.mFaceButton.getButtonState());
        assertEquals(0, phone.mModeButton.getButtonState());
        assertEquals("Front photo", phoneText());
    }

    @Test
    public void watchDragDownCyclesTheFlash() {
        connect();
        // A 100 px drag in negative y turns the flash on, which the phone applies as torch.
        device.drag(watch.findViewById(R.id.gridview), 0, -100, 300);
        assertEquals("On", label(2, 1));
        device.step(100);
        assertEquals("torch", camera().getCurrentParameters()[1]);
        assertEquals("Flash on", phoneText());
        // The front camera has no flash mode, so the watch blanks the flash label and shows a lock
        // icon.
        device.tap(phone.findViewById(R.id.face));
        device.step(300);
        assertFalse(WearActivity.mFlashSupport);
        assertEquals("", label(2, 1));
        assertEquals(R.drawable.ic_lock_outline_white_36dp,
                shadowOf(((ImageView) page(2, 1).getView().findViewById(R.id.icon)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void phoneControlsShowOnTheWatch() {
        connect();
        // The first effect tap picks "mono", the entry after "none" in the test camera's effect
        // list.
        device.tap(phone.findViewById(R.id.effect));
        device.tap(phone.findViewById(R.id.timer));
        device.tap(phone.findViewById(R.id.mode));
        device.step(300);
        assertEquals("mono", watch.mPeerCameraParameter[3]);
        assertEquals(5, WearActivity.mShutterDelay);
        assertEquals("Rear video", label(0, 1));
        // The front camera has no zoom, so both zoom labels go blank.
        device.tap(phone.findViewById(R.id.face));
        device.step(300);
        assertEquals("Front video", label(0, 1));
        assertFalse(WearActivity.mZoomSupport);
        assertEquals("", label(1, 0));
        assertEquals("", label(1, 2));
        // Back on camera 0, zoom returns at 0.
        device.tap(phone.findViewById(R.id.face));
        device.step(300);
        assertTrue(WearActivity.mZoomSupport);
        assertEquals("59 \\ 0", label(1, 0));
    }

    @Test
    public void closingTheWatchClosesThePhone() {
        connect();
        // Holding still for 1 s brings up the watch's dismiss overlay.
        device.drag(watch.findViewById(R.id.gridview), 0, 0, 1000);
        View overlay = watch.findViewById(R.id.dismiss_overlay);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // Taps the last child of the overlay, the control that closes the app.
        device.tap(((ViewGroup) overlay).getChildAt(((ViewGroup) overlay).getChildCount() - 1));
        device.step(500);
        // Both apps have closed and Exiter was the last activity started.
        assertTrue(device.running.isEmpty());
        assertEquals("Exiter", device.started.get(device.started.size() - 1));
    }

    @Test
    public void watchWithoutAPhoneSaysSoAndCloses() {
        // With the phone node out of reach, the watch shows the no-peer toast and closes.
        Wearable.setNodeInRange(PHONE, false);
        device.launch(WearActivity.class);
        device.step(500);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.no_peer), ShadowToast.getTextOfLatestToast());
        assertTrue(device.running.isEmpty());
    }

    @Test
    public void ambientBlacksOutTheWatch() {
        connect();
        View container = watch.findViewById(R.id.container);
        // Ambient mode paints the container black, and leaving it removes the background.
        watch.changeAmbient(true);
        assertEquals(Color.BLACK, ((ColorDrawable) container.getBackground()).getColor());
        watch.changeAmbient(false);
        assertNull(container.getBackground());
    }
}
