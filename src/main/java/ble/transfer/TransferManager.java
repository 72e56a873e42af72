/*
 * Keeps PacketSender sessions keyed by index, starts synchronous, two-phase and single-phase
 * transfers on them, and relays their main-thread messages to one TransferCallback. startTransfer
 * and startAsyncSend store their arguments so that resumeTransfer and sendData can resend the same
 * payload later. Each message carries a session index in obj, which the handler uses to find its
 * sender, and a completion message removes that session.
 */
package ble.transfer;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.SparseArray;

import java.lang.ref.WeakReference;

import d0.TransferCallback;

import peripheral.PeripheralDevice;

public class TransferManager {

    /**
     * Passed to every sender obtainSession creates, so all their messages are delivered on the
     * main looper.
     */
    private MessageHandler handler = new MessageHandler(this);
    /**
     * Keys start at 1 from sessionCounter; entries are removed only when a completion message
     * arrives.
     */
    private SparseArray<PacketSender> sessions = new SparseArray<>();
    private int sessionCounter = 0;
    private boolean reuseSession = true;
    private TransferCallback listener;
    private PeripheralDevice transport;
    private cn.com.heaton.blelibrary.ble.BleManager bleDevice;
    private int chunkSize;
    private byte[] lastData;
    private byte[] extraData;

    public PacketSender obtainSession() {
        // While reuseSession is set, obtainSession creates a new session only once the stored one
        // has completed and been removed.
        if (reuseSession && sessions.size() > 0) {
            return sessions.valueAt(0);
        }
        sessionCounter++;
        PacketSender sender = new PacketSender(handler);
        sender.setSessionIndex(sessionCounter);
        sessions.put(sessionCounter, sender);

        return sender;
    }


    /**
     * Replays startTransfer with the stored arguments; chunkSize stays 0 until startTransfer has
     * run, so nothing is sent before then.
     */
    public void resumeTransfer(PacketSender sender) {
        if (sender == null) {
            return;
        }

        startTransfer(sender, transport, bleDevice, lastData, extraData, chunkSize);
    }

    public void sendData(PacketSender sender) {
        if (sender == null) {
            return;
        }
        startAsyncSend(sender, transport, bleDevice, lastData);
    }

    public void setListener(TransferCallback listener) {
        this.listener = listener;
    }

    public void startTransfer(PacketSender sender, PeripheralDevice transport, cn.com.heaton.blelibrary.ble.BleManager bleDevice, byte[] data, byte[] highData, int prefix) {
        // A prefix of 0 is rejected along with null arguments.
        if (sender == null || transport == null || bleDevice == null || prefix == 0) {
            return;
        }
        this.transport = transport;
        this.bleDevice = bleDevice;
        this.chunkSize = prefix;
        this.lastData = data;
        this.extraData = highData;

        sender.startSending(transport, bleDevice, data, highData, prefix);
    }

    /**
     * Blocks the calling thread inside transmit until the sender is paused or resumed; there are
     * no null checks here.
     */
    public boolean transferSync(PacketSender sender, PeripheralDevice transport, cn.com.heaton.blelibrary.ble.BleManager bleDevice, byte[] data, int prefix) {
        sender.prepare(data);
        return sender.transmit(transport, bleDevice, data, prefix);
    }


    public void startAsyncSend(PacketSender sender, PeripheralDevice transport, cn.com.heaton.blelibrary.ble.BleManager bleDevice, byte[] data) {
        // transport is not checked here; only sender and bleDevice are.
        if (sender == null || bleDevice == null) {
            return;
        }
        this.transport = transport;
        this.bleDevice = bleDevice;
        this.lastData = data;
        sender.sendAsync(transport, bleDevice, data);
    }



    /**
     * Holds the manager weakly so pending messages do not keep it alive; once it has been
     * collected, messages are dropped.
     */
    private static class MessageHandler extends Handler {
        private WeakReference<TransferManager> managerWeakReference;

        public MessageHandler(TransferManager manager) {
            super(Looper.getMainLooper());
            this.managerWeakReference = new WeakReference<>(manager);
        }

        @Override
        public void dispatchMessage(Message msg) {
            TransferManager manager = managerWeakReference.get();
            if (manager == null) {
                return;
            }

            // msg.obj is the sending session's key.
            Integer sessionIndex = (Integer) msg.obj;
            PacketSender sender = null;
            if (sessionIndex != null) {
                sender = manager.sessions.get(sessionIndex);
            }
            switch (msg.what) {
                case 1: // Progress
                    if (manager.listener != null) {
                        manager.listener.onOtaProgress(msg.arg1);
                    }
                    break;
                case 2: // Complete
                    if (sender != null) {
                        // Removing the finished session lets obtainSession create a fresh one.
                        manager.sessions.remove(sender.getSessionIndex());
                    }
                    if (manager.listener != null) {
                        manager.listener.onOtaFinished();
                    }
                    break;
                case 3: // Failure
                    if (manager.listener != null) {
                        // sender is null here when the session was already removed or obj was
                        // null.
                        manager.listener.onOtaError(sender);
                    }
                    break;
                case 4: // Total
                    if (manager.listener != null) {
                        manager.listener.onOtaStep(msg.arg1);
                    }
                    break;
                default:
                    super.dispatchMessage(msg);
                    break;
            }
        }
    }
}
