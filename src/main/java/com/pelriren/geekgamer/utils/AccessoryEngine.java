/*
 * Runs the Android Open Accessory link. start checks the attached accessory and either starts the
 * reader thread at once or asks for permission and blocks until the permission broadcast arrives.
 * The reader opens the accessory descriptor and writes a newline. It then starts a heartbeat
 * thread that reports onConnected and writes a newline every 500 ms, and reads chunks of up to 64
 * bytes that it passes as copies to the callback on a single-thread executor. The reader,
 * heartbeat, permission receiver and senders share the streams and accessoryThread under the
 * AccessoryEngine.class lock. stopRequested lets whichever loop ends first do the teardown once
 * and report onDisconnected.
 */
package com.pelriren.geekgamer.utils;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;

import c3.Logger;
import c3.ReceiverRegistrar;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import x2.HexUtil;
import c3.FileLogger;
import config.AppConfig;

/**
 * Android Open Accessory 引擎：
 * - 获得权限后打开 Accessory
 * - 在后台线程持续读取输入流，并把数据回调给上层
 * - 提供同步方式的数据发送能力
 */
public class AccessoryEngine {
    private final String logTag = "AccessoryEngine";
    /**
     * Volatile flag set only after both streams exist and cleared in closeStreams; sendAllData
     * refuses to write while it is false.
     */
    private volatile boolean connected = false;
    private final UsbManager usbManager;
    private final Context context;
    private final AccessoryCallback callback;
    /**
     * Shared stop signal for the reader and heartbeat loops. It is reset to false each time a new
     * reader thread starts, and the first getAndSet(true) that sees false wins the teardown.
     */
    private final AtomicBoolean stopRequested = new AtomicBoolean(false);
    /**
     * Static, so one reference is shared by all instances. It is checked and set under the
     * AccessoryEngine.class lock and cleared in closeStreams so a later connect can start a new
     * reader.
     */
    private static Thread accessoryThread = null;

