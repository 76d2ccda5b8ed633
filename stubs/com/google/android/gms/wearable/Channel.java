// Stand-in for Google Play services' Wearable Channel, used because no registry serves Play services.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.Objects;

/**
 * One end of a two-way byte channel between two nodes. What one end writes, the other end reads.
 * Writes never block; reads block until data comes, and return -1 once the other end's output or
 * the whole channel is closed. Closing an input stream wakes a reader blocked on it.
 */
public final class Channel {
    /**
     * Unlike the real Channel, which is an interface that extends Parcelable, this is a final
     * class whose ends cannot be parceled or handed to another process; an end only exists as one
     * of the two Channel objects of a Link in this process.
     */
    private final Link mLink;
    private final int mSide;

    Channel(Link link, int side) {
        mLink = link;
        mSide = side;
    }

    public String getPath() {
        return mLink.path;
    }

    /**
     * The node at the other end.
     */
    public String getNodeId() {
        return mLink.nodes[1 - mSide];
    }

    public PendingResult<GetInputStreamResult> getInputStream(GoogleApiClient client) {
        final Status status = DataLayer.channelStatus(client, mLink);
        // Both ends use the same in-memory Pipe objects, so the returned stream is shared directly
        // with the other end's calls and no bytes leave the process, whereas the real channel
        // carries data between separate devices.
        final InputStream in = status.isSuccess() ? mLink.pipes[1 - mSide].in : null;
        return new PendingResult<GetInputStreamResult>(new InputResult(status, in));
    }

    public PendingResult<GetOutputStreamResult> getOutputStream(GoogleApiClient client) {
        final Status status = DataLayer.channelStatus(client, mLink);
        final OutputStream out = status.isSuccess() ? mLink.pipes[mSide].out : null;
        return new PendingResult<GetOutputStreamResult>(new OutputResult(status, out));
    }

    /**
     * Ends both directions and tells the channel listeners of both nodes.
     */
    public PendingResult<Status> close(GoogleApiClient client) {
        return new PendingResult<Status>(DataLayer.closeChannel(client, mLink));
    }

    public interface GetInputStreamResult extends Result {
        InputStream getInputStream();
    }

    public interface GetOutputStreamResult extends Result {
        OutputStream getOutputStream();
    }

    private record InputResult(Status getStatus, InputStream getInputStream)
            implements GetInputStreamResult {
    }

    private record OutputResult(Status getStatus, OutputStream getOutputStream)
            implements GetOutputStreamResult {
    }

    /**
     * The channel itself: side 0 is the opener, side 1 the target; pipes[i] carries what side i
     * writes. closed is guarded by DataLayer's lock.
     */
    static final class Link {
        final String path;
        final String[] nodes;
        final Pipe[] pipes = {new Pipe(), new Pipe()};
        final Channel[] ends = {new Channel(this, 0), new Channel(this, 1)};
        boolean closed;

        Link(String path, String openerNode, String targetNode) {
            this.path = path;
            this.nodes = new String[] {openerNode, targetNode};
        }

        void endStreams() {
            pipes[0].closeWriter();
            pipes[1].closeWriter();
        }
    }

    /**
     * An unbounded byte buffer with one writing and one reading stream.
     */
    static final class Pipe {
        private byte[] mBuffer = new byte[8192];
        private int mStart;
        private int mEnd;
        private boolean mWriterClosed;
        private boolean mReaderClosed;

        final InputStream in = new InputStream() {
            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                return Pipe.this.read(b, off, len);
            }

            @Override
            public int available() throws IOException {
                return Pipe.this.available();
            }

            @Override
            public void close() {
                closeReader();
            }
        };

        final OutputStream out = new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[] {(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                Pipe.this.write(b, off, len);
            }

            @Override
            public void close() {
                closeWriter();
            }
        };

        synchronized int read(byte[] b, int off, int len) throws IOException {
            Objects.checkFromIndexSize(off, len, b.length);
            while (mStart == mEnd && !mWriterClosed && !mReaderClosed && len > 0) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new InterruptedIOException("Channel read interrupted");
                }
            }
            if (mReaderClosed) {
                throw new IOException("Stream closed");
            }
            if (len == 0) {
                return 0;
            }
            if (mStart == mEnd) {
                return -1;
            }
            int n = Math.min(len, mEnd - mStart);
            System.arraycopy(mBuffer, mStart, b, off, n);
            mStart += n;
            return n;
        }

        synchronized void write(byte[] b, int off, int len) throws IOException {
            Objects.checkFromIndexSize(off, len, b.length);
            if (mWriterClosed || mReaderClosed) {
                throw new IOException("Channel closed");
            }
            if (mEnd + len > mBuffer.length) {
                int size = mEnd - mStart;
                byte[] buffer = mBuffer;
                if (size + len > mBuffer.length) {
                    buffer = new byte[Math.max(mBuffer.length * 2, size + len)];
                }
                System.arraycopy(mBuffer, mStart, buffer, 0, size);
                mBuffer = buffer;
                mStart = 0;
                mEnd = size;
            }
            System.arraycopy(b, off, mBuffer, mEnd, len);
            mEnd += len;
            notifyAll();
        }

        synchronized int available() throws IOException {
            if (mReaderClosed) {
                throw new IOException("Stream closed");
            }
            return mEnd - mStart;
        }

        synchronized void closeReader() {
            mReaderClosed = true;
            mBuffer = new byte[0];
            mStart = 0;
            mEnd = 0;
            notifyAll();
        }

        synchronized void closeWriter() {
            mWriterClosed = true;
            notifyAll();
        }
    }
}
