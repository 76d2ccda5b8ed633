// Stand-in for Google Play services' common.api Status, used because no registry serves Play services.
package com.google.android.gms.common.api;

/**
 * Status code 0 is success; any other code is a failure described by the message.
 */
public final class Status implements Result {
    private final int mStatusCode;
    private final String mStatusMessage;

    public Status(int statusCode, String statusMessage) {
        mStatusCode = statusCode;
        mStatusMessage = statusMessage;
    }

    public boolean isSuccess() {
        return mStatusCode == 0;
    }

    public String getStatusMessage() {
        return mStatusMessage;
    }

    @Override
    public Status getStatus() {
        return this;
    }

    @Override
    public String toString() {
        return "Status{statusCode=" + mStatusCode + ", statusMessage=" + mStatusMessage + "}";
    }
}
