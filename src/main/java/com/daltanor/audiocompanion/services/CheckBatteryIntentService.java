/*
 * Runs one battery check of the primary device per start and manages the low-battery alert.
 * onCreate puts the service in the foreground with a progress notification (id 13), then stops
 * early if Bluetooth is off, no primary device is set, or the primary device is missing from the
 * input-device profile's connected list. If it keeps running, onHandleIntent on the worker thread
 * calls handleWork, which reads the level through the device manager, passes it to
 * checkIfNeedToShowNotif and asks the application to schedule the next check, then drops
 * notification 13. Both notification channels must exist before either notification is posted.
 */
package com.daltanor.audiocompanion.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

import com.daltanor.audiocompanion.AudioApplication;
import com.daltanor.audiocompanion.R;
import com.daltanor.audiocompanion.manager.RazerDeviceManager;
import com.daltanor.audiocompanion.utils.C;

import java.util.List;

public class CheckBatteryIntentService extends IntentService {

    /**
     * Used as both the id and the visible name of the high-importance channel that carries the
     * low-battery alert.
     */
    public static String CRITICAL_BATTERY = "critical_battery";
    /**
     * Written by the profile-proxy listener and read by the connection check in onCreate; stays
     * null until the proxy callback has run.
     */
    List<BluetoothDevice> connectedDevices = null;
    /**
     * Bound to the main looper in onCreate so the delayed connection check runs on the main
     * thread.
     */
    private Handler handler;

    public CheckBatteryIntentService() {
        super("CheckBatteryIntentService");
    }

    /**
     * Built on the low-importance "updating_battery" channel, so createNotificationchannel must
     * run first; it serves as the foreground notification under id 13 and is cancelled once a
     * reading arrives or the check ends.
     */
    public static Notification stickyNotif(Context context) {
        Notification.Builder builder = new Notification.Builder(context, "updating_battery");
        builder.setContentText(context.getString(R.string.please_wait_a_while));
        builder.setContentTitle(context.getString(R.string.checking_battery));
        builder.setSmallIcon(R.drawable.ic_splash);
        builder.setPriority(Notification.PRIORITY_LOW);
        builder.setAutoCancel(false);
        return builder.build();

    }


    /**
     * Posted under id 122 on the critical_battery channel; setOnlyAlertOnce keeps a re-post under
     * the same id from sounding or vibrating again while it is still shown.
     */
    public static Notification createNotif(Context context) {
        Notification.Builder builder = new Notification.Builder(context, CRITICAL_BATTERY);
        builder.setContentText(context.getString(R.string.your_razer_zephyr_needs_to_recharge_soon));
        builder.setContentTitle(context.getString(R.string.low_power_notification));
        builder.setSmallIcon(R.drawable.ic_splash);
        builder.setAutoCancel(false);
        builder.setOnlyAlertOnce(true);
        return builder.build();
    }


    /**
     * Returns false only when the app's notification setting is off; otherwise it updates the
     * alert and returns true. The "already_showing" preference limits the alert to once per low
     * spell: a first reading at or below C.BATTERY_NOTIFY_BELOW_PERCENTAGE posts id 122 and sets
     * the flag, later low readings post nothing, and the first reading above the threshold clears
     * the flag and removes id 122, so the next drop alerts again.
     */
    public static boolean checkIfNeedToShowNotif(Context context, int battery) {
        //check if the notification is disabled
        if (!AudioApplication.Companion.isNotifEnabled(context)) {
            return false;
        }


        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);


        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        // Removes the progress notification as soon as a reading is handed in.
        notificationManager.cancel(13);


        Log.e("background_process", battery + " show notification");
        if (battery <= C.BATTERY_NOTIFY_BELOW_PERCENTAGE) {
            //notify low battery
            Log.e("background_process", "show notification:" + battery);

            /**
             * no need to set sound, set in channel?
             */
            boolean alreadyShowing = sharedPrefs.getBoolean("already_showing", false);
            if (!alreadyShowing) {
                Log.e("background_process", "show notification:");
                notificationManager.notify(122, createNotif(context));
                sharedPrefs.edit().putBoolean("already_showing", true).apply();
            }

        } else {
            sharedPrefs.edit().putBoolean("already_showing", false).apply();
            notificationManager.cancel(122);
            Log.e("background_process", "battery not low:" + battery);
        }


