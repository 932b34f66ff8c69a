/*
 * Singleton that scans for BLE devices whose name contains a filter string, connects to one over
 * GATT, runs reads, writes and notification setup one at a time on a worker thread, and rebuilds
 * incoming notification chunks into frames for listeners. A main-looper timeoutHandler drives four
 * delayed messages: the scan timeout, the connect timeout, a single delayed reconnect and the
 * frame reassembly timeout. After onConnectionStateChange reports a connection, services are
 * discovered. onServicesDiscovered then queues the notification enable and reports onConnected,
 * and writeBytes returns -1 until that discovery has found the service. The worker sends one
 * request and waits for its write callback before taking the next, while parseFrame and
 * dispatchFrame turn received bytes into listener events on the main thread.
 */
package com.dralebex.dralebex.bleconfig;

import app.media.AppUtils;
import app.media.Logger;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.dralebex.dralebex.App;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

public class BleManager {
    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly built
     * manager; release sets it back to null.
     */
    private static volatile BleManager instance;
    private BluetoothGatt gatt;
    private BluetoothLeScanner scanner;
    private final BluetoothManager bluetoothManager;
    private final BluetoothAdapter bluetoothAdapter;
    /**
     * Last raw newState from onConnectionStateChange (0 before any callback); the queue worker
     * loops only while it equals STATE_CONNECTED.
     */
    private int connectionState = 0;
    /**
     * Set by startScanWithLimit and cleared by stopScan, so a second start while a scan runs does
     * nothing.
     */
    private boolean isScaning = false;
    private Handler mainHandler;
    private List<BleListener> listeners = new ArrayList<>();
    /**
     * Device mode read from a 0x0A frame; connectDevice resets it to 0, and it selects 16 or 32 in
     * getMaxPasswordLength and the command byte in configWifi.
     */
    private int payloadMode = 0;
    // -1 notcon 0 connecting  1 con
    private int linkState = -1;
    /**
     * Device remembered by connect so the delayed reconnect (codeFour) can retry it.
     */
    private BleScanResult targetDevice;

    private final String logTag = "BleManager>>";
    private final String serviceUuid = "0000fff0-0000-1000-8000-00805f9b34fb";// 服务
    private final String notifyUuid = "0000fff4-0000-1000-8000-00805f9b34fb";// 通知
    private final String writeUuid = "0000fff1-0000-1000-8000-00805f9b34fb";// 写入
    private final String descriptorUuid = "00002902-0000-1000-8000-00805f9b34fb";// 描述

    /**
     * A device is kept only if its advertised name contains one of these; unnamed devices are
     * skipped.
     */
    private final String[] nameFilters = {"CAM"};
    /**
     * Devices already seen in the current scan, matched by address; cleared at each scan start.
     */
    private final List<BleScanResult> scanResults = new ArrayList<>();
    /**
     * Zero or less means every new device is reported; otherwise only the first maxScanResults
     * are.
     */
    private int maxScanResults;
    /**
     * Used as milliseconds: the minimum gap enforced between queued writes and between executed
     * GATT operations.
     */
    private final int chunkSize = 20;

    /**
     * Message codes for timeoutHandler: 1 scan timeout, 2 frame reassembly timeout, 3 connect
     * timeout, 4 delayed reconnect.
     */
    private final int codeOne = 1;
    private final int codeTwo = 2;
    private final int codeThree = 3;
    private final int codeFour = 4;
    private final int codeFive = 5;
    private final long scanTimeoutMs = 10000L;
    private final long connectTimeoutMs = 10000L;
    /**
     * False for connect(), true for the codeFour retry; decides whether a failed disconnect
     * schedules that retry or reports failure.
     */
    private boolean autoConnect = false;
    /**
     * True when the last configWifi packet was queued, not when the device acknowledged it.
     */
    private boolean configSent = false;

