/*
 * Keeps one Link per device address, holding that device's GATT handle, its reply queue and its
 * synchronisation objects. connect starts connectGatt with a Callback bound to the Link. A
 * successful connection triggers service discovery, and then setUp, on its own thread, finds the
 * characteristics, sets the MTU and enables notifications before marking the link connected and
 * releasing connect. Each request takes the link's request lock, clears its reply queue and writes
 * through write, which waits on the semaphore until onCharacteristicWrite releases it. It then
 * polls the queue that onCharacteristicChanged fills from the read characteristic. Listeners are
 * shared by all links.
 */
package com.daltanor.commonbluetooth.base.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * GATT links to one or more devices, each by its address. A request is written to the device's
 * write characteristic and answered by notifications on its read characteristic; requests to one
 * device run one at a time. Every notification (replies and events alike) also goes to every
 * RazerBleDataListener. The blocking calls must not run on the main thread.
 */
public class RazerBleAdapter {
    private static final String TAG = "RazerBleAdapter";
    /**
     * The standard Client Characteristic Configuration descriptor, which a peer must have written
     * before it sends notifications.
     */
    private static final UUID NOTIFY_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * How many milliseconds a single GATT step, such as a write, an MTU change or a descriptor
     * write, waits for its callback.
     */
    private static final int GATT_OPERATION_TIMEOUT = 2000;

    private final Context context;
    /**
     * Written by connect and close on worker threads and read from GATT callbacks, hence the
     * concurrent map.
     */
    private final Map<String, Link> links = new ConcurrentHashMap<>();
    /**
     * Iterated inside GATT callbacks while other threads may add or remove listeners;
     * copy-on-write lets that iteration run without locking.
     */
    private final CopyOnWriteArrayList<RazerBleDataListener> listeners = new CopyOnWriteArrayList<>();

    private static class Link {
        final String address;
        final UUID service, write, read;
        final int mtu;
        /**
         * Holds only notifications from the read characteristic, in arrival order, and is cleared
         * at the start of each request.
         */
        final LinkedBlockingQueue<byte[]> replies = new LinkedBlockingQueue<>();
        /**
         * Starts with no permits. Each GATT completion callback releases one, and a waiter drains
         * the stale permits, starts its operation and then tries to acquire one.
         */
        final Semaphore gattOperation = new Semaphore(0);
        /**
         * Counted down once on every outcome: the end of setUp, a refused or failed discovery, a
         * disconnect or close. The connected flag then tells whether it succeeded.
         */
        final CountDownLatch ready = new CountDownLatch(1);
        /**
         * Held across a whole write-and-wait exchange, so two requests to one device cannot take
         * each other's replies.
         */
        final Object requestLock = new Object();
        /**
         * These fields are set and read from callback, setup and request threads.
         */
        volatile BluetoothGatt gatt;
        volatile BluetoothGattCharacteristic writeCharacteristic;
        volatile boolean connected = false;

        Link(String address, String service, String write, String read, int mtu) {
            this.address = address;
            this.service = UUID.fromString(service);
            this.write = UUID.fromString(write);
            this.read = UUID.fromString(read);
            this.mtu = mtu;
        }
    }

