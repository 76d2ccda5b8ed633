/*
 * Drives the phone and watch apps together on one simulated device and checks what the user would
 * see: activities started, preview sizes, camera parameters, button flags and pictures taken. Most
 * tests begin with connect() and then move time on with device.step(ms), so delayed work has run
 * before the asserts. Wear messages, sensor input, taps, drags and raw stream bytes are the
 * inputs. Related cases share a test, so a later step builds on the state an earlier one left.
 */
package com.dradevio.watchcameraremocon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Wearable;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/** The rules the jobs rest on, related cases grouped. */
public class RulesTest extends AppsTest {
    /**
     * Node name for the watch side, used both as a message target and with
     * Wearable.setNodeInRange.
     */
    static final String WATCH = "com.dradevio.watchcameraremocon:watch";

    /** Sends as a third node, the application's own process. */
    void send(String node, String path, String message) {
        // Each call builds and connects its own client, waiting at most one second, so the message
        // comes from neither app's client.
        GoogleApiClient client = new GoogleApiClient.Builder(RuntimeEnvironment.getApplication())
                .addApi(Wearable.API).build();
        client.blockingConnect(1, TimeUnit.SECONDS);
        Wearable.MessageApi.sendMessage(client, node, path, message.getBytes());
        // Gives the device 100 ms so the message can be handled before the caller asserts.
        device.step(100);
    }

