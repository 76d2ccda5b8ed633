/*
 * Runs the phone side of a camera remote: it shows the camera preview on a TextureView, takes
 * photos (at once or after a 5 or 10 second countdown) and records video when the on-screen
 * buttons or the wearable peer ask, and streams scaled JPEG preview frames to that peer. Peer
 * messages arrive as local broadcasts and are dispatched by the receiver from
 * createBroadcastReceiver, and replies go out through the Wearable MessageApi on
 * "/WatchCameraRemocon/..." paths. The handshake runs StartActivity received, MobileReady sent,
 * WearReady received, channel opened, ChannelReady sent; after that updatePreview writes frames
 * while streaming is on. Camera settings travel as MAX_PARAMETERS strings, and one main-thread
 * Handler schedules hiding, timers, blinking and on-screen text.
 */
package com.dradevio.watchcameraremocon;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.hardware.Camera.CameraInfo;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks;
import com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.Channel;
import com.google.android.gms.wearable.ChannelApi;
import com.google.android.gms.wearable.ChannelApi.ChannelListener;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.NodeApi.NodeListener;
import com.google.android.gms.wearable.Wearable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class MainActivity extends AppCompatActivity {
    /**
     * Built in onCreate, connected in onResume, disconnected in onPause and briefly on peer loss;
     * the node and channel listeners are registered only from onConnected, so each connect pairs
     * with the removals done before each disconnect.
     */
    private GoogleApiClient mGoogleApiClient;
    /**
     * Set by a StartStream message and cleared by StopStream or CloseChannel; updatePreview sends
     * a frame only while this is true and mOutputStream is non-null.
     */
    private boolean mStartStreamming = false;
    /**
     * Channel on path "/imageChannel" to mConnectedPeer; assigned only after openChannel's open
     * result succeeds and set back to null by closeChannel or a failed open.
     */
    private Channel mChannel = null;
    /**
     * Obtained from mChannel before mInputStream; both are reset to null when either lookup fails
     * or closeChannel runs, so a non-null value means the channel is still usable for writing.
     */
    private OutputStream mOutputStream = null;
    private InputStream mInputStream = null;

    /**
     * Node id of the wearable this activity talks to; seeded from the launching Intent's "From"
     * extra and replaced on each StartActivity or WearReady message. While null, sendShutter,
     * sendRecordTime and sendParameter send nothing.
     */
    private String mConnectedPeer = null;
    /**
     * Node ids that accepted the StartActivity message in getNodes when no peer was known yet;
     * rebuilt on each such call and only logged in onPause.
     */
    private List<String> mPeers = null;
    /**
     * Set when the peer sent StopActivity, so onDestroy does not send StopActivity back to it.
     */
    private boolean mStoppedByPeer = false;
    /**
     * Upper bound for blockingConnect in sendMessageInDirect.
     */
    private static final int CONNECTION_TIME_OUT_MS = 10000;

    /**
     * Codes written into mOrientation by the orientation listener and read by updatePreview to
     * rotate outgoing frames.
     */
    public static final int ORIENTATION_UNKNOWN = -1;
    public static final int ORIENTATION_PORTRAIT_NORMAL = 1;
    public static final int ORIENTATION_PORTRAIT_INVERTED = 2;
    public static final int ORIENTATION_LANDSCAPE_NORMAL = 3;
    public static final int ORIENTATION_LANDSCAPE_INVERTED = 4;
    private OrientationEventListener mOrientationEventListener = null;
    /**
     * Keeps ORIENTATION_UNKNOWN until the first sensor callback; in that state the switches in
     * updatePreview match no case and frames are only scaled.
     */
    private int mOrientation = ORIENTATION_UNKNOWN;

    /**
     * Static, so the size is shared by every instance and survives recreation; it is the target
     * size of preview frames, 280 x 280 until Width and Height extras both arrive, and is changed
     * in place rather than replaced.
     */
    public static Point mWearDisplaySize = new Point(280, 280);

    private BroadcastReceiver mBroadcastReceiver;

    /**
     * Button states used across the class: timer state times 5 is the countdown in seconds, effect
     * state indexes SetEffect's option names, face state matches the camera id (0 back), and mode
     * state 0 means photo while any other means video.
     */
    FourImageButton mTimerButton, mShutterButton, mEffectButton;
    TwoImageButton mFaceButton, mModeButton;
    private TextureView mTextureView;

    /**
     * Every camera action in this class goes through this one listener, which also holds the
     * picturing and recording flags and the current parameter array.
     */
    private SurfaceTextureListener mSurfaceTextureListener;

    private ImageView mSnapImage;

    private InterstitialAd mInterstitialAd;

    /**
     * Static seconds left on the self-timer; any value above 0 means a countdown is running, which
     * blocks new shots, camera and mode changes, and makes Back ask for confirmation.
     */
    private static int mTimeElapsed = 0;
    /**
     * Recorded seconds reported to the peer; reset when recording starts or stops and raised once
     * a second by mBlinkRunnable.
     */
    private static int mRecordingTime = 0;
    /**
     * Length of the parameter array exchanged with the peer; parseParameters handles slot 0 as
     * facing, 1 flash, 2 passed through, 3 effect, 4 zoom, 5 ignored, 6 timer seconds and 7 photo
     * or video mode.
     */
    public static final int MAX_PARAMETERS = 8;

    /**
     * Wires the views and their touch listeners, registers the broadcast receiver, builds the
     * Wearable client (connected later in onResume), starts the orientation listener and preloads
     * an interstitial ad.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mContentView = findViewById(R.id.root);
        mControlsView = findViewById(R.id.controls);

        // The launching Intent may already name the peer and its screen size; a -1 from
        // getIntExtra marks a missing value.
        mConnectedPeer = getIntent().getStringExtra("From");
        int width = getIntent().getIntExtra("Width", -1);
        int height = getIntent().getIntExtra("Height", -1);
        // Both dimensions must be present, otherwise the previous size, shared through the static
        // point, is kept.
        if (width != -1 && height != -1) {
            mWearDisplaySize.x = width;
            mWearDisplaySize.y = height;
        }
        Log.d(LOG_TAG, "onCreate : mConnectedPeer = " + mConnectedPeer + " [" + width + " x " + height + " ]");

        // Hides the bars at once; onPostCreate hides again 100 ms later once the window is fully
        // set up.
        hide();

        mContentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        // Whenever system bars reappear (for example after a swipe), a new hide is scheduled
        // AUTO_HIDE_DELAY_MILLIS later, so the screen goes back to fullscreen.
        mContentView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int systemUiVisibility) {
                Log.d("Fullscreen", "onSystemUiVisibilityChange : " + systemUiVisibility);
                delayedHide(AUTO_HIDE_DELAY_MILLIS);
            }
        });

        mFaceButton = (TwoImageButton) findViewById(R.id.face);
        mFaceButton.setButtonState(0);
        mFaceButton.setOnTouchListener(mFaceTouchListener);
        mTimerButton = (FourImageButton) findViewById(R.id.timer);
        // A maximum of 3 gives the timer the states 0, 1 and 2, which the touch listener turns
        // into 0, 5 and 10 seconds.
        mTimerButton.setMaxButton(3);
        mTimerButton.setButtonState(0);
        mTimerButton.setOnTouchListener(mTimerTouchListener);
        mShutterButton = (FourImageButton) findViewById(R.id.shutter);
        mShutterButton.setMaxButton(2);
        mShutterButton.setOnTouchListener(mShutterTouchListener);
        mEffectButton = (FourImageButton) findViewById(R.id.effect);
        mEffectButton.setButtonState(0);
        mEffectButton.setOnTouchListener(mEffectTouchListener);
        mModeButton = (TwoImageButton) findViewById(R.id.mode);
        mEffectButton.setButtonState(0);
        mModeButton.setOnTouchListener(mModeTouchListener);

        mSurfaceTextureListener = new SurfaceTextureListener(this);
        mTextureView = (TextureView) findViewById(R.id.textureview);
        mTextureView.setSurfaceTextureListener(mSurfaceTextureListener);
        mSnapImage = (ImageView) findViewById(R.id.snap_image);

        mBroadcastReceiver = createBroadcastReceiver();
        // Both actions share one filter on the LocalBroadcastManager, so only broadcasts sent
        // inside this app process reach the receiver.
        IntentFilter filter = new IntentFilter("phone.localIntent");
        filter.addAction("wear.remoteIntent");
        LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver, filter);

        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(new ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle connectionHint) {
                        Log.d("GoogleApiClient", "onConnected");

                        Wearable.NodeApi.addListener(mGoogleApiClient, mNodeListener);
                        Wearable.ChannelApi.addListener(mGoogleApiClient, mChannellistener);
                        getNodes();
                    }

                    @Override
                    public void onConnectionSuspended(int cause) {
                        Log.e("GoogleApiClient", "onConnectionSuspended: " + cause);
                    }
                })
                .addOnConnectionFailedListener(new OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(ConnectionResult result) {
                    }
                })
                .addApi(Wearable.API)
                .build();

        // The listener is built only once and is disabled and dropped in onDestroy.
        if (mOrientationEventListener == null) {
            mOrientationEventListener = new OrientationEventListener(this,
                    SensorManager.SENSOR_DELAY_NORMAL) {
                @Override
                public void onOrientationChanged(int orientation) {
                    int lastOrientation = mOrientation;
                    WindowManager windowMgr = (WindowManager) MainActivity.this
                            .getSystemService(Context.WINDOW_SERVICE);
                    Display display = windowMgr.getDefaultDisplay();

                    // A rotation of 0 means the display is in its natural orientation; the sensor
                    // angle is then split into four 90 degree sectors around 0, 90, 180 and 270.
                    // For example 300 falls in [225, 315) and gives ORIENTATION_LANDSCAPE_NORMAL.
                    // An angle of exactly 45 matches no branch and keeps the last value, and a
                    // flat device's -1 falls in the first sector.
                    if (display.getOrientation() == 0) {
                        if (orientation >= 315 || orientation < 45)
                            mOrientation = ORIENTATION_PORTRAIT_NORMAL;
                        else if (orientation < 315
                                && orientation >= 225)
                            mOrientation = ORIENTATION_LANDSCAPE_NORMAL;
                        else if (orientation < 225 && orientation >= 135)
                            mOrientation = ORIENTATION_PORTRAIT_INVERTED;
                        else if (orientation < 135 && orientation > 45)
                            mOrientation = ORIENTATION_LANDSCAPE_INVERTED;
                    } else {
                        // With the display rotated, the same sectors map one step further: 300
                        // gives ORIENTATION_PORTRAIT_INVERTED and 10 gives
                        // ORIENTATION_LANDSCAPE_NORMAL.
                        if (orientation >= 315 || orientation < 45)
                            mOrientation = ORIENTATION_LANDSCAPE_NORMAL;
                        else if (orientation < 315
                                && orientation >= 225)
                            mOrientation = ORIENTATION_PORTRAIT_INVERTED;
                        else if (orientation < 225 && orientation >= 135)
                            mOrientation = ORIENTATION_LANDSCAPE_INVERTED;
                        else if (orientation < 135 && orientation > 45)
                            mOrientation = ORIENTATION_PORTRAIT_NORMAL;
                    }
                    if (lastOrientation != mOrientation) {
                        Log.e("onOrientationChanged", "" + lastOrientation + " ---> " + mOrientation);
                    }
                }
            };
        }
        // Without an orientation sensor the listener stays off and mOrientation stays
        // ORIENTATION_UNKNOWN.
        if (mOrientationEventListener.canDetectOrientation()) {
            mOrientationEventListener.enable();
        }

        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getString(R.string.ad_unit_id));

        // After an ad is dismissed a new one is requested; showInterstitial later replaces this
        // listener with one that launches Exiter.
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                loadAd();
            }
        });

        // Loaded early so that onDestroy can show a ready ad.
        loadAd();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Gives the layout time to settle before the first system UI hide.
        delayedHide(100);
    }

    @Override
    protected void onResume() {
        Log.d(LOG_TAG, "onResume");
        super.onResume();
        // Connects only from an idle state; calling connect on a client that is connected or
        // connecting is skipped.
        if (mGoogleApiClient != null && (!mGoogleApiClient.isConnected()) && (!mGoogleApiClient.isConnecting())) {
            mGoogleApiClient.connect();
        }
    }

    @Override
    protected void onPause() {
        Log.d(LOG_TAG, "onPause");
        Log.d(LOG_TAG, "mConnectedPeer = " + (mConnectedPeer == null ? "null" : mConnectedPeer));
        // Stops any countdown, photo or recording before the activity leaves the foreground, so
        // nothing fires while paused.
        onCancel();
        if (mPeers != null) {
            for (String peer : mPeers)
                Log.d(LOG_TAG, "Peers = " + (peer == null ? "null" : peer));
        }
        super.onPause();
        // Tears the link down: close the image channel, remove both listeners, then disconnect;
        // onResume reconnects and onConnected adds the listeners back.
        if (mGoogleApiClient != null) {
            if (mChannel != null)
                closeChannel();
            Wearable.NodeApi.removeListener(mGoogleApiClient, mNodeListener);
            Wearable.ChannelApi.removeListener(mGoogleApiClient, mChannellistener);
            if (mGoogleApiClient.isConnected() || mGoogleApiClient.isConnecting()) {
                mGoogleApiClient.disconnect();
            }
        }
    }

    @Override
    protected void onStart() {
        Log.d(LOG_TAG, "onStart");
        super.onStart();
        // Stores "active" = true in the app's private preferences while the activity is between
        // onStart and onStop; commit writes synchronously, so the value is saved before the method
        // returns.
        SharedPreferences sp = this.getSharedPreferences("com.dradevio.watchcameraremocon", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        ed.putBoolean("active", true);
        ed.commit();
    }

    @Override
    protected void onStop() {
        Log.d(LOG_TAG, "onStop");
        super.onStop();

        // Clears the "active" flag written in onStart.
        SharedPreferences sp = this.getSharedPreferences("com.dradevio.watchcameraremocon", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        ed.putBoolean("active", false);
        ed.commit();
    }

    @Override
    public void onBackPressed() {
        // While a photo, recording or countdown is running, Back opens a dialog that the user must
        // answer: "Yes" cancels the work and finishes, "No" only closes the dialog.
        if (isBusy() || mTimeElapsed > 0) {
            Log.d("onBackPressed", "Work in progress...");
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setTitle(getString(R.string.alert_title));
            alertDialogBuilder
                    .setMessage(getString(R.string.alert_message))
                    .setIcon(R.mipmap.ic_launcher)
                    .setCancelable(false)
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            onCancel();
                            finish();
                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        } else
            super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        Log.d(LOG_TAG, "onDestroy");
        super.onDestroy();
        // The receiver and orientation sensor are released before the peer is told to stop.
        if (mBroadcastReceiver != null)
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
        if (mOrientationEventListener != null) {
            mOrientationEventListener.disable();
            mOrientationEventListener = null;
        }
        // mGoogleApiClient has already been disconnected in onPause by now, so the message goes
        // through a separate short-lived client; it is skipped when the peer itself asked to stop.
        if (!mStoppedByPeer)
            sendMessageInDirect(REMOTE_StopActivity);
        // Shows the preloaded ad if ready; its close handler starts Exiter, otherwise another load
        // is requested.
        showInterstitial();
    }

    private static final String LOG_TAG = "MainActivity";

    /**
     * Message names sent as bytes on "/WatchCameraRemocon/Message" and compared against the
     * "Message" extra of incoming broadcasts.
     */
    private static final String REMOTE_MobileReady = "MobileReady";
    private static final String REMOTE_WearReady = "WearReady";
    private static final String REMOTE_StartStream = "StartStream";
    private static final String REMOTE_StopStream = "StopStream";
    private static final String REMOTE_CloseChannel = "CloseChannel";
    private static final String REMOTE_ResetChannel = "ResetChannel";
    private static final String REMOTE_StartActivity = "StartActivity";
    private static final String REMOTE_StopActivity = "StopActivity";
    private static final String REMOTE_Clicked = "Clicked";
    private static final String REMOTE_ChannelReady = "ChannelReady";
    private static final String REMOTE_PhotoTaken = "PhotoTaken";
    private static final String REMOTE_SetParameters = "SetParameters";

    /**
     * Reacts only to disconnects; a connected peer is just logged.
     */
    private NodeListener mNodeListener = new NodeListener() {
        private boolean bOutOfBound = false;

        @Override
        public void onPeerConnected(Node peer) {
            Log.d("NodeListener", "onPeerConnected");
        }

        @Override
        public void onPeerDisconnected(Node peer) {
            // Same teardown as onPause, then the client connects again at once, since the
            // activity stays in the foreground; onConnected registers the listeners again.
            Log.e("NodeListener", "onPeerDisconnected - clean up communication");
            if (mGoogleApiClient != null) {
                if (mChannel != null)
                    closeChannel();
                Wearable.NodeApi.removeListener(mGoogleApiClient, mNodeListener);
                Wearable.ChannelApi.removeListener(mGoogleApiClient, mChannellistener);
                if (mGoogleApiClient.isConnected() || mGoogleApiClient.isConnecting()) {
                    mGoogleApiClient.disconnect();
                }
                mGoogleApiClient.connect();
            }
        }
    };

    /**
     * Only logs channel events; the channel is actually closed by a CloseChannel message, onPause,
     * a peer disconnect or a new openChannel.
     */
    private ChannelListener mChannellistener = new ChannelListener() {
        @Override
        public void onChannelOpened(Channel channel) {
            Log.d("ChannelListener", "onChannelOpened: " + channel.getPath());
            Log.d("ChannelListener", "channel node = " + channel.getNodeId());
        }

        @Override
        public void onChannelClosed(Channel channel, int closeReason, int appSpecificErrorCode) {
            Log.e("ChannelListener", "onChannelClosed");
        }

        @Override
        public void onInputClosed(Channel channel, int closeReason, int appSpecificErrorCode) {
            Log.e("ChannelListener", "onInputClosed");
        }

        @Override
        public void onOutputClosed(Channel channel, int closeReason, int appSpecificErrorCode) {
            Log.e("ChannelListener", "onOutputClosed");
        }
    };

    /**
     * Posted for TIMEOUT_DELAY_MILLIS when WearReady arrives and removed once the channel's input
     * stream is ready; if it runs, it only logs the timeout.
     */
    private final Runnable mOpenChannelTimeout = new Runnable() {
        @Override
        public void run() {
            Log.e("mOpenChannelTimeout", "Timeout happened...while open channel");
        }
    };

    /**
     * Each call wraps the TextureView's current SurfaceTexture in a new Surface object.
     */
    public Surface getSurface() {
        return new Surface(mTextureView.getSurfaceTexture());
    }

    /**
     * Grabs the current preview, rotates or mirrors it for the device orientation and camera
     * facing, scales it to the wearable's screen, compresses it to JPEG at quality 50 and writes a
     * header plus the JPEG bytes to the channel.
     */
    public void updatePreview() {
        Log.d("updatePreview", "mStartStreamming = " + mStartStreamming);
        if (mStartStreamming && mOutputStream != null) {
            // getBitmap returns a new bitmap of the view's size; the copy is converted to RGB_565,
            // which halves the memory per pixel compared to ARGB_8888.
            Bitmap bm = mTextureView.getBitmap().copy(Bitmap.Config.RGB_565, true);
            float width = mWearDisplaySize.x;
            float height = mWearDisplaySize.y;
            // Per-axis scale factors that stretch the bitmap to the wearable size, not keeping
            // aspect ratio. Example: a 1080 x 1920 preview to 280 x 280 gives ratioWidth = 280 /
            // 1080 ≈ 0.259 and ratioHeight = 280 / 1920 ≈ 0.146.
            float ratioWidth = width / bm.getWidth();
            float ratioHeight = height / bm.getHeight();
            Matrix matrix = new Matrix();
            // Face state 0 is the back camera; the landscape cases swap the ratios because a 90 or
            // 270 degree turn swaps the bitmap's width and height before scaling.
            if (mFaceButton.getButtonState() == 0) {
                switch (mOrientation) {
                    case MainActivity.ORIENTATION_PORTRAIT_NORMAL:
                        matrix.postRotate(0);
                        break;
                    case MainActivity.ORIENTATION_PORTRAIT_INVERTED:
                        matrix.postRotate(180);
                        break;
                    case MainActivity.ORIENTATION_LANDSCAPE_INVERTED:
                        matrix.postRotate(90);
                        ratioHeight = width / bm.getWidth();
                        ratioWidth = height / bm.getHeight();
                        break;
                    case MainActivity.ORIENTATION_LANDSCAPE_NORMAL:
                        matrix.postRotate(270);
                        ratioHeight = width / bm.getWidth();
                        ratioWidth = height / bm.getHeight();
                        break;
                }
            } else {
                // preScale(-1, -1) is itself a half turn, so with postRotate(180) a
                // portrait-normal front frame ends up unrotated and a portrait-inverted one ends
                // up turned 180 degrees.
                switch (mOrientation) {
                    case MainActivity.ORIENTATION_PORTRAIT_NORMAL:
                        matrix.preScale(-1, -1);
                        matrix.postRotate(180);
                        break;
                    case MainActivity.ORIENTATION_PORTRAIT_INVERTED:
                        matrix.preScale(-1, -1);
                        matrix.postRotate(0);
                        break;
                    case MainActivity.ORIENTATION_LANDSCAPE_INVERTED:
                        matrix.postRotate(90);
                        ratioHeight = width / bm.getWidth();
                        ratioWidth = height / bm.getHeight();
                        break;
                    case MainActivity.ORIENTATION_LANDSCAPE_NORMAL:
                        matrix.postRotate(270);
                        ratioHeight = width / bm.getWidth();
                        ratioWidth = height / bm.getHeight();
                        break;
                }
            }
            // Scaling is appended after the rotation, so the ratios apply to the rotated axes:
            // after a 90 degree turn the output width is bm.getHeight() * height / bm.getHeight()
            // = height.
            matrix.postScale(ratioWidth, ratioHeight);

            // The last argument turns on bilinear filtering during the transform.
            Bitmap rotatedBitmap = Bitmap.createBitmap(
                    bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 50, os);
            byte[] jpegBytes = os.toByteArray();
            int nBytesSent = jpegBytes.length;
            // Eight-byte header: "Img" in bytes 0 to 2, JPEG length big-endian in bytes 3 to 6,
            // and byte 7 fixed at 1. Example: 70000 bytes = 0x00011170 gives 00 01 11 70. The cast
            // to byte keeps only the low 8 bits, so the sign spread by >> on the top byte has no
            // effect.
            byte[] hdr = {'I', 'm', 'g', ' ', ' ', ' ', ' ', ' '};
            hdr[3] = (byte) ((nBytesSent & 0xFF000000) >> 24);
            hdr[4] = (byte) ((nBytesSent & 0x00FF0000) >> 16);
            hdr[5] = (byte) ((nBytesSent & 0x0000FF00) >> 8);
            hdr[6] = (byte) (nBytesSent & 0x000000FF);
            hdr[7] = 1;
            // The header goes first and the JPEG bytes straight after it; a frame whose header
            // cannot be written is dropped. The length in the header is what marks where the JPEG
            // bytes end on the stream.
            try {
                if (mOutputStream != null) {
                    mOutputStream.write(hdr);
                    mOutputStream.flush();
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return;
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
            // Failures writing the body are only printed; the next frame is tried again on the
            // next call.
            try {
                if (mOutputStream != null) {
                    mOutputStream.write(jpegBytes);
                    mOutputStream.flush();
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Dispatches peer messages carried in the "Message" extra of "wear.remoteIntent" broadcasts,
     * with the sending node id in "From".
     */
    private BroadcastReceiver createBroadcastReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String message = intent.getStringExtra("Message");
                String peer = intent.getStringExtra("From");
                Log.d("BroadcastReceiver", "onReceive : Message:  " + message + ", From: " + peer);
                if (intent.getAction().equals("phone.localIntent")) {
                    // local broadcasts need no handling here
                } else if (intent.getAction().equals("wear.remoteIntent")) {
                    Log.d("BroadcastReceiver", "message = " + message);
                    // StartActivity: store the peer's screen size, call MainService.resetTimeout,
                    // tell a different previous peer to stop, then adopt the sender and answer
                    // MobileReady.
                    if (message.equals(REMOTE_StartActivity)) {
                        int width = intent.getIntExtra("Width", -1);
                        int height = intent.getIntExtra("Height", -1);
                        if (width != -1 && height != -1) {
                            mWearDisplaySize.x = width;
                            mWearDisplaySize.y = height;
                        }
                        Log.d("BroadcastReceiver", "StartActivity : Peer = " + peer + " [" + width + " x " + height + "]");
                        MainService.resetTimeout();
                        // Must run before mConnectedPeer is overwritten, because checkPeer
                        // compares against the old value.
                        checkPeer(peer);
                        mConnectedPeer = peer;
                        sendMessage(mConnectedPeer, REMOTE_MobileReady);
                    } else if (message.equals(REMOTE_WearReady)) {
                        int width = intent.getIntExtra("Width", -1);
                        int height = intent.getIntExtra("Height", -1);
                        Log.d("BroadcastReceiver", "WearReady : Peer = " + peer + " [" + width + " x " + height + "]");
                        if (width != -1 && height != -1) {
                            mWearDisplaySize.x = width;
                            mWearDisplaySize.y = height;
                        }
                        checkPeer(peer);
                        mConnectedPeer = peer;
                        // Posted before openChannel so the removal in the input-stream callback
                        // always finds it.
                        mHideHandler.postDelayed(mOpenChannelTimeout, TIMEOUT_DELAY_MILLIS);
                        openChannel();
                    } else if (message.equals(REMOTE_StartStream)) {
                        Log.d("BroadcastReceiver", "StartStream : Peer = " + peer);
                        mStartStreamming = true;
                    } else if (message.equals(REMOTE_StopStream)) {
                        Log.d("BroadcastReceiver", "StopStream : Peer = " + peer);
                        mStartStreamming = false;
                    } else if (message.equals(REMOTE_CloseChannel)) {
                        Log.d("BroadcastReceiver", "CloseChannel : Peer = " + peer);
                        mStartStreamming = false;
                        closeChannel();
                    } else if (message.equals(REMOTE_StopActivity)) {
                        Log.d("BroadcastReceiver", "StopActivity : Peer = " + peer);
                        mStoppedByPeer = true;
                        finish();
                    } else if (message.equals(REMOTE_SetParameters)) {
                        // Reads the strings in the order sendParameter writes them; slots never
                        // filled stay null, and a truncated string ends the loop through
                        // IOException, keeping the strings read so far.
                        int i = 0;
                        String[] parameters = new String[MAX_PARAMETERS];
                        byte[] params = intent.getByteArrayExtra("Parameters");
                        ByteArrayInputStream bais = new ByteArrayInputStream(params);
                        DataInputStream in = new DataInputStream(bais);
                        String element = null;
                        try {
                            while (in.available() > 0) {
                                element = in.readUTF();
                                parameters[i++] = element;
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        Log.d("SetParameters", "parameters dump");
                        for (i = 0; i < MAX_PARAMETERS; i++) {
                            Log.d("Parameters", "[" + i + "] = " + parameters[i]);
                        }
                        parseParameters(parameters);
                    } else if (message.equals(REMOTE_Clicked)) {
                        Log.d("Clicked", "onClicked");
                        onClick();
                    }
                } else
                    Log.e("BroadcastReceiver", "onReceive - UnHandled message : " + intent.toString());
            }
        };
    }

    /**
     * Applies the peer's parameter array by comparing it slot by slot with the camera's current
     * values: equal slots and slots the camera reports as "N/A" are skipped. Example: current slot
     * 3 "none" and incoming "sepia" sends "sepia" to the camera and puts the effect button in
     * state 3.
     */
    private void parseParameters(String[] incomingParameters) {
        // Without the camera listener there is nothing to compare against; a null current array is
        // ignored as well.
        if (mSurfaceTextureListener == null) {
            Log.e("parseParameters", "mSurfaceTextureListener == null");
            return;
        }
        String[] currentParameters = mSurfaceTextureListener.getCurrentParameters();
        if (currentParameters != null) {
            // The current camera, unless slot 0 changes it in this same call; case 7 reads it to
            // pick its OSD text.
            int cameraId = currentParameters[0].equals("facing front") ? 1 : 0;
            for (int i = 0; i < MAX_PARAMETERS; i++) {
                if (currentParameters[i].equals(incomingParameters[i]) || currentParameters[i].equals("N/A")) {
                    continue;
                }
                switch (i) {
                    case 0:
                        // "facing back" selects camera 0 and any other value camera 1; the face
                        // button takes the same number as its state.
                        if (incomingParameters[i].equals("facing back")) {
                            cameraId = 0;
                        } else {
                            cameraId = 1;
                        }
                        mSurfaceTextureListener.changeCamera(cameraId);
                        mFaceButton.setButtonState(cameraId);
                        break;
                    case 1:
                        // The on-screen text shows "torch" as "on", while the camera receives the
                        // value unchanged.
                        String option = incomingParameters[i];
                        if (incomingParameters[i].equals("torch"))
                            option = "on";
                        displayOsd("Flash " + option);
                        mSurfaceTextureListener.setParameters(1, incomingParameters[i]);
                        break;
                    case 2:
                        mSurfaceTextureListener.setParameters(2, incomingParameters[i]);
                        break;
                    case 3:
                        mSurfaceTextureListener.setParameters(3, incomingParameters[i]);
                        switch (incomingParameters[i]) {
                            case "none":
                                mEffectButton.setButtonState(0);
                                break;
                            case "mono":
                                mEffectButton.setButtonState(1);
                                break;
                            case "negative":
                                mEffectButton.setButtonState(2);
                                break;
                            case "sepia":
                                mEffectButton.setButtonState(3);
                                break;
                            default:
                                mEffectButton.setButtonState(0);
                                break;
                        }
                        break;
                    case 4:
                        displayOsd("Zoom " + incomingParameters[i]);
                        mSurfaceTextureListener.setParameters(4, incomingParameters[i]);
                        break;
                    // Slot 5 is never applied from the peer.
                    case 5:
                        break;
                    case 6:
                        // Slot 6 carries seconds, and the button state is seconds / 5.
                        mTimerButton.setButtonState(Integer.parseInt(incomingParameters[i]) / 5);
                        break;
                    case 7:
                        mSurfaceTextureListener.setParameters(7, incomingParameters[i]);
                        int option_mode = 0;
                        // Any value other than "photo" means video; the mode and shutter buttons
                        // both take the resulting state, and the text names the camera chosen in
                        // this same pass.
                        if (incomingParameters[i].equals("photo"))
                            option_mode = 0;
                        else
                            option_mode = 1;
                        mModeButton.setButtonState(option_mode);
                        mShutterButton.setButtonState(option_mode);
                        if (cameraId == CameraInfo.CAMERA_FACING_BACK) {
                            displayOsd(option_mode == 0 ? "Rear photo" : "Rear video");
                        } else {
                            displayOsd(option_mode == 0 ? "Front photo" : "Front video");
                        }
                        break;
                    default:
                        break;
                }
            }
            // After a camera switch the updated parameter set is read back and sent, so the peer
            // shows the values of the camera now in use.
            if (!currentParameters[0].equals(incomingParameters[0])) {
                Log.d("parseParameters", "Camera face changed - send new param");
                sendParameter();
            }
        }
    }

    /**
     * If a peer is already known it gets StartActivity; otherwise StartActivity goes to every
     * connected node, and each node whose send succeeds is recorded in mPeers. mConnectedPeer
     * itself is only set later, when a StartActivity or WearReady message comes back.
     */
    private void getNodes() {
        Wearable.NodeApi.getConnectedNodes(mGoogleApiClient).setResultCallback(
                new ResultCallback<NodeApi.GetConnectedNodesResult>() {
                    @Override
                    public void onResult(NodeApi.GetConnectedNodesResult getConnectedNodesResult) {
                        Log.d("MainActivity", "Caution: " + getConnectedNodesResult.getNodes().size() + " is(are) connected.");
                        if (mConnectedPeer != null) {
                            Log.d("MainActivity", "Already connected to " + mConnectedPeer);
                            sendMessage(mConnectedPeer, REMOTE_StartActivity);
                        } else {
                            // A fresh list per call, so nodes seen on an earlier connect are
                            // dropped.
                            mPeers = new ArrayList<>();
                            for (Node node : getConnectedNodesResult.getNodes()) {
                                Log.d("GetConnectedNodes", "Peer Node: " + node.getDisplayName() + "[" + node.getId() + "] is connected");
                                Wearable.MessageApi.sendMessage(mGoogleApiClient, node.getId(), "/WatchCameraRemocon/Message", REMOTE_StartActivity.getBytes())
                                        .setResultCallback(
                                                new ResultCallback<MessageApi.SendMessageResult>() {
                                                    @Override
                                                    public void onResult(MessageApi.SendMessageResult sendMessageResult) {
                                                        Log.d("sendMessage", "To " + node.getDisplayName() + " returns " + sendMessageResult.getStatus());
                                                        if (sendMessageResult.getStatus().isSuccess()) {
                                                            Log.d("getNodes", "Found node : " + node.getDisplayName() + " [" + node.getId() + "]");
                                                            // A node id is added once; a repeat is only logged.
                                                            if (mPeers != null && (!mPeers.contains(node.getId())))
                                                                mPeers.add(node.getId());
                                                            else
                                                                Log.e("getNodes", "Already in node list size = " + mPeers.size());
                                                        }
                                                    }
                                                }
                                        );
                            }
                        }
                    }
                }
        );
    }

    /**
     * Sends asynchronously on the control path and only logs the outcome; nothing happens when the
     * client has not been built.
     */
    public void sendMessage(final String peer, final String message) {
        if (mGoogleApiClient != null) {
            Wearable.MessageApi.sendMessage(mGoogleApiClient, peer, "/WatchCameraRemocon/Message", message.getBytes())
                    .setResultCallback(
                            new ResultCallback<MessageApi.SendMessageResult>() {
                                @Override
                                public void onResult(MessageApi.SendMessageResult sendMessageResult) {
                                    Log.d("sendMessage", "Message: " + message + " to " + peer + " : " + (sendMessageResult.getStatus().isSuccess() ? "Ok" : " Fail"));
                                }
                            }
                    );
        }
    }

    /**
     * Uses its own client on a background thread because blockingConnect and await must not run on
     * the main thread, and the activity's client may already be disconnected. The message goes to
     * every connected node, not just mConnectedPeer, and the connect result is not checked before
     * sending.
     */
    private void sendMessageInDirect(final String message) {
        final GoogleApiClient client = new GoogleApiClient.Builder(this)
                .addApi(Wearable.API)
                .build();
        new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        client.blockingConnect(CONNECTION_TIME_OUT_MS, TimeUnit.MILLISECONDS);
                        NodeApi.GetConnectedNodesResult nodesRes =
                                Wearable.NodeApi.getConnectedNodes(client).await();
                        List<Node> nodes = nodesRes.getNodes();
                        for (Node node : nodes) {
                            Wearable.MessageApi.sendMessage(client, node.getId(), "/WatchCameraRemocon/Message", message.getBytes());
                        }
                        client.disconnect();
                    }
                }
        ).start();
    }

    /**
     * When a different node claims the session, the old peer is told to stop; the caller then
     * replaces mConnectedPeer.
     */
    private void checkPeer(String peer) {
        if (mConnectedPeer != null) {
            Log.d("checkPeer", mConnectedPeer + " vs " + peer);
            if (!mConnectedPeer.equals(peer)) {
                Log.e("BroadcastReceiver", "SERIOUS Conflict: [OLD]" + mConnectedPeer + " vs [NEW]" + peer);
                sendMessage(mConnectedPeer, REMOTE_StopActivity);
            }
        }
    }

    /**
     * Opens "/imageChannel" to mConnectedPeer through three chained asynchronous steps: open the
     * channel, get its output stream, then get its input stream. Only when all three succeed is
     * the open timeout cancelled and ChannelReady sent.
     */
    public void openChannel() {
        // Any channel left from an earlier handshake is closed first, so one channel at a time is
        // kept.
        if (mChannel != null) {
            Log.e("openChannel", "Already Opened (mChannel != null) clean up");
            closeChannel();
        }
        // Requires a connected client; otherwise the attempt is only logged and the peer gets no
        // reply.
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            Wearable.ChannelApi.openChannel(mGoogleApiClient, mConnectedPeer, "/imageChannel")
                    .setResultCallback(
                            new ResultCallback<ChannelApi.OpenChannelResult>() {
                                @Override
                                public void onResult(ChannelApi.OpenChannelResult openChannelResult) {
                                    Log.d("OpenChannel", "Peer = " + mConnectedPeer + " Channel: " + openChannelResult.getStatus().isSuccess());
                                    if (openChannelResult.getStatus().isSuccess()) {
                                        mChannel = openChannelResult.getChannel();
                                        mChannel.getOutputStream(mGoogleApiClient).setResultCallback(
                                                new ResultCallback<Channel.GetOutputStreamResult>() {
                                                    @Override
                                                    public void onResult(Channel.GetOutputStreamResult getOutputStreamResult) {
                                                        Log.d("OpenChannel", "GetOutputStream: " + getOutputStreamResult.getStatus().isSuccess());
                                                        if (getOutputStreamResult.getStatus().isSuccess()) {
                                                            mOutputStream = getOutputStreamResult.getOutputStream();
                                                            mChannel.getInputStream(mGoogleApiClient).setResultCallback(
                                                                    new ResultCallback<Channel.GetInputStreamResult>() {
                                                                        @Override
                                                                        public void onResult(Channel.GetInputStreamResult getInputStreamResult) {
                                                                            if (getInputStreamResult.getStatus().isSuccess()) {
                                                                                mHideHandler.removeCallbacks(mOpenChannelTimeout);
                                                                                mInputStream = getInputStreamResult.getInputStream();
                                                                                sendMessage(mConnectedPeer, REMOTE_ChannelReady);
                                                                            } else {
                                                                                mInputStream = null;
                                                                            }
                                                                        }
                                                                    }
                                                            );
                                                        } else {
                                                            mOutputStream = null;
                                                            mInputStream = null;
                                                        }
                                                    }
                                                }
                                        );
                                    } else {
                                        Log.e("OpenChannel", "Channell Open Error : " + openChannelResult.getStatus().getStatusMessage());
                                        mChannel = null;
                                        sendMessage(mConnectedPeer, REMOTE_ResetChannel);
                                    }
                                }
                            }
                    );
        } else {
            Log.e("OpenChannel", "Not Connected error - Try from the begining or kill");
        }
    }

    /**
     * Flushes and closes the output stream, closes the input stream, then closes the channel,
     * setting each field to null even when closing throws. Nothing is done while either the
     * channel or the peer id is null, or when the client has not been built.
     */
    public void closeChannel() {
        Log.d("closeChannel", "mConnectedPeer = " + (mConnectedPeer == null ? "null" : mConnectedPeer));
        if (mChannel == null || mConnectedPeer == null) {
            Log.e("closeChannel", "mChannel == null Or mConnectedPeer == null");
        } else {
            if (mGoogleApiClient == null) {
                Log.e("closeChannel", "Not Connected error - mGoogleApiClient == null");
            } else {
                if (mOutputStream != null) {
                    try {
                        mOutputStream.flush();
                        mOutputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    mOutputStream = null;
                }

                if (mInputStream != null) {
                    try {
                        mInputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    mInputStream = null;
                }

                if (mChannel != null) {
                    mChannel.close(mGoogleApiClient);
                    mChannel = null;
                }
            }
        }
    }

    /**
     * AUTO_HIDE_DELAY_MILLIS is the idle time before the bars hide again, TIMEOUT_DELAY_MILLIS the
     * wait for the image channel, and UI_ANIMATION_DELAY the gap between the two hide steps.
     */
    private static final boolean AUTO_HIDE = true;
    private static final int AUTO_HIDE_DELAY_MILLIS = 3000;
    private static final int TIMEOUT_DELAY_MILLIS = 3000;
    private static final int UI_ANIMATION_DELAY = 10;
    private View mContentView;
    private View mControlsView;
    /**
     * Created on the main thread, so every runnable posted to it (hiding, countdown, blinking,
     * video start/stop, effects and text) runs on the UI thread.
     */
    private final Handler mHideHandler = new Handler();
    /**
     * Second hide step: puts the window in sticky immersive fullscreen, with
     * SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION added only from KitKat on.
     */
    private final Runnable mHidePart2Runnable = new Runnable() {
        @SuppressLint("InlinedApi")
        @Override
        public void run() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                mContentView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            } else {
                mContentView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            }
        }
    };

    private final Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {hide();
        }
    };

    /**
     * Hides the action bar but keeps the control buttons visible, then applies the system UI flags
     * UI_ANIMATION_DELAY ms later.
     */
    private void hide() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        mControlsView.setVisibility(View.VISIBLE);
        mHideHandler.postDelayed(mHidePart2Runnable, UI_ANIMATION_DELAY);
    }

    /**
     * Removing first keeps at most one pending hide, so every touch pushes the deadline back
     * rather than adding another.
     */
    private void delayedHide(int delayMillis) {
        mHideHandler.removeCallbacks(mHideRunnable);
        mHideHandler.postDelayed(mHideRunnable, delayMillis);
    }

    /**
     * Shutter action for both the screen button and the remote Clicked message. In photo mode it
     * starts a countdown or takes a photo at once; in video mode it starts or stops recording.
     */
    private void onClick() {
        if (mModeButton.getButtonState() == 0) {
            // A new shot is refused while a photo is in progress or a countdown is running.
            if ((!mSurfaceTextureListener.picturing) && (mTimeElapsed <= 0)) {
                if (mTimerButton.getButtonState() != 0) {// Delayed
                    // Countdown length from the timer state: state 2 gives 10 seconds, shown as "
                    // 10 " and counted down by TakeDelayedPicture once a second.
                    mTimeElapsed = (mTimerButton.getButtonState() * 5);
                    FrameLayout mainLayout = (FrameLayout) mContentView;
                    // Removing the old countdown view keeps at most one on screen.
                    if (mTextTimer != null)
                        mainLayout.removeView(mTextTimer);

                    mTextTimer = new TextView(this);
                    mTextTimer.setTextSize(100.0f);
                    mTextTimer.setTextColor(Color.WHITE);
                    mTextTimer.setShadowLayer(10, 10, 10, Color.BLACK);
                    mTextTimer.setText(String.format(" %d ", mTimeElapsed));
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.WRAP_CONTENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT,
                            Gravity.CENTER);
                    mainLayout.addView(mTextTimer, params);
                    mHideHandler.postDelayed(TakeDelayedPicture, 1000);
                    // The peer receives the starting count right away; each later tick sends the
                    // new count.
                    sendShutter(mTimeElapsed);
                } else if (mTimerButton.getButtonState() == 0) {// Shutter(No Delay)
                    mTimeElapsed = 0;
                    mSurfaceTextureListener.runClickPhoto();
                }
            } else {
                Log.e("mShutterTouchListener", "picturing = " + mSurfaceTextureListener.picturing + ", Or Timer = " + mTimeElapsed);
            }
        }else{
            // Start and stop are posted 10 ms later rather than run inline, while the blinking
            // shutter and its once-a-second time report follow the recording state.
            if (mSurfaceTextureListener.recording) {
                mHideHandler.postDelayed(StopVideo, 10);
                stopBlinking();
            } else {
                mHideHandler.postDelayed(TakeVideo, 10);
                startBlinking();
            }
        }
    }

    /**
     * Aborts work in progress: a countdown or photo is cleared and the peer receives 0, otherwise
     * a recording is stopped. onPause and a confirmed Back both use it.
     */
    private void onCancel() {
        if ((mSurfaceTextureListener.picturing) || (mTimeElapsed > 0)) {
            mSurfaceTextureListener.picturing = false;
            mHideHandler.removeCallbacks(TakeDelayedPicture);
            mTimeElapsed = 0;
            FrameLayout mainLayout = (FrameLayout) mContentView;
            if (mTextTimer != null)
                mainLayout.removeView(mTextTimer);
            // mTimeElapsed was just reset, so this sends 0 to tell the peer the countdown is over.
            sendShutter(mTimeElapsed);
        }
        else if(mSurfaceTextureListener.recording){
            mHideHandler.postDelayed(StopVideo, 10);
            stopBlinking();
        }
    }

    /**
     * Each listener acts only on ACTION_UP and reports the event as handled only then. The face
     * listener switches camera unless work is in progress, then sends the new parameters to the
     * peer.
     */
    private final OnTouchListener mFaceTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            boolean result = false;
            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                delayedHide(AUTO_HIDE_DELAY_MILLIS);
                if (!isBusy() && (mTimeElapsed <= 0)) {
                    mFaceButton.setButtonState(
                            (mFaceButton.getButtonState() + 1) % mFaceButton.getMaxButton());
                    mSurfaceTextureListener.advanceCamera();
                    sendParameter();
                }
                result = true;
            }
            return result;
        }
    };

    // Rotating by touch.
    private final OnTouchListener mTimerTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            boolean result = false;
            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                delayedHide(AUTO_HIDE_DELAY_MILLIS);
                mTimerButton.setButtonState(
                        (mTimerButton.getButtonState() + 1) % mTimerButton.getMaxButton());
                String timer = Integer.toString(mTimerButton.getButtonState() * 5);
                mSurfaceTextureListener.setParameters(6, timer);
                sendParameter();
                result = true;
            }
            return result;
        }
    };

    /**
     * Runs the same shutter logic as a remote Clicked message.
     */
    private final OnTouchListener mShutterTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            boolean result = false;
            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                delayedHide(AUTO_HIDE_DELAY_MILLIS);
                onClick();
                result = true;
            }
            return result;
        }
    };

    /**
     * Advances the effect state now and applies it in SetEffect 100 ms later, which reads whatever
     * state the button has then.
     */
    private final OnTouchListener mEffectTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            boolean result = false;
            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                delayedHide(AUTO_HIDE_DELAY_MILLIS);
                mEffectButton.setButtonState(
                        (mEffectButton.getButtonState() + 1) % mEffectButton.getMaxButton());
                mHideHandler.postDelayed(SetEffect, 100);
                result = true;
            }
            return result;
        }
    };

    /**
     * Switching between photo and video is refused during work; the shutter image follows the mode
     * (0 photo, 1 video), slot 7 is updated and the peer is told.
     */
    private final OnTouchListener mModeTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            boolean result = false;
            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                delayedHide(AUTO_HIDE_DELAY_MILLIS);
                if (!isBusy() && (mTimeElapsed <= 0)) {
                    mModeButton.setButtonState(
                            (mModeButton.getButtonState() + 1) % mModeButton.getMaxButton());
                    if(mModeButton.getButtonState() == 0){ //photo
                        mShutterButton.setButtonState(0);// first image
                        mSurfaceTextureListener.setParameters(7, "photo");
                    }else{  //video
                        mShutterButton.setButtonState(1);// second image
                        mSurfaceTextureListener.setParameters(7, "video");
                    }
                    sendParameter();
                    result = true;
                }
            }
            return result;
        }
    };

    // Toggles the shutter image while recording and reports the elapsed seconds.
    private final Runnable mBlinkRunnable = new Runnable() {
        // The shutter state alternates between 1 and 2 every 500 ms, so landing on 1 happens once
        // a second and adds one recorded second; the runnable reposts itself until stopBlinking
        // removes it.
        @Override
        public void run() {
            if(mShutterButton.getButtonState() == 1){
                mShutterButton.setButtonState(2);
            }else{
                mShutterButton.setButtonState(1);
            }
            if(mSurfaceTextureListener.recording && mShutterButton.getButtonState() == 1) {
                mRecordingTime++;
                sendRecordTime(mRecordingTime);
            }
            mHideHandler.postDelayed(mBlinkRunnable, 500);
        }
    };

    /**
     * Creates the public Pictures directory if it is missing, then asks the camera listener for a
     * photo.
     */
    private Runnable TakePicture = new Runnable() {
        @Override
        public void run() {
            String dirPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString();
            File storageDir = new File(dirPath);
            if (!storageDir.exists()) {
                storageDir.mkdirs();
            }
            SimpleDateFormat sdf = new SimpleDateFormat("/yyyyMMdd_HHmmss");
            String fileName = sdf.format(new Date()) + ".jpg";
            mSurfaceTextureListener.runClickPhoto();
        }
    };

    // Counts the self-timer down once a second, then takes the picture.
    private Runnable TakeDelayedPicture = new Runnable() {
        // Ticks while more than one second is left; the tick after the count reaches 1 takes the
        // photo. Example with 5: the ticks show 4, 3, 2, 1 and the fifth tick, about 5 s after the
        // start, clears the overlay, sends 0 and shoots.
        float toRotation;

        @Override
        public void run() {
            if (mTimeElapsed > 1) {
                mTimeElapsed--;
                mTextTimer.setText(String.format(" %d ", mTimeElapsed));
                mHideHandler.postDelayed(TakeDelayedPicture, 1000);
                sendShutter(mTimeElapsed);
            } else {
                if (mTextTimer != null) {
                    FrameLayout mainLayout = (FrameLayout) mContentView;
                    mainLayout.removeView(mTextTimer);
                }
                mTimeElapsed = 0;
                sendShutter(mTimeElapsed);
                String dirPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString();
                File storageDir = new File(dirPath);
                if (!storageDir.exists()) {
                    storageDir.mkdirs();
                }
                SimpleDateFormat sdf = new SimpleDateFormat("/yyyyMMdd_HHmmss");
                String fileName = sdf.format(new Date()) + ".jpg";
                mSurfaceTextureListener.runClickPhoto();
            }
        }
    };

    /**
     * On a successful start the seconds counter restarts at 0; on failure a toast is shown and -1
     * tells the peer that no recording is running.
     */
    private Runnable TakeVideo = new Runnable() {
        @Override
        public void run() {
            if(mSurfaceTextureListener.startRecord()){
                mRecordingTime = 0;
            }
            else {
                Toast.makeText(getApplicationContext(), getString(R.string.mediaException), Toast.LENGTH_SHORT).show();
                sendRecordTime(-1);
            }
        }
    };

    /**
     * Stops the recorder and sends -1 to the peer as the end marker.
     */
    private Runnable StopVideo = new Runnable() {
        @Override
        public void run() {
            mSurfaceTextureListener.stopRecord();
            mRecordingTime = 0;
            sendRecordTime(-1);
        }
    };

    private Runnable SetEffect = new Runnable() {
        // Indexed by the effect button state; these are the same names parseParameters maps back
        // to button states.
        String[] options = {"none", "mono", "negative", "sepia"};

        @Override
        public void run() {
            mSurfaceTextureListener.setParameters(3, options[mEffectButton.getButtonState()]);
            sendParameter();
        }
    };

    private int mCurrentZoom = 0;
    /**
     * Pushes mCurrentZoom into slot 4 as a decimal string.
     */
    private Runnable SetZoom = new Runnable() {
        @Override
        public void run() {
            String option = String.valueOf(mCurrentZoom);
            mSurfaceTextureListener.setParameters(4, option);
        }
    };

    /**
     * Countdown overlay; a new view is created for each countdown and removed when it ends or is
     * cancelled.
     */
    private TextView mTextTimer = null;

    /**
     * Only logs the state it is given.
     */
    public void setPhotoStatus(boolean phtoTaking) {
        Log.e("setPhotoStatus", "phtoTaking = " + phtoTaking);
    }

    /**
     * Sends the countdown as a 4-byte big-endian int (ByteBuffer's default order) on
     * "/WatchCameraRemocon/Shutter"; 10 becomes 00 00 00 0A. The result is not checked and nothing
     * is sent without a peer.
     */
    public void sendShutter(int timer) {
        ByteBuffer b = ByteBuffer.allocate(4);
        b.putInt(timer);
        byte[] result = b.array();
        if (mConnectedPeer != null)
            Wearable.MessageApi.sendMessage(mGoogleApiClient, mConnectedPeer, "/WatchCameraRemocon/Shutter", result);
    }

    /**
     * Same encoding as sendShutter on "/WatchCameraRemocon/Recorder"; -1 (FF FF FF FF) is sent
     * when recording stops or fails to start.
     */
    public void sendRecordTime(int timer) {
        ByteBuffer b = ByteBuffer.allocate(4);
        b.putInt(timer);
        byte[] result = b.array();
        if (mConnectedPeer != null)
            Wearable.MessageApi.sendMessage(mGoogleApiClient, mConnectedPeer, "/WatchCameraRemocon/Recorder", result);
    }

    /**
     * Sends the camera's current parameters with slots 6 and 7 overwritten from the timer and mode
     * buttons; timer state 1 in video mode gives "5" and "video". Each string is written with
     * writeUTF, a 2-byte length followed by modified UTF-8, matching the readUTF loop in the
     * receiver.
     */
    public void sendParameter() {
        if (mSurfaceTextureListener != null) {
            String[] parameters = mSurfaceTextureListener.getCurrentParameters();
            if (parameters != null) {
                String param = String.valueOf(mTimerButton.getButtonState()*5);
                parameters[6] = param;
                param = "photo";
                if(mModeButton.getButtonState() != 0)
                    param = "video";
                parameters[7] = param;

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(baos);
                for (String element : parameters) {
                    try {
                        out.writeUTF(element);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                // Sent only with a known peer and a connected client; otherwise the update is
                // dropped.
                if (mConnectedPeer != null && mGoogleApiClient != null && mGoogleApiClient.isConnected())
                    Wearable.MessageApi.sendMessage(mGoogleApiClient, mConnectedPeer, "/WatchCameraRemocon/Parameters", baos.toByteArray());
            }
        }
    }

    /**
     * True while the camera listener reports a photo or a recording in progress; the countdown is
     * checked separately through mTimeElapsed.
     */
    private boolean isBusy() {
        return mSurfaceTextureListener.picturing || mSurfaceTextureListener.recording;
    }

    /**
     * The first blink comes 500 ms after recording is requested.
     */
    private void startBlinking(){
        mHideHandler.postDelayed(mBlinkRunnable, 500);
    }

    /**
     * Cancels the pending blink, restores the plain video shutter image and sends -1 to the peer.
     */
    private void stopBlinking() {
        mHideHandler.removeCallbacks(mBlinkRunnable);
        mShutterButton.setButtonState(1);
        sendRecordTime(-1);
    }

    /**
     * Tells the peer a photo was taken and shows the captured bitmap: turned 90 degrees for the
     * back camera, or flipped vertically and turned 270 degrees for the front one. It then rotates
     * the image view from 0 to 90 degrees over 500 ms and keeps the final pose.
     */
    public void snapPictureAnimation(Bitmap bitmap) {
        if(bitmap != null){
            sendMessage(mConnectedPeer, REMOTE_PhotoTaken);
            if (mFaceButton.getButtonState() == 0) {
                Matrix matrix = new Matrix();
                matrix.postRotate(90);
                Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                mSnapImage.setImageBitmap(rotatedBitmap);
            } else {
                Matrix matrix = new Matrix();
                matrix.preScale(1.0f, -1.0f);
                matrix.postRotate(270);
                Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                mSnapImage.setImageBitmap(rotatedBitmap);
            }
            Log.e("snapPictureAnimation", "mOrientation = " + mOrientation);

            // The pivot is given as the view's x plus its width and its y plus its height.
            RotateAnimation anim = new RotateAnimation(
                    0,
                    90,
                    mSnapImage.getX() + mSnapImage.getWidth(),
                    mSnapImage.getY() + mSnapImage.getHeight());
            anim.setInterpolator(new LinearInterpolator());
            anim.setFillEnabled(true);
            anim.setFillAfter(true);
            anim.setRepeatCount(0);
            anim.setDuration(500);
            mSnapImage.startAnimation(anim);
        }
    }

    private TextView mTextOsd = null;

    /**
     * Hides the single on-screen text view; displayOsd schedules it.
     */
    private Runnable HideOsd = new Runnable() {
        @Override
        public void run() {
            if (mTextOsd != null)
                mTextOsd.setVisibility(View.GONE);
        }
    };

    /**
     * Creates the text view on first use and reuses it afterwards; each call cancels a pending
     * hide, so a new text stays visible for a full 500 ms. Example: "Zoom 3" appears for half a
     * second, and a second call within that time restarts the timer.
     */
    public void displayOsd(String osd) {
        mHideHandler.removeCallbacks(HideOsd);
        if (mTextOsd == null) {
            mTextOsd = new TextView(this);
            mTextOsd.setTextSize(30.0f);
            mTextOsd.setTextColor(Color.WHITE);
            mTextOsd.setShadowLayer(10, 10, 10, Color.BLACK);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER);
            FrameLayout mainLayout = (FrameLayout) mContentView;
            mainLayout.addView(mTextOsd, params);
        }
        mTextOsd.setText(osd);
        mTextOsd.setVisibility(View.VISIBLE);
        mHideHandler.postDelayed(HideOsd, 500);
    }

    /**
     * When an ad is ready, its close listener is replaced so dismissing it starts Exiter instead
     * of loading another ad; otherwise a load is requested.
     */
    private void showInterstitial() {
        if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
            mInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    Log.d("showInterstitial", "onAdClosed");

                    finishAndHide();
                }
            });
            mInterstitialAd.show();
        } else {
            Log.e("showInterstitial", "Ad did not load");
            loadAd();
        }
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK with FLAG_ACTIVITY_CLEAR_TASK starts Exiter in a fresh task that
     * replaces the existing one, and FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS keeps it off the recents
     * list.
     */
    private void finishAndHide() {
        Intent relaunch = new Intent(this, Exiter.class).addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TASK |
                        Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        startActivity(relaunch);
    }

    /**
     * Requests an ad only when none is loading or loaded, so repeated calls from onCreate,
     * onAdClosed and showInterstitial do not stack requests; the emulator and several listed
     * devices are registered as test devices.
     */
    private void loadAd() {
        if (mInterstitialAd != null && !mInterstitialAd.isLoading() && !mInterstitialAd.isLoaded()) {
            AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                    .addTestDevice("DCFFF21E0019EBAD208BA710B767E3AD")
                    .addTestDevice("1B16EE61684769B2833C55B7FBB65F39")
                    .addTestDevice("0778FA0F5BD4DACE524AB9080FC0256D")
                    .addTestDevice("E095875C775F1313071BB76D053DC8D7")
                    .addTestDevice("3641C7F142FEA0DB47A4AEFDC3BADDA1")
                    .build();
            mInterstitialAd.loadAd(adRequest);
        }
    }
}
