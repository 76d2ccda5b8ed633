/*
 * Runs a watch-side remote control for a camera on a paired phone: it shows preview frames
 * streamed over a Wearable channel and turns taps, shakes and swipes into camera commands.
 * onCreate builds a 3x3 pager of ImageFragment keys, registers a local broadcast receiver and
 * builds a GoogleApiClient, which onResume connects. onConnected registers node and channel
 * listeners and runs getNodes, which starts a handshake with the phone through the receiver's
 * StartActivity, MobileReady and ChannelReady branches. ChannelReady starts CommTask, which reads
 * framed images from the channel streams that mChannellistener opened and hands them to the UI
 * thread through ImageQueue. Swipes off the centre page repeatedly change zoom, mode or flash
 * through Handler runnables, and each change sends the eight-string parameter array back to the
 * phone.
 */
package com.dradevio.watchcameraremocon;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.wearable.activity.WearableActivity;
import android.support.wearable.view.BoxInsetLayout;
import android.support.wearable.view.DismissOverlayView;
import android.support.wearable.view.GridViewPager;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dradevio.watchcameraremocon.ImageFragment.REMOCONKEY;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.Channel;
import com.google.android.gms.wearable.ChannelApi;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;
import com.squareup.seismic.ShakeDetector;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Implements the pager's page callbacks to turn swipes into zoom, mode and flash changes. The
 * touch listener turns a short tap on the centre page into a click, and the ShakeDetector listener
 * does the same for a shake.
 */
