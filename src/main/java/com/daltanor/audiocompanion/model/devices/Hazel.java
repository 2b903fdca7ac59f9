/*
 * Models a two-zone lighting and fan device reached over BLE. The constructor fills in
 * identifiers, zone tables and default effects, and the other methods build byte commands and
 * exchange them through the adapter passed in. Zones are kept as parallel lists: index 0 is device
 * zone id 5 and index 1 is zone id 1, so lookups by id and applies by index both go through
 * zoneId. The 8-byte frames built here carry the freshly incremented transaction id in byte 0, and
 * multi-part commands are returned as arrays of chunks for sendChunkedData. updateFromDevice runs
 * a blocking refresh whose results land in shared fields such as zoneEffect, nonOffEffect,
 * zoneBrightness and fanSpeedValue.
 */
package com.daltanor.audiocompanion.model.devices;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.util.SparseIntArray;

import com.dorlaren.model.ChromaConfiguration;
import com.daltanor.audiocompanion.R;
import com.daltanor.audiocompanion.adapters.FirmwareUpdateHazelAdapter;
import com.daltanor.audiocompanion.model.FanSpeedSettings;
import com.daltanor.audiocompanion.model.Features;
import com.daltanor.audiocompanion.model.LanguageSettings;
import com.daltanor.audiocompanion.model.TimeoutSettings;
import com.daltanor.audiocompanion.model.effects.ChromaFirmwareEffectFactory;
import com.daltanor.audiocompanion.model.effects.ChromaFirmwareEffectFactoryProtocol3;
import com.daltanor.audiocompanion.model.effects.Effect;
import com.daltanor.audiocompanion.model.effects.EffectFactory;
import com.daltanor.audiocompanion.model.effects.EffectProperties;
import com.daltanor.audiocompanion.model.effects.EffectType;
import com.daltanor.audiocompanion.model.effects.Offeffect;
import com.daltanor.audiocompanion.model.effects.Starlight;
import com.daltanor.audiocompanion.model.effects.Wave;
import com.daltanor.commonbluetooth.base.ble.RazerBleAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeoutException;

public class Hazel extends BluetoothDevice {
    /**
     * Unparcelling goes through the Parcel constructor, which restores the zone tables from a
     * freshly built default instance.
     */
    public static final Parcelable.Creator<Hazel> CREATOR = new Parcelable.Creator<Hazel>() {
        @Override
        public Hazel createFromParcel(Parcel in) {
            return new Hazel(in);
        }

        @Override
        public Hazel[] newArray(int size) {
            return new Hazel[size];
        }
    };