    private UsbAccessory accessory = null;
    private ParcelFileDescriptor parcelFd = null;
    private FileDescriptor fileDescriptor = null;
    private FileInputStream inputStream = null;
    private FileOutputStream outputStream = null;
    /**
     * Single worker thread, so onDataReceived calls run one at a time, in the order the chunks
     * were read, and never on the reader thread itself.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    public interface AccessoryCallback {
        void onConnected(UsbAccessory accessory, UsbDevice device);

        void onDataReceived(byte[] data);

        void onDisconnected();
    }

    public AccessoryEngine(Context context, AccessoryCallback callback) {
        this.context = context;
        this.callback = callback;

        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

        // 注册广播接收器：监听 AOA 权限结果
        ReceiverRegistrar.register(context, new AccessoryPermissionReceiver(), new IntentFilter("AOA_PERMISSION"));
    }

    /**
     * 连接设备（若未获得权限则弹出授权）
     */
    private void connect() {
        Logger.info(logTag, "connect: mUsbManager:" + usbManager);
        // Only the first listed accessory is used; a null list means nothing is attached, and
        // connect just logs.
        final UsbAccessory[] accessoryList = usbManager.getAccessoryList();
        Logger.info(logTag, "connect: accessoryList-> " + Arrays.toString(accessoryList));

        // 检查是否有连接进来
        if (accessoryList != null) {
            accessory = accessoryList[0];
            Logger.info(logTag, "connect: mAccessory-> " + accessory);

            if (accessory != null) {
                // The class lock serialises this check-and-start with the permission receiver and
                // closeStreams, which take the same lock.
                synchronized (AccessoryEngine.class) {
                    // 检查是否有权限打开它
                    if (usbManager.hasPermission(accessory)) {
                        Logger.info(logTag, "connect: sAccessoryThread-> " + accessoryThread);

                        // A thread reference that is still set means a session is active, so a
                        // repeated start does nothing.
                        if (accessoryThread == null) {
                            stopRequested.set(false);
                            accessoryThread = new Thread(readerRunnable);
                            accessoryThread.start();
                        }
                    } else {
                        // 询问权限
                        PendingIntent usbPermissionIntent;
                        // Android 12 and later require an explicit mutability flag. The intent is
                        // made explicit by package and mutable so the system can add the
                        // permission result extras.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            usbPermissionIntent = PendingIntent.getBroadcast(context, 0,
                                    new Intent("AOA_PERMISSION").setPackage(context.getPackageName()),
                                    PendingIntent.FLAG_MUTABLE);
                        } else {
                            usbPermissionIntent = PendingIntent.getBroadcast(context, 0,
                                    new Intent("AOA_PERMISSION"), PendingIntent.FLAG_ONE_SHOT);
                        }

                        usbManager.requestPermission(accessory, usbPermissionIntent);

                        try {
                            // wait releases the class lock so AccessoryPermissionReceiver can
                            // enter, start the reader if permission was granted, and notify.
                            // connect returns only after that broadcast, whether permission was
                            // granted or denied.
                            AccessoryEngine.class.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                Logger.info(logTag, "connect: accessory is null");
            }
        } else {
            Logger.info(logTag, "connect: accessoryList is null !!!");
        }
    }

    /**
     * 关闭流并复位状态
     */
    private void closeStreams() {
        // Can run from the reader, the heartbeat or a failed open. Each stream is nulled only when
        // its close succeeds, and a failing close is logged without skipping the rest.
        synchronized (AccessoryEngine.class) {
            if (inputStream != null) {
                try {
                    inputStream.close();
                    inputStream = null;
                } catch (IOException e) {
                    Logger.info(logTag, "Unable to closedelay InputStream");
                }
            }

            if (outputStream != null) {
                try {
                    outputStream.close();
                    outputStream = null;
                } catch (IOException e) {
                    Logger.info(logTag, "Unable to closedelay OutputStream");
                }
            }

            if (parcelFd != null) {
                try {
                    parcelFd.close();
                    parcelFd = null;
                } catch (IOException e) {
                    Logger.info(logTag, "Unable to closedelay ParcelFD");
                }
            }

            // 标记当前为未连接状态，并请求停止读取
            connected = false;
            // Both the reader loop and the heartbeat loop poll stopRequested, so whichever thread
            // calls this first stops the other. Only the thread that stops first runs
            // closeStreams and onDisconnected; the other skips them.
            stopRequested.set(true);
            accessory = null;
            // Clearing the static thread reference lets the next connect or permission broadcast
            // start a new reader.
            accessoryThread = null;
        }
    }

    /**
     * 启动流程入口（仅在未繁忙时）
     */
    public void start() {
        // While AppConfig.busy is set the call is dropped rather than queued; the caller has to
        // call start again later.
        if (AppConfig.busy)
            return;
        connect();
    }

    @Override
    public String toString() {
        // Empty string when no accessory is held, e.g. before connect or after closeStreams.
        if (accessory == null)
            return "";
        return accessory.toString();
    }

    /**
     * 接收权限结果广播：授权后拉起读取线程
     */
    class AccessoryPermissionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            synchronized (AccessoryEngine.class) {
                // Permission is rechecked on the held accessory instead of reading the grant
                // extra, so the same handler covers both grant and denial.
                if (usbManager.hasPermission(accessory)) {
                    if (accessoryThread == null) {
                        stopRequested.set(false);
                        accessoryThread = new Thread(readerRunnable);
                        accessoryThread.start();
                    }
                }
                // Wakes the connect call blocked in wait; without this notify that caller would
                // stay blocked.
                AccessoryEngine.class.notify();
            }
        }
    }

    /**
     * 核心读取线程：
     * - 打开 ParcelFileDescriptor/FileDescriptor
     * - 周期性发送心跳字节
     * - 连续读取输入流并回调上层
     */
    private final Runnable readerRunnable = new Runnable() {
        Thread heartbeatThread;

        private void dispatch(byte[] data) {
            // 上报数据
            callback.onDataReceived(data);
        }

        @Override
        public void run() {
            // accessory may already have been cleared by closeStreams between the thread start and
            // this point.
            if (accessory == null) {
                Logger.error(logTag, "could not open accessory");
                closeStreams();
                return;
            }

            // 如果正忙就等待
            while (AppConfig.busy) {
                // Polls every 100 ms until the busy flag clears before touching the accessory.
                SystemClock.sleep(100L);
            }

            // 打开 Accessory 对应的 ParcelFileDescriptor，用于后续 IO
            try {
                parcelFd = usbManager.openAccessory(accessory);
            } catch (Exception e) {
                e.printStackTrace();
                closeStreams();
                return;
            }

            // A null descriptor means the accessory could not be opened; closeStreams resets the
            // state so a later start can retry.
            if (parcelFd == null) {
                Logger.info(logTag, "could not open mParcelFileDescriptor");
                closeStreams();
                return;
            }

            Logger.info(logTag, "open connection");
            // 获取 FD/Stream 供正式读写使用
            fileDescriptor = parcelFd.getFileDescriptor();
            outputStream = new FileOutputStream(fileDescriptor);

            // 先发送一次换行符
            try {
                // A failure here ends the session before onConnected is ever called, since the
                // heartbeat thread has not been started yet.
                outputStream.write("\n".getBytes());
                outputStream.flush();
            } catch (Exception e) {
                e.printStackTrace();
                closeStreams();
                return;
            }

            // 绑定输入流
            inputStream = new FileInputStream(fileDescriptor);

            // 标记已连接
            connected = true;

            // 心跳线程：先通知上层已连接，之后每 500ms 发送一次换行，写入失败时停止并回调断开
            heartbeatThread = new Thread() {
                @Override
                public void run() {
                    Logger.info(logTag, "Heard Thread. To notify connected.");
                    // onConnected runs on this heartbeat thread with a null UsbDevice and can
                    // overlap the reader's first dispatches.
                    callback.onConnected(accessory, null);

                    while (!stopRequested.get()) {
                        try {
                            Logger.info(logTag, "Heard Thread. To send heard data.");
                            outputStream.write("\n".getBytes());
                            outputStream.flush();
                        } catch (Exception e) {
                            e.printStackTrace();
                            heartbeatThread = null;
                            break;
                        }
                        SystemClock.sleep(500L);
                    }

                    // 心跳或外部停止，统一收尾
                    if (!stopRequested.getAndSet(true)) {
                        // closeStreams also sets stopRequested, so the reader leaves its loop once
                        // its pending read returns or throws.
                        closeStreams();
                        callback.onDisconnected();
                    }
                }
            };

            heartbeatThread.start();

            // 输入缓冲
            byte[] readBuffer = new byte[64];

            // 循环读取
            while (!stopRequested.get()) {
                try {
                    Logger.info(logTag, "To wait and read data.");
                    // Blocks until data arrives. At end of stream it returns -1, so the allocation
                    // below throws and the catch ends the loop.
                    int bytesRead = inputStream.read(readBuffer);

                    // Copies exactly the bytes read, e.g. a 10-byte read yields a 10-byte array.
                    // This is needed because readBuffer is overwritten by the next read while the
                    // executor may still be dispatching.
                    byte[] data = new byte[bytesRead];
                    System.arraycopy(readBuffer, 0, data, 0, bytesRead);

                    // logMode 1 also mirrors every received chunk as hex to the file log.
                    if (AppConfig.logMode == 1) {
                        FileLogger.getInstance().write("usb receiver:" + HexUtil.toHexString(data));
                    }

                    Logger.info(logTag, "Receiver data: " + HexUtil.toHexString(data));

                    // 拷贝后再异步回调
                    executor.execute(() -> dispatch(data));
                } catch (Exception e) {
                    Logger.error(logTag, "Receiver data Exception: " + e.getMessage());
                    // Any read or logging failure, including a closed stream, ends reading and
                    // falls through to the shared teardown below.
                    break;
                }
            }

            Logger.info(logTag, "exiting reader thread");

            // 退出循环后收尾
            if (!stopRequested.getAndSet(true)) {
                closeStreams();
                callback.onDisconnected();
            }
        }
    };

    /**
     * 发送一次（同步写入）
     */
    public void sendData(byte[] data) throws IOException {
        // With logMode 1 the outgoing bytes are logged as hex even when they are then dropped for
        // lack of a connection.
        if (AppConfig.logMode == 1) {
            FileLogger.getInstance().write("aoa send:" + HexUtil.toHexString(data));
        }

        // The state is checked under the lock. When not connected, the data is dropped with only
        // a log line and no exception.
        sendAllData(new byte[][] {data});
    }

    /**
     * 连续发送多包
     */
    public void sendAllData(byte[][] messages) throws IOException {
        // Holding the class lock across the loop keeps one call's packets contiguous and keeps
        // closeStreams from closing the stream mid-write. A write failure propagates as
        // IOException after any earlier packets were already sent.
        synchronized (AccessoryEngine.class) {
            if (connected && outputStream != null) {
                for (byte[] msg : messages) {
                    outputStream.write(msg);
                    outputStream.flush();
                }
            } else {
                Logger.info(logTag, "accessory not connected");
            }
        }
    }
}
