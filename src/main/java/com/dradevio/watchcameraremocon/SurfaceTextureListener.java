/*
 * Runs the phone camera through the old android.hardware.Camera API for a TextureView: it opens
 * the camera when the texture appears, closes it when the texture goes, and passes each new frame
 * on to MainActivity.updatePreview. Every open goes through openCamera, which closes the previous
 * camera, starts preview on the texture and builds a fresh settings array in refreshParameters.
 * closeCamera stops any recording and copies the timer and mode slots out of the old array, so the
 * next array starts with them. A photo runs takePicture and then mJpegCallback, which saves and
 * shows the JPEG and restarts preview. A video unlocks the camera to a MediaRecorder until
 * releaseRecorder locks it again. The public flags picturing and recording mark a capture in
 * progress.
 */
package com.dradevio.watchcameraremocon;

import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.media.MediaRecorder;
import android.os.Environment;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Phone camera behind the TextureView of MainActivity: preview, settings, photos and videos.
 * Settings are kept as MainActivity.MAX_PARAMETERS strings in the order the watch exchanges them:
 * 0 facing, 1 flash, 2 white balance, 3 colour effect, 4 zoom, 5 max zoom, 6 timer seconds, 7
 * "photo" or "video". "N/A" marks a setting the open camera does not have.
 */
public class SurfaceTextureListener implements TextureView.SurfaceTextureListener {
    private static final String LOG_TAG = "SurfaceTextureListener";
    private static final String NOT_AVAILABLE = "N/A";

    /**
     * Set just before takePicture. Cleared by mJpegCallback, by a takePicture failure and by
     * closeCamera.
     */
    public boolean picturing = false;
    /**
     * True only between a startRecord that reached MediaRecorder.start and the next stopRecord.
     */
    public boolean recording = false;

    private final MainActivity mActivity;
    private SurfaceTexture mSurfaceTexture = null;
    /**
     * Null while no camera is open, including after Camera.open failed.
     */
    private Camera mCamera = null;
    /**
     * -1 until the first open. After that it holds the last id asked for, even when opening that
     * id failed.
     */
    private int mCameraId = -1;

    /**
     * Replaced by a fresh array each time a camera opens, so a caller still holding the previous
     * one can tell that the camera changed. Null while no camera is open.
     */
    private String[] mParameters = null;
    /**
     * mTimer and mMode hold slots 6 and 7 while no camera is open, so a camera switch keeps them.
     */
    private String mTimer = "0";
    private String mMode = "photo";

    /**
     * These three are non-null only during a recording or a start attempt. releaseRecorder clears
     * the recorder and the surface.
     */
    private MediaRecorder mMediaRecorder = null;
    private Surface mRecorderSurface = null;
    private File mVideoFile = null;

    public SurfaceTextureListener(MainActivity activity) {
        mActivity = activity;
    }

