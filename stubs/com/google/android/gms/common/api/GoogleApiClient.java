// Stand-in for Google Play services' GoogleApiClient, used because no registry serves Play services.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * A client of the in-process data layer. connect() finishes on the main thread, where the
 * connection callbacks run; blockingConnect() connects at once on the calling thread.
 */
public class GoogleApiClient {
    private static final int DISCONNECTED = 0;
    private static final int CONNECTING = 1;
    private static final int CONNECTED = 2;

    private final Context mContext;
    private final List<ConnectionCallbacks> mCallbacks;
    private int mState = DISCONNECTED;

    private GoogleApiClient(Builder builder) {
        mContext = builder.mContext;
        mCallbacks = new ArrayList<>(builder.mCallbacks);
    }

    /**
     * The context that built this client; the data layer takes the client's node from it.
     */
    public Context getContext() {
        return mContext;
    }

    public void connect() {
        synchronized (this) {
            if (mState != DISCONNECTED) {
                return;
            }
            mState = CONNECTING;
        }
        postConnected(CONNECTING);
    }

    public ConnectionResult blockingConnect(long timeout, TimeUnit unit) {
        synchronized (this) {
            if (mState != CONNECTED) {
                mState = CONNECTED;
                postConnected(CONNECTED);
            }
        }
        return new ConnectionResult(0);
    }

    public synchronized void disconnect() {
        mState = DISCONNECTED;
    }

    public synchronized boolean isConnected() {
        return mState == CONNECTED;
    }

    public synchronized boolean isConnecting() {
        return mState == CONNECTING;
    }

    /**
     * Runs onConnected on the main thread, unless the client left the given state meanwhile
     * (disconnected, or connected by another call that reports it itself).
     */
    private void postConnected(final int fromState) {
        new Handler(Looper.getMainLooper()).post(() -> {
            synchronized (this) {
                if (mState != fromState) {
                    return;
                }
                mState = CONNECTED;
            }
            for (ConnectionCallbacks callbacks : mCallbacks) {
                callbacks.onConnected(null);
            }
        });
    }

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        private final Context mContext;
        private final List<ConnectionCallbacks> mCallbacks = new ArrayList<>();
        private final List<Api> mApis = new ArrayList<>();

        public Builder(Context context) {
            mContext = context;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            mCallbacks.add(callbacks);
            return this;
        }

        /**
         * Connecting never fails here, so the listener is never called.
         */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        public Builder addApi(Api api) {
            mApis.add(api);
            return this;
        }

        public GoogleApiClient build() {
            if (mApis.isEmpty()) {
                throw new IllegalStateException("addApi() must add at least one API");
            }
            return new GoogleApiClient(this);
        }
    }
}