    /**
     * Sets every default a new device starts with; the zone lists built below must stay the same
     * length and order, because each lookup method pairs position 0 with zone id 5 and position 1
     * with zone id 1.
     */
    public Hazel() {
        name = "hazel";
        family = "hazel";
        deviceImageResource = R.drawable.ic_zephyr;
        deviceNameResource = R.string.device_name_hazel;
        deviceEditionResource = R.string.device_edition_zephyr_black;
        this.retries = 1;

        deviceNameImageResource = R.drawable.ic_header_hazel_final;
        deviceNameChromaImageResource = R.drawable.ic_header_hazel_chroma;
        // The scan filter uses a different UUID from the GATT service, and the write and read
        // characteristics share the service UUID's suffix, differing only in the first group.
        scanningService = "00001812-0000-1000-8000-00805f9b34fb";
        serviceUUID = "52401523-F97C-7F90-0E7F-6C6F4E36DB1C";
        writeUuid = "52401524-F97C-7F90-0E7F-6C6F4E36DB1C";
        readUuid = "52401525-F97C-7F90-0E7F-6C6F4E36DB1C";


        productType = 15;
        autoSystemPairMinus1 = false;
        modelId = 0x34;
        device_id = 9001000;


        masterGuide = null;

        firmwarePath = "hazel";

        // firmwarePath is assigned just above, so the adapter receives "hazel" together with the
        // "zip" extension; the later reassignment repeats the same value.
        firmwareUpdateAdapter = new FirmwareUpdateHazelAdapter(firmwarePath, "zip");

        maxMtu = 0;
        initialScanTimeMS = 1500;
        autoSystemPair = false;
        saveToSharedStorage=false;
        firmwarePath = "hazel";

        // Only these three settings are offered; their numeric value is what createSetFanSpeed
        // writes into the packet.
        supportedFanSpeed = Arrays.asList(FanSpeedSettings.HIGH,
                FanSpeedSettings.LOW,
                FanSpeedSettings.OFF);
        connectionTimeout=6000;

        disconnectOnBackground = false;
        supportedLanguage = null;
        Arrays.asList(
                LanguageSettings.GERMAN,
                LanguageSettings.ENGLISH,
                LanguageSettings.SPANISH,
                LanguageSettings.FRENCH,
                LanguageSettings.JAPANESE,
                LanguageSettings.CHINESE,
                LanguageSettings.KOREAN
        );
        features = Arrays.asList(Features.CHROMA_SETTINGS,Features.FIRMWARE_UPDATE);
        minimum_chroma_versionResource = 100000154;
        // Both arrays are empty, so the default effects below are created with no custom colours.
        int[] zone1_non_supported_effect=new int[0], zone2_non_supported_effect=new int[0];


        supportedProperties = Arrays.asList(EffectProperties.PROPERTY_WAVE_DIRECTION, EffectProperties.PROPERTY_WAVE_SPEED);
        // The first list belongs to zone id 5 and is the only one that allows WaveFirmware; zone
        // id 1 is limited to static, breathing and spectrum.
        zoneSupportedEffects = Arrays.asList(
                Arrays.asList(
                        EffectType.Static,
                        EffectType.BreathingWithFirmare,
                        EffectType.Spectrum,
                        EffectType.WaveFirmware

                ),
                Arrays.asList(
                        EffectType.Static,
                        EffectType.BreathingWithFirmare,
                        EffectType.Spectrum
                ));

        // Position is the zone index used by applyFirmwareEffect and applyBrightness, and the
        // value is the zone id sent to the device, so index 0 maps to 5 and index 1 maps to 1.
        zoneId = Arrays.asList(5, 1);
        // Both zones start at full brightness until updateBrightness reads the real values.
        zoneBrightness = Arrays.asList(255, 255);
        // Keyed by zone id. The defaults match the fallbacks in updateCurrentEffects: a
        // left-to-right wave at speed 100 on zone 5 and spectrum on zone 1.
        zoneEffect = new HashMap();
        zoneEffect.put(new Integer(5), EffectFactory.createWaveStatic(zone1_non_supported_effect, Wave.Direction.LeftToRight, 100));
        zoneEffect.put(new Integer(1), EffectFactory.createSpectrum(zone2_non_supported_effect));
        zoneNameResource = Arrays.asList(R.string.zone_name_external, R.string.zone_name_internal);
        faqUrl = "https://support.vendor.example/wearables/hazel";
    }

    /**
     * An id matching neither zone returns null instead of throwing, unlike the sibling lookups.
     * Any exception inside, such as a missing zoneId list, is rethrown as a RuntimeException.
     */
    @Override
    public ChromaConfiguration getConfigByZoneId(int id) {
        try {
            if (id == zoneId.get(0)) {
                return zone1Config;
            } else if (id == zoneId.get(1)) {
                return zone2Config;
            }
            return null;
        } catch (Exception e) {
            throw new RuntimeException("configuration issue");
        }

    }

    /**
     * The id is compared against the unboxed zoneId entries; any other id throws rather than
     * returning an empty list.
     */
    @Override
    public List<EffectType> getSupportedEffectsByZoneId(int id) {
        if (id == zoneId.get(0)) {
            return zoneSupportedEffects.get(0);
        } else if (id == zoneId.get(1)) {
            return zoneSupportedEffects.get(1);
        } else {
            throw new RuntimeException("wrong configuration");
        }
    }

    @Override
    public int getBrightnessByZoneid(int chromaid) {
        if (chromaid == zoneId.get(0)) {
            return zoneBrightness.get(0);
        } else if (chromaid == zoneId.get(1)) {
            return zoneBrightness.get(1);
        } else {
            throw new RuntimeException("wrong configuration");
        }
    }

    /**
     * Plain map lookup by boxed id: an unknown id gives null. The overload taking an adapter and a
     * byte asks the device instead.
     */
    @Override
    public Effect getEffectByZoneId(int chromaid) {
        return zoneEffect.get(chromaid);
    }

    @Override
    public int getProfileResouceNameByZoneId(int zoneId) {
        if (zoneId == this.zoneId.get(0)) {
            return zoneNameResource.get(0);
        } else if (zoneId == this.zoneId.get(1)) {
            return zoneNameResource.get(1);
        } else {
            throw new RuntimeException("invalid config");
        }
    }