    /**
     * The first time, the back camera is opened (or camera 0 when there is none). Later, the
     * camera last chosen is opened again, so it still matches MainActivity's face button.
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        Log.d(LOG_TAG, "onSurfaceTextureAvailable [" + width + " x " + height + "]");
        mSurfaceTexture = surface;
        // A negative id means no camera was ever chosen. Any later call reopens the one last
        // chosen.
        int id = mCameraId;
        if (id < 0) {
            id = findBackCamera();
        }
        // findBackCamera returns -1 only when the device reports zero cameras.
        if (id < 0) {
            Log.e(LOG_TAG, "No camera");
            return;
        }
        openCamera(id);
    }

    /**
     * A new size is ignored; the camera keeps the preview size it opened with.
     */
    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        Log.d(LOG_TAG, "onSurfaceTextureDestroyed");
        // closeCamera also stops any recording before the camera is released.
        closeCamera();
        // Cleared so that a later changeCamera opens the camera without binding preview to a
        // texture that is gone.
        mSurfaceTexture = null;
        // Returning true tells the TextureView it may release the texture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        // Called for every new preview frame; MainActivity decides what to do with it.
        mActivity.updatePreview();
    }

    /**
     * The array itself, not a copy: slots 6 and 7 written into it are kept.
     */
    public String[] getCurrentParameters() {
        return mParameters;
    }

    /**
     * Applies slots 1 to 4 to the open camera and stores what the camera then reports. Slots 6 and
     * 7 are only stored. Without an open camera only slots 6 and 7 are kept.
     */
    public void setParameters(int index, String value) {
        // Timer and mode never touch the camera, so they are stored even while no camera is open.
        if (index == 6 || index == 7) {
            if (index == 6) {
                mTimer = value;
            } else {
                mMode = value;
            }
            // With no camera the array is null. The value still lives in mTimer or mMode, and
            // refreshParameters copies it into the next array.
            if (mParameters != null) {
                mParameters[index] = value;
            }
            return;
        }
        // Slot 0 changes only through changeCamera, and slot 5 is read-only, so both are ignored
        // here, as is a null value.
        if (mCamera == null || value == null || index < 1 || index > 4) {
            return;
        }
        // The catch covers a value the camera rejects in setParameters and a zoom string that
        // Integer.parseInt cannot read (NumberFormatException is a RuntimeException). In either
        // case the slot keeps its old value.
        try {
            Camera.Parameters params = mCamera.getParameters();
            switch (index) {
                case 1:
                    params.setFlashMode(value);
                    break;
                case 2:
                    params.setWhiteBalance(value);
                    break;
                case 3:
                    params.setColorEffect(value);
                    break;
                case 4:
                    params.setZoom(Integer.parseInt(value));
                    break;
            }
            mCamera.setParameters(params);
            // The slot is read back from the camera rather than set to value, so it holds what the
            // camera now reports, which can be "N/A".
            if (mParameters != null) {
                mParameters[index] = readParameter(mCamera.getParameters(), index);
            }
        } catch (RuntimeException e) {
            Log.e(LOG_TAG, "setParameters [" + index + "] = " + value + " : " + e);
        }
    }

    public void changeCamera(int id) {
        Log.d(LOG_TAG, "changeCamera : " + mCameraId + " ---> " + id);
        // openCamera closes the current camera first, so a recording in progress is stopped.
        openCamera(id);
    }

    public void advanceCamera() {
        // Cycles through the ids. With two cameras, id 1 goes to (1 + 1) % 2 = 0, and -1 (never
        // opened) goes to 0. With one camera nothing changes.
        int count = Camera.getNumberOfCameras();
        if (count > 1) {
            changeCamera((mCameraId + 1) % count);
        }
    }

    /**
     * The JPEG arrives in mJpegCallback, which clears picturing.
     */
    public void runClickPhoto() {
        // Without a camera, failure is reported at once and picturing stays false.
        if (mCamera == null) {
            Log.e(LOG_TAG, "runClickPhoto : no camera");
            mActivity.setPhotoStatus(false);
            return;
        }
        // Set before the call because the JPEG callback can run before takePicture returns, as the
        // test camera's does.
        picturing = true;
        try {
            // Only the JPEG callback is given; no shutter sound hook and no raw data.
            mCamera.takePicture(null, null, mJpegCallback);
        } catch (RuntimeException e) {
            Log.e(LOG_TAG, "takePicture : " + e);
            picturing = false;
            mActivity.setPhotoStatus(false);
        }
    }

    private final Camera.PictureCallback mJpegCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            // The bitmap is shown whenever there is data, even if saving failed; the status
            // reports only the save.
            boolean saved = savePicture(data);
            if (data != null && data.length > 0) {
                mActivity.snapPictureAnimation(BitmapFactory.decodeByteArray(data, 0, data.length));
            }
            mActivity.setPhotoStatus(saved);
            // The camera stops preview to take a picture, so preview is restarted unless the
            // camera was closed in the meantime.
            if (mCamera != null) {
                mCamera.startPreview();
            }
            picturing = false;
        }
    };

    /**
     * On failure the recorder is released and the camera locked again; the caller reports it.
     */
    public boolean startRecord() {
        if (mCamera == null) {
            Log.e(LOG_TAG, "startRecord : no camera");
            return false;
        }
        // A second start while recording returns true and keeps the current file.
        if (recording) {
            return true;
        }
        try {
            // The video is recorded at the current preview size. When that size is null, the
            // recorder keeps its own default size.
            Camera.Size previewSize = mCamera.getParameters().getPreviewSize();
            mVideoFile = getOutputFile(Environment.DIRECTORY_MOVIES, ".mp4");
            // Nothing is unlocked yet at this point, so there is nothing to undo.
            if (mVideoFile == null) {
                return false;
            }
            mMediaRecorder = new MediaRecorder();
            // Unlocking hands the camera to the recorder; releaseRecorder locks it back.
            mCamera.unlock();
            mMediaRecorder.setCamera(mCamera);
            // MediaRecorder needs this order: sources, then output format, then encoders and size,
            // then the output file, then prepare. Otherwise a step throws IllegalStateException,
            // which the catch below handles.
            mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            if (previewSize != null) {
                mMediaRecorder.setVideoSize(previewSize.width, previewSize.height);
            }
            mMediaRecorder.setOutputFile(mVideoFile.getPath());
            // The surface comes from MainActivity and is released in releaseRecorder.
            mRecorderSurface = mActivity.getSurface();
            mMediaRecorder.setPreviewDisplay(mRecorderSurface);
            mMediaRecorder.prepare();
            mMediaRecorder.start();
        } catch (IOException | RuntimeException e) {
            Log.e(LOG_TAG, "startRecord : " + e);
            releaseRecorder();
            if (mVideoFile != null) {
                mVideoFile.delete();
                mVideoFile = null;
            }
            return false;
        }
        Log.d(LOG_TAG, "Recording to " + mVideoFile);
        // The flag is set only after start succeeded.
        recording = true;
        return true;
    }

    public void stopRecord() {
        // Without a recorder only the cleanup below runs.
        if (mMediaRecorder != null) {
            try {
                mMediaRecorder.stop();
            } catch (RuntimeException e) {
                // stop() throws when no frame was recorded, and the file is then unusable.
                Log.e(LOG_TAG, "stopRecord : " + e);
                if (mVideoFile != null) {
                    mVideoFile.delete();
                }
            }
        }
        // Releases the recorder and surface and locks the camera before preview restarts.
        releaseRecorder();
        mVideoFile = null;
        recording = false;
        // Preview is restarted after a recording ends.
        if (mCamera != null) {
            mCamera.startPreview();
        }
    }

    private void releaseRecorder() {
        if (mMediaRecorder != null) {
            // reset comes before release, which frees the recorder's native resources.
            mMediaRecorder.reset();
            mMediaRecorder.release();
            mMediaRecorder = null;
        }
        if (mRecorderSurface != null) {
            mRecorderSurface.release();
            mRecorderSurface = null;
        }
        // Runs after both a finished recording and a failed start, so the camera is back with this
        // app.
        if (mCamera != null) {
            mCamera.lock();
        }
    }

    /**
     * Returns the first back-facing id. Otherwise it returns 0 when any camera exists, and -1 when
     * there are none.
     */
    private int findBackCamera() {
        int count = Camera.getNumberOfCameras();
        CameraInfo info = new CameraInfo();
        for (int id = 0; id < count; id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == CameraInfo.CAMERA_FACING_BACK) {
                return id;
            }
        }
        return count > 0 ? 0 : -1;
    }

    /**
     * Closes any open camera first. The camera id is remembered even if opening fails.
     */
    private void openCamera(int id) {
        // closeCamera runs before the id changes, so the closed camera's timer and mode are saved
        // first.
        closeCamera();
        // Stored before the open attempt, so a failed open is retried with the same id on the next
        // onSurfaceTextureAvailable.
        mCameraId = id;
        try {
            mCamera = Camera.open(id);
        } catch (RuntimeException e) {
            Log.e(LOG_TAG, "Camera.open(" + id + ") : " + e);
            // mParameters was cleared by closeCamera, so getCurrentParameters now returns null.
            mCamera = null;
            return;
        }
        // Without a texture the camera opens without preview. onSurfaceTextureAvailable will
        // reopen it when the texture arrives.
        if (mSurfaceTexture != null) {
            try {
                mCamera.setPreviewTexture(mSurfaceTexture);
                mCamera.startPreview();
            } catch (IOException | RuntimeException e) {
                // A preview failure still leaves the camera open and its settings read.
                Log.e(LOG_TAG, "startPreview : " + e);
            }
        }
        refreshParameters();
    }

    private void closeCamera() {
        // Any recording is stopped before the camera is released. stopRecord restarts preview,
        // which is then stopped just below.
        if (recording) {
            stopRecord();
        }
        // Cleared because a JPEG callback for the old camera is no longer expected to matter.
        picturing = false;
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
        // Slots 6 and 7 may have been set on the old array through setParameters or
        // getCurrentParameters, so they are copied out before it is dropped.
        if (mParameters != null) {
            mTimer = mParameters[6];
            mMode = mParameters[7];
            mParameters = null;
        }
    }

    private void refreshParameters() {
        String[] parameters = new String[MainActivity.MAX_PARAMETERS];
        // Slot 0 is "N/A" with a single camera, since there is nothing to switch to.
        if (Camera.getNumberOfCameras() > 1) {
            CameraInfo info = new CameraInfo();
            Camera.getCameraInfo(mCameraId, info);
            parameters[0] = info.facing == CameraInfo.CAMERA_FACING_FRONT ? "facing front" : "facing back";
        } else {
            parameters[0] = NOT_AVAILABLE;
        }
        Camera.Parameters params = mCamera.getParameters();
        // Slots 1 to 5 are all read from one Parameters snapshot.
        for (int i = 1; i <= 5; i++) {
            parameters[i] = readParameter(params, i);
        }
        parameters[6] = mTimer;
        parameters[7] = mMode;
        // Assigned last, as a new array, so callers see either the old array or a complete new
        // one.
        mParameters = parameters;
    }

    /**
     * Maps slot numbers 1 to 5 to camera getters; any other index gives "N/A".
     */
    private static String readParameter(Camera.Parameters params, int index) {
        String value = null;
        switch (index) {
            case 1:
                value = params.getFlashMode();
                break;
            case 2:
                value = params.getWhiteBalance();
                break;
            case 3:
                value = params.getColorEffect();
                break;
            case 4:
                // Zoom and max zoom are "N/A" unless zoom is supported. A null getter result, such
                // as getFlashMode on a camera without flash, also becomes "N/A".
                if (params.isZoomSupported()) {
                    value = String.valueOf(params.getZoom());
                }
                break;
            case 5:
                if (params.isZoomSupported()) {
                    value = String.valueOf(params.getMaxZoom());
                }
                break;
        }
        return value == null ? NOT_AVAILABLE : value;
    }

    private boolean savePicture(byte[] data) {
        // An empty or missing JPEG is reported as not saved, without creating a file.
        if (data == null || data.length == 0) {
            Log.e(LOG_TAG, "savePicture : no data");
            return false;
        }
        File file = getOutputFile(Environment.DIRECTORY_PICTURES, ".jpg");
        if (file == null) {
            return false;
        }
        // try-with-resources closes the stream on both success and failure.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        } catch (IOException e) {
            Log.e(LOG_TAG, "savePicture : " + e);
            // A failed write can leave a partial file behind under the timestamp name.
            return false;
        }
        Log.d(LOG_TAG, "Picture saved to " + file);
        return true;
    }

    /**
     * A file named yyyyMMdd_HHmmss plus the extension in the given public directory, or null when
     * the directory cannot be made.
     */
    private static File getOutputFile(String type, String extension) {
        File storageDir = Environment.getExternalStoragePublicDirectory(type);
        // Fails only when the directory is missing and cannot be created.
        if (!storageDir.exists() && !storageDir.mkdirs()) {
            Log.e(LOG_TAG, "Cannot make " + storageDir);
            return null;
        }
        // Locale.US keeps the digits ASCII on every device. Two calls within the same second
        // return the same path.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
        return new File(storageDir, sdf.format(new Date()) + extension);
    }
}
