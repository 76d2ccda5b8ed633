/*
 * Receives messages from the paired device and relays them inside the app as local broadcasts,
 * choosing the action and extras by message path and, on the message path, by the message text. A
 * StartActivity request launches WearActivity directly when the app is not marked active.
 * Otherwise it broadcasts the request and arms a three-second timer, which relaunches the activity
 * unless ChannelReady arrives first or resetTimeout clears the flag. The launch intent and the
 * flag are static and are shared by the handler, the timer runnable and resetTimeout. Parameter,
 * shutter and recorder payloads are forwarded as raw bytes.
 */
package com.dradevio.watchcameraremocon;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableListenerService;

public class WearService extends WearableListenerService {
    public WearService() {
    }

    /**
     * Static so that the timeout runnable can relaunch with the last StartActivity intent,
     * including its sender id.
     */
    private static Intent mStartActivityIntent;
    public static final String COMMAND_PATH = "/WatchCameraRemocon/Command";
    public static final String MESSAGE_PATH = "/WatchCameraRemocon/Message";
    public static final String PARAMETERS_PATH = "/WatchCameraRemocon/Parameters";
    public static final String SHUTTER_TIME_PATH = "/WatchCameraRemocon/Shutter";
    public static final String RECORDER_TIME_PATH = "/WatchCameraRemocon/Recorder";
    private static final int START_ACTIVITY_TIMEOUT_MILLIS = 3 * 1000;
    /**
     * True while a relaunch is pending. It is cleared by ChannelReady, by resetTimeout or by the
     * runnable itself.
     */
    public static boolean mReStartActivity = false;

    private final Handler mTimeoutHandler = new Handler();
    /**
     * Runs on the service's handler after the timeout. It relaunches only if the flag is still
     * set, then clears the flag either way.
     */
    private final Runnable mStartActivityRunnable = new Runnable() {
        @Override
        public void run() {
            if (mReStartActivity == true) {
                Log.e("mStartActivityRunnable", "Timeout for BroadcastMessage activated., reRUN...");
                startActivity(mStartActivityIntent);
            } else {
                Log.d("mStartActivityRunnable", "Timeout for BroadcastMessage released.");
            }
            mReStartActivity = false;
        }
    };

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        super.onMessageReceived(messageEvent);

        String mFrom = messageEvent.getSourceNodeId();
        String mPath = messageEvent.getPath();
        // Decoded with the platform default charset. The raw bytes are fetched again below as
        // mData for the payload paths.
        String mMessage = new String(messageEvent.getData());
        Log.d("WareService", "onMessageReceived From:" + mFrom + ", Message:" + mMessage +", Path:"+mPath);

        byte[] mData = messageEvent.getData();
        int mPID = android.os.Process.myPid();