    /**
     * Only stores the configuration locally; nothing is sent to the device here.
     */
    @Override
    public boolean updateConfiguration(ChromaConfiguration new_config, int zoneId) {
        if (zoneId == this.zoneId.get(0)) {
            zone1Config = new_config;
            return true;
        } else if (zoneId == this.zoneId.get(1)) {
            zone2Config = new_config;
            return true;
        } else {
            throw new RuntimeException("invalid config");
        }
    }

    /**
     * Returns an 8-byte header and a one-byte payload as two chunks, which gotoBootLoaderMode
     * passes straight to sendChunkedData.
     */
    @Override
    public byte[][] createBootGoToLoaderMode() {
        incrementTransactionId();
        byte[] data1 = new byte[]{
                (byte) transactionId, 0x01, 0x00, 0x00, 0x01, 0x02, 0x00, 0x00};
        byte[] data2 = new byte[]{0x01};
        return new byte[][]{data1, data2};
    }

    /**
     * Bytes 1 to 3 stay zero. The cast keeps only the low 8 bits of the transaction id, so for
     * example an id of 300 is sent as 44.
     */
    @Override
    public byte[] createGetBrightness(int varstore, int index) {
        incrementTransactionId();
        byte[] cmd = new byte[8];
        cmd[0] = (byte) transactionId;
        cmd[4] = (byte) 0x10;
        cmd[5] = (byte) 0x85;  //get brightness
        cmd[6] = (byte) varstore; //0 nostore, 1 bluetooth
        cmd[7] = (byte) index; // led index
        return cmd;
    }

    /**
     * Same 8-byte layout as the brightness request, with the data length of 1 placed in byte 4.
     */
    @Override
    public byte[] createFactoryReset() {
        incrementTransactionId();
        byte[] cmd = new byte[8];
        cmd[0] = (byte) transactionId;
        int dlen = 1;
        cmd[4] = (byte) dlen;
        cmd[5] = (byte) 0x01;  //factory reset
        cmd[6] = (byte) 0x00;//varstore
        cmd[7] = (byte) 0x00;

        return cmd;
    }

