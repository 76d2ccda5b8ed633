/*
 * Listens for Wearable Data Layer messages and turns them into local broadcasts or the start of
 * MainActivity, choosing by the message path. On the message path, a "StartActivity" command
 * starts the activity if the "active" shared preference is false. Otherwise it broadcasts the
 * command and arms a 3-second retry that starts the activity again unless resetTimeout clears the
 * static flag first. The static flag and the saved start intent are shared between the message
 * handler, the delayed runnable and resetTimeout.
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

public class MainService extends WearableListenerService {
    public static final String MESSAGE_PATH = "/WatchCameraRemocon/Message";
    public static final String COMMAND_PATH = "/WatchCameraRemocon/Command";
    public static final String PARAMETERS_PATH = "/WatchCameraRemocon/Parameters";
    public static final String SHUTTER_TIME_PATH = "/WatchCameraRemocon/Shutter";
    public static final String RECORDER_TIME_PATH = "/WatchCameraRemocon/Recorder";

    /**
     * Static and public, so resetTimeout and the delayed runnable see the same value. The runnable
     * always clears it after checking it.
     */
    public static boolean mReStartActivity = false;
    private final Handler mTimeoutHandler = new Handler();
    /**
     * Runs once per posted delay and starts the activity again with the intent saved by the last
     * "StartActivity" message, but only if no resetTimeout came in during the wait.
     */
    private final Runnable mStartActivityRunnable = new Runnable() {
        @Override
        public void run() {
            if (mReStartActivity) {
                Log.e("mStartActivityRunnable", "Timeout for BroadcastMessage activated., reRUN...");
                startActivity(mStartActivityIntent);
            } else {
                Log.d("mStartActivityRunnable", "Timeout for BroadcastMessage released.");
            }
            mReStartActivity = false;
        }
    };

    /**
     * 3000 ms.
     */
    private static final int START_ACTIVITY_TIMEOUT_MILLIS = 1000 * 3;
    private static Intent mStartActivityIntent;

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        super.onMessageReceived(messageEvent);
        String mFromNodeID = messageEvent.getSourceNodeId();
        String mPath = messageEvent.getPath();
        // Decodes the payload with the platform default charset, so text commands are compared as
        // strings below.
        String mCommand = new String(messageEvent.getData());
        Log.d("MainService", "onMessageReceived- From:" + mFromNodeID +", Message:" + mCommand + ", Path:" + mPath);
        if (MESSAGE_PATH.equals(mPath)) {
            // A prefix match. For "StartActivity,320,240" the split gives ["StartActivity", "320",
            // "240"], so Width is 320 and Height is 240. A payload with fewer than three fields or
            // a non-numeric size throws before anything is started or sent.
            if (mCommand.matches("StartActivity" + ".*")) {
                String hcomarr[] = mCommand.split(",");
                for (String arg : hcomarr) {
                    Log.e("onMessageReceived", "Argument = " + arg);
                }
                // Kept in a static field so the delayed runnable can start the same activity again
                // later.
                mStartActivityIntent = new Intent(this, MainActivity.class);
                mStartActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mStartActivityIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                mStartActivityIntent.putExtra("From", mFromNodeID);
                mStartActivityIntent.putExtra("Width", Integer.parseInt(hcomarr[1]));
                mStartActivityIntent.putExtra("Height", Integer.parseInt(hcomarr[2]));
                // Decides between a fresh start and a broadcast to the activity that is already
                // running.
                if(!isForeground()) {
                    Log.d("onMessageReceived", "Run Activity");
                    startActivity(mStartActivityIntent);
                } else {
                    Log.d("onMessageReceived", "Already Activity is Running");
                    Intent sMsg = new Intent("wear.remoteIntent");
                    sMsg.putExtra("Message", "StartActivity");
                    sMsg.putExtra("From", mFromNodeID);
                    sMsg.putExtra("Width", Integer.parseInt(hcomarr[1]));
                    sMsg.putExtra("Height", Integer.parseInt(hcomarr[2]));
                    // Armed before the broadcast, which the activity may answer with
                    // resetTimeout() before this line would otherwise run.
                    mReStartActivity = true;
                    LocalBroadcastManager.getInstance(this).sendBroadcast(sMsg);

                    // Restart the activity after the timeout unless resetTimeout() is called first
                    mTimeoutHandler.postDelayed(mStartActivityRunnable, START_ACTIVITY_TIMEOUT_MILLIS);
                }
            } else if (mCommand.matches("WearReady" + ".*")) {
                String hcomarr[] = mCommand.split(",");
                for (String arg : hcomarr) {
                    Log.e("onMessageReceived", "Argument = " + arg);
                }

                Intent sMsg = new Intent("wear.remoteIntent");
                sMsg.putExtra("Message", "WearReady");
                sMsg.putExtra("From", mFromNodeID);
                sMsg.putExtra("Width", Integer.parseInt(hcomarr[1]));
                sMsg.putExtra("Height", Integer.parseInt(hcomarr[2]));
                LocalBroadcastManager.getInstance(this).sendBroadcast(sMsg);
            } else {
                Log.e("onMessageReceived", "ByPass message - " + mCommand);
                Intent sMsg = new Intent("wear.remoteIntent");
                sMsg.putExtra("Message", mCommand);
                sMsg.putExtra("From", mFromNodeID);
                LocalBroadcastManager.getInstance(this).sendBroadcast(sMsg);
            }
        } else if (COMMAND_PATH.equals(mPath)) {
            Intent sMsg = new Intent("phone.localIntent");
            sMsg.putExtra("message", mCommand);
            LocalBroadcastManager.getInstance(this).sendBroadcast(sMsg);
        } else if (PARAMETERS_PATH.equals(mPath)) {
            // The raw bytes are forwarded without decoding, so binary parameter data is not
            // altered by the charset decoding above.
            byte[] mByteMessage = messageEvent.getData();
            Intent sMsg = new Intent("wear.remoteIntent");
            sMsg.putExtra("Message", "SetParameters");
            sMsg.putExtra("From", mFromNodeID);
            sMsg.putExtra("Parameters", mByteMessage);
            LocalBroadcastManager.getInstance(this).sendBroadcast(sMsg);
        }
    }

    /**
     * Only clears the flag. A pending runnable still runs, but it then just logs that the timeout
     * was released.
     */
    public static void resetTimeout(){
        mReStartActivity = false;
    }

    /**
     * Reads the "active" flag from the app's private preferences. If it was never written, the
     * default false counts as not in the foreground, so the activity is started directly.
     */
    public boolean isForeground(){
        SharedPreferences mPref = this.getSharedPreferences("com.dradevio.watchcameraremocon", Context.MODE_PRIVATE);
        return mPref.getBoolean("active", false);
    }
}