    /**
     * Runs on the main looper; each delayed message is one timeout, and callers cancel it with
     * removeMessages once the awaited event arrives.
     */
    private Handler timeoutHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case codeOne:
                    stopScan(true);
                    break;
                case codeTwo:
                    resetFrameState();
                    break;
                case codeThree:
                    // Connect timeout: onServicesDiscovered did not cancel it within
                    // connectTimeoutMs, so the attempt is dropped and reported as failed.
                    disconnect();
                    linkState = -1;
                    for (BleListener mListener : listeners) {
                        mListener.onConnectFailed();
                    }
                    break;
                case codeFour:
                    // Retry scheduled 2000 ms after a failed disconnect; passing true makes a
                    // second failure report onConnectFailed instead of retrying again.
                    connectDevice(targetDevice, true);
                    break;
            }
            return false;
        }
    });

    private final ScanCallback scanCallback = new ScanCallback() {
        @SuppressLint("MissingPermission")
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            if (result == null || result.getDevice() == null) return;

            // Locks on the callback object so duplicate checks and adds to scanResults do not
            // interleave.
            synchronized (this) {
                BluetoothDevice device = result.getDevice();
                for (String filter : nameFilters) {
                    // A null or empty name fails every filter.
                    if (!TextUtils.isEmpty(device.getName()) ? device.getName().contains(filter) : false) {
                        boolean found = false;
                        // Linear search by address; a device that advertises again during the same
                        // scan is ignored.
                        for (int index = 0; index < scanResults.size(); index++) {
                            BleScanResult item = scanResults.get(index);
                            if (item.getAddress().equals(device.getAddress())) {
                                found = true;
                                break;
                            }
                        }

                        if (!found) {
                            BleScanResult scanResult = new BleScanResult(device.getName(), device.getAddress(), result.getRssi());
                            scanResults.add(scanResult);
                            // Example with maxScanResults 3: devices one to three are reported; a
                            // fourth is still added to scanResults but not reported.
                            if (maxScanResults <= 0) {
                                for (BleListener mListener : listeners) {
                                    mListener.onDeviceFound(scanResult);
                                }
                            } else if (scanResults.size() <= maxScanResults) {
                                for (BleListener mListener : listeners) {
                                    mListener.onDeviceFound(scanResult);
                                }
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
        }

        @Override
        public void onScanFailed(int errorCode) {
        }
    };

    public void removeListener(BleListener listener) {
        listeners.remove(listener);
    }

    public void addListener(BleListener listener) {
        // Ignores a listener already registered, so it is not called twice per event.
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            super.onReliableWriteCompleted(gatt, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
        }

        @SuppressLint("MissingPermission")
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            // Stored before the status check, so the worker loop sees every state change,
            // including ones with a failure status.
            connectionState = newState;
            if (status == BluetoothGatt.GATT_SUCCESS) {
                switch (newState) {
                    case BluetoothProfile.STATE_CONNECTED:
                        if (BleManager.this.gatt != null) {
                            // Discovery ends in onServicesDiscovered, which is where onConnected
                            // is reported and the connect timeout cancelled.
                            BleManager.this.gatt.discoverServices();
                        }
                        linkState = 1;
                        // A new worker thread for each connection; it exits when connectionState
                        // leaves STATE_CONNECTED.
                        new Thread(queueWorker).start();
                        break;
                    case BluetoothProfile.STATE_CONNECTING:
                        linkState = 0;
                        break;
                    case BluetoothProfile.STATE_DISCONNECTED:
                        if (BleManager.this.gatt != null) {
                            BleManager.this.gatt.close();
                        }
                        linkState = -1;
                        // Also wakes the worker so it sees the disconnected state and exits.
                        disconnect();
                        break;
                    case BluetoothProfile.STATE_DISCONNECTING:
                        break;
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                if (BleManager.this.gatt != null) {
                    BleManager.this.gatt.close();
                }
                // Wakes the worker from its wait so it can re-check connectionState and exit.
                synchronized (queueWorker) {
                    queueWorker.notifyAll();
                }
                if (!autoConnect) {
                    linkState = -1;
                    // Only while the connect timeout is still pending: it is swapped for one
                    // reconnect 2000 ms later, and listeners are not told of the failure yet.
                    if (timeoutHandler.hasMessages(codeThree)) {
                        timeoutHandler.removeMessages(codeThree);
                        timeoutHandler.sendEmptyMessageDelayed(codeFour, 2000);
                    }

                    return;
                }

            } else {
                // Any other state with a failure status ends the link.
                linkState = -1;
                disconnect();
            }

            // Reached on every path except the early return above; any state other than connected,
            // including STATE_CONNECTING, reports onConnectFailed.
            if (linkState != 1) {
                for (int index = 0; index < listeners.size(); index++) {
                    listeners.get(index).onConnectFailed();
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            // Queues the notify enable; the worker runs it after any earlier requests.
            enableNotifyChannel();

            // 搜索出服务
            gatt.getServices();
            // linkState is still 1 unless a disconnect arrived in between, so a dropped link does
            // not report onConnected.
            if (linkState == 1) {
                timeoutHandler.removeMessages(codeThree);
                for (int index = 0; index < listeners.size(); index++) {
                    listeners.get(index).onConnected();
                }
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            Logger.logInfo(logTag,"onCharacteristicRead: "+ AppUtils.toHexString(characteristic.getValue()));
            // Reads and notifications share the same reassembly path.
            parseFrame(characteristic.getValue());
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            // Releases the worker waiting in awaitCompletion so the next queued request can run.
            completeOperation();

        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            Logger.logInfo(logTag,"onCharacteristicChanged: "+AppUtils.toHexString(characteristic.getValue()));
            parseFrame(characteristic.getValue());
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(gatt, descriptor, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            // Finishing the queued notify-enable descriptor write frees the worker; the connection
            // priority is then raised.
            completeOperation();
            requestHighPriority();
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            Log.d(logTag, "onMtuChanged: " + mtu + "    " + status);
        }
    };

    /**
     * Collects the chunks of one frame across notifications; together with receivingFrame and
     * expectedLength it is guarded by the BleManager monitor in parseFrame.
     */
    private final FixedByteBuffer frameBuffer = new FixedByteBuffer(500);
    private boolean receivingFrame = false;
    /**
     * Total frame length in bytes, taken from the frame header.
     */
    private int expectedLength = 0;

    /**
     * Returns null when there is no gatt or the service is not found, as before service discovery;
     * callers treat null as not ready.
     */
    private BluetoothGattCharacteristic findCharacteristic(String uuidStr) {
        if (gatt != null) {
            UUID serviceId = UUID.fromString(serviceUuid);
            BluetoothGattService gattService = gatt.getService(serviceId);
            if (gattService != null) {
                UUID targetId = UUID.fromString(uuidStr);
                return gattService.getCharacteristic(targetId);
            }
        }
        return null;
    }

    /**
     * Three cases: a chunk holding a whole frame goes straight out; otherwise a chunk starts a new
     * frame or extends the one being collected.
     */
    private void parseFrame(byte[] bytes) {
        synchronized (BleManager.this) {
            if (bytes == null) return;

            // Header 0xAB 0xCD and trailer 0x0A 0x0D in one chunk; it is dispatched even while
            // another frame is being collected, whose state is kept.
            if (bytes.length > 4
                    && bytes[0] == (byte) 0xAB && bytes[1] == (byte) 0xCD
                    && bytes[bytes.length - 2] == 0x0A && bytes[bytes.length - 1] == 0x0D) {
                dispatchFrame(bytes);
                return;
            }

            if (!receivingFrame) {
                // A starting chunk needs at least 10 bytes so the header and the length bytes at
                // index 3 and 4 are present; shorter ones are dropped.
                if (bytes.length >= 10) {
                    if (bytes[0] != (byte) 0xAB || bytes[1] != (byte) 0xCD) {
                        resetFrameState();
                        return;
                    }

                    frameBuffer.reset();
                    receivingFrame = true;
                    // Little-endian length at bytes 3 and 4, plus 7. Example: bytes[3] = 24 and
                    // bytes[4] = 0 give 31, the size a 0x02 response needs.
                    expectedLength = (bytes[3] & 0xFF) + ((bytes[4] & 0xFF) * 256) + 7;
                    frameBuffer.append(bytes);
                    // If the rest of the frame has not arrived within 5000 ms, codeTwo discards
                    // it.
                    timeoutHandler.sendEmptyMessageDelayed(codeTwo, 5000);
                    return;
                } else {
                    resetFrameState();
                    return;
                }
            }

            // A chunk that would pass the expected length drops the whole frame. Example: expected
            // 31, 20 held, 12 more arrive: 32 > 31, so reset.
            if (expectedLength < frameBuffer.size() + bytes.length) {
                timeoutHandler.removeMessages(codeTwo);
                resetFrameState();
                return;
            }

            frameBuffer.append(bytes);
            // Example: expected 31 after a 20-byte chunk; an 11-byte chunk ending 0x0A 0x0D
            // completes it. If the length matches but the trailer does not, the state stays until
            // the next chunk overflows or the timeout fires.
            if (expectedLength == frameBuffer.size()
                    && bytes[bytes.length - 1] == 0x0D && bytes[bytes.length - 2] == 0x0A) {
                receivingFrame = false;
                timeoutHandler.removeMessages(codeTwo);
                dispatchFrame(frameBuffer.toByteArray());
            }
        }
    }

    /**
     * Posts to the main looper so all frame callbacks run on the main thread; only listeners
     * implementing BleListenerAdapter receive them.
     */
    private void dispatchFrame(byte[] frame) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Logger.logInfo(logTag,"接收："+AppUtils.toHexString(frame));
                if (frame == null || frame.length < 10) return;

                // Byte 5 is the command; every branch below leaves the last 4 bytes of the frame
                // out of the payload.
                byte command = frame[5];
                switch (command) {
                    case 0x02:
                    case (byte) 0xA2:
                        // Both response commands must be exactly 31 bytes; any other length is
                        // reported through onFrameError.
                        if (frame.length != 31) {
                            for (BleListener listener : listeners) {
                                if (listener instanceof BleListenerAdapter) {
                                    ((BleListenerAdapter) listener).onFrameError();
                                }
                            }
                            return;
                        }
                        byte status;
                        byte[] payload;
                        // 0x02 puts the status before the 20-byte payload (byte 6, then bytes 7 to
                        // 26); 0xA2 puts the payload first (bytes 6 to 25) and the status at 26.
                        if (command == 0x02) {
                            status = frame[6];
                            payload = Arrays.copyOfRange(frame, 7, 27);
                        } else {
                            status = frame[26];
                            payload = Arrays.copyOfRange(frame, 6, 26);
                        }
                        for (BleListener listener : listeners) {
                            if (listener instanceof BleListenerAdapter) {
                                ((BleListenerAdapter) listener).onResponse(new BleRecord(payload, status));
                            }
                        }
                        return;
                    case 0x0A:
                        // Needs 14 bytes so that bytes 6 to 9 exist for bytesToInt, which reads
                        // only the first four bytes of the slice.
                        if (frame.length < 14) return;
                        payloadMode = bytesToInt(Arrays.copyOfRange(frame, 6, frame.length - 4));
                        for (BleListener listener : listeners) {
                            if (listener instanceof BleListenerAdapter) {
                                ((BleListenerAdapter) listener).onModeChanged(payloadMode, 32);
                            }
                        }
                        return;
                    case (byte) 0xAA:
                        // Data frames of the wrong size are dropped without onFrameError.
                        if (frame.length != 56) return;
                        int totalPackets = frame[6] & 0xFF;
                        int packetIndex = frame[7] & 0xFF;
                        // Bytes 8 to 51, 44 bytes, following the packet count at 6 and the index
                        // at 7.
                        byte[] packetData = Arrays.copyOfRange(frame, 8, frame.length - 4);
                        BleStatusPacket statusPacket = BleStatusPacket.parse(packetData);
                        for (BleListener listener : listeners) {
                            if (listener instanceof BleListenerAdapter) {
                                ((BleListenerAdapter) listener).onDataFrame(packetIndex, totalPackets, statusPacket);
                            }
                        }
                        return;
                }
            }
        });
    }

    /**
     * Discards a partly collected frame; leaves any pending codeTwo message in place.
     */
    private void resetFrameState() {
        frameBuffer.reset();
        expectedLength = 0;
        receivingFrame = false;
    }


    /**
     * One queued GATT operation. flag is used only by notify requests (enable or disable) and
     * value only by writes; the private constructor means requests are created only inside
     * BleManager.
     */
    public static class GattRequest {
        private BluetoothGattCharacteristic characteristic;
        private boolean flag;
        private byte[] value;
        private int operationType;// 0 read 1 write 2 notify

        private GattRequest(BluetoothGattCharacteristic characteristic, boolean notifyFlag, int type) {
            this.characteristic = characteristic;
            this.flag = notifyFlag;
            this.operationType = type;
        }
    }


    /**
     * Also false while scanner is null, as when the adapter was off when the scanner was fetched.
     */
    private boolean isAdapterReady() {
        return scanner != null && bluetoothAdapter != null && bluetoothAdapter.isEnabled()
                && bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON;
    }

    @SuppressLint("MissingPermission")
    private synchronized void stopScan(boolean withCallback) {
        if (scanner == null) {
            // Fetched lazily because it may have been null when Bluetooth was off.
            scanner = bluetoothAdapter.getBluetoothLeScanner();
        }

        isScaning = false;
        if (isAdapterReady()) {
            if (bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
                scanner.stopScan(scanCallback);
            }
            timeoutHandler.removeMessages(codeOne);
            if (withCallback) {
                for (BleListener mListener : listeners) {
                    mListener.onScanStopped();
                }
            }
        }

    }

    /**
     * Start time of the last executed GATT operation, used for the spacing in executeOperation.
     */
    private long lastOperationTime = 0;
    /**
     * FIFO of pending requests, filled by enqueueOrPoll and drained by the worker one at a time.
     */
    private final LinkedList<GattRequest> writeQueue = new LinkedList<>();
    /**
     * True from the start of a write or descriptor write until its callback; the worker does not
     * take the next request meanwhile.
     */
    private volatile boolean operationPending = false;
    /**
     * Also serves as the monitor for every wait and wakeup between the worker, the GATT callbacks
     * and disconnect.
     */
    private final Runnable queueWorker = new Runnable() {
        @Override
        public void run() {
            // Ends once a connection-state callback stores anything but STATE_CONNECTED; a later
            // connect starts a fresh thread.
            while (BleManager.this.connectionState == BluetoothGatt.STATE_CONNECTED) {
                if (writeQueue.size() > 0) {
                    // Passing null polls the head of the queue instead of adding.
                    GattRequest currentRequest = enqueueOrPoll(null);
                    if (currentRequest != null) {
                        executeOperation(currentRequest);
                        awaitCompletion();
                    }
                } else {
                    synchronized (queueWorker) {
                        try {
                            // Re-checked under the monitor, and both enqueueOrPoll and disconnect
                            // notify under it, so a wakeup between the size check above and the
                            // wait is not missed.
                            if (writeQueue.size() == 0 && BleManager.this.connectionState == BluetoothGatt.STATE_CONNECTED) {
                                queueWorker.wait();
                            }
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
            // Requests left over when the link drops are discarded, so they are not sent on a
            // later connection.
            writeQueue.clear();
        }
    };

    /**
     * Returns once the pending operation's callback clears operationPending, the link leaves
     * STATE_CONNECTED, or the wait is interrupted; reads set no pending flag and return at once.
     */
    private void awaitCompletion() {
        synchronized (queueWorker) {
            while (operationPending && connectionState == BluetoothGatt.STATE_CONNECTED) {
                try {
                    queueWorker.wait();
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                    break;
                }
            }
            // Cleared on every exit so the flag does not carry over into the next request.
            operationPending = false;
        }
    }

    /**
     * Called from the write and descriptor-write callbacks.
     */
    private void completeOperation() {
        synchronized (queueWorker) {
            operationPending = false;
            queueWorker.notifyAll();
        }
    }

    /**
     * Big-endian over the first four bytes; needs at least four. Example: {0, 0, 1, 2} gives 258.
     */
    public static int bytesToInt(byte[] bytes) {
        return (bytes[0] & 255) << 24 | (bytes[1] & 255) << 16 | (bytes[2] & 255) << 8 | bytes[3] & 255;
    }

    /**
     * Maps RSSI in dBm to a level from 1 to 4; the bounds are exclusive. Example: -60 gives 3, -65
     * gives 3, -80 gives 1.
     */
    public static int getIconLevel(int rssi) {
        if (rssi > -60) {
            return 4;
        } else if (rssi > -70) {
            return 3;
        } else if (rssi > -80) {
            return 2;
        }
        return 1;
    }

    @SuppressLint("MissingPermission")
    private int executeOperation(GattRequest request) {
        synchronized (BleManager.this) {
            long now = System.currentTimeMillis();
            // Spaces operations at least chunkSize ms apart: one started 5 ms ago means a 15 ms
            // sleep. The sleep holds the BleManager monitor, so other synchronized calls wait.
            if (now - lastOperationTime < chunkSize) {
                try {
                    Thread.sleep(chunkSize - (now - lastOperationTime));
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
            lastOperationTime = System.currentTimeMillis();
            if (request.characteristic != null) {
                int operationResult = -1;
                switch (request.operationType) {
                    case 0:
                        synchronized (BleManager.this) {
                            if (gatt != null) {
                                operationResult = gatt.readCharacteristic(request.characteristic) ? 1 : 0;
                            } else {
                                operationResult = -1;
                            }
                        }
                        break;
                    case 1:
                        synchronized (BleManager.this) {
                            if (gatt != null) {
                                // The value is set at send time because queued writes share one
                                // characteristic object.
                                request.characteristic.setValue(request.value);
                                // Set before the call so that a write callback arriving quickly
                                // clears the flag and is not overwritten afterwards.
                                operationPending = true;
                                operationResult = gatt.writeCharacteristic(request.characteristic) ? 1 : 0;
                                if (operationResult != 1) {
                                    operationPending = false;
                                }
                                Logger.logInfo(logTag,"发送: " + AppUtils.toHexString(request.characteristic.getValue()));
                            } else {
                                operationResult = -1;
                            }
                        }
                        break;
                    case 2:
                        // Waiting for its descriptor write relies on the operationPending flag set
                        // inside setCharacteristicNotify.
                        setCharacteristicNotify(request.characteristic, request.flag);
                        break;
                }
                return operationResult;
            }
        }

        return -1;
    }

    /**
     * A non-null request is added to the tail, wakes the worker and is returned as is; null
     * removes and returns the head, or null when the queue is empty.
     */
    public GattRequest enqueueOrPoll(GattRequest request) {
        synchronized (BleManager.this) {
            GattRequest result = request;
            if (request != null) {
                writeQueue.add(request);
                synchronized (queueWorker) {
                    queueWorker.notifyAll();
                }
            } else if (writeQueue.size() > 0) {
                result = writeQueue.removeFirst();
            }
            return result;
        }
    }

    /**
     * Double-checked locking; the first call builds the manager from the App context.
     */
    public static BleManager getInstance() {
        if (instance == null) {
            synchronized (BleManager.class) {
                if (instance == null) {
                    instance = new BleManager();
                }
            }
        }
        return instance;
    }

    /**
     * Does nothing if the service or the notify characteristic is missing, in which case no
     * notifications arrive.
     */
    private void enableNotifyChannel() {
        BluetoothGattCharacteristic characteristic = findCharacteristic(notifyUuid);
        if (characteristic == null) return;
        enqueueOrPoll(new GattRequest(characteristic, true, 2));
    }

    private BleManager() {
        this.bluetoothManager = (BluetoothManager) App.getInstance().getSystemService(Context.BLUETOOTH_SERVICE);
        this.bluetoothAdapter = this.bluetoothManager.getAdapter();
        // May be null when Bluetooth is off; the scan methods fetch it again.
        this.scanner = this.bluetoothAdapter.getBluetoothLeScanner();
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    private long lastWriteTime;

    /**
     * Returns -1 when the write characteristic is not available (no gatt or service), otherwise 1,
     * meaning queued rather than sent; the outcome of the write itself is not reported.
     */
    public int writeBytes(byte[] bytes) {
        long now = System.currentTimeMillis();
        // Keeps calls at least chunkSize ms apart by sleeping the caller's thread.
        if (now - lastWriteTime < chunkSize) {
            try {
                Thread.sleep(chunkSize - (now - lastWriteTime));
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }

        BluetoothGattCharacteristic characteristic = findCharacteristic(writeUuid);
        if (characteristic == null) {
            return -1;
        } else {
            // Write with response, so onCharacteristicWrite fires and releases the worker for the
            // next request.
            characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            GattRequest request = new GattRequest(characteristic, true, 1);
            request.value = bytes;//给特征设置值
            lastWriteTime = System.currentTimeMillis();
            enqueueOrPoll(request);
            return 1;
        }
    }

    @SuppressLint("MissingPermission")
    private void setCharacteristicNotify(BluetoothGattCharacteristic characteristic, boolean affirm) {
        if (bluetoothAdapter != null && gatt != null) {
            try {
                //启动本地的Gatt服务被赋予新的特征来启用所需的通知
                gatt.setCharacteristicNotification(characteristic, affirm);
                // Notification is enabled locally first, then the descriptor write informs the
                // device; without the descriptor only the local step happens and nothing waits.
                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(descriptorUuid));
                if (descriptor != null) {
                    if (affirm) {
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    } else {
                        descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                    }
                    // As with writes, the flag is set before the call and cleared if the stack
                    // refuses it; otherwise onDescriptorWrite releases the worker.
                    operationPending = true;
                    if (!gatt.writeDescriptor(descriptor)) {
                        operationPending = false;
                    }
                }
            } catch (Exception e) {
                System.out.println("BluetoothLeService >>>setCharacteristicNotification() characteristic.getDescriptor Exception ");
            }
        }
    }

    @SuppressLint("MissingPermission")
    private boolean requestHighPriority() {
        // Requested after the notify descriptor write completes; false without a gatt.
        if (gatt != null) {
            return gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
        }
        return false;
    }

    @SuppressLint("MissingPermission")
    public synchronized void startScan() {
        startScanFor(scanTimeoutMs);
    }

    @SuppressLint("MissingPermission")
    public synchronized void startScanLimited(int maxCount) {
        startScanWithLimit(scanTimeoutMs, maxCount);
    }

    @SuppressLint("MissingPermission")
    public synchronized void startScanFor(long duration) {
        startScanWithLimit(duration, 0);
    }

    @SuppressLint("MissingPermission")
    public synchronized void startScanWithLimit(long duration, int maxCount) {
        // Fetched lazily, as in stopScan.
        if (scanner == null) {
            scanner = bluetoothAdapter.getBluetoothLeScanner();
        }

        // Does nothing if Bluetooth is not ready or a scan is already running.
        if (isAdapterReady()) {
            if (!isScaning) {
                isScaning = true;
                ScanSettings.Builder builders = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
                builders.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
                builders.setMatchMode(ScanSettings.MATCH_MODE_STICKY);
                // A report delay of 0 delivers each result at once instead of batching it.
                if (bluetoothAdapter.isOffloadedScanBatchingSupported()) {
                    builders.setReportDelay(0L);
                }
                maxScanResults = maxCount;
                scanResults.clear();
                // No hardware filters: name filtering and deduplication happen in scanCallback.
                scanner.startScan(null, builders.build(), scanCallback);
                // Ends the scan after duration ms through stopScan(true), which reports
                // onScanStopped.
                timeoutHandler.sendEmptyMessageDelayed(codeOne, duration);

                for (BleListener listener : listeners) {
                    listener.onScanStarted();
                }

            }
        }

    }

    @SuppressLint("MissingPermission")
    public boolean connectDevice(BleScanResult result, boolean auto) {
        synchronized (BleManager.this) {
            // Only from the disconnected state; while connecting or connected it returns false and
            // changes nothing.
            if (linkState == -1) {
                // Reset so that the device must report its mode again after each connect.
                payloadMode = 0;
                autoConnect = auto;
                linkState = 0;
                // The timeout is armed before connectGatt; onServicesDiscovered cancels it on
                // success.
                timeoutHandler.sendEmptyMessageDelayed(codeThree, connectTimeoutMs);
                // With a null result or device no connection is attempted, yet true is returned
                // and the timeout reports onConnectFailed after connectTimeoutMs.
                if (bluetoothAdapter != null && result != null) {
                    BluetoothDevice device = bluetoothAdapter.getRemoteDevice(result.getAddress());
                    if (device != null) {
                        // The autoConnect argument of connectGatt is false, a direct connect; the
                        // class field autoConnect only governs the single retry.
                        gatt = device.connectGatt(App.getInstance(), false, gattCallback);
                        return true;
                    }
                }
                return true;
            }
        }

        return false;
    }

    @SuppressLint("MissingPermission")
    public synchronized boolean connect(BleScanResult result) {
        // Stored for the delayed reconnect; passing false allows one retry.
        targetDevice = result;
        return connectDevice(result, false);
    }

    /**
     * Returns -1 when not connected, 0 while connecting and 1 when connected; 1 is set before
     * services are discovered.
     */
    public int getConnectState() {
        return linkState;
    }

    public int getMaxPasswordLength() {
        // 16 until a 0x0A frame reports a non-zero mode, then 32.
        return payloadMode == 0 ? 16 : 32;
    }

    public boolean isBluetoothEnabled() {
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    public boolean isConnected() {
        return linkState == 1;
    }

    public boolean isExtendedMode() {
        return payloadMode != 0;
    }

    @SuppressLint("MissingPermission")
    public void requestEnableBluetooth(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), requestCode);
    }

    /**
     * Clears listeners, pending timeouts and the singleton; a scan or GATT connection in progress
     * is left as it is, and the next getInstance builds a new manager.
     */
    public void release() {
        scanResults.clear();
        listeners.clear();
        timeoutHandler.removeCallbacksAndMessages(null);
        instance = null;
    }

    /**
     * Scan and connection events: onDeviceFound runs inside scanCallback, and onConnectFailed
     * comes from the GATT callback or, on connect timeout, from the main looper.
     */
    public interface BleListener {
        void onDeviceFound(BleScanResult result);

        void onConnected();

        void onConnectFailed();

        void onScanStarted();

        void onScanStopped();
    }

    /**
     * Frame events, delivered on the main thread by dispatchFrame; plain BleListener
     * implementations never receive them.
     */
    public interface BleListenerAdapter extends BleListener {
        void onResponse(BleRecord record);

        void onDataFrame(int index, int total, BleStatusPacket data);

        void onFrameError();

        /**
         * dispatchFrame always passes 32 as value.
         */
        void onModeChanged(int mode, int value);
    }


    @SuppressLint("MissingPermission")
    public synchronized void stopScan() {
        stopScan(false);
    }

    @SuppressLint("MissingPermission")
    public synchronized void disconnect() {
        if (gatt != null) {
            gatt.disconnect();
        }
        synchronized (queueWorker) {
            queueWorker.notifyAll();
        }
        linkState = -1;
    }

    public void stopConfig() {
        // The result of writeBytes is dropped, so nothing signals when the packet could not be
        // queued.
        writeBytes(BleFrameBuilder.buildQueryPacket());
    }

    public void requestWifiList() {
        writeBytes(BleFrameBuilder.buildConfirmPacket());
    }

    public void configWifi(String ssid, String password, boolean extendedMode) {
        // Command 2 when either the caller or the device selects extended mode, otherwise 0xA2;
        // these match the two response layouts in dispatchFrame.
        byte command = (byte) ((extendedMode || payloadMode != 0) ? 2 : 0xA2);
        byte[] packet = BleFrameBuilder.buildPayloadPacket(new WifiConfigPacket(ssid, password), command);
        // Records only whether the packet was queued.
        configSent = writeBytes(packet) == 1;
    }

    public boolean isConfigSent() {
        return configSent;
    }
}