    /**
     * The result is true in every case, and a failed or timed-out send only reaches the log.
     */
    @Override
    public boolean factoryReset(RazerBleAdapter bleAdapter) {
        try {
            bleAdapter.sendAndWaitFor2ndNotification(address,
                    createFactoryReset(),
                    false,
                    1000);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Reads zone id 5 with a 1 s wait, then zone id 1 with a 3 s wait. Each read is independent,
     * so one failure leaves only that zone at 255, and the method returns true either way.
     */
    @Override
    public boolean updateBrightness(RazerBleAdapter bleAdapter) {
        int zone1_brightness, zone2_brightness;
        zone1_brightness = zone2_brightness = 255;
        try {
            byte[] cmd = createGetBrightness(0, 5);
            byte[] resp = bleAdapter.sendAndWaitFor2ndNotification(address,
                    cmd,
                    true,
                    1000);
            // Masking turns the signed first byte into 0 to 255; a raw byte of -1 becomes 255 and
            // 0x80 becomes 128.
            zone1_brightness = (resp[0] & 0xFF);

        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            byte[] cmd = createGetBrightness(0, 1);
            byte[] resp = bleAdapter.sendAndWaitFor2ndNotification(address,
                    cmd,
                    true,
                    3000);
            zone2_brightness = (resp[0] & 0xFF);

        } catch (Exception e) {
            e.printStackTrace();
        }

        //now it is a good time to save data
        zoneBrightness = Arrays.asList(zone1_brightness, zone2_brightness);
        return true;
    }

    /**
     * Sends both chunks from createBootGoToLoaderMode; it returns true even when the send throws.
     */
    @Override
    public boolean gotoBootLoaderMode(RazerBleAdapter connectionManager) {


        try {
            connectionManager.sendChunkedData(address,
                    createBootGoToLoaderMode(),
                    false, 5, 2000, 1);
        } catch (Exception e) {
            e.printStackTrace();

        }

        return true;
    }

    protected Hazel(Parcel in) {
        super(in);
        // The parcel does not carry what the constructor sets up: take it from a new hazel.
        Hazel defaults = new Hazel();
        zoneId = defaults.zoneId;
        zoneNameResource = defaults.zoneNameResource;
        zoneSupportedEffects = defaults.zoneSupportedEffects;
        zoneBrightness = defaults.zoneBrightness;
        zoneEffect = defaults.zoneEffect;
        supportedFanSpeed = defaults.supportedFanSpeed;
        supportedProperties = defaults.supportedProperties;
        // These fields are replaced after super(in), so whatever the parcel held for them, the
        // result carries the default zone map, brightness and effects.
        firmwareUpdateAdapter = defaults.firmwareUpdateAdapter;
    }

    /**
     * Walks resp from start_index, packs each group of three bytes as an opaque colour and stops
     * after rgb_size colours or at the array's end. Slots never filled stay 0, and a trailing
     * partial triple is ignored. Example: bytes FF 00 80 at index 4 with size 1 give 0xFFFF0080.
     */
    public int[] extractColors(byte[] resp, int start_index, int rgb_size) {
        List<Byte> rgb = new ArrayList();
        int[] data = new int[rgb_size];
        // A zero size returns the empty array before the loop reads anything.
        if (rgb_size == 0)
            return data;
        int index = 0;
        for (int i = start_index; i < resp.length; i++) {
            rgb.add(resp[i]);
            if (rgb.size() == 3) {
                // Each byte is masked so that signed values map to 0 to 255 before being packed.
                data[index++] = Color.argb(255, rgb.get(0) & 0xFF, rgb.get(1) & 0xFF, rgb.get(2) & 0xFF);
                // Breaking here skips the list reset, which is harmless because no further colour
                // is collected.
                if (index == rgb_size)
                    break;
                rgb = new ArrayList<>();
            }

        }

        return data;
    }


    /**
     * Requests the current effect of one zone with varstore 0 and a 3 s wait. Byte 0 of the reply
     * selects the effect kind. Null comes back only on timeout or interrupt; other errors, such as
     * a too-short reply, propagate to the caller.
     */
    public Effect getEffectByZoneId(RazerBleAdapter bleAdapter, byte zone) {
        try {
            byte[] getData = ChromaFirmwareEffectFactory.createBleGetChromaEffect(0, zone);
            byte[] resp = bleAdapter.sendAndWaitFor2ndNotification(address,
                    getData,
                    true,
                    3000);

            // 0 is off, 1 static, 2 breathing, 3 spectrum, 4 wave and 7 starlight; any other code
            // is treated as off.
            switch (resp[0]) {
                case 0:
                    return EffectFactory.createOffEffect();
                case 1:
                    return EffectFactory.createStaticEffect(extractColors(resp, 4, 1)[0]);
                case 2: {
                    // Byte 3 is the colour count, read as a signed byte, and colours start at byte
                    // 4.
                    int length = resp[3];
                    return EffectFactory.createBreathing(extractColors(resp, 4, length));
                }
                case 3:
                    return EffectFactory.createSpectrum(new int[0]);
                case 4: {
                    SparseIntArray sParseEffectSpeed = new SparseIntArray();
                    byte bleDeviceRate = resp[2];
                    Log.e("data_"," deviceRate "+bleDeviceRate);
                    // Byte 2 is bucketed into three speeds: 75 or more gives 255, 40 to 74 gives
                    // 128, and anything lower, including negative bytes, gives 0. For example, a
                    // raw 50 becomes 128.
                    int rate;
                    if(bleDeviceRate>=75)
                        rate=255;
                    else if(bleDeviceRate>=40)
                        rate=128;
                    else
                        rate=0;

                    byte direction = resp[1];
                    // Only a direction byte of exactly 1 means left to right; every other value is
                    // taken as right to left.
                    Wave.Direction d = (direction == 1) ? Wave.Direction.LeftToRight : Wave.Direction.RightToLeft;

                    return EffectFactory.createWaveStatic(new int[0],d,rate);
                }
                case 7:
                    Starlight startLightEffect;
                    // A count of 0 gives no colours, 1 gives one colour, and any other value reads
                    // two colours.
                    int lengthColor = resp[3];
                    if((lengthColor==0) )
                        startLightEffect = EffectFactory.createStartLight(new int[]{});
                    else if((lengthColor==1))
                        startLightEffect = EffectFactory.createStartLight(extractColors(resp, 4, 1));
                    else
                        startLightEffect = EffectFactory.createStartLight(extractColors(resp, 4, 2));
                    // A speed byte of 1 gives rate 255; every other value gives 127.
                    if(resp[2]==1){
                        startLightEffect.rate=255;
                    }
                    else if(resp[2]==1){
                        startLightEffect.rate=255;
                    }
                    else{
                        startLightEffect.rate=127;
                    }
                    return startLightEffect;
                default:
                    return EffectFactory.createOffEffect();
            }

        } catch (TimeoutException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Reads zone id 5, then zone id 1, allowing up to two attempts each and falling back to the
     * constructor's defaults if both attempts fail. Results go into a fresh zoneEffect map and
     * into nonOffEffect, which never holds an off effect. Returns false only if something outside
     * the inner per-attempt catches throws.
     */
    public boolean updateCurrentEffects(RazerBleAdapter bleAdapter) {
        Effect effect1 = null, effect2 = null;
        try {
            int tries = 0;

            // The post-increment runs the body with tries 0 and 1, so there are at most two
            // requests; a thrown exception or a null result both count as a failed attempt.
            while (tries++ < 2) {
                try {
                    effect1 = getEffectByZoneId(bleAdapter, (byte) 5);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (effect1 != null)
                    break;
            }

            if (effect1 == null) {
                effect1 = EffectFactory.createWaveStatic(new int[0], Wave.Direction.LeftToRight, 100);
            }

            tries = 0;


            while (tries++ < 2) {
                try {
                    effect2 = getEffectByZoneId(bleAdapter, (byte) 1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (effect2 != null)
                    break;
            }


            if (effect2 == null) {
                effect2 = EffectFactory.createSpectrum(new int[0]);
            }

            // nonOffEffect is created on first use as a synchronized map and then kept across
            // calls.
            if (nonOffEffect == null)
                nonOffEffect = Collections.synchronizedMap(new HashMap());
            // When the device reports off, the zone's default effect is remembered in its place,
            // so every zone always has some non-off effect on record.
            if (effect1 instanceof Offeffect) {
                nonOffEffect.put(5, EffectFactory.createWaveStatic(new int[0], Wave.Direction.LeftToRight, 100));
            } else {
                nonOffEffect.put(5, effect1);
            }
            if (effect2 instanceof Offeffect) {
                nonOffEffect.put(1, EffectFactory.createSpectrum(new int[0]));
            } else {
                nonOffEffect.put(1, effect2);
            }

            // A new synchronized map replaces the old one, leaving only the two zone ids as keys.
            zoneEffect = Collections.synchronizedMap(new HashMap());
            zoneEffect.put((5), effect1);
            zoneEffect.put((1), effect2);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

    }


    /**
     * Blocking refresh sequence. The steps run in order: battery, effects, firmware check,
     * brightness and firmware version, with interruptConnection checked before and after each.
     * Battery, effect and brightness failures abort with false. A firmware-check exception or a
     * firmware-version failure is only logged. lastDeviceUpdate is set only when the whole
     * sequence reaches the end.
     */
    @Override
    public boolean updateFromDevice(Context context, RazerBleAdapter connectionManager) {
        if(interruptConnection) {
            Log.e("RazerBleAdapter","interupted1");
            return false;
        }

        Handler h = new Handler(Looper.getMainLooper());
        h.post(new Runnable() {
            @Override
            public void run() {
            }
        });

        if(interruptConnection)
        {
            Log.e("RazerBleAdapter","interrupted2");

            return false;
        }

        try {
            // Holds the calling thread for 5.3 s before the first request; an interrupt is printed
            // and the sequence carries on.
            Thread.sleep(5300);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        h.post(new Runnable() {
            @Override
            public void run() {
            }
        });


        if(interruptConnection)
        { Log.e("RazerBleAdapter","interrupted3");
            return false;
        }

        // Battery data must load before anything else; a failure here stops the refresh before any
        // effect request is sent.
        boolean didSucceed = updateBatteries(connectionManager);
        if (!didSucceed) {
            h.post(new Runnable() {
                @Override
                public void run() {
                }
            });
            Log.e("razer hazel", "failed to update battery");
            return false;
        }
        if(interruptConnection)
        {            Log.e("RazerBleAdapter","interrupted4");
            return false;
        }


        didSucceed = updateCurrentEffects(connectionManager);
        if (!didSucceed) {
            h.post(new Runnable() {
                @Override
                public void run() {
                }
            });
            Log.e("razer hazel", "failed to update effects from device");
            return false;

        }
        if(interruptConnection)
        {

            Log.e("RazerBleAdapter","interrupted5");
            return false;
        }

        // Exceptions from checkFirmware are swallowed so the brightness and version reads still
        // run.
        try
        {
            checkFirmware(context);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            h.post(new Runnable() {
                @Override
                public void run() {
                }
            });


        }



        if(interruptConnection)
        {Log.e("RazerBleAdapter","interrupted6");
            return false;
        }


        didSucceed = updateBrightness(connectionManager);
        if (!didSucceed) {
            h.post(new Runnable() {
                @Override
                public void run() {
                }
            });
            Log.e("razer hazel", "failed to update brightness");
            return false;

        }

        if(interruptConnection)
        {  Log.e("RazerBleAdapter","interrupted7");
            return false;
        }


        // A failed version read does not change the result; the method still goes on to record the
        // update time.
        didSucceed = updateFirmwareVersion(connectionManager);
        if (!didSucceed) {
            h.post(new Runnable() {
                @Override
                public void run() {
                }
            });
            Log.e("razer hazel", "failed to update firmware version");
        }


        if(interruptConnection)
        {
            return false;
        }
        lastDeviceUpdate = System.currentTimeMillis();

        return true;
    }

    /**
     * Copies the first four reply bytes into device_firmware_version as signed values. A timeout
     * after 900 ms or a reply shorter than four bytes returns false and leaves the old version in
     * place.
     */
    @Override
    public boolean updateFirmwareVersion(RazerBleAdapter connectionManager) {
        Log.e("RazerBleAdapter", "\n\nThreadName:" + Thread.currentThread().getName());
        try {
            byte[] cmdFirmwareVersionRaw = createGetFirmwareVersion();
            byte[] resp = connectionManager.sendAndWaitFor2ndNotification(address, cmdFirmwareVersionRaw, false, 900);
            device_firmware_version = new int[]{resp[0], resp[1], resp[2], resp[3]};
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
    @Override
    public byte[][] createSetFanSpeed(FanSpeedSettings settings) {
        incrementTransactionId();
        byte[] packet1 = new byte[]{(byte) transactionId, 0x06, 0x00, 0x00, 0x11, 0x01, 0x01, 0x00};
        byte[] packet2;
        if (getFirmwareVersionPadded().compareTo("01.00.00.01") < 0) {
            packet2 = new byte[] {0x01, 0x00, 0x00, (byte) settings.value, 0x00, (byte) settings.value};
        } else {
            packet2 = new byte[] {0x01, 0x00, (byte) settings.value, 0x00, (byte) settings.value, 0x00};
        }
        return new byte[][]{packet1, packet2};
    }

    /**
     * Success requires byte 7 of the reply to equal 2. Only then are fanSpeedValue and, for
     * non-zero settings, lastNonFanOFF updated; any other reply or an exception returns false with
     * the cache unchanged.
     */
    @Override
    public boolean setFanSpeed(RazerBleAdapter connectionManager, FanSpeedSettings settings) {
        Log.e("RazerBleAdapter", "\n\nThreadName:" + Thread.currentThread().getName());
        byte[][] packets = createSetFanSpeed(settings);
        byte[] resp;
        try {
            resp = connectionManager.sendChunkedData(address, packets, false, 5, 1500, 2);
            if(resp[7]==2){
                fanSpeedValue = (byte) settings.value;
                if(fanSpeedValue > 0)
                    lastNonFanOFF = fanSpeedValue;
                return true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public byte[] createGetFanSpeed() {
        incrementTransactionId();
        byte[] packet = new byte[]{(byte) transactionId, 0x00, 0x00, 0x00, 0x11, (byte) 0x81, 0x01, 0x00};
        return packet;
    }

    /**
     * Throttled: within 10 s of the last successful read it returns true without sending. Byte 2
     * of the reply becomes fanSpeedValue. The timestamp moves only on success, so a failed read is
     * retried on the next call.
     */
    @Override
    public boolean updateFanSpeed(RazerBleAdapter connectionManager) {
        Log.e("RazerBleAdapter", "\n\nThreadName:" + Thread.currentThread().getName());
        byte[] packet = createGetFanSpeed();
        byte[] resp;
        try {
            if(System.currentTimeMillis() - lastFanSpeedUpdate < 10000L){
                return true;
            }
            resp = connectionManager.sendAndWaitFor2ndNotification(address, packet, false, 3000);
            fanSpeedValue = resp[2];
            if(fanSpeedValue > 0)
                lastNonFanOFF = fanSpeedValue;
            lastFanSpeedUpdate = System.currentTimeMillis();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }



    /**
     * effect.zoneIndex must be 0 or 1; it is mapped to the device zone id before the try, so any
     * other index throws before anything is sent. The local maps are updated only after the send
     * returns without an exception.
     */
    @Override
    public boolean applyFirmwareEffect(RazerBleAdapter connectionManager, Effect effect) {
        Log.e("RazerBleAdapter", "\n\nThreadName:" + Thread.currentThread().getName());
        int index = zoneId.get(effect.zoneIndex);
        byte[][] cmds = ChromaFirmwareEffectFactoryProtocol3.createBluetoothFirmwareEffectDataProtocol3(effect, 0, index);
        try {
            connectionManager.sendChunkedData(address, cmds, false, 0x3, 1500, 2);
            zoneEffect.put(index, effect);
            if (!(effect instanceof Offeffect))
                nonOffEffect.put(index, effect);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Maps the zone index to its zone id and sends with varstore 0. The cached list is rebuilt
     * with only the matching position replaced, and only after the send returns; an out-of-range
     * index is caught and gives false.
     */
    @Override
    public boolean applyBrightness(RazerBleAdapter connectionManager, int brightness, int zoneIndex) {
        try {
            int index = zoneId.get(zoneIndex);
            byte[][] cmd = ChromaFirmwareEffectFactoryProtocol3.createBleSetBrightness(0, brightness, index);
            connectionManager.sendChunkedData(address, cmd, false, 3, 2000, 1);


            if (zoneIndex == 0) {
                zoneBrightness = Arrays.asList(brightness, zoneBrightness.get(1));

            } else if (zoneIndex == 1) {
                zoneBrightness = Arrays.asList(zoneBrightness.get(0), brightness);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }




    /**
     * The literals 00 and 05 are octal in Java but equal 0 and 5. This frame differs from the
     * charging-state request only in byte 5.
     */
    @Override
    public byte[] createGetBatteryCommand() {
        incrementTransactionId();
        byte[] getCharge = new byte[]{(byte) transactionId, 0x00, 00, 00, 05, (byte) 0x81, 00, 00};
        return getCharge;
    }

    @Override
    public byte[] createGetChargingState() {

        incrementTransactionId();
        byte[] getChargingState = new byte[]{(byte) transactionId, 0x00, 00, 00, 05, (byte) 0x85, 00, 00};
        return getChargingState;

    }

    /**
     * Same header layout with byte 4 left at zero; updateFirmwareVersion sends it and reads four
     * bytes back.
     */
    @Override
    public byte[] createGetFirmwareVersion() {

        incrementTransactionId();
        byte[] cmdFirmwareVersionRaw = new byte[]{(byte) transactionId, 00, 00, 00, 00, (byte) 0x81, 00, 00};
        return cmdFirmwareVersionRaw;

    }

    /**
     * Unlike the 8-byte frames, the timeout and auto-pause commands carry no transaction id. Each
     * set opcode is its get opcode with the top bit set: 0x27 | 0x80 = 0xA7 and 0x22 | 0x80 =
     * 0xA2. Byte 2 holds the payload length, 1 for set and 0 for get.
     */
    @Override
    public byte[] createSetTimeoutCommand(TimeoutSettings val) {
        byte[] cmd = new byte[]{(byte) 0xA7, (byte) 0x00, (byte) 0x01, (byte) val.value};
        return cmd;
    }

    @Override
    public byte[] createGetTimeoutCommand() {
        byte[] cmd = new byte[]{(byte) 0x27, (byte) 0x00, (byte) 0x00};
        return cmd;
    }


    @Override
    public byte[] createGetAutoPauseCommand() {
        byte[] cmd = new byte[]{(byte) 0x22, (byte) 0x00, (byte) 0x00};
        return cmd;
    }

    /**
     * Returns a new default instance, not a copy of this one's state.
     */
    @Override
    public BluetoothDevice createInstance() {
        return new Hazel();
    }

    @Override
    public byte[] createSetAutoPauseCommand(boolean on) {
        // Maps true to 1 and false to 0 in the final byte.
        byte onValue = 1;
        if (on == false)
            onValue = 0;
        byte[] cmd = new byte[]{(byte) 0xA2, (byte) 0x00, (byte) 0x01, onValue};
        return cmd;
    }

    @Override
    public byte notificationIdBatteryUpdate() {
        return 0x31;
    }

}
