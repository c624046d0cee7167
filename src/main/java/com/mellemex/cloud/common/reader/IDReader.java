/*
 * Runs one ID card read at a time on a ReadIDCardThread. startReadCard builds the thread from the
 * stored link and server settings, and the thread reports back through the
 * ReadIDCardThreadListener callbacks. Those callbacks clear the thread reference and forward the
 * result to IDReaderListener. Settings changed during a read only apply to the next one. The lock
 * and condition let destroy() wait for a failure report after it cancels a read.
 */
package com.mellemex.cloud.common.reader;

import android.content.Context;
import android.util.Log;

import com.mellemex.cloud.common.entity.PersonInfo;
import com.mellemex.cloud.common.entity.Server;
import com.mellemex.cloud.common.link.Link;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class IDReader implements ReadIDCardThread.ReadIDCardThreadListener {

    public static final String tag = IDReader.class.getSimpleName();
    private Context context;
    private Link link;
    /**
     * Copied into each new thread at start, so changes here do not reach a thread that is already
     * running.
     */
    private List<Server> specificServers = new ArrayList<Server>();
    private boolean useSpecificServer = false;
    private ReadIDCardThread readIDCardThread = null;
    private IDReaderListener listener = null;
    Lock mutex;
    Condition waitCondition;


    public IDReader(Context context) {
        this.context = context;
        mutex = new ReentrantLock();
        waitCondition = mutex.newCondition();
    }

    public void setLink(Link link) {
        this.link = link;
    }

    public void setListener(IDReaderListener listener) {
        this.listener = listener;
    }

    public void setUseSpecificServer(boolean useSpecificServer) {
        this.useSpecificServer = useSpecificServer;
    }

    public void addSpecificServer(String ip, int port) {
        specificServers.add(new Server(ip, port));
    }

    public void clearSpecificServer() {
        specificServers.clear();
    }

    public synchronized void startReadCard() {
        // A call made while a read is running is ignored. The reference is cleared only by the two
        // callbacks, or below when setLink fails.
        if (readIDCardThread != null) {
            return;
        }

        readIDCardThread = new ReadIDCardThread(context);
        readIDCardThread.setListener(this);
        try {
            // If setLink throws, the thread is dropped without being started, and the error goes
            // to the listener as a failed read.
            readIDCardThread.setLink(link);
        }
        catch (Exception e)
        {
            Log.e(tag, Log.getStackTraceString(e));
            readIDCardThread = null;
            readCardFailed(e.getMessage());
            return;
        }
        readIDCardThread.setUseSpecificServer(useSpecificServer);
        for (Server server : specificServers) {
            readIDCardThread.addSpecificServer(server.getIp(), server.getPort());
        }
        readIDCardThread.start();
    }

    public synchronized void cancelReadCard() {
        if (readIDCardThread != null) {
            try {
                readIDCardThread.cancelReadCard();
            } catch (Exception e) {
            }
        }
    }

    private void readCardSuccess(PersonInfo personInfo) {
        if (listener != null) {
            listener.onReadCardSuccess(personInfo);
        }
    }

    private void readCardFailed(String message) {
        // Wakes any destroy() waiting on the condition. The success path does not signal, so a
        // waiting destroy() then runs until its timeout.
        mutex.lock();
        waitCondition.signalAll();
        mutex.unlock();
        if (listener != null) {
            listener.onReadCardFailed(message);
        }
    }

    @Override
    public void onReadCardSuccess(PersonInfo personInfo) {
        // Clearing the reference lets the next startReadCard create a new thread.
        readIDCardThread = null;
        readCardSuccess(personInfo);
    }

    @Override
    public void onReadCardFailed(String message) {
        readIDCardThread = null;
        readCardFailed(message);
    }

    public void destroy() {
        if (readIDCardThread != null) {
            try {
                readIDCardThread.cancelReadCard();
            } catch (Exception e) {
                // If cancelling throws, destroy() returns without waiting.
                return;
            }
            mutex.lock();
            try {
                // Returns either when readCardFailed signals or after 550 ms, whichever comes
                // first.
                waitCondition.await(550, TimeUnit.MILLISECONDS);

            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mutex.unlock();
        }
    }

    public interface IDReaderListener {
        void onReadCardSuccess(PersonInfo personInfo);

        void onReadCardFailed(String message);
    }


}