    void setActive(boolean active) {
        // commit() writes at once rather than in the background, so the flag is stored before the
        // next message is sent.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.dradevio.watchcameraremocon",
                Context.MODE_PRIVATE).edit().putBoolean("active", active).commit();
    }

    @Test
    public void servicesStartTheAppOrHandOverAndRestartAfterThreeSeconds() {
        // After the command come the watch display's width and height, which land in
        // mWearDisplaySize as x = 100 and y = 200.
        send(PHONE, MainService.MESSAGE_PATH, "StartActivity,100,200");
        assertEquals(Arrays.asList("MainActivity"), device.started);
        assertEquals(100, MainActivity.mWearDisplaySize.x);
        assertEquals(200, MainActivity.mWearDisplaySize.y);
        // The running activity answers, so the service does not start it again.
        send(PHONE, MainService.MESSAGE_PATH, "StartActivity,120,240");
        // 3500 ms runs past the three-second restart window, so a second start would have shown up
        // by now.
        device.step(3500);
        assertEquals(1, device.started.size());
        assertEquals(120, MainActivity.mWearDisplaySize.x);
        // No activity answers the hand-over: it is started after 3 s.
        setActive(true);
        send(WATCH, WearService.MESSAGE_PATH, "StartActivity");
        // send already stepped 100 ms, so 100 + 2800 = 2900 ms is still short of the 3 s delay and
        // 2900 + 300 = 3200 ms is past it.
        device.step(2800);
        assertEquals(1, device.started.size());
        device.step(300);
        assertEquals("WearActivity", device.started.get(1));
    }

    @Test
    public void framesTurnWithThePhone() {
        connect();
        // Gravity along x means the phone lies on its side, so the preview's width and height take
        // the watch display's height and width.
        device.accelerate(9.8f, 0f, 0f);
        device.step(300);
        assertEquals(watch.mDisplySize.y, shown(watch, R.id.preview).getWidth());
        assertEquals(watch.mDisplySize.x, shown(watch, R.id.preview).getHeight());
    }

    @Test
    public void phoneIgnoresWhatItsCameraLacks() {
        connect();
        device.tap(phone.findViewById(R.id.face));
        device.step(300);
        // A copy, so the later compare is against the values as they were and not the array the
        // camera may still change.
        String[] front = camera().getCurrentParameters().clone();
        assertEquals("N/A", front[1]);
        assertEquals("N/A", front[4]);
        // The watch asks for a value the front camera reports as N/A; the phone must leave every
        // parameter as it was.
        watch.mPeerCameraParameter[1] = "torch";
        watch.sendParameters();
        device.step(100);
        assertArrayEquals(front, camera().getCurrentParameters());
    }

    @Test
    public void watchSetsThePhoneTimerInSeconds() {
        connect();
        // Index 6 carries the timer as seconds; "10" puts the phone's timer button in state 2, and
        // the shutter then shows the count " 10 ".
        watch.mPeerCameraParameter[6] = "10";
        watch.sendParameters();
        device.step(100);
        assertEquals(2, phone.mTimerButton.getButtonState());
        device.tap(phone.findViewById(R.id.shutter));
        assertEquals(" 10 ", phoneText());
    }

    @Test
    public void watchReadsAFrameHeaderThatComesInPieces() throws Exception {
        connect();
        // With the phone's own streaming off, the hand-written frame is the only data on the
        // stream.
        ReflectionHelpers.setField(phone, "mStartStreamming", false);
        OutputStream out = ReflectionHelpers.getField(phone, "mOutputStream");
        InputStream in = ReflectionHelpers.getField(watch, "mInputStream");
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 50, jpeg);
        // Eight header bytes: "Img" (3), the JPEG length as an int (4) and one byte set to 1, then
        // the JPEG itself.
        byte[] frame = ByteBuffer.allocate(8 + jpeg.size()).put("Img".getBytes()).putInt(jpeg.size())
                .put((byte) 1).put(jpeg.toByteArray()).array();
        // The watch reads the first five bytes of the header alone, then the rest comes.
        while (in.available() > 0) {
            Thread.sleep(1);
        }
        // Five bytes are "Img" and the first two bytes of the length, so the header is cut
        // mid-int.
        out.write(frame, 0, 5);
        while (in.available() > 0) {
            Thread.sleep(1);
        }
        out.write(frame, 5, frame.length - 5);
        // Up to 100 steps of 10 ms, that is one second, for the 30-pixel-wide frame to reach the
        // preview.
        for (int i = 0; i < 100 && shown(watch, R.id.preview).getWidth() != 30; i++) {
            device.step(10);
        }
        assertEquals(30, shown(watch, R.id.preview).getWidth());
    }

    @Test
    public void buttonsAndIconsMapStatesToTheirSelectorFlags() {
        Context context = RuntimeEnvironment.getApplication();
        FourImageButton four = new FourImageButton(context, null);
        TwoImageButton two = new TwoImageButton(context, null);
        FourImageView view = new FourImageView(context, null);
        view.setMaxImage(3);
        // The two selector flags work as two bits of the state: 1 sets only select_two, 2 only
        // select_one, 3 both.
        boolean[][] flags = {{false, false}, {false, true}, {true, false}, {true, true}};
        for (int state = 0; state < 4; state++) {
            four.setButtonState(state);
            view.setImageState(state);
            two.setButtonState(state);
            assertFlags(flags[state], four);
            // With setMaxImage(3) the view wraps, so state 3 shows flags[3 % 3] = flags[0], no
            // flag.
            assertFlags(flags[state % 3], view);
            // The two-state button sets select_one only in state 1 and never sets select_two.
            assertFlags(new boolean[] {state == 1, false}, two);
        }
    }

    private void assertFlags(boolean[] expected, View view) {
        // Each flag is true when its attribute appears anywhere in the view's drawable state.
        int[] states = view.getDrawableState();
        boolean one = false;
        boolean two = false;
        for (int state : states) {
            one |= state == R.attr.select_one;
            two |= state == R.attr.select_two;
        }
        assertArrayEquals(expected, new boolean[] {one, two});
    }

    @Test
    public void watchPagesWrapTheirLabels() {
        connect();
        // Each call on page (0, 1) moves to the next label and returns it; four calls come back to
        // the start, and the flash page wraps after three.
        String[] top = {"Rear video", "Front photo", "Front video", "Rear photo"};
        for (String label : top) {
            assertEquals(label, page(0, 1).changeImage());
        }
        String[] bottom = {"Flash On", "Flash Off", "Flash Auto"};
        for (String label : bottom) {
            assertEquals(label, page(2, 1).changeImage());
        }
        // mFlashSupport is a static field, so this value stays set beyond this call; without flash
        // the page returns null and has no current id.
        WearActivity.mFlashSupport = false;
        assertNull(page(2, 1).changeImage());
        assertEquals(-1, page(2, 1).getCurrentId());
    }

    @Test
    public void zoomStopsAtItsLimits() {
        connect();
        // 100 px over 3500 ms is enough to reach the upper limit of 59, which the camera reports
        // at index 4; the drag back stops at 0.
        device.drag(watch.findViewById(R.id.gridview), 100, 0, 3500);
        assertEquals(59, WearActivity.mCurrentZoom);
        assertEquals("59", camera().getCurrentParameters()[4]);
        device.drag(watch.findViewById(R.id.gridview), -100, 0, 3500);
        assertEquals(0, WearActivity.mCurrentZoom);
        assertEquals("0", camera().getCurrentParameters()[4]);
    }

    @Test
    public void shakeTakesAPhoto() {
        connect();
        device.shake();
        device.step(500);
        assertEquals(1, pictures().length);
    }

    @Test
    public void phoneBackWhileBusyAsksAndYesCancels() {
        connect();
        device.tap(phone.findViewById(R.id.timer));
        device.tap(phone.findViewById(R.id.shutter));
        // One second into the timer's count, so the photo is still pending when back is pressed.
        device.step(1000);
        phone.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // 6000 ms runs past the ten-second count from 1 s, so a picture would have been taken had
        // Yes not cancelled it.
        device.step(6000);
        assertEquals(0, pictures().length);
        assertTrue(device.running.isEmpty());
        assertEquals("Exiter", device.started.get(device.started.size() - 1));
    }

    @Test
    public void phoneOutOfRangeClosesTheWatch() {
        connect();
        Wearable.setNodeInRange(PHONE, false);
        device.step(300);
        // Only the watch activity closes; the phone activity keeps running.
        assertNull(device.find(WearActivity.class));
        assertFalse(phone.isFinishing());
    }

    @Test
    public void phoneStreamsAgainWhenTheWatchComesBackInRange() {
        connect();
        Wearable.setNodeInRange(WATCH, false);
        device.step(300);
        assertNull(device.find(WearActivity.class));
        Wearable.setNodeInRange(WATCH, true);
        watch = device.launch(WearActivity.class);
        device.step(5000);
        // Five seconds after the relaunch, the phone activity is still the same instance, and a
        // frame reaches the watch's preview.
        assertEquals(phone, device.find(MainActivity.class));
        assertNotNull(shown(watch, R.id.preview));
    }

    @Test
    public void secondWatchTellsTheFirstToStop() {
        connect();
        // A second start message to the phone, from this process as a third node, makes the first
        // watch's activity close.
        send(PHONE, MainService.MESSAGE_PATH, "StartActivity,100,100");
        device.step(300);
        assertNull(device.find(WearActivity.class));
        assertFalse(phone.isFinishing());
    }
}
