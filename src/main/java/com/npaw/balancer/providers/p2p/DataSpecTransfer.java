package com.npaw.balancer.providers.p2p;

import com.npaw.balancer.models.p2p.DataSourceId;
import com.npaw.balancer.utils.extensions.Log;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.ResponseBody;

import okio.BufferedSink;
import okio.Okio;
import okio.Pipe;

public class DataSpecTransfer {

    private final Pipe pipe;
    private final BufferedSink sink;

    private final DataSourceId dataSourceId;

    private Integer incomingSize;
    private int receivedBytes;
    private final Object sizeWaiter;

    private final AtomicBoolean prepared;
    private final AtomicBoolean cancelled;

    public DataSpecTransfer(DataSourceId dataSourceId) {
        // With an 8 KiB pipe, writes from receive block once the buffer is full, until the
        // response body reads from it.
        this.pipe = new Pipe(8L * 1024L);
        this.sink = Okio.buffer(pipe.sink());

        this.prepared = new AtomicBoolean(false);
        this.cancelled = new AtomicBoolean(false);

        Log.getBalancer().debug("P2P: Creating transfer for id " + dataSourceId);
        this.dataSourceId = dataSourceId;
        this.sizeWaiter = new Object();
    }

    public void prepare(int contentLength, String streamIdDebugLabel) {
        Log.getBalancer().debug("P2P: Preparing transfer for id " + dataSourceId + " / spec " + streamIdDebugLabel);

        // Set before prepared flips, so receive never compares against a missing size.
        incomingSize = contentLength;
        prepared.set(true);
        synchronized (sizeWaiter) {
            sizeWaiter.notify();
        }

        Log.getBalancer().debug("P2P: Prepared transfer for id " + dataSourceId + " / spec " + streamIdDebugLabel);
    }

    public void receive(byte[] bytes) {
        try {
            // Bytes that arrive before prepare, or after close, are dropped.
            if (!prepared.get()) {
                return;
            }
            try {
                sink.write(bytes);
                receivedBytes += bytes.length;
            }
            catch (IOException e) {
                Log.getBalancer().error("P2P: DataSpecTransfer receive|write err: " + e);
            }
            if (receivedBytes != incomingSize) {
                return;
            }

            // Closing the sink at exactly the expected length is what gives the reader end of
            // stream.
            receivedBytes = 0;

            try {
                if (sink.isOpen()) {
                    sink.flush();
                    sink.close();
                }
            }
            catch (IOException e) {
                Log.getBalancer().error("P2P: DataSpecTransfer receive|close err: " + e);
            }
        }
        catch (Exception e) {
            Log.getBalancer().error("P2P: DataSpecTransfer receive err: " + e);
        }
    }

    /**
     * Returns null until prepare. After cancel the size is 0, so the body is empty.
     */
    public ResponseBody getResponseBodyOrNull() {
        if (incomingSize != null) {
            return ResponseBody.create(Okio.buffer(pipe.source()), null, incomingSize);
        }
        else {
            return null;
        }
    }

    /**
     * Blocking
     *
     * @return Incoming size in bytes, once prepared or cancelled
     */
    public int getIncomingSizeBlocking(String streamIdDebugLabel) {
        // A size of 0 counts as not ready. The loop re-checks after every wake, and interrupts are
        // ignored, so only prepare or cancel ends the wait. The check holds the lock that they
        // notify under, so a notify between the check and the wait is not lost.
        synchronized (sizeWaiter) {
            while ((incomingSize == null || incomingSize == 0) && !cancelled.get()) {
                try {
                    Log.getBalancer().debug("P2P: Locked incoming size " + streamIdDebugLabel);
                    sizeWaiter.wait(); // Waits for prepare or cancel to notify
                }
                catch (InterruptedException ignored) {
                }
            }
        }
        Log.getBalancer().debug("P2P: Unlocked incoming size because of cancelling? " + cancelled + " - " + dataSourceId + " / " + streamIdDebugLabel);
        // A cancel before any prepare leaves no size yet: nothing comes, as after a cancel
        return incomingSize != null ? incomingSize : 0;
    }


    /**
     * @return Likely received size in bytes
     */
    public long cancel(String streamIdDebugLabel, String reason) {
        Log.getBalancer().debug("P2P: Cancelling transfer for id " + dataSourceId + " / spec " + streamIdDebugLabel +
                " (" + reason + ")");

        // Captured before the counters are reset below.
        long bytesRx = receivedBytes;
        cancelled.set(true);
        synchronized (sizeWaiter) {
            // We do this just in case getIncomingSizeBlocking is waiting for it.
            // Otherwise it will wait forever after cancelling.
            Log.getBalancer().debug("P2P: Trying to notify incoming size " + streamIdDebugLabel);
            sizeWaiter.notify();
        }
        close(streamIdDebugLabel, true);
        receivedBytes = 0;
        incomingSize = 0;

        return bytesRx;
    }

    /**
     * Clears cancelled so the next getIncomingSizeBlocking waits again instead of returning at
     * once.
     */
    public void resetIncomingSize() {
        cancelled.set(false);
        incomingSize = 0;
    }

    public void close(String streamIdDebugLabel, boolean cancelScenario) {
        // Cleared first so receive drops any bytes that arrive while the sink is closing.
        prepared.set(false);
        Log.getBalancer().debug("P2P: Closing transfer for id " + dataSourceId + " / spec " + streamIdDebugLabel + " / cancelled " + cancelScenario);
        try {
            if (sink.isOpen()) {
                sink.flush();
                sink.close();
            }
        }
        catch (Exception e) {
            Log.getBalancer().error(String.valueOf(e));
        }
    }
}