        if (MESSAGE_PATH.equals(mPath)) {
            // Message Path

            if (mMessage.equals("StartActivity")) {

                // NEW_TASK is needed to start an activity from a service context. SINGLE_TOP
                // reuses an instance already on top instead of stacking another one.
                mStartActivityIntent = new Intent(this, WearActivity.class);
                mStartActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mStartActivityIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                mStartActivityIntent.putExtra("From", mFrom);

                // When the app is not marked active, it launches directly and no timer is armed.
                if (isForeground() == false) {
                    Log.d("onMessageReceived", "StartActivity ~~~ : PID = " + mPID);
                    startActivity(mStartActivityIntent);
                } else {
                    Log.d("onMessageReceived", "StartActivity: Already run... : PID = "+mPID);
                    Intent messageIntent = new Intent("mobile.remoteIntent");
                    messageIntent.putExtra("Message", "StartActivity");
                    messageIntent.putExtra("From", mFrom);
                    // The flag is armed before the broadcast, which the activity may answer with
                    // resetTimeout(), and before the timer is posted. If ChannelReady never comes
                    // back, the runnable starts the activity again.
                    mReStartActivity = true;
                    LocalBroadcastManager.getInstance(this).sendBroadcast(messageIntent);

                    mTimeoutHandler.postDelayed(mStartActivityRunnable, START_ACTIVITY_TIMEOUT_MILLIS);
                }

            } else if (mMessage.equals("ChannelReady")) {

                // GO to Activity
                Log.e("resetTimeout", "Got ChannelReady : mReStartActivity = " + mReStartActivity);
                // Cancels the pending relaunch and then clears the flag, so the runnable neither
                // fires nor later finds a true flag.
                mTimeoutHandler.removeCallbacks(mStartActivityRunnable);
                resetTimeout();
                Intent messageIntent = new Intent("mobile.remoteIntent");
                messageIntent.putExtra("Message", "ChannelReady");
                messageIntent.putExtra("From", mFrom);
                LocalBroadcastManager.getInstance(this).sendBroadcast(messageIntent);

            } else if (mMessage.equals("ResetChannel")) {

                // GO to Activity
                Intent messageIntent = new Intent("mobile.remoteIntent");
                messageIntent.putExtra("Message", "ResetChannel");
                messageIntent.putExtra("From", mFrom);
                LocalBroadcastManager.getInstance(this).sendBroadcast(messageIntent);

            } else if (mMessage.equals("ActivityPaused")) {
                // Pause and resume go out on a separate action with a lowercase "message" extra,
                // unlike the other messages.
                Intent wearIntent = new Intent("wear.localIntent");
                wearIntent.putExtra("message", "Paused");
                LocalBroadcastManager.getInstance(this).sendBroadcast(wearIntent);

            } else if (mMessage.equals("ActivityResumed")) {
                Intent wearIntent = new Intent("wear.localIntent");
                wearIntent.putExtra("message", "Resumed");
                LocalBroadcastManager.getInstance(this).sendBroadcast(wearIntent);

            } else {
                // GO to Activity
                Log.d("onMessageReceived", "By Pass message to Activity");
                // Any other text is forwarded unchanged, under the same action and extras.
                Intent messageIntent = new Intent("mobile.remoteIntent");
                messageIntent.putExtra("Message", mMessage);
                messageIntent.putExtra("From", mFrom);
                LocalBroadcastManager.getInstance(this).sendBroadcast(messageIntent);
            }

        } else if (PARAMETERS_PATH.equals(mPath)) {
            // Parameter Path

            Intent messageIntent = new Intent("mobile.remoteIntent");
            // The payload paths forward the raw message bytes, each under its own extra key
            // (Parameters, Shutter, Recording). Messages on any other path are dropped.
            messageIntent.putExtra("Message", "GotParameters");
            messageIntent.putExtra("From", mFrom);
            messageIntent.putExtra("Parameters", mData);
            LocalBroadcastManager.getInstance(this).sendBroadcast(messageIntent);

        } else if (SHUTTER_TIME_PATH.equals(mPath)) {
            // Shutter Path

            Intent messageIntent = new Intent("mobile.remoteIntent");
            messageIntent.putExtra("Message", "ShutterTime");
            messageIntent.putExtra("From", mFrom);
            messageIntent.putExtra("Shutter", mData);
            LocalBroadcastManager.getInstance(this).sendBroadcast(messageIntent);

        } else if (RECORDER_TIME_PATH.equals(mPath)) {
            // Record Time Path

            Intent messageIntent = new Intent("mobile.remoteIntent");
            messageIntent.putExtra("Message", "RecordTime");
            messageIntent.putExtra("From", mFrom);
            messageIntent.putExtra("Recording", mData);
            LocalBroadcastManager.getInstance(this).sendBroadcast(messageIntent);
        }
    }

    /**
     * Reads the "active" flag from the app's private preferences. An absent flag counts as false,
     * so StartActivity then launches directly.
     */
    public boolean isForeground() {
        //IS running Wear App ?
        SharedPreferences sharedPreferences = this.getSharedPreferences("com.dradevio.watchcameraremocon", Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean("active", false);
    }

    /**
     * Static, so it can be called without a service instance. It only clears the flag and leaves
     * the timer posted, so the runnable still runs but takes the release branch.
     */
    public static void resetTimeout() {
        mReStartActivity = false;
        Log.e("resetTimeout", "mReStartActivity = " + mReStartActivity);
    }
}