    /**
     * Keeps the application context when there is one, so a long-lived adapter does not hold on to
     * an activity.
     */
    public RazerBleAdapter(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * Opens a GATT link to address, finds the service, asks for the MTU when mtu > 0 and turns
     * on notifications on the read characteristic and on every other notifying characteristic of
     * the service (the device's events). Blocks until that is done or timeoutMs has passed;
     * false when it failed.
     */
    public boolean connect(String address, String serviceUuid, String writeUuid, String readUuid,
                           int mtu, int timeoutMs) throws InterruptedException {
        // Any earlier link to the same address is closed first, so each address has at most one
        // link.
        close(address);
        Link link = new Link(address, serviceUuid, writeUuid, readUuid, mtu);
        links.put(address, link);
        try {
            BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
            // autoConnect false makes a direct connection attempt, and TRANSPORT_LE forces
            // Bluetooth Low Energy on dual-mode devices.
            link.gatt = device.connectGatt(context, false, new Callback(link), BluetoothDevice.TRANSPORT_LE);
        } catch (Exception e) {
            Log.e(TAG, "connectGatt failed: " + e.getMessage());
            links.remove(address);
            return false;
        }
        // A timeout, or a wake-up without connected being set by a failed setup, a disconnect or a
        // refused discovery, removes the link again.
        if (!link.ready.await(timeoutMs, TimeUnit.MILLISECONDS) || !link.connected) {
            close(address);
            return false;
        }
        return true;
    }

    public boolean isConnected(String address) {
        Link link = links.get(address);
        return link != null && link.connected;
    }

    /**
     * Disconnects and closes every link, waiting waitMs between the two so the disconnect can
     * go out.
     */
    public void closeConnections(int waitMs) {
        // Disconnect goes out for every link first; the close pass after the sleep then releases
        // each handle.
        for (Link link : links.values()) {
            if (link.gatt != null) {
                try {
                    link.gatt.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        try {
            Thread.sleep(waitMs);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller can still see it; the close pass runs
            // either way.
            Thread.currentThread().interrupt();
        }
        // The concurrent map's key view tolerates close removing entries while the loop walks it.
        for (String address : links.keySet()) {
            close(address);
        }
    }

    public void close(String address) {
        // Removed first, so new requests fail in linkOf at once.
        Link link = links.remove(address);
        if (link == null) return;
        // Waking the latch lets a connect still waiting on this link return false right away
        // instead of at its timeout.
        link.connected = false;
        link.ready.countDown();
        if (link.gatt != null) {
            try {
                link.gatt.disconnect();
                link.gatt.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void addRazerDataListener(RazerBleDataListener listener) {
        // A listener is held at most once, so it never gets the same notification twice.
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void removeRazerDataListener(RazerBleDataListener listener) {
        listeners.remove(listener);
    }

    /**
     * Writes cmd and returns the first notification that answers it; up to retries attempts of
     * timeoutMs each.
     */
    public byte[] sendSchronizedCommandByAddress(String address, byte[] cmd, int timeoutMs, int retries)
            throws BleDeviceTimeoutException, InterruptedException {
        return sendSchronizedCommandByAddress(address, cmd, timeoutMs, retries, TAG);
    }

    public byte[] sendSchronizedCommandByAddress(String address, byte[] cmd, int timeoutMs, String logTag)
            throws BleDeviceTimeoutException, InterruptedException {
        return sendSchronizedCommandByAddress(address, cmd, timeoutMs, 1, logTag);
    }

    public byte[] sendSchronizedCommandByAddress(String address, byte[] cmd, int timeoutMs, int retries, String logTag)
            throws BleDeviceTimeoutException, InterruptedException {
        Link link = linkOf(address);
        BleDeviceTimeoutException last = null;
        // A retries value of 0 or less still makes one attempt. With timeoutMs 500 and retries 3,
        // the command is written up to three times; each attempt waits up to 2000 ms for the write
        // to be confirmed and then 500 ms for a reply.
        for (int i = 0; i < Math.max(1, retries); i++) {
            try {
                synchronized (link.requestLock) {
                    // Clears events queued before the write, so the first notification after it is
                    // taken as the answer.
                    link.replies.clear();
                    write(link, cmd);
                    return awaitReplies(link, 1, false, System.currentTimeMillis() + timeoutMs);
                }
            } catch (BleDeviceTimeoutException e) {
                Log.e(logTag, "no answer to " + ByteArrayhelper.toString(cmd) + ": " + e.getMessage());
                last = e;
            }
        }
        // Reached only after every attempt timed out. A missing link fails in linkOf before the
        // loop, and an interrupt leaves at once; neither is retried.
        throw last;
    }

    /**
     * Writes cmd; the device first answers with a status notification, then with the payload,
     * which is returned. With multiPacket the payload may come in several notifications, which
     * are joined until the length the status names (its byte 1) is reached.
     */
    public byte[] sendAndWaitFor2ndNotification(String address, byte[] cmd, boolean multiPacket, int timeoutMs)
            throws BleDeviceTimeoutException, InterruptedException {
        Link link = linkOf(address);
        synchronized (link.requestLock) {
            link.replies.clear();
            write(link, cmd);
            // A count of 2 skips the status notification: the second notification, extended as
            // needed, is the result.
            return awaitReplies(link, 2, multiPacket, System.currentTimeMillis() + timeoutMs);
        }
    }

    /**
     * Writes the packets in order, packetDelayMs apart, then waits for replyCount notifications
     * and returns the last of them.
     */
    public byte[] sendChunkedData(String address, byte[][] packets, boolean multiPacket, int packetDelayMs,
                                  int timeoutMs, int replyCount)
            throws BleDeviceTimeoutException, InterruptedException {
        Link link = linkOf(address);
        synchronized (link.requestLock) {
            // Cleared before the first packet, so a reply that arrives while later packets are
            // still being sent is counted.
            link.replies.clear();
            for (int i = 0; i < packets.length; i++) {
                // The delay comes only between packets, so a single packet is written without
                // waiting.
                if (i > 0) Thread.sleep(packetDelayMs);
                write(link, packets[i]);
            }
            return awaitReplies(link, replyCount, multiPacket, System.currentTimeMillis() + timeoutMs);
        }
    }

    private Link linkOf(String address) throws BleDeviceTimeoutException {
        Link link = links.get(address);
        if (link == null || !link.connected) {
            throw new BleDeviceTimeoutException("not connected to " + address);
        }
        return link;
    }

    private void write(Link link, byte[] data) throws BleDeviceTimeoutException, InterruptedException {
        // Drops permits left by late or unrelated callbacks, so the acquire below waits only for
        // this write's confirmation.
        link.gattOperation.drainPermits();
        BluetoothGattCharacteristic characteristic = link.writeCharacteristic;
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        characteristic.setValue(data);
        // The stack returns false when it does not accept the write, for example while another
        // GATT operation is still pending.
        if (!link.gatt.writeCharacteristic(characteristic)) {
            throw new BleDeviceTimeoutException("write refused");
        }
        if (!link.gattOperation.tryAcquire(GATT_OPERATION_TIMEOUT, TimeUnit.MILLISECONDS)) {
            throw new BleDeviceTimeoutException("write not confirmed");
        }
    }

    private byte[] awaitReplies(Link link, int count, boolean multiPacket, long deadline)
            throws BleDeviceTimeoutException, InterruptedException {
        // Every poll shares one deadline, so timeoutMs bounds the whole exchange rather than each
        // notification.
        byte[] first = null, last = null;
        for (int i = 0; i < count; i++) {
            last = poll(link, deadline);
            if (first == null) first = last;
        }
        if (multiPacket && count > 1) {
            // The length is the status byte at index 1, read unsigned (0 to 255). For example,
            // with a status length of 48 and a 20-byte second notification, more notifications are
            // appended until the total is at least 48 bytes. An overshoot is kept in the result.
            int length = first[1] & 0xFF;
            ByteArrayOutputStream joined = new ByteArrayOutputStream();
            joined.write(last, 0, last.length);
            while (joined.size() < length) {
                byte[] more = poll(link, deadline);
                joined.write(more, 0, more.length);
            }
            last = joined.toByteArray();
        }
        return last;
    }

    private byte[] poll(Link link, long deadline) throws BleDeviceTimeoutException, InterruptedException {
        // The remaining time is clamped to 0, so a deadline that has passed checks the queue once
        // without waiting.
        byte[] reply = link.replies.poll(Math.max(0, deadline - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
        if (reply == null) {
            // The message tells a silent device apart from a link that has dropped.
            throw new BleDeviceTimeoutException(link.connected ? "no reply" : "disconnected");
        }
        return reply;
    }

    /**
     * Runs the steps after service discovery one by one on its own thread, since each waits for a
     * callback.
     */
    private void setUp(Link link, BluetoothGatt gatt) {
        try {
            BluetoothGattService service = gatt.getService(link.service);
            if (service == null) throw new IllegalStateException("service not found");
            link.writeCharacteristic = service.getCharacteristic(link.write);
            // The read characteristic is only checked for presence here; the loop below enables
            // its notifications.
            if (link.writeCharacteristic == null || service.getCharacteristic(link.read) == null) {
                throw new IllegalStateException("characteristics not found");
            }
            if (link.mtu > 0) {
                link.gattOperation.drainPermits();
                // The MTU request's result is not checked: if no callback arrives within the wait,
                // setup carries on at the current MTU.
                if (gatt.requestMtu(link.mtu)) {
                    link.gattOperation.tryAcquire(GATT_OPERATION_TIMEOUT, TimeUnit.MILLISECONDS);
                }
            }
            for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                int notify = BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE;
                // Characteristics that can neither notify nor indicate are skipped, except the
                // read one, which is always enabled.
                if ((c.getProperties() & notify) == 0 && !c.getUuid().equals(link.read)) continue;
                if (!gatt.setCharacteristicNotification(c, true)) {
                    throw new IllegalStateException("notifications refused on " + c.getUuid());
                }
                BluetoothGattDescriptor descriptor = c.getDescriptor(NOTIFY_DESCRIPTOR);
                // Without the descriptor only the local enable is done, and the device is assumed
                // to send anyway.
                if (descriptor == null) continue;
                link.gattOperation.drainPermits();
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                if (!gatt.writeDescriptor(descriptor)
                        || !link.gattOperation.tryAcquire(GATT_OPERATION_TIMEOUT, TimeUnit.MILLISECONDS)) {
                    throw new IllegalStateException("notifications not enabled on " + c.getUuid());
                }
            }
            // This is the only place a link becomes connected, and only after every step above has
            // passed.
            link.connected = true;
        } catch (Exception e) {
            Log.e(TAG, "set-up of " + link.address + " failed: " + e.getMessage());
        }
        // Counted down on success and on failure alike, so connect wakes either way and reads the
        // connected flag.
        link.ready.countDown();
    }

    private class Callback extends BluetoothGattCallback {
        private final Link link;

        Callback(Link link) {
            this.link = link;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // If discovery cannot even start, connect is woken at once with connected still false.
            // A connected state with a failed status does nothing here, so connect waits until its
            // timeout.
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                if (!gatt.discoverServices()) link.ready.countDown();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Clearing connected makes later linkOf calls fail, and polls still waiting end
                // with the message "disconnected" when their time runs out.
                link.connected = false;
                link.ready.countDown();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                link.ready.countDown();
                return;
            }
            // The thread is named after the address, so the setup of each device can be told
            // apart.
            new Thread(() -> setUp(link, gatt), "ble-setup-" + link.address).start();
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            // This and the two write callbacks release a permit whatever their status, so a failed
            // operation still ends the wait as if it were confirmed.
            link.gattOperation.release();
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            link.gattOperation.release();
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            link.gattOperation.release();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            // Only the read characteristic feeds the reply queue; other characteristics' events
            // reach the listeners alone.
            if (characteristic.getUuid().equals(link.read)) {
                link.replies.add(value);
            }
            // Each listener's exception is caught and printed, so the remaining listeners still
            // get the notification.
            for (RazerBleDataListener listener : listeners) {
                try {
                    listener.onCharacteristicNotify(gatt, characteristic, value);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // The older callback form delivers no value, so it reads the value from the
            // characteristic and hands off to the same handling as the newer form.
            onCharacteristicChanged(gatt, characteristic, characteristic.getValue());
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            // Read results go to the listeners only and never into the reply queue, so no request
            // waits on them.
            for (RazerBleDataListener listener : listeners) {
                listener.onCharacteristicRead(gatt, value);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Older callback form; the value comes from the characteristic, as with notifications
            // above.
            onCharacteristicRead(gatt, characteristic, characteristic.getValue(), status);
        }
    }
}