        return true;
    }

    /**
     * Reads the battery level of the primary device, retrying up to three times.
     */
    private void handleWork(Context context) {
        // Makes sure both channels exist before anything is posted from this worker thread.
        createNotificationchannel(context);
        if (!AudioApplication.Companion.isNotifEnabled(context)) {
            //notif disabled, stop
            stopSelf();
            return;
        }

        Log.e("background_process", "check battery intent");
        // A reading above -1 counts as valid and ends the loop; each failure waits 2 seconds, so
        // three failures take about six seconds and return without updating the alert or
        // scheduling another check.
        for (int i = 0; i < 3; i++) {
            int battery = RazerDeviceManager.getInstance().reconnectAndGetBattery();
            Log.e("background_process", "battery:" + battery);
            if (battery > -1) {
                checkIfNeedToShowNotif(context, battery);
                //schedule next check
                AudioApplication.Companion.scheduleBatteryCheck(context, battery);
                return;
            }

            Log.e("background_process", "cant connect");
            //failed, delay a bit to check again
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // started with startForegroundService: foreground before any path below stops
        createNotificationchannel(this);
        startForeground(13, stickyNotif(this));
        // The main-looper handler runs the delayed connection check; if creating it throws, a
        // handler bound to the current thread's looper is used instead.
        try {
            handler = new Handler(Looper.getMainLooper());
        } catch (Exception e) {
            e.printStackTrace();
            handler = new Handler();
        }

        // Stopping here still comes after the startForeground call above, which a foreground start
        // requires.
        if(BluetoothAdapter.getDefaultAdapter() == null || !BluetoothAdapter.getDefaultAdapter().isEnabled()){
            //bluetooth unavailable or disabled
            stopSelf();
            return;
        }

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // Records in shared preferences that the service got past the Bluetooth check.
        sp.edit().putBoolean("service_started", true).apply();

        createNotificationchannel(this);
        // The primary device is the app's own model type, not the platform's; only its address is
        // compared with platform devices below.
        com.daltanor.audiocompanion.model.devices.BluetoothDevice primary = RazerDeviceManager.getInstance().getPrimary();
        if (primary == null) {
            Log.e("notification", "should not be here");
            stopSelf();
            return;
        }
        //check if is bonded
        boolean isBonded = false;
        // Looks for a bonded platform device whose address equals the primary's address.
        for (BluetoothDevice bd : BluetoothAdapter.getDefaultAdapter().getBondedDevices()) {
            if (bd.getAddress().contentEquals(primary.address)) {
                Log.e("notification", "is in bonded list");
                isBonded = true;
                break;
            }
        }


        // The result arrives through this listener, not as a return value; it copies the profile's
        // connected devices into connectedDevices and closes the proxy at once, so the list is a
        // snapshot taken at callback time.
        BluetoothAdapter.getDefaultAdapter().getProfileProxy(this, new BluetoothProfile.ServiceListener() {
            @Override
            public void onServiceConnected(int profile, BluetoothProfile proxy) {
                Log.e("notification", "hid responded");
                try {
                    connectedDevices = proxy.getConnectedDevices();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                BluetoothAdapter.getDefaultAdapter().closeProfileProxy(profile, proxy);
                System.out.println("");
            }

            @Override
            public void onServiceDisconnected(int profile) {

            }
        }, 4); // input device (HID host) profile


        //check if already connected
        if (Build.MANUFACTURER.toLowerCase().equals("samsung")) {
            // On this branch the list is checked right away. If it is still null or the device is
            // not bonded, the service stays in the foreground and returns without stopping, so the
            // battery check still goes ahead.
            if (connectedDevices == null || !isBonded) {
                Log.e("notification", "connectedDevices" + connectedDevices + " is bonded" + isBonded);
                startForeground(13, stickyNotif(this));
                return;
            }

            // The service keeps its foreground notification only if the primary's address is among
            // the profile's connected devices; otherwise stopSelf asks it to end.
            boolean isThere = false;
            for (BluetoothDevice bd : connectedDevices) {
                if (bd.getAddress().contentEquals(primary.address)) {
                    isThere = true;
                    break;
                }

            }
            if (isThere) {
                // already there, start service
                Log.e("notification", "device on and connected and on");
                startForeground(13, stickyNotif(this));
            } else {
                //not connected, stop.
                stopSelf();
                Log.e("notification", "device not on");
            }
        } else {
            // other manufacturers, wait a moment for the profile proxy, then check.
            boolean finalIsBonded = isBonded;
            // The 100 ms delay on the main looper gives the proxy callback a moment to fill
            // connectedDevices before the same checks as the branch above run; finalIsBonded is
            // the effectively final copy the lambda needs.
            handler.postDelayed(() -> {
                if (connectedDevices == null || !finalIsBonded) {
                    Log.e("notification", "connectedDevices" + connectedDevices + " is bonded" + finalIsBonded);
                    startForeground(13, stickyNotif(this));
                    return;
                }

                boolean isThere = false;
                for (BluetoothDevice bd : connectedDevices) {
                    if (bd.getAddress().contentEquals(primary.address)) {
                        isThere = true;
                        break;
                    }

                }
                if (isThere) {
                    // already there, start service
                    Log.e("notification", "device on and connected and on");
                    startForeground(13, stickyNotif(this));
                } else {
                    //not connected, stop.
                    stopSelf();
                    Log.e("notification", "device not on");
                }
            }, 100);
        }


    }


    /**
     * Called on every start; creating a channel whose id already exists does not reset its sound
     * or importance, so repeated calls are harmless. The alert channel gets high importance,
     * vibration, lights and a packaged sound with notification usage, while the progress channel
     * is low importance with no lights or vibration; a preference flag records that creation ran.
     */
    public void createNotificationchannel(Context context) {
        Log.e("background_process", "createNotificationchannel");
        NotificationChannel channel;
        channel = new NotificationChannel(CRITICAL_BATTERY,
                CRITICAL_BATTERY
                , NotificationManager.IMPORTANCE_HIGH);

        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build();
        channel.enableVibration(true);
        channel.enableLights(true);
        // The sound URI points to the raw resource by its numeric id inside this app's package.
        channel.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.razer_mine), audioAttributes);

        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel channel1 = new NotificationChannel("updating_battery",
                "updating_battery"
                , NotificationManager.IMPORTANCE_LOW);

        channel1.enableLights(false);
        channel1.enableVibration(false);


        mNotificationManager.createNotificationChannel(channel);
        mNotificationManager.createNotificationChannel(channel1);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putBoolean("created_notification_channel", true).apply();

    }


    @Override
    protected void onHandleIntent(Intent intent) {
        handleWork(this);
        stopForeground(false);
        NotificationManagerCompat.from(this).cancel(13);
    }
}
