package com.daltanor.audiocompanion.manager;

import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import com.daltanor.audiocompanion.adapters.interfaces.IBatteryAdapter;
import com.daltanor.audiocompanion.adapters.interfaces.IFirmwareUpdateAdapter;
import com.daltanor.audiocompanion.model.RangeBoosterSettings;
import com.daltanor.audiocompanion.model.devices.BluetoothDevice;
import com.daltanor.audiocompanion.model.effects.Effect;
import com.daltanor.audiocompanion.model.effects.EffectFactory;
import com.daltanor.commonbluetooth.base.ble.RazerBleAdapter;
import com.dorlaren.model.ChromaConfiguration;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Holds the known devices (kept in shared preferences across app restarts), which of them are
 * active and primary, and the BLE link to them. Presenters send every command through it.
 * Connecting blocks, so it must not run on the main thread.
 */
public class RazerDeviceManager {
    private static final String TAG = "RazerDeviceManager";
    private static final String PREFS = "razer_devices";
    private static final String KEY_DEVICES = "devices";

    private static RazerDeviceManager instance;

    private final Context context;
    private final RazerBleAdapter adapter;
    private final List<BluetoothDevice> devices = new ArrayList<>();
    private final ExecutorService commandExecutor = Executors.newSingleThreadExecutor();
    private final Gson gson;
    private volatile boolean connecting = false;

    /**
     * Made by AudioApplication.onCreate; a new call starts over from the stored devices.
     */
    public static synchronized void init(Context context) {
        if (instance != null) {
            instance.adapter.closeConnections(0);
        }
        instance = new RazerDeviceManager(context.getApplicationContext());
    }

    public static synchronized RazerDeviceManager getInstance() {
        return instance;
    }

    private RazerDeviceManager(Context context) {
        this.context = context;
        this.adapter = new RazerBleAdapter(context);
        // chroma configurations are kept in the form of the devices' own database converter
        BluetoothDevice.SharedDataToDBConverter chromaConverter = new BluetoothDevice.SharedDataToDBConverter();
        // Firmware and battery adapters, scan results and resource ids are not state: a restored
        // device keeps the ones its constructor sets.
        gson = new GsonBuilder()
                .setExclusionStrategies(new ExclusionStrategy() {
                    @Override
                    public boolean shouldSkipField(FieldAttributes f) {
                        return f.getDeclaredClass() == IFirmwareUpdateAdapter.class
                                || f.getDeclaredClass() == IBatteryAdapter.class
                                || f.getDeclaredClass() == ScanResult.class
                                || f.getName().toLowerCase().contains("resource");
                    }

                    @Override
                    public boolean shouldSkipClass(Class<?> clazz) {
                        return false;
                    }
                })
                .registerTypeAdapter(ChromaConfiguration.class, (JsonSerializer<ChromaConfiguration>) (config, type, c) ->
                        new JsonPrimitive(Base64.encodeToString(chromaConverter.convertToDatabaseValue(config), Base64.NO_WRAP)))
                .registerTypeAdapter(ChromaConfiguration.class, (JsonDeserializer<ChromaConfiguration>) (json, type, c) ->
                        chromaConverter.convertToEntityProperty(Base64.decode(json.getAsString(), Base64.NO_WRAP)))
                .registerTypeHierarchyAdapter(Effect.class, (JsonSerializer<Effect>) (effect, type, c) ->
                        JsonParser.parseString(EffectFactory.toDatabaseString(effect)))
                .registerTypeHierarchyAdapter(Effect.class, (JsonDeserializer<Effect>) (json, type, c) ->
                        EffectFactory.createEffectFromDatabaseString(json.toString()))
                .create();
        load();
    }

    private void load() {
        String stored = prefs().getString(KEY_DEVICES, "[]");
        for (com.google.gson.JsonElement element : JsonParser.parseString(stored).getAsJsonArray()) {
            try {
                JsonObject entry = element.getAsJsonObject();
                Class<?> type = Class.forName(entry.get("type").getAsString());
                devices.add((BluetoothDevice) gson.fromJson(entry.get("device"), type));
            } catch (Exception e) {
                Log.e(TAG, "stored device dropped: " + e.getMessage());
            }
        }
    }