public class WearActivity extends WearableActivity 
	implements GridViewPager.OnPageChangeListener, View.OnTouchListener, ShakeDetector.Listener
{
	/**
	 * Upper bound on blockingConnect in sendMessageInDirect: 10000 ms, or 10 seconds.
	 */
	static private final int CONNECTION_TIME_OUT_MS = 10000;
	/**
	 * Period of the repeating zoom step while a left or right drag is held: 50 ms, so about 20
	 * steps per second.
	 */
	static private final int ACTION_DELAY_MILLIS = 50;
	/**
	 * Period of the repeating mode and flash changes while an up or down drag is held: one change
	 * per 1000 ms.
	 */
	static private final int ACTION_DELAY_SECOND = 1000;
	/**
	 * Delay after a StartActivity reply before mChannelReadyTimeout runs, unless a ChannelReady
	 * message removes it first.
	 */
	static private final int TIMEOUT_DELAY_MILLIS = 3000;
	/**
	 * Length of mPeerCameraParameter. It bounds the dump loop and the switch in parseParameters.
	 */
	static public final int MAX_PARAMETERS = 8;

	/**
	 * Set by a PhotoTaken broadcast. The next frame decoded on the UI thread is also drawn in
	 * mClickView with the rotate animation, and then the flag is cleared.
	 */
	private boolean mShowAnimaton = false;

	private BoxInsetLayout mContainerView;
	private ImageView mPreviewView;
	private ImageView mClickView;
	private GridViewPager mGridViewPager;
	private RemoconAdapter mRemoconAdapter;
	/**
	 * Array indices 1, 3, 4, 5 and 7 hold the TOP, LEFT, CENTER, RIGHT and BOTTOM keys. The code
	 * uses index 1 for camera mode, 7 for flash, and 3 and 5 for the zoom value display.
	 */
	private Fragment[] mFragments;
	private DismissOverlayView mDismissOverlay;
	private GestureDetector mDetector;
	private BroadcastReceiver mBroadcastReceiver;
	private GoogleApiClient mGoogleApiClient = null;
	private ShakeDetector mShakeDetector;
	private SensorManager mSensorManager;

	/**
	 * Channel opened by the phone, stored by onChannelOpened and cleared by onChannelClosed or
	 * closeChannel.
	 */
	private Channel mChannel = null;
	/**
	 * Both streams are filled asynchronously by the channel listener. CommTask keeps looping only
	 * while both are non-null, and closeChannel sets them back to null.
	 */
	private OutputStream mOutputStream = null;
	private InputStream mInputStream = null;
	/**
	 * Node ids that accepted the StartActivity message in getNodes. It stays null when
	 * mConnectedPeer was already known, and onPause resets it to null.
	 */
	private List<String> mPeers = null;
	/**
	 * Node id of the phone in the session. It starts from the launching intent's "From" extra, is
	 * replaced on StartActivity or MobileReady, and is cleared in onPause after StopStream and
	 * CloseChannel are sent.
	 */
	private String mConnectedPeer = null;
	/**
	 * True when the phone ended the session through a StopActivity message or a peer disconnect,
	 * so onDestroy does not send StopActivity back.
	 */
	private boolean mStoppedByPeer = false;

	public enum REMOCONDIRECTION {
		CENTER, LEFT, RIGHT, UP, DOWN
	}

	/**
	 * Direction of the current drag. onPageScrollStateChanged resets it to CENTER when dragging
	 * starts, and onPageScrolled updates it.
	 */
	private REMOCONDIRECTION mRemoconDirection = REMOCONDIRECTION.CENTER;
	/**
	 * True from SCROLL_STATE_DRAGGING until SCROLL_STATE_SETTLING. The repeating runnables
	 * reschedule themselves only while it is true.
	 */
	private boolean mDraggingStarted = false;

	/**
	 * Created with the activity on the main thread, so every posted runnable (timeouts, repeats,
	 * RestorePage) runs on the UI thread.
	 */
	private final Handler mTimeoutHandler = new Handler();
	/**
	 * Number of ACTION_MOVE events since the last ACTION_DOWN. A touch counts as a tap only below
	 * 5.
	 */
	private static int mActionMoveCount = 0;
	
	/**
	 * True while the dismiss overlay opened by a long press is showing. It suppresses tap and
	 * shake clicks and is cleared when the overlay is clicked.
	 */
	private boolean mDisplayDM = false;
	/**
	 * Screen size in pixels, sent as the ",x,y" suffix of the WearReady and StartActivity
	 * messages.
	 */
	public Point mDisplySize;

	/**
	 * Exchanged with the phone in order. Index 0 is camera facing, or "N/A" for a single camera; 1
	 * is flash; 4 is current zoom; 5 is max zoom; 6 is shutter delay; 7 is "photo" or "video".
	 * Indices 2 and 3 are carried but not read here.
	 */
	public String mPeerCameraParameter[] = {"facing back", "auto", "auto", "none", "0", "0","0", "photo"};
	/**
	 * Values 0 to 3 mean back photo, back video, front photo and front video, as changeMode and
	 * parseParameters map them.
	 */
	public int mCameraMode = 0;
	/**
	 * 0 auto, 1 torch, 2 off, -1 when the phone reports no flash.
	 */
	public int mFlashMode = 0;
	
	/**
	 * These values are static, so they outlive a single activity instance. mMaxZoom stays 59 and
	 * the zoom and flash support flags stay true until parameters arrive. The two capture flags
	 * are reset in onDestroy for that reason.
	 */
	public static boolean mSingleCamera = false;
	public static boolean mZoomSupport = true;
	public static boolean mFlashSupport = true;
	public static int mCurrentZoom = 0;
	public static int mMaxZoom = 59;
	public static int mZoomDiff = 1;
	public static int mShutterDelay = 0;
	public static boolean bModeChanging = false;
	public static boolean mTakingPhoto = false;
	public static boolean mTakingVideo = false;

	private TextView mTextTimer = null;

	/**
	 * Hand-off from CommTask's background thread to the UI-thread runnables it posts. It is
	 * created in onCreate before any task can run.
	 */
	private static LinkedBlockingQueue<ImageQueueItem> ImageQueue = null;

	/**
	 * One received frame: the encoded image bytes and the orientation byte from its header.
	 */
	private class ImageQueueItem {
		public ImageQueueItem(byte[] item, int orientation) {
			this.data = item;
			this.orientation = orientation;
		}
		byte[] data;
		int orientation;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wear);

		setAmbientEnabled();

		// When this extra is null, getNodes sends StartActivity to every connected node instead of
		// replying to one peer.
		mConnectedPeer = getIntent().getStringExtra("From");
		Log.e("WearActivity", "onCreate : mConnectedPeer = " + mConnectedPeer);

		Display display = getWindowManager().getDefaultDisplay();
		mDisplySize = new Point();
		display.getSize(mDisplySize);

		mContainerView = (BoxInsetLayout) findViewById(R.id.container);
		mPreviewView = (ImageView) findViewById(R.id.preview);
		mClickView = (ImageView) findViewById(R.id.clicked);
		mGridViewPager = (GridViewPager) findViewById(R.id.gridview);
		
		// The fragments are built as a 3x3 grid of keys. Only the four edge keys and the centre
		// are real controls; the corners are NONE.
		mFragments = new Fragment[] {
				ImageFragment
						.newInstance(REMOCONKEY.NONE),
				ImageFragment.newInstance(REMOCONKEY.TOP),
				ImageFragment
						.newInstance(REMOCONKEY.NONE),
				ImageFragment
						.newInstance(REMOCONKEY.LEFT),
				ImageFragment.newInstance(REMOCONKEY.CENTER),
				ImageFragment
						.newInstance(REMOCONKEY.RIGHT),
				ImageFragment
						.newInstance(REMOCONKEY.NONE),
				ImageFragment.newInstance(REMOCONKEY.BOTTOM),
				ImageFragment
						.newInstance(REMOCONKEY.NONE) };
        mRemoconAdapter = new RemoconAdapter(this, getFragmentManager(), mFragments);
        mGridViewPager.setAdapter(mRemoconAdapter);
        
        // To display first at center by default
        mGridViewPager.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right,
					int bottom, int oldLeft, int oldTop, int oldRight,
					int oldBottom) {
				// Jumps to row 1, column 1 without animation after the first layout. The listener
				// then removes itself so later layouts do not reset the page.
				mGridViewPager.setCurrentItem(1, 1, false);
				mGridViewPager.getAdapter().notifyDataSetChanged();
				mGridViewPager.removeOnLayoutChangeListener(this);
			}
		});
		mGridViewPager.setOnPageChangeListener(this);
		mGridViewPager.setOnTouchListener(this);
		
		mDismissOverlay = (DismissOverlayView) findViewById(R.id.dismiss_overlay);
		// An empty intro text still lets showIntroIfNecessary run.
		mDismissOverlay.setIntroText("");
		mDismissOverlay.showIntroIfNecessary();
		mDismissOverlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDisplayDM = false;
			}
		});
		// A long press opens the dismiss overlay only when no photo or video is in progress. It
		// sets mDisplayDM so that lifting the finger does not also send a click.
		mDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
			public void onLongPress(MotionEvent ev) {
				Log.d("GestureDetector", "onLongPress");
				if ((mTakingPhoto == false) && (mTakingVideo == false)) {
					mDisplayDM = true;
					mDismissOverlay.show();
				}
			}
		});
		mTextTimer = (TextView) findViewById(R.id.text);
		mTextTimer.setVisibility(View.GONE);

		// One receiver handles both actions. Only mobile.remoteIntent messages drive the session;
		// wear.localIntent ones are just logged.
		mBroadcastReceiver = createBroadcastReceiver();
		IntentFilter intentFilter = new IntentFilter("wear.localIntent");
		intentFilter.addAction("mobile.remoteIntent");
		LocalBroadcastManager.getInstance(this).registerReceiver(
				mBroadcastReceiver, intentFilter);
		// The queue is created before the client connects, so it exists before any CommTask can be
		// started.
		ImageQueue = new LinkedBlockingQueue<ImageQueueItem>();
		// Build a new GoogleApiClient.
		mGoogleApiClient = new GoogleApiClient.Builder(this)
				.addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
					@Override
					public void onConnected(Bundle connectionHint) {
						Log.d("MainActivity", "GoogleApiClient - onConnected");
						// The listeners are added before getNodes contacts the phone, so a channel
						// the phone opens in response is not missed.
						Wearable.NodeApi.addListener(mGoogleApiClient, mNodeListener);
						Wearable.ChannelApi.addListener(mGoogleApiClient, mChannellistener);
						getNodes();
					}

					@Override
					public void onConnectionSuspended(int cause) {
						Log.d("MainActivity",
								"GoogleApiClient - onConnectionSuspended : cause = "
										+ cause);
					}
				})
				.addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
					@Override
					public void onConnectionFailed(ConnectionResult result) {
						Log.e("MainActivity",
								"GoogleApiClient - onConnectionFailed: "
										+ result.getErrorCode());
						// Without Play services connectivity there is no peer to control, so the
						// activity ends.
						Toast.makeText(getApplicationContext(), getResources().getText(R.string.no_peer), Toast.LENGTH_SHORT).show();
						finish();
					}
				}).addApi(Wearable.API).build();
		
		// ShakeDetector initialization
		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		// Started here and stopped in onDestroy, so shake detection spans the whole activity
		// lifetime.
		mShakeDetector = new ShakeDetector(this);
		mShakeDetector.start(mSensorManager);
	}

	@Override
	protected void onResume() {
		Log.e("WearActivity", "onResume");
		super.onResume();
		// Connects only when the client is idle. This pairs with the disconnect in onPause, so
		// each resume starts a fresh connection and node handshake.
		if ((mGoogleApiClient != null) && (!mGoogleApiClient.isConnected())
				&& (!mGoogleApiClient.isConnecting())) {
			mGoogleApiClient.connect();
		} else {
			Log.e("onResume",
					"mGoogleApiClient != null Or mGoogleApiClient.isConnected() Or mGoogleApiClient.isConnecting()");
		}
	}
	@Override
	protected void onPause() {
		Log.e("WearActivity", "onPause");
		Log.d("WearActivity",
				"mConnectedPeer = "
						+ ((mConnectedPeer == null) ? "null" : mConnectedPeer));
		if (mPeers != null) {
			for (String Peer : mPeers) {
				Log.d("WearActivity", "Peers = "
						+ ((Peer == null) ? "null" : Peer));
			}
		}

		super.onPause();

		if (mGoogleApiClient != null) {
			// The phone is asked to stop streaming and close the channel only when a channel is
			// open and the peer is known. Forgetting the peer makes the next onConnected send
			// StartActivity to every node again.
			if ((mChannel != null) && (mConnectedPeer != null)) {
				sendMessage(mConnectedPeer, "StopStream");
				sendMessage(mConnectedPeer, "CloseChannel");
				mConnectedPeer = null;
			}
			
			// Listeners are removed before disconnecting, because onConnected adds them again on
			// the next connection.
			mPeers = null;
			Wearable.NodeApi.removeListener(mGoogleApiClient, mNodeListener);
			Wearable.ChannelApi.removeListener(mGoogleApiClient, mChannellistener);
			if ((mGoogleApiClient != null)
					&& (mGoogleApiClient.isConnected() || mGoogleApiClient
							.isConnecting())) {
				mGoogleApiClient.disconnect();
			} else {
				Log.e("onPause",
						"mGoogleApiClient == null Or Not mGoogleApiClient.isConnected() Or Not mGoogleApiClient.isConnecting()");
			}
		}
	}

	@Override
	protected void onStart() {
		Log.d("MainActivity", "onStart");
		super.onStart();
		// The "active" flag is true between onStart and onStop. commit writes it synchronously
		// before the method returns.
		SharedPreferences sp = getSharedPreferences("com.dradevio.watchcameraremocon", MODE_PRIVATE);
		SharedPreferences.Editor ed = sp.edit();
        ed.putBoolean("active", true);	// Activity is active
        ed.commit();
	}

	@Override
	protected void onStop() {
		Log.d("MainActivity", "onStop");
		super.onStop();
		SharedPreferences sp = getSharedPreferences("com.dradevio.watchcameraremocon", MODE_PRIVATE);
		SharedPreferences.Editor ed = sp.edit();
        ed.putBoolean("active", false);	// Activity is not active
        ed.commit();
	}

	@Override
	protected void onDestroy() {
		Log.e("WearActivity", "onDestroy");
		// Teardown runs in this order: stop local broadcasts, stop sensors, tell the phone, then
		// clear the static capture flags.
		if (mBroadcastReceiver != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
		}

		mShakeDetector.stop();

		if (mStoppedByPeer == false) {
			// Uses a separate client because onPause, which runs before onDestroy, has already
			// disconnected mGoogleApiClient.
			sendMessageInDirect("StopActivity");
		}
		
		// These flags are static, so without this reset a new instance would start believing a
		// capture is in progress and block clicks.
		mTakingPhoto = false;
		mTakingVideo = false;
		super.onDestroy();
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Every event is fed to the detector first so long presses are seen even when the touch
		// also scrolls the pager.
		mDetector.onTouchEvent(event);
		
		switch(event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mActionMoveCount = 0;
			break;
				
		case MotionEvent.ACTION_MOVE:
			++mActionMoveCount;
			break;
		case MotionEvent.ACTION_UP:
			Log.e("onTouch", "ACTION_UP");
			Point c = mGridViewPager.getCurrentItem();
			if ((c.x == 1) && (c.y == 1)) {
		        Log.d("ACTION_UP", "mTakingPhoto = " + mTakingPhoto + ", mActionMoveCount = " + mActionMoveCount + ", mDisplayDM = " + mDisplayDM);
				
		        // A tap is a touch with fewer than 5 moves. For example, 3 moves sends Clicked,
		        // while 7 moves is treated as a swipe. Returning false below lets the pager still
		        // handle the event.
		        if ((mTakingPhoto == false) && (mActionMoveCount < 5) && (mDisplayDM == false)) {
					sendMessage(mConnectedPeer, "Clicked");
					Log.d("onTouch", "Send Click !!!");
				}
			}
			break;
		}
		return false;
	}

	@Override
	public void hearShake() {
		Log.d("hearShake", "mTakingPhoto = " + mTakingPhoto + ", mDisplayDM = " + mDisplayDM);
		// Uses the same gating as a tap except for the move count, so a shake triggers the shutter
		// whenever no photo or overlay is active.
		if ((mTakingPhoto == false) && (mDisplayDM == false)) {
			sendMessage(mConnectedPeer, "Clicked");
			Log.d("hearShake", "Send Click !!!");
		}
	}
	
	private BroadcastReceiver createBroadcastReceiver() {
		return new BroadcastReceiver() {
			// These fields keep the last message and sender between calls. peer is only set for
			// mobile.remoteIntent.
			String message;
			String peer;
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals("wear.localIntent")) {
					message = intent.getStringExtra("message");
					Log.d("BroadcastReceiver", "onReceive : Message = "
							+ message);
				} else if (intent.getAction().equals("mobile.remoteIntent")) {
					message = intent.getStringExtra("Message");
					peer = intent.getStringExtra("From");
					Log.d("BroadcastReceiver", "onReceive from " + peer + " - "
							+ message);
					if ((message != null) && (message.equals("StartActivity"))) {
						int pid = android.os.Process.myPid();
						Log.d("StartActivity", "Process Id = " + pid);
						if ((mChannel != null) && (mGoogleApiClient != null)) {
							Log.e("BroadcastReceiver",
									"StartActivity: (mChannel != null) && (mGoogleApiClient != null)");
						}
						// checkPeer must run before mConnectedPeer is overwritten, because it
						// compares against the old value.
						WearService.resetTimeout();
						// To check whether peer has changed, which was not closed properly.
						checkPeer(peer);
						// To update mConnectedPeer
						mConnectedPeer = peer;
						// The reply gives the phone the watch screen size. The posted timeout is
						// removed again by ChannelReady.
						String send_message = "WearReady," + mDisplySize.x + "," + mDisplySize.y;
						sendMessage(mConnectedPeer, send_message);
						mTimeoutHandler.postDelayed(mChannelReadyTimeout, TIMEOUT_DELAY_MILLIS);
					} else if ((message != null) && (message.equals("MobileReady"))) {
						checkPeer(peer);
						mConnectedPeer = peer;
						String send_message = "WearReady," + mDisplySize.x + "," + mDisplySize.y;
						sendMessage(mConnectedPeer, send_message);
					} else if (message.equals("ChannelReady")) {
						mTimeoutHandler.removeCallbacks(mChannelReadyTimeout);
						sendMessage(mConnectedPeer, "StartStream");
						if (mCommunicationTask != null) {
							mCommunicationTask.cancel(true);
							mCommunicationTask = null;
						}
						mCommunicationTask = new CommTask();
						mCommunicationTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					} else if (message.equals("ResetChannel")) {
						// Nothing to do
					} else if (message.equals("StopActivity")) {
						mStoppedByPeer = true;
						finish();
					} else if (message.equals("GotParameters")) {
						// The payload is a sequence of writeUTF strings, the same format that
						// sendParameters writes. They are read in order into positions 0, 1, 2 and
						// so on until no bytes remain.
						byte[] Parameters = intent.getByteArrayExtra("Parameters");
						ByteArrayInputStream bais = new ByteArrayInputStream(Parameters);
						DataInputStream in = new DataInputStream(bais);
						int nParameter = 0;
						try {
							while (in.available() > 0) {
								String element = in.readUTF();
								mPeerCameraParameter[nParameter++] = element;
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
						Log.d("SetParameters", "parameters dump");
						for(int i = 0;i < MAX_PARAMETERS;i++) 
							Log.d("Parameters", "[" + i + "] = " + mPeerCameraParameter[i]);
						// Runs once the array is filled, so the fragments and static flags reflect
						// the phone's reported state.
						parseParameters();
					} else if ((message != null)
							&& (message.equals("ShutterTime"))) {
						byte[] Shutter = intent.getByteArrayExtra("Shutter");
						// ByteBuffer reads big-endian by default. For example, the bytes 00 00 00
						// 03 give 3, which is shown as the countdown.
						int nTime = ByteBuffer.wrap(Shutter).getInt();
						Log.d("BroadcastReceiver", "ShutterTime = " + nTime);
						updateShutterTime(nTime);
					} else if ((message != null)
							&& (message.equals("RecordTime"))) {
						byte[] Recording = intent.getByteArrayExtra("Recording");
						int nTime = ByteBuffer.wrap(Recording).getInt();
						Log.d("BroadcastReceiver", "RecordTime = " + nTime);
						updateRecordTime(nTime);
					} else if ((message != null)
							&& (message.equals("PhotoTaken"))) {
						Log.d("BroadcastReceiver", "Photo taken");
						// Only flags the next preview frame for the snapshot animation; the
						// drawing happens in CommTask's UI runnable.
						mShowAnimaton = true;
					}
				} else {
					Log.e("BroadcastReceiver", "UnHandled message : "
							+ intent.toString());
				}
			}
		};
	}
	
	/**
	 * Turns the received strings into mode, flash, zoom and shutter state, then refreshes the
	 * control fragments. The switch visits each index once in order, and indices 2, 3 and 7 have
	 * no case of their own.
	 */
	private void parseParameters() {
		for (int i = 0; i < MAX_PARAMETERS; i++) {
			switch (i) {
			case 0:
				int nMode = 0;
				if (mPeerCameraParameter[i].equals("N/A")) {
					mSingleCamera = true;
					// Position 7 gives photo (0) or video (1). A two-camera phone adds 2 for any
					// facing other than "facing back". For example, "facing front" with "video"
					// gives mode 3.
					nMode = mPeerCameraParameter[7].equals("photo") ? 0 : 1;
				} else {
					mSingleCamera = false;
					nMode = mPeerCameraParameter[7].equals("photo") ? 0 : 1;
					nMode += (mPeerCameraParameter[i].equals("facing back") ? 0 : 2); 
				}
				if (mFragments[1] != null) {
					ImageFragment fragment = (ImageFragment) mFragments[1];
					fragment.setControlIndex(nMode);
				}
				mCameraMode = nMode;
				break;
			case 1:
				if (mPeerCameraParameter[i].equals("N/A")) {
					mFlashSupport = false;
					mFlashMode = -1;
					if (mFragments[7] != null) {
						ImageFragment fragment = (ImageFragment) mFragments[7];
						fragment.setControlIndex(-1);
					}
				} else {
					mFlashSupport = true;
					// A flash string other than auto, torch or off leaves mFlashMode at its
					// previous value.
					if (mPeerCameraParameter[i].equals("auto")) {
						mFlashMode = 0;
					} else if (mPeerCameraParameter[i].equals("torch")) {
						mFlashMode = 1;
					} else if (mPeerCameraParameter[i].equals("off")) {
						mFlashMode = 2;
					}
					if (mFragments[7] != null) {
						ImageFragment fragment = (ImageFragment) mFragments[7];
						fragment.setControlIndex(mFlashMode);
					}
				}
				break;
			case 4:
				// Case 4 runs before case 5. A numeric current zoom sets support to true, but
				// "N/A" in either position leaves it false, because case 5 never sets it back to
				// true.
				if (mPeerCameraParameter[i].equals("N/A")) {
					mCurrentZoom = 0;
					mZoomSupport = false;
				} else {
					mCurrentZoom = Integer.parseInt(mPeerCameraParameter[i]);
					mZoomSupport = true;
				}
				break;
			case 5:
				if (mPeerCameraParameter[i].equals("N/A")) {
					mMaxZoom = 0;
					mZoomSupport = false;
				} else {
					mMaxZoom = Integer.parseInt(mPeerCameraParameter[i]);
				}
				break;
			case 6:
				// Position 6 is expected to hold a decimal integer; Integer.parseInt throws on
				// anything else.
				mShutterDelay = Integer.parseInt(mPeerCameraParameter[i]);
				break;
			default:
				break;
			}
		}
		// Fragments 3 and 5 are refreshed after the loop so they show the final zoom values.
		if (mFragments[3] != null) {
			ImageFragment fragment = (ImageFragment) mFragments[3];
			fragment.changeValue();
		}
		if (mFragments[5] != null) {
			ImageFragment fragment = (ImageFragment) mFragments[5];
			fragment.changeValue();
		}
	}
	
	/**
	 * Any peer disconnect ends the activity and marks it as stopped by the peer, so onDestroy does
	 * not message the phone.
	 */
	private NodeApi.NodeListener mNodeListener = new NodeApi.NodeListener() {
		@Override
		public void onPeerConnected(Node node) {
			Log.e("NodeListener", "onPeerConnected");
		}

		@Override
		public void onPeerDisconnected(Node node) {
			Log.e("NodeListener", "onPeerDisconnected - finish");
			mStoppedByPeer = true;
			finish();
		}
	};

	/**
	 * Streams are requested in sequence. The output stream is requested only after the input
	 * stream succeeds, and CommTask needs both to be non-null to read.
	 */
	private ChannelApi.ChannelListener mChannellistener = new ChannelApi.ChannelListener() {
		@Override
		public void onChannelOpened(Channel channel) {
			Log.d("ChannelListener", "onChannelOpened : path = "
					+ channel.getPath() + ", node = " + channel.getNodeId());
			// The channel is kept before the streams arrive, so closeChannel can close it even if
			// a stream request fails.
			mChannel = channel;
			mChannel.getInputStream(
					mGoogleApiClient).setResultCallback(
					new ResultCallback<Channel.GetInputStreamResult>() {
						@Override
						public void onResult(Channel.GetInputStreamResult getInputStreamResult) {
							Log.d("ChannelListener",
									"getInputStream - onResult: " + getInputStreamResult.getStatus().isSuccess());
							if (getInputStreamResult.getStatus().isSuccess()) {
								mInputStream = getInputStreamResult.getInputStream();

								mChannel.getOutputStream(mGoogleApiClient).setResultCallback(
									new ResultCallback<Channel.GetOutputStreamResult>() {
										@Override
										public void onResult(Channel.GetOutputStreamResult getOutputStreamResult) {
											Log.d("ChannelListener",
												"getOutputStream - onResult: " + getOutputStreamResult.getStatus().isSuccess());
											if (getOutputStreamResult.getStatus().isSuccess()) {
												mOutputStream = getOutputStreamResult.getOutputStream();
											} else {
												mOutputStream = null;
												Log.e("ChannelListener",
													"getOutputStream - fail: "
															+ getOutputStreamResult.getStatus().getStatusMessage());
											}
										}});
							} else {
								mInputStream = null;
								Log.e("ChannelListener",
										"getInputStream - fail: "
												+ getInputStreamResult
														.getStatus()
														.getStatusMessage());
							}
						}
					});

		}

		@Override
		public void onChannelClosed(Channel channel, int closeReason,
				int appSpecificErrorCode) {
			Log.d("ChannelListener",
					"onChannelClosed : path = " + channel.getPath()
							+ ", node = " + channel.getNodeId());
			// The reader is cancelled first so it does not act on a channel that is already gone.
			if (mCommunicationTask != null) {
				Log.e("onChannelClosed", "Cancel Threads.");
				mCommunicationTask.cancel(true);
				mCommunicationTask = null;
			}
			mChannel = null;
		}

		@Override
		public void onInputClosed(Channel channel, int closeReason,
				int appSpecificErrorCode) {
			Log.d("ChannelListener", "onInputClosed");
		}

		@Override
		public void onOutputClosed(Channel channel, int closeReason,
				int appSpecificErrorCode) {
			Log.d("ChannelListener", "onOutputClosed");
		}
	};

	/**
	 * Starts the handshake once connected. With zero nodes it shows a toast and finishes. With a
	 * known peer it replies WearReady directly. Otherwise it sends StartActivity with the screen
	 * size to each node.
	 */
	private void getNodes() {
		Wearable.NodeApi.getConnectedNodes(mGoogleApiClient).setResultCallback(
				new ResultCallback<NodeApi.GetConnectedNodesResult>() {
					@Override
					public void onResult(NodeApi.GetConnectedNodesResult getConnectedNodesResult) {
						Log.d("MainActivity",
								"Caution: "
										+ getConnectedNodesResult.getNodes()
												.size() + " are connected.");
						if (getConnectedNodesResult.getNodes().size() <= 0) {
							Toast.makeText(getApplicationContext(), getResources().getText(R.string.no_peer), Toast.LENGTH_SHORT).show();
							finish();
						}
						if (mConnectedPeer != null) {
							Log.d("MainActivity", "Already connected to "
									+ mConnectedPeer);
							String send_message = "WearReady," + mDisplySize.x + "," + mDisplySize.y;
							sendMessage(mConnectedPeer, send_message);
						} else {
							mPeers = new ArrayList<String>();
							for (final Node node : getConnectedNodesResult.getNodes()) {
								Log.d("GetConnectedNodes",
										"Peer Node: " + node.getDisplayName()
												+ "[" + node.getId()
												+ "] is connected");
								final String message = "StartActivity" + "," + mDisplySize.x + "," + mDisplySize.y;
								Wearable.MessageApi
										.sendMessage(mGoogleApiClient,
												node.getId(),
												"/WatchCameraRemocon/Message",
												message.getBytes())
										.setResultCallback(
												new ResultCallback<MessageApi.SendMessageResult>() {
													@Override
													public void onResult(MessageApi.SendMessageResult sendMessageResult) {
														if (sendMessageResult
																.getStatus()
																.isSuccess()) {
															Log.d("getNodes",
																"Found node : "
																	+ node.getDisplayName()
																	+ " ["
																	+ node.getId()
																	+ "]");
															// The null check matters because onPause may reset
															// mPeers before this asynchronous result arrives.
															// Node ids are added once each.
															if ((mPeers != null)
																	&& (mPeers
																			.contains(node
																					.getId()) == false)) {
																mPeers.add(node
																		.getId());
															} else if (mPeers != null) {
																Log.e("getNodes",
																		"Already in node list size = "
																				+ mPeers.size());
															}
														} else {
															// Log an error
															Log.e("getNodes",
																	"Message: "
																			+ message
																			+ " to "
																			+ node.getId()
																			+ " Fail.");
														}
													}
												});
							}
						}
					}
				});

	}

	/**
	 * Sends without waiting: the result is only logged, and nothing is sent when the client was
	 * never built.
	 */
	public void sendMessage(final String peer, final String message) {
		if (mGoogleApiClient != null) {
			Wearable.MessageApi
					.sendMessage(mGoogleApiClient, peer,
							"/WatchCameraRemocon/Message", message.getBytes())
					.setResultCallback(
							new ResultCallback<MessageApi.SendMessageResult>() {
								@Override
								public void onResult(MessageApi.SendMessageResult sendMessageResult) {
									Log.d("sendMessage", "Message: " + message
											+ " to " + peer + " : "
											+ ((sendMessageResult.getStatus()
													.isSuccess() == false ? " Fail"
													: "Ok")));
								}
							});
		}
	}

	/**
	 * Builds a short-lived client on a background thread, because blockingConnect and await must
	 * not run on the UI thread. It waits up to 10 s to connect, sends the message to every
	 * connected node, then disconnects.
	 */
	private void sendMessageInDirect(final String message) {
		final GoogleApiClient client = new GoogleApiClient.Builder(this).addApi(Wearable.API)
				.build();
		new Thread(new Runnable() {
			@Override
			public void run() {
				client.blockingConnect(CONNECTION_TIME_OUT_MS,
						TimeUnit.MILLISECONDS);
				NodeApi.GetConnectedNodesResult nodesRes = Wearable.NodeApi
						.getConnectedNodes(client).await();
				List<Node> nodes = nodesRes.getNodes();

				for (Node node : nodes) {
					Wearable.MessageApi.sendMessage(client, node.getId(),
							"/WatchCameraRemocon/Message", message.getBytes());
				}
				client.disconnect();
			}
		}).start();
	}

	/**
	 * Holds at most one reader. A new ChannelReady cancels and replaces it, and onChannelClosed
	 * cancels it.
	 */
	private CommTask mCommunicationTask = null;

	/**
	 * Reads frames of an 8-byte header ('I','m','g', a 4-byte big-endian size, and one orientation
	 * byte) followed by size bytes of image data. Each complete frame is queued and shown on the
	 * UI thread.
	 */
	private class CommTask extends AsyncTask<Void, Void, Bitmap> {
		long startTime;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Log.e("CommTask", "start of Comm Task PreProcess");
		}
		@Override
		protected Bitmap doInBackground(Void... params) {
			// Reads go through these local copies, but the loop condition checks the fields, so
			// closeChannel setting them to null ends the loop after the current frame.
			InputStream is = mInputStream;
			OutputStream stream = mOutputStream;
			try {
				byte hdr[] = new byte[8];
				int bytes = 0, bytes_read = 0;
				while ((mInputStream != null) && (mOutputStream != null)
						&& (bytes != -1)) {
					if (is.available() >= 0) {
						bytes_read = 0;
						// A single read may return fewer bytes, so reading repeats until all 8
						// header bytes arrive or the stream reports -1.
						while ((bytes != -1) && (bytes_read < 8)) {
							bytes = is.read(hdr, bytes_read, 8 - bytes_read); // read 8-byte = magic + size + orientation
							bytes_read += bytes;
						}
						// A header without the marker is skipped, and the next 8 bytes are read as
						// a new header.
						if ((hdr[0] == 'I') && (hdr[1] == 'm') && (hdr[2] == 'g')){
							// The & 0xFF masks stop sign extension of bytes at or above 0x80. For
							// example, size bytes 00 00 12 34 give 4660.
							int size = ((hdr[3] & 0xFF) << 24) | ((hdr[4] & 0xFF) << 16)
										| ((hdr[5] & 0xFF) << 8) | (hdr[6] & 0xFF);
							int orientation = hdr[7];
							byte buf[] = new byte[size];
							ImageQueueItem item = new ImageQueueItem(buf, orientation);
							bytes_read = 0;
							while ((bytes != -1) && ((size - bytes_read) > 0)) {
								bytes = is.read(item.data, bytes_read, size - bytes_read);
								bytes_read += bytes;
							}
							// Only complete frames are queued. Each one posts one UI runnable that
							// shows the oldest waiting frame.
							if (bytes_read == size) {
								ImageQueue.add(item);
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if (ImageQueue.size() > 0) {
											ImageQueueItem aItem = ImageQueue.poll();
											Bitmap bm = BitmapFactory.decodeByteArray(aItem.data, 0, aItem.data.length);
											mPreviewView.setImageBitmap(bm);
												
											if (mShowAnimaton == true) {
												mClickView.setImageBitmap(bm);
												snapPictureAnimation();
												mShowAnimaton = false;
											}
											ImageQueue.remove(aItem);
											// If more than 3 frames are still waiting after one is
											// shown, the backlog is dropped so the preview keeps
											// up with the live stream.
											if (ImageQueue.size() > 3) {
												Log.e("CommTask", "Queue Length = " + ImageQueue.size());
												ImageQueue.clear();
											}
										}
									}
								});
							}
							// Cancellation is checked once per frame. cancel(true) also interrupts
							// the thread, and any exception from the stream leaves the loop
							// through the catch below.
							if (isCancelled()) {
								Log.d("CommTask", "Cancelled.");
								break;
							}
					    }
					}
				}
			} catch (Exception e) {
				Log.e("ChannelListener", "Exception: " + e.toString());
			}
			Log.e("CommTask", "end of Comm Task - Queue Length = " + ImageQueue.size());
			if (ImageQueue != null) {
				ImageQueue.clear();
			}
			// A cancelled task was replaced or its channel closed, so the channel is not its own.
			if (!isCancelled())
				closeChannel();
			return null;
		}
	}

	private void checkPeer(String peer) {
		if (mConnectedPeer != null) {
			Log.d("checkPeer", mConnectedPeer + " vs " + peer);
			if (!mConnectedPeer.equals(peer)) {
				Log.e("BroadcastReceiver", "SERIOUS Conflict: [OLD]"
						+ mConnectedPeer + " vs [NEW]" + peer);
				sendMessage(mConnectedPeer, "StopActivity");
			}
		}
	}

	private final Runnable mChannelReadyTimeout = new Runnable() {
		@Override
		public void run() {
			Log.e("mChannelReadyTimeout",
					"Timeout happened...Channel.Listener doesn't invoke.");
		}
	};

	/**
	 * Requires both a channel and a known peer. It closes the output and input streams, and
	 * setting them to null also stops any CommTask loop. It closes the channel only while the
	 * client is connected, and always drops the reference. CommTask calls it from its background
	 * thread.
	 */
	public void closeChannel() {
		Log.d("closeChannel",
				"mConnectedPeer = "
						+ ((mConnectedPeer == null) ? "null" : mConnectedPeer));
		if ((mChannel == null) || (mConnectedPeer == null)) {
			Log.e("closeChannel", "mChannel == null Or mConnectedPeer == null");
		} else {
			if (mGoogleApiClient == null) {
				Log.e("closeChannel",
						"Not Connected error - mGoogleApiClient == null");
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
				if ((mChannel != null) && (mGoogleApiClient.isConnected())) {
					mChannel.close(mGoogleApiClient);
				}
				mChannel = null;
			}
		}
	}

	@Override
	public void onEnterAmbient(Bundle ambientDetails) {
		Log.e("WearActivity", "onEnterAmbient");
		super.onEnterAmbient(ambientDetails);
		updateDisplay();
	}

	@Override
	public void onUpdateAmbient() {
		Log.e("WearActivity", "onUpdateAmbient");
		super.onUpdateAmbient();
		updateDisplay();
	}

	@Override
	public void onExitAmbient() {
		Log.e("WearActivity", "onExitAmbient");
		updateDisplay();
		super.onExitAmbient();
	}

	private void updateDisplay() {
		Log.e("WearActivity", "updateDisplay");
		// A black background in ambient mode; outside ambient mode the container's background is
		// removed.
		if (isAmbient()) {
			mContainerView.setBackgroundColor(getResources().getColor(
					android.R.color.black));
		} else {
			mContainerView.setBackground(null);
		}
	}

	/**
	 * Infers the drag direction from which page pair is scrolling and which offset is larger. Row
	 * 1, column 0 means left; row 1, column 1 means right or down; row 0, column 1 means up. It
	 * acts only when the direction changes within a drag.
	 */
	@Override
	public void onPageScrolled(int row, int col, float rowOffset,
			float colOffset, int rowOffsetPixel, int colOffsetPixel) {

		REMOCONDIRECTION temporaryDirection = mRemoconDirection;
		if ((row == 1) && (col == 0)) { // To Left
			if ((colOffset - rowOffset) > 0) {
				mRemoconDirection = REMOCONDIRECTION.LEFT;
			}
		} else if ((row == 1) && (col == 1)) { // To Right or Down
			if ((colOffset - rowOffset) > 0) {
				mRemoconDirection = REMOCONDIRECTION.RIGHT;
			} else if ((rowOffset - colOffset) > 0) {
				mRemoconDirection = REMOCONDIRECTION.DOWN;
			}
		} else if ((row == 0) && (col == 1)) {
			if ((rowOffset - colOffset) > 0) {
				mRemoconDirection = REMOCONDIRECTION.UP;
			}
		}

		if (temporaryDirection != mRemoconDirection) {
			Log.d("onPageScrolled", "Direction = " + mRemoconDirection);
			if (mDraggingStarted == true) {
				if ((mRemoconDirection == REMOCONDIRECTION.LEFT)
						|| (mRemoconDirection == REMOCONDIRECTION.RIGHT)) {
					// A left or right drag resets the step to 1, zooms once immediately, then
					// repeats every 50 ms through IncreaseDecrease until dragging stops.
					if (mZoomSupport == true) {
						mZoomDiff = 1;
						changeZoom();
						mTimeoutHandler.postDelayed(IncreaseDecrease,
							ACTION_DELAY_MILLIS);
					}
				} else if (mRemoconDirection == REMOCONDIRECTION.UP) {
					// Mode cycling is blocked while capturing. The first change is immediate, and
					// then one change follows each second while the drag is held.
					if ((mTakingVideo == false) && (mTakingPhoto == false))	{				
						bModeChanging = true;
						changeMode();
						mTimeoutHandler.postDelayed(ChangeMode, ACTION_DELAY_SECOND);
					}
				} else if (mRemoconDirection == REMOCONDIRECTION.DOWN) {
					if (mFlashSupport == true) {
						changeFlash();
						mTimeoutHandler.postDelayed(ChangeFlashMode,
								ACTION_DELAY_SECOND);
					}
				}
			} else {
				// When not dragging, a direction change only cancels pending repeats for that
				// control.
				if ((mRemoconDirection == REMOCONDIRECTION.LEFT)
						|| (mRemoconDirection == REMOCONDIRECTION.RIGHT)) {
					if (mZoomSupport == true) {
						mTimeoutHandler.removeCallbacks(IncreaseDecrease);
					}
				} else if (mRemoconDirection == REMOCONDIRECTION.UP) {
					if (mTakingVideo == false) {
						mTimeoutHandler.removeCallbacks(ChangeMode);
					}
				} else if (mRemoconDirection == REMOCONDIRECTION.DOWN) {
					if (mFlashSupport == true) {
						mTimeoutHandler.removeCallbacks(ChangeFlashMode);
					}
				}
			}
		}
	}

	@Override
	public void onPageSelected(int row, int col) {
		Log.d("PageSelected", "col = " + col + ", row = " + row);
		// Selecting any page other than the centre returns to the centre 10 ms later, so each
		// swipe acts like a button press and the pager springs back.
		if ((col != 1) || (row != 1)) {
			mTimeoutHandler.postDelayed(RestorePage, 10);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		switch (state) {
		case GridViewPager.SCROLL_STATE_DRAGGING:
			Log.d("PageScrollStateChanged", "SCROLL_STATE_DRAGGING");
			// A new gesture starts from CENTER so its first direction counts as a change in
			// onPageScrolled.
			mDraggingStarted = true;
			mRemoconDirection = REMOCONDIRECTION.CENTER;
			break;
		case GridViewPager.SCROLL_STATE_SETTLING:
			Log.d("PageScrollStateChanged", "SCROLL_STATE_SETTLING");
			// Settling ends the gesture. Mode and flash repeats are removed here, while
			// IncreaseDecrease stops itself on its next run because mDraggingStarted is false.
			mDraggingStarted = false;
			mTimeoutHandler.removeCallbacks(ChangeMode);
			mTimeoutHandler.removeCallbacks(ChangeFlashMode);
			bModeChanging = false;
			break;
		default:
			break;
		}
	}

	private Runnable RestorePage = new Runnable() {
		@Override
		public void run() {
			mGridViewPager.setCurrentItem(1, 1, true);
		}
	};

	/**
	 * Each run performs one zoom step of mZoomDiff and reschedules itself while dragging. For
	 * example, from zoom 0 to a max of 59, one immediate step plus 58 more at 50 ms take about
	 * three seconds.
	 */
	private Runnable IncreaseDecrease = new Runnable() {
		@Override
		public void run() {
			if (mDraggingStarted == true) {
				changeZoom();
				mTimeoutHandler.postDelayed(IncreaseDecrease, ACTION_DELAY_MILLIS);
			} else {
				mTimeoutHandler.removeCallbacks(IncreaseDecrease);
				mZoomDiff = 1;
			}
		}
	};

	/**
	 * Cycles the flash once per second for as long as the down drag is held.
	 */
	private Runnable ChangeFlashMode = new Runnable() {
		@Override
		public void run() {
			Log.e("ChangeFlashMode", "called");
			if (mDraggingStarted == true) {
				changeFlash();
				mTimeoutHandler.postDelayed(ChangeFlashMode, ACTION_DELAY_SECOND);
			}
		}
	};

	/**
	 * Cycles the camera mode once per second while dragging. bModeChanging is cleared only once a
	 * run finds the drag over.
	 */
	private Runnable ChangeMode = new Runnable() {
		@Override
		public void run() {
			Log.d("ChangeMode", "ChangeMode called...");
			if (mDraggingStarted == true) {
				changeMode();
				mTimeoutHandler.postDelayed(ChangeMode, ACTION_DELAY_SECOND);
			} else {				
				bModeChanging = false;								
			}	
		}
	};
	
	/**
	 * LEFT raises the zoom and RIGHT lowers it, within 0 to mMaxZoom. For example, going from 58
	 * with a max of 59 gives 59, refreshes fragment 3 and sends it. An overshoot is clamped and
	 * returns without sending. Already at a bound, or with any other direction, the step is
	 * skipped and the current value is still sent.
	 */
	private void changeZoom() {
		if (mRemoconDirection == REMOCONDIRECTION.LEFT) {
			if (mCurrentZoom < mMaxZoom) {
				mCurrentZoom += mZoomDiff;
				if (mCurrentZoom <= mMaxZoom) {
					if (mFragments[3] != null) {
						ImageFragment fragment = (ImageFragment) mFragments[3];
						fragment.changeValue();
					}
				} else {
					mCurrentZoom = mMaxZoom;
					return;
				}
			}
		} else if (mRemoconDirection == REMOCONDIRECTION.RIGHT) {
			if (mCurrentZoom > 0) {
				mCurrentZoom -= mZoomDiff;
				if (mCurrentZoom >= 0) {
					if (mFragments[5] != null) {
						ImageFragment fragment = (ImageFragment) mFragments[5];
						fragment.changeValue();
					}
				} else {
					mCurrentZoom = 0;
					return;
				}
			}
		}
		// Position 4 is updated before serializing, because sendParameters sends the whole array.
		mPeerCameraParameter[4] = String.valueOf(mCurrentZoom);
		sendParameters();
	}

	/**
	 * Advances fragment 7 to its next image and maps its id to a flash string: 0 auto, 1 torch, 2
	 * off, anything else "N/A". It sends only when the value differs from position 1. Nothing
	 * happens when fragment 7 is null.
	 */
	private void changeFlash() {
		String flashValue;
		ImageFragment flashFragment = (ImageFragment) mFragments[7];
		if (flashFragment != null) {
			Log.d("changeFlash", "mFlashSupport = " + mFlashSupport);
			Log.d("changeFlash", "BEFORE: current = " + flashFragment.getCurrentId());
			if (mFlashSupport == true) {				
				flashFragment.changeImage();
				Log.d("changeFlash", "AFTER: current = " + flashFragment.getCurrentId());
				switch (flashFragment.getCurrentId()) {
				case 0:
					flashValue = "auto";
					break;
				case 1:
					flashValue = "torch";
					break;				
				case 2:
					flashValue = "off";
					break;				
				default:
					flashValue = "N/A";
					break;
				}
			} else {
				flashValue = "N/A";
			}
			if (mPeerCameraParameter[1].equals(flashValue) == false) {
				mPeerCameraParameter[1] = flashValue;
				sendParameters();
			}
		}
	}

	/**
	 * Advances fragment 1 and maps its id to facing and capture mode: 0 back photo, 1 back video,
	 * 2 front photo, 3 front video. Any other id keeps the back photo defaults. It sends only when
	 * position 0 or 7 changes.
	 */
	private void changeMode() {
		String CameraName = "facing back";
		String CameraMode = "photo";
		
		ImageFragment modeFragment = (ImageFragment) mFragments[1];
		if (modeFragment != null) {			
			modeFragment.changeImage();	
			mCameraMode = modeFragment.getCurrentId();
			if (mCameraMode == 0) {
				CameraName = "facing back";	
				CameraMode = "photo";		
			} 
			else if (mCameraMode == 1) {
				CameraName = "facing back";
				CameraMode = "video";
			}
			else if (mCameraMode == 2) {
				CameraName = "facing front";	
				CameraMode = "photo";		
			} 
			else if (mCameraMode == 3) {
				CameraName = "facing front";
				CameraMode = "video";
			}
			if ((mPeerCameraParameter[7].equals(CameraMode) == false)
				|| (mPeerCameraParameter[0].equals(CameraName) == false)) 
			{
				mPeerCameraParameter[0] = CameraName;
				mPeerCameraParameter[7] = CameraMode;
				
				sendParameters();	
			}			
		}
	}
	
	public void sendParameters() {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(baos);
		// writeUTF writes a 2-byte length and then the modified UTF-8 bytes. For example, "auto"
		// takes 6 bytes. GotParameters in the receiver decodes the same layout.
		for (String element : mPeerCameraParameter) {
			try {
				out.writeUTF(element);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (mConnectedPeer != null) {
			// Uses a separate message path from the plain command messages, and is skipped when no
			// peer is known.
			Wearable.MessageApi.sendMessage(mGoogleApiClient, mConnectedPeer, "/WatchCameraRemocon/Parameters", baos.toByteArray());
		} else {
			Log.e("sendParameters", "mconnectedPeer == null");
		}
	}
	
	/**
	 * A non-zero value shows a white countdown and marks a photo in progress, which blocks tap and
	 * shake clicks and long-press dismissal. A value of 0 hides the timer and clears the flag.
	 */
	public void updateShutterTime(int shutter) {
		Log.d("updateShutter", "shutter = " + shutter);		
		if (mTextTimer != null) {
			
			if (shutter != 0) {
				mTakingPhoto = true;
				if (mTextTimer.getVisibility() != View.VISIBLE) {
					mTextTimer.setVisibility(View.VISIBLE);
				}
				mTextTimer.setTextColor(Color.WHITE);
				mTextTimer.setText(String.valueOf(shutter));
				mTextTimer.invalidate();				
			} else {
				mTakingPhoto = false;
				if (mTextTimer.getVisibility() != View.GONE) {
					mTextTimer.setVisibility(View.GONE);
				}
			}
		}
	}
	/**
	 * A value of -1 ends recording and hides the timer. Any other value marks video in progress
	 * and shows red minutes and seconds; for example, 125 is shown as "2:05".
	 */
	public void updateRecordTime(int recordTime) {
		Log.d("updateRecordTime", "record = " + recordTime);
		if (mTextTimer != null) {
			if (recordTime != -1) {
				mTakingVideo = true;
				if (mTextTimer != null) {
					if (mTextTimer.getVisibility() != View.VISIBLE) {
						mTextTimer.setVisibility(View.VISIBLE);
					}
					mTextTimer.setTextColor(Color.RED);
					mTextTimer.setText(String.valueOf(recordTime/60) + ":" + String.format("%02d", recordTime%60));
					mTextTimer.invalidate();
				}
			} else {
				mTakingVideo = false;
				if ((mTextTimer != null) && (mTextTimer.getVisibility() != View.GONE)) {
					mTextTimer.setVisibility(View.GONE);
				}
			}
		}
	}
	
	/**
	 * Rotates the snapshot copy 90 degrees over 500 ms and keeps it at the end pose. The pivot, in
	 * the view's own coordinates, is its position plus its size, which is the bottom-right corner
	 * when the view sits at the parent origin.
	 */
	public void snapPictureAnimation() {
		RotateAnimation rotation = new RotateAnimation(0, 90, 
				mClickView.getX() + mClickView.getWidth(), 
				mClickView.getY() + mClickView.getHeight());
		
        LinearInterpolator lin = new LinearInterpolator();
        rotation.setInterpolator(lin);

        rotation.setFillEnabled(true);
        rotation.setFillAfter(true);

        rotation.setRepeatCount(0);
        rotation.setDuration(500);
        mClickView.startAnimation(rotation);
	}
}