    private synchronized void store() {
        JsonArray array = new JsonArray();
        for (BluetoothDevice device : devices) {
            JsonObject entry = new JsonObject();
            entry.addProperty("type", device.getClass().getName());
            entry.add("device", gson.toJsonTree(device));
            array.add(entry);
        }
        prefs().edit().putString(KEY_DEVICES, array.toString()).apply();
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public boolean hasPairedEarbuds() {
        return !getAllAudioDevices().isEmpty();
    }

    public synchronized List<BluetoothDevice> getAllAudioDevices() {
        return new ArrayList<>(devices);
    }

    public synchronized List<BluetoothDevice> getActiveAudioDevices() {
        List<BluetoothDevice> active = new ArrayList<>();
        for (BluetoothDevice device : devices) {
            if (device.isActive) active.add(device);
        }
        return active;
    }

    public List<BluetoothDevice> getAudioDevices() {
        return getActiveAudioDevices();
    }

    public boolean hasActiveEarbuds() {
        return !getActiveAudioDevices().isEmpty();
    }

    /**
     * The active device marked primary, else the first active one; null without active devices.
     */
    public BluetoothDevice getPrimary() {
        List<BluetoothDevice> active = getActiveAudioDevices();
        for (BluetoothDevice device : active) {
            if (device.isPrimary) return device;
        }
        return active.isEmpty() ? null : active.get(0);
    }

    public RazerBleAdapter getAdapterByActiveAudioDevice() {
        if (!hasActiveEarbuds()) {
            throw new IllegalStateException("no active device");
        }
        return adapter;
    }

    public boolean isConnected() {
        BluetoothDevice primary = getPrimary();
        return primary != null && adapter.isConnected(primary.address);
    }

    public boolean isConnecting() {
        return connecting;
    }

    /**
     * Connects to the device and loads its state from it (updateFromDevice). Blocks; false when
     * either failed or the attempt was interrupted.
     */
    public boolean connect(BluetoothDevice device) throws InterruptedException {
        connecting = true;
        device.interruptConnection = false;
        try {
            if (!adapter.connect(device.address, device.serviceUUID, device.writeUuid, device.readUuid,
                    device.maxMtu, device.connectionTimeout)) {
                return false;
            }
            boolean loaded = device.updateFromDevice(context, adapter);
            if (loaded) saveAudioDevice(java.util.Collections.singletonList(device));
            return loaded;
        } finally {
            connecting = false;
        }
    }

    /**
     * Reconnects to every active device. Blocks; true when all of them are connected.
     */
    public boolean resumeConnection() throws InterruptedException {
        List<BluetoothDevice> active = getActiveAudioDevices();
        if (active.isEmpty()) return false;
        for (BluetoothDevice device : active) {
            if (!connect(device)) return false;
        }
        return true;
    }

    /**
     * Connects to the primary device when needed and reads its battery. The level in percent,
     * or -1 when that failed.
     */
    public int reconnectAndGetBattery() {
        BluetoothDevice primary = getPrimary();
        if (primary == null) return -1;
        try {
            if (!adapter.isConnected(primary.address)
                    && !adapter.connect(primary.address, primary.serviceUUID, primary.writeUuid,
                    primary.readUuid, primary.maxMtu, primary.connectionTimeout)) {
                return -1;
            }
        } catch (InterruptedException e) {
            return -1;
        }
        return primary.updateBatteries(adapter) ? primary.battery : -1;
    }

    /**
     * Adds the devices, or replaces the known ones with the same address, and stores them.
     */
    public void saveAudioDevice(List<BluetoothDevice> newDevices) {
        synchronized (this) {
            for (BluetoothDevice device : newDevices) {
                int index = indexOf(device.address);
                if (index >= 0) {
                    devices.set(index, device);
                } else {
                    devices.add(device);
                }
            }
        }
        store();
    }

    private int indexOf(String address) {
        for (int i = 0; i < devices.size(); i++) {
            if (devices.get(i).address != null && devices.get(i).address.equals(address)) return i;
        }
        return -1;
    }

    /**
     * Makes this device the active and primary one and every other inactive.
     */
    public void setActive(BluetoothDevice device) {
        synchronized (this) {
            for (BluetoothDevice known : devices) {
                known.isActive = false;
            }
            device.isActive = true;
            device.isPrimary = true;
        }
        saveAudioDevice(java.util.Collections.singletonList(device));
    }

    public void setAllToInactive() {
        synchronized (this) {
            for (BluetoothDevice device : devices) {
                device.isActive = false;
            }
        }
        store();
    }

    /**
     * Forgets the active devices.
     */
    public void forgetDevices() {
        forgetDevices(getActiveAudioDevices());
    }

    public void forgetDevices(List<BluetoothDevice> forgotten) {
        synchronized (this) {
            for (BluetoothDevice device : forgotten) {
                int index = indexOf(device.address);
                if (index >= 0) devices.remove(index);
            }
        }
        store();
    }

    /**
     * Disconnects from the active devices and forgets them.
     */
    public void forgetEarbuds() {
        for (BluetoothDevice device : getActiveAudioDevices()) {
            disconnect(device);
        }
        forgetDevices();
    }

    public void disconnect(BluetoothDevice device) {
        // the scan screen's cancel passes the primary device, which is null before the first pairing
        if (device == null) return;
        device.interruptConnection = true;
        adapter.close(device.address);
    }

    public void closeAllConnections() {
        for (BluetoothDevice device : getAllAudioDevices()) {
            device.interruptConnection = true;
        }
        adapter.closeConnections(5);
    }

    /**
     * Stops a connection attempt in progress, so that a new device can be looked for.
     */
    public void prepareForAddingNewDevice() {
        for (BluetoothDevice device : getAllAudioDevices()) {
            device.interruptConnection = true;
        }
        connecting = false;
    }

    /**
     * Sent from a background thread of its own; effect.zoneIndex is the zone's list index.
     */
    public void sendEffectToActiveDevice(Effect effect) {
        commandExecutor.execute(() -> {
            BluetoothDevice primary = getPrimary();
            if (primary != null && primary.applyFirmwareEffect(adapter, effect)) {
                store();
            }
        });
    }

    /**
     * Sent from a background thread of its own.
     */
    public void sendBrightnessToActiveDevice(int brightness, int zoneIndex) {
        commandExecutor.execute(() -> {
            BluetoothDevice primary = getPrimary();
            if (primary != null && primary.applyBrightness(adapter, brightness, zoneIndex)) {
                store();
            }
        });
    }

    public void setRangeBooster(BluetoothDevice device, RangeBoosterSettings settings) {
        if (device.setRangeBooster(adapter, settings)) {
            saveAudioDevice(java.util.Collections.singletonList(device));
        }
    }
}
