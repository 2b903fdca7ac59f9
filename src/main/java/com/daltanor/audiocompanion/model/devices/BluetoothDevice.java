/*
 * Models one wireless audio device as the app sees it: scan identity, GATT UUIDs, capability lists
 * and the last values read from the device, plus the byte commands that read and change those
 * values. Each request method builds a command array, sends it through the adapter's synchronous
 * send-by-address call and takes its value from the reply, where the parsers read byte 2 as the
 * payload length and start the payload at byte 3. Many command builders return null or an empty
 * array in this class, and all state lives in public mutable fields that the update and set
 * methods overwrite. Instances move between components as a Parcelable, whose write and read
 * orders must match field for field, and cloneAndUpcast copies them into the runtime class through
 * Gson. Nested ObjectBox converters turn effect lists, effect maps, property lists and zone
 * configurations into strings or bytes for storage.
 */
package com.daltanor.audiocompanion.model.devices;

import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Parcel;
import android.os.ParcelUuid;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import at.favre.lib.bytes.Bytes;

import com.dorlaren.model.ChromaConfiguration;
import com.google.gson.Gson;
import com.daltanor.audiocompanion.adapters.interfaces.IBatteryAdapter;
import com.daltanor.audiocompanion.adapters.interfaces.IFirmwareUpdateAdapter;
import com.daltanor.audiocompanion.model.AncSettings;
import com.daltanor.audiocompanion.model.AutoPauseSettings;
import com.daltanor.audiocompanion.model.EQSettings;
import com.daltanor.audiocompanion.model.FanSpeedSettings;
import com.daltanor.audiocompanion.model.Features;
import com.daltanor.audiocompanion.model.GamingModeSettings;
import com.daltanor.audiocompanion.model.LanguageSettings;
import com.daltanor.audiocompanion.model.MicSettings;
import com.daltanor.audiocompanion.model.QUICKSettings;
import com.daltanor.audiocompanion.model.QuickConnectHost;
import com.daltanor.audiocompanion.model.RangeBoosterSettings;
import com.daltanor.audiocompanion.model.TapEvent;
import com.daltanor.audiocompanion.model.TimeoutSettings;
import com.daltanor.audiocompanion.model.TouchFunction;
import com.daltanor.audiocompanion.model.effects.Effect;
import com.daltanor.audiocompanion.model.effects.EffectFactory;
import com.daltanor.audiocompanion.model.effects.EffectProperties;
import com.daltanor.audiocompanion.model.effects.EffectType;
import com.daltanor.commonbluetooth.base.ble.BleDeviceTimeoutException;
import com.daltanor.commonbluetooth.base.ble.ByteArrayhelper;
import com.daltanor.commonbluetooth.base.ble.RazerBleAdapter;

import io.objectbox.converter.PropertyConverter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BluetoothDevice implements Parcelable {

    /**
     * Standard Client Characteristic Configuration Descriptor UUID from the Bluetooth
     * specification; the standard fixes its value.
     */
    public static final String NOTIFY_DESCRIPTOR = "00002902-0000-1000-8000-00805f9b34fb";

    /**
     * Static, so every instance shares it; incrementTransactionId advances it, and
     * createSetFanSpeed puts its low byte first in the packet.
     */
    protected static int transactionId = 0x20;

    public long getId() {
        return id;
    }

    public long id = 0L;
    public String serviceUUID = "";
    public String writeUuid = "";
    public String readUuid = "";
    public boolean isLeft = true;
    public Boolean isActive = true;

    public int getDeviceNameResource() {
        return deviceNameResource;
    }

    public int getDeviceEditionResource() {
        return deviceEditionResource;
    }

    public int deviceNameResource = 0;
    public int deviceEditionResource;
    public int deviceImageResource = -1;
    public int deviceNameImageResource = -1;
    public int editionCirclesResource = -1;

    public String getName() {
        return name;
    }

    public String name;
    public String getAddress() {
        return address;
    }

    public String address;

    /**
     * Raw manufacturer-specific advertisement bytes, set by initFromScanResult only after the
     * product, model and edition checks pass.
     */
    public byte[] scanData;
    /**
     * Firmware version parts. updateFirmwareVersion sizes it to the reply length minus three but
     * fills only the first four slots, and the padded and pretty formatters read indexes 0 to 3.
     */
    public int[] device_firmware_version;

    public List<EQSettings> getSupportedEQ() {
        return supportedEQ;
    }

    public List<MicSettings> getSupportedMicSettings() {
        return supportedMicSettings;
    }

    public List<EQSettings> supportedEQ;
    public List<MicSettings> supportedMicSettings;
    public List<TimeoutSettings> supportedTimeout;
    public List<GamingModeSettings> supportedGamingModeSettings;

    public String tutorial;

    public String getTouchMapping() {
        return touchMapping;
    }

    public String touchMapping;

    public byte getProductType() {
        return productType;
    }

    public byte productType;

    public byte getModelId() {
        return modelId;
    }

    public byte modelId;

    public byte eqValue;
    public boolean isPrimary = true;

    public boolean isPrimary() {
        return isPrimary;
    }

    public boolean isCharging = false;

    /**
     * volatile, so a value written by a polling thread is seen by any thread that reads it;
     * getBatteries returns it unchanged inside its 20-second cache window.
     */
    public volatile int battery;

    public Boolean requirePair = false;

    public boolean isRequirePair() {
        return requirePair;
    }

    /**
     * Raw reply stored by updateAudioStatus, header bytes included.
     */
    public byte audioStatus[];

    public byte[] getAudioStatus() {
        return audioStatus;
    }

    public int lastRssi = 0;

    public boolean isStandalone = true;
    public int maxMtu = 90;
    public int connectionTimeout = 6000;
    public String serial;
    /**
     * Byte 3 of the last timeout reply; setTimeoutValue refreshes it by reading the device back
     * rather than assigning it.
     */
    public byte timeoutSettingsValue;
    public List<AutoPauseSettings> supportedAutoPauseSettings;
    public byte autoPauseValue;

    public List<Features> getFeatures() {
        return features;
    }

    public List<Features> features;
    public TouchFunction touchFunction;

    public TouchFunction getTouchFunction() {
        return touchFunction;
    }

    public byte ancValue;
    public List<AncSettings> supportedAncSettings;
    public byte gamingModeValue;
    public boolean autoSystemPair = false;
    public boolean autoSystemPairMinus1 = false;
    public List<LanguageSettings> supportedLanguage;
    public byte languageValue = 0;
    public short languageValueV2 = 0;
    public List<RangeBoosterSettings> supportedRangeBoosterSettings;
    public byte rangeBoosterValue;
    public String faqUrl = "https://support.vendor.example/wearables/headset";
    public String masterGuide;
    /**
     * When non-empty, createScanFilter uses it in place of serviceUUID, and it is the only UUID
     * isMatch compares against.
     */
    public String scanningService = "";
    public String firmwarePath;
    public String family;
    /**
     * Per-band values read by updateEqBandValues, one byte per band.
     */
    public byte[] bandValues;
    public byte micEqValue;
    public int retries = 2;
    public int bandTimeout = 1000;
    /**
     * transient keeps this flag out of Gson's JSON, so copies made by cloneAndUpcast never carry
     * it; writeToParcel does not write it either.
     */
    public transient boolean saveToSharedStorage = false;

    //chroma
    public ChromaConfiguration zone1Config;
    public ChromaConfiguration zone2Config;
    public ChromaConfiguration zone3Config;

    public byte chromaValue = 0;
    public float chromaBrightness = 255.0F;
    /**
     * Six rows of four version parts, filled by updateLanguageValueAndCompleteFirmwares; row 0 is
     * also copied into device_firmware_version.
     */
    public int[][] complete_firmwares;

    //quick connect
    public List<QuickConnectHost> quickConnectHostHistory;

    //fan speed
    public byte fanSpeedValue = 0;
    /**
     * Time of the last battery reading this instance accepted; for 20 seconds after it,
     * getBatteries answers from battery without asking the device.
     */
    public long lastBatteryUpdate = 0L;


    public boolean disconnectOnBackground = false;
    public int minimum_chroma_versionResource = -1;

    public List<QUICKSettings> supportedQuickSettings;
    public byte quickSettingsValue = 0x00;

    public List<TapEvent> supportedTouchGestures = null;

    public ScanResult tempScanResult;


    public List<FanSpeedSettings> supportedFanSpeed;
    public long lastDeviceUpdate = 0L;
    public long lastFanSpeedUpdate = 0L;
    /**
     * volatile, so a flag set on one thread is visible to other threads at once.
     */
    public volatile boolean interruptConnection = false;
    public int lastNonFanOFF = 0x02;
    public boolean lateMtuChange = false;

    public String minVolumeControlFWVersion = "09.09.09.09";

    /**
     * Number of leading version parts that needsUpdate compares.
     */
    public int firmwareVersionLength = 4;

    public long initialScanTimeMS = 2500L;

    public IBatteryAdapter batteryAdapter;

    public List<Integer> zoneNameResource;
    public List<Integer> zoneId;
    public List<List<EffectType>> zoneSupportedEffects;
    /**
     * Effect maps keyed by zone id; cloneAndUpcast hands these same map objects to the copy
     * instead of passing them through JSON.
     */
    public Map<Integer, Effect> zoneEffect;
    public Map<Integer, Effect> nonOffEffect;
    public List<EffectProperties> supportedProperties;
    public List<Integer> zoneBrightness;

    /**
     * Rebuilds a device from a parcel in exactly the order writeToParcel wrote it. Any field added
     * on one side must go in at the same position on the other, or every later read is shifted.
     * Fields not read here keep their declared initial values, and unlike the no-arg constructor
     * this one does not call initTouchMappingValues. Enum lists arrive as int arrays and go back
     * through each type's own lookup; supportedLanguage uses a by-value lookup, the others
     * by-ordinal ones.
     */
    public BluetoothDevice(Parcel in) {
        id = in.readLong();
        serviceUUID = in.readString();
        writeUuid = in.readString();
        readUuid = in.readString();
        // Booleans travel as one byte, written as 1 or 0; any nonzero byte reads back as true.
        isActive = in.readByte() != 0;
        deviceNameResource = in.readInt();
        deviceEditionResource = in.readInt();
        deviceImageResource = in.readInt();
        deviceNameImageResource = in.readInt();
        deviceNameChromaImageResource = in.readInt();
        device_id = in.readInt();
        name = in.readString();
        address = in.readString();
        scanData = in.createByteArray();
        device_firmware_version = in.createIntArray();
        supportedEQ = EQSettings.getByOrdinalArray(in.createIntArray());
        supportedMicSettings = MicSettings.getByOrdinalArray(in.createIntArray());
        supportedTimeout = TimeoutSettings.getByOrdinalArray(in.createIntArray());
        tutorial = in.readString();
        touchMapping = in.readString();
        productType = in.readByte();
        modelId = in.readByte();
        eqValue = in.readByte();
        isPrimary = in.readByte() != 0;
        isLeft = in.readByte() != 0;
        battery = in.readInt();
        requirePair = in.readByte() != 0;
        audioStatus = in.createByteArray();
        lastRssi = in.readInt();
        isStandalone = in.readByte() != 0;
        maxMtu = in.readInt();
        connectionTimeout = in.readInt();
        serial = in.readString();
        timeoutSettingsValue = in.readByte();
        supportedAutoPauseSettings = AutoPauseSettings.getByOrdinalArray(in.createIntArray());
        autoPauseValue = in.readByte();
        features = Features.getByOrdinalArray(in.createIntArray());

        touchFunction = TouchFunction.createByInt(in.createIntArray());
        ancValue = in.readByte();
        supportedAncSettings = AncSettings.getByOrdinalArray(in.createIntArray());
        supportedGamingModeSettings = GamingModeSettings.getByOrdinalArray(in.createIntArray());
        gamingModeValue = in.readByte();
        autoSystemPair = in.readByte() != 0;
        autoSystemPairMinus1 = in.readByte() != 0;
        supportedLanguage = LanguageSettings.getByValueArray(in.createIntArray());

        supportedRangeBoosterSettings = RangeBoosterSettings.getByOrdinalArray(in.createIntArray());
        rangeBoosterValue = in.readByte();
        faqUrl = in.readString();
        masterGuide = in.readString();
        scanningService = in.readString();
        firmwarePath = in.readString();
        family = in.readString();
        bandValues = in.createByteArray();
        micEqValue = in.readByte();
        retries = in.readInt();

        bandTimeout = in.readInt();
        chromaValue = in.readByte();
        chromaBrightness = in.readFloat();
        System.out.println();
        disconnectOnBackground = in.readByte() != 0;

        // editionId comes just before quickSettingsValue here and in writeToParcel; keep both
        // sides in step.
        editionId = in.readByte();
        quickSettingsValue = in.readByte();
        masterGuideResource = in.readInt();
        optionalClassicMac = in.createByteArray();
        minVolumeControlFWVersion = in.readString();
        initialScanTimeMS = in.readLong();
        minimum_chroma_versionResource = in.readInt();
    }

    /**
     * Matches a system Bluetooth device against scanningService, using the service UUIDs the
     * system has cached for that device. A null device, or a null or empty UUID array, gives false
     * without any comparison. UUID.toString gives lowercase hex, so a scanningService written in
     * uppercase never matches, and an empty scanningService never matches either.
     */
    public boolean isMatch(android.bluetooth.BluetoothDevice bluetoothDevice) {
        if (bluetoothDevice == null) {
            return false;
        }

        if (bluetoothDevice.getUuids() == null) {
            return false;
        }

        if (bluetoothDevice.getUuids().length == 0) {
            return false;
        }

        ParcelUuid[] uuids = bluetoothDevice.getUuids();


        for (ParcelUuid uuid : uuids) {
            if (uuid.getUuid().toString().equals(scanningService)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Parcelable factory the platform uses to rebuild instances. It always constructs the base
     * class, so a parceled subclass instance comes back as a plain BluetoothDevice.
     */
    public static final Creator<BluetoothDevice> CREATOR = new Creator<BluetoothDevice>() {
        @Override
        public BluetoothDevice createFromParcel(Parcel in) {
            return new BluetoothDevice(in);
        }

        @Override
        public BluetoothDevice[] newArray(int size) {
            return new BluetoothDevice[size];
        }
    };

    /**
     * Sets defaults that repeat the field initializers, then calls initTouchMappingValues. That
     * call is overridable and runs inside this constructor, so a subclass override runs before the
     * subclass's own field initializers have run.
     */
    public BluetoothDevice() {
        notaskedForNotification = true;

        maxMtu = 90;
        connectionTimeout = 6000;
        bandTimeout = 1000;
        chromaBrightness = 0xff;
        autoSystemPair = false;
        autoSystemPairMinus1 = false;
        connectionStatus = 0;
        scanningService = "";
        retries = 2;
        minVolumeControlFWVersion = "09.09.09.09";
        initialScanTimeMS=2500L;
        lastNonFanOFF = 0x02;
        initTouchMappingValues();
    }

    /**
     * Advances the shared counter and wraps it back to 0x14 once it passes 0xFE. For example, 0xFE
     * becomes 0xFF, which is over the limit, so the counter is set to 0x14. The first call from
     * the initial 0x20 gives 0x21, and after the first wrap the counter stays between 0x14 and
     * 0xFE.
     */
    public static void incrementTransactionId() {
        transactionId++;
        if (transactionId > 0xFE) {
            transactionId = 0x14;
        }
    }

    /**
     * Formats optionalClassicMac as uppercase hex pairs joined by colons, so bytes 0A 1B 2C 3D 4E
     * 5F give "0A:1B:2C:3D:4E:5F". A null array throws inside the try and yields null. So does an
     * empty array, because trimming the trailing colon asks for substring(0, -1).
     */
    public String getOptionalClassicAddress() {
        try {
            StringBuffer buffer = new StringBuffer();

            for (int i = 0; i < optionalClassicMac.length; i++) {
                buffer.append(String.format("%02X", optionalClassicMac[i]));
                buffer.append(":");
            }

            String newStr = buffer.toString();
            // Drops the colon appended after the last pair.
            return newStr.substring(0, newStr.length() - 1);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return null;
    }

    /**
     * Builds a preference key from the signed byte values, so modelId 3 and productType 2 give
     * "shown_tutorial_p:3,cat:2". Any two devices with the same model and product type share the
     * key.
     */
    public String createShownTutorialKey() {
        return "shown_tutorial_p:" + modelId + ",cat:" + productType;
    }

    /**
     * Three-byte request with no payload, sent by updateEqBandValues.
     */
    static byte[] getEqBands() {
        return new byte[]{0x15, 0x00, 0x00};
    }

    /**
     * Builds the set command: a two-byte header, the band count, then one byte per band, each int
     * cut to its low byte. For bands {3, 5} the result is 95 00 02 03 05. A band count over 255
     * wraps in the length byte.
     */
    static byte[] createSetEqBands(int[] bands) {
        List<Byte> bytes = new ArrayList<>();
        bytes.add((byte) 0x95);
        bytes.add((byte) 0x00);
        bytes.add((byte) bands.length);
        for (int i = 0; i < bands.length; i++) {
            bytes.add((byte) bands[i]);
        }
        return Bytes.from(bytes).array();
    }

    /**
     * Left-pads values below 10 with one zero, so 7 gives "07" and 12 gives "12"; three-digit
     * values come out unpadded.
     */
    private static String paddInt(short value) {
        if (value < 10) {
            return "0" + value;
        } else {
            return value + "";
        }
    }

    /**
     * Builds a scan filter on one service UUID, preferring scanningService over serviceUUID.
     * UUID.fromString throws IllegalArgumentException if the chosen string is not a UUID,
     * including when both fields are empty.
     */
    public ScanFilter createScanFilter() {
        String uuid = serviceUUID;

        if (!TextUtils.isEmpty(scanningService)) {
            uuid = scanningService;
        }

        ScanFilter scanFilter = new ScanFilter.Builder().
                setServiceUuid(
                        new ParcelUuid(UUID.fromString(uuid)))
                .build();
        return scanFilter;

    }

    /**
     * volatile, so status writes from a connection thread are seen by other threads.
     */
    public volatile int connectionStatus = 0;
    public int minBand = 0;
    public int maxBand = 10;
    public int device_id;

    public int deviceNameChromaImageResource = -1;
    public int masterGuideResource = 0x00;

    public boolean notaskedForNotification = true;

    /**
     * (byte) 0xff reads as -1, so initFromScanResult skips the edition check until a non-negative
     * id is set.
     */
    public byte editionId = (byte) 0xff;

    public String getServiceUUID() {
        return serviceUUID;
    }

    public String getWriteUuid() {
        return writeUuid;
    }

    public String getReadUuid() {
        return readUuid;
    }

    /**
     * Reads the band values: byte 2 of the reply is taken as the band count, and the bytes from
     * index 3 onward are copied in order. If more bytes follow the header than byte 2 announces,
     * the copy overruns the array, lands in the catch and returns false with bandValues unchanged.
     * Any adapter failure also returns false.
     */
    public boolean updateEqBandValues(RazerBleAdapter gatt) {
        try {
            byte[] data = gatt.sendSchronizedCommandByAddress(address, getEqBands(), 200, 2);
            // The byte is signed, so a count of 0x80 or more is negative and the allocation
            // throws, which also ends in false.
            byte[] values = new byte[data[2]];
            int index = 0;
            for (int i = 3; i < data.length; i++) {
                values[index] = data[i];
                index++;
            }
            bandValues = values;
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public byte[] optionalClassicMac;

    /**
     * Request with no payload whose reply updateClassicMac parses.
     */
    public byte[] createGetClassicMacAddress() {
        return new byte[]{(byte) 0x26, (byte) 0x00, (byte) 0x00};
    }

    /**
     * Copies the reply payload from index 3 into a new six-byte optionalClassicMac. The array is
     * replaced before copying, so a payload longer than six bytes throws after the old address is
     * gone and the method returns false. A shorter payload leaves trailing zero bytes.
     */
    public boolean updateClassicMac(RazerBleAdapter gatt) {

        try {
            byte[] data = gatt.sendSchronizedCommandByAddress(address, createGetClassicMacAddress(), 200, 2);
            byte[] reported = new byte[data[2]];
            optionalClassicMac = new byte[6];
            int index = 0;
            for (int i = 3; i < data.length; i++) {
                optionalClassicMac[index] = data[i];
                index++;
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Unlike the update methods, this lets adapter exceptions reach the caller. Success means byte
     * 3 of the reply is zero; a reply shorter than four bytes throws
     * ArrayIndexOutOfBoundsException.
     */
    public boolean setEqBandValues(RazerBleAdapter gatt, int bands[]) throws BleDeviceTimeoutException, InterruptedException {
        System.currentTimeMillis();
        byte[] data = gatt.sendSchronizedCommandByAddress(address, createSetEqBands(bands), 300, 3);
        return (data[3] == 0x00);
    }

    public byte[] createGetSerial() {
        return new byte[]{(byte) 0x00, (byte) 0x00, (byte) 0x00};
    }

    public byte[] createGetAudioStatus() {
        return new byte[]{(byte) 0x10, (byte) 0x00, (byte) 0x00};
    }


    public List<AncSettings> getSupportedAncSettings() {
        return supportedAncSettings;
    }


    public byte[] createGetFirmwareVersion() {
        return new byte[]{(byte) 0x02, (byte) 0x00, (byte) 0x00};
    }

    /**
     * Reads the auto-pause state and stores byte 3 of the reply. On any failure the stored value
     * stays as it was and false is returned. It builds its request with createGetAutoPauseCommand,
     * which returns null in this class.
     */
    protected boolean updateAutoPause(RazerBleAdapter gatt) {
        byte[] buff = createGetAutoPauseCommand();
        try {
            byte[] result = gatt.sendSchronizedCommandByAddress(address, buff, 500, 2, "getAutoPause");
            autoPauseValue = result[3];
            System.out.println();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println();
            return false;
        }
    }

    /**
     * Sends a host address to the device through createSetQuickConnectDevice. addressbyte needs at
     * least six bytes, or building the command throws and false is returned. The reply is not
     * inspected, so true only means the adapter call returned.
     */
    public boolean quickConnect(RazerBleAdapter gatt, byte[] addressbyte) {

        byte[] buff = createSetQuickConnectDevice(addressbyte);
        try {
            byte[] result = gatt.sendSchronizedCommandByAddress(address, buff, 500, 2, "connecttohost");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

    }

    /**
     * Reads and parses the list of hosts the device remembers. Only a primary device is queried; a
     * secondary returns true and leaves the list as it is. A reply whose byte 2 is zero gives an
     * empty list. A send failure sets the list to null and returns false, while a parse failure
     * keeps the hosts parsed so far and still returns true.
     */
    public boolean updateQuickConnectHostHistory(RazerBleAdapter gatt) {
        if (!isPrimary()) {
            return true;
        }

        try {
            byte[] buff = createGetQuickConnectHostHistoryCommand();
            byte[] result = gatt.sendSchronizedCommandByAddress(address, buff, 500, 2, "getconnected host history");

            List<QuickConnectHost> hosts = new ArrayList<>();
            if(result[2]==0){
                quickConnectHostHistory = new ArrayList<>();
                return true;
            }

            // A null address marks the start of a new entry; it is rebuilt for each entry and
            // cleared once that entry's name is complete. These locals shadow the address and name
            // fields.
            List<Byte> address = null;
            List<Byte> name = null;
            int nameLength = 0;
            boolean isConnected = false;
            try {
                for (int i = 3; i < result.length; i++) {
                    if (address == null) {
                        // each entry: length byte, connection flag, 6-byte mac, name
                        byte nameLengthByte = result[i];
                        address = new ArrayList<>();
                        // The length byte counts the flag, the six address bytes and the name
                        // together, so the name length is that byte minus seven; a length byte of
                        // 12 means a 5-byte name.
                        nameLength = nameLengthByte - 7;
                        name = new ArrayList<>(nameLength);
                        // Consumes the flag byte in the same loop pass, so the next pass starts on
                        // the first address byte. Any value above zero marks the host as
                        // connected; signed bytes 0x80 and up read as not connected.
                        i++;
                        if (result[i] > 0) isConnected = true;
                        else isConnected = false;
                    } else if (address.size() < 6) {
                        address.add(result[i]);
                    } else {
                        name.add(result[i]);

                        // An entry closes only when its name reaches the expected size; bytes left
                        // after the last complete entry are dropped.
                        if (name.size() == nameLength) {
                            byte[] mac_byte = new byte[]{
                                    address.get(0),
                                    address.get(1),
                                    address.get(2),
                                    address.get(3),
                                    address.get(4),
                                    address.get(5),
                            };

                            byte[] name_byte = new byte[nameLength];

                            for (int j = 0; j < name.size(); j++) {
                                name_byte[j] = name.get(j);
                            }

                            // Name bytes are decoded as UTF-8.
                            QuickConnectHost host = new QuickConnectHost(new String(name_byte, "UTF-8"),
                                    mac_byte);

                            if (isConnected) {
                                host.connectionState = QuickConnectHost.CONNECTION_STATE.CONNECTION_CONNECTED;
                            } else {
                                host.connectionState = QuickConnectHost.CONNECTION_STATE.CONNECTION_IDLE;

                            }

                            hosts.add(host);

                            address = null;
                            name = null;
                        }

                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }


            quickConnectHostHistory = hosts;
            return true;
        } catch (Exception e) {
            quickConnectHostHistory = null;
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Reads the timeout setting and stores byte 3 of the reply; on failure timeoutSettingsValue is
     * left unchanged and false is returned.
     */
    protected boolean updateTimeout(RazerBleAdapter gatt) {
        byte[] buff = createGetTimeoutCommand();
        try {
            byte[] result = gatt.sendSchronizedCommandByAddress(address, buff, 500, 2, "getTimeOut");
            timeoutSettingsValue = result[3];
            System.out.println();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println();
            return false;
        }
    }


    public byte getTimeoutSettingsValue() {
        return timeoutSettingsValue;
    }


    /**
     * Full refresh after a connection, synchronized so two refreshes of the same instance never
     * interleave. It first waits 1.5 seconds, ignoring interruption, then reads the firmware
     * version and returns false if that read fails. Firmware asset problems from checkFirmware are
     * rethrown as a RuntimeException rather than returned. It then re-runs initTouchMappingValues
     * and reads the battery and EQ; && skips the EQ read when the battery read fails.
     */
    public synchronized boolean updateFromDevice(Context context, RazerBleAdapter gatt) {

        try {
            Thread.sleep(1500);
        } catch (InterruptedException e) {
        }

        boolean opResult = false;
        opResult = updateFirmwareVersion(gatt);
        if (!opResult) {
            return false;
        }

        try {
            checkFirmware(context);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException("firmware file format issue:" + e.getMessage());
        }

        initTouchMappingValues();

        return updateBatteries(gatt) && updateEq(gatt);
    }

    /**
     * Acts only when a firmware update adapter is set. Failures copying assets or loading the
     * language-specific firmware are printed and ignored, so the web check still runs. Exceptions
     * from the web check reach the caller. The language comes from languageValue, which
     * updateFirmwareVersion sets from the device, so that read must come first.
     */
    public void checkFirmware(Context context) throws Exception {
        if (firmwareUpdateAdapter != null) {

            try {
                firmwareUpdateAdapter.assetsToCache(context);
                firmwareUpdateAdapter.loadToMemory(context, LanguageSettings.getByIntValue(languageValue).languageCode);
            } catch (Exception e) {
                e.printStackTrace();
            }
            firmwareUpdateAdapter.checkForFirmwareUpdateFromWeb(context);
        }
    }

    public byte[] createGetGamingMode() {
        return null;
    }

    public byte[] createSetAncsettings(AncSettings settings) {
        return null;
    }

    /**
     * Sends the setting's value as the single payload byte after a length byte of 1, so a value of
     * 3 gives A4 00 01 03.
     */
    public byte[] createSetTimeoutCommand(TimeoutSettings anc) {
        return new byte[]{(byte) 0xA4, (byte) 0x00, (byte) 0x01, (byte) anc.value};
    }

    public byte[] createGetTimeoutCommand() {
        return new byte[]{(byte) 0x24, (byte) 0x00, (byte) 0x00};
    }

    public byte[] createGetQuickConnectHostHistoryCommand() {
        return new byte[]{(byte) 0x2D, (byte) 0x00, (byte) 0x00};
    }

    public byte[] createGetRangeBooster() {
        return null;
    }

    public byte[] createRangeBooster(RangeBoosterSettings rangeBoosterSettings) {
        return null;
    }

    public byte[] createSetGamingMode(GamingModeSettings gamingModeSettings) {
        return null;
    }

    public byte[] createSetAutoPauseCommand(boolean b) {
        return null;
    }

    public byte[] createSetEqCommand(EQSettings eqvalue) {
        return null;
    }

    /**
     * The payload is the first six bytes of addressByte after a length byte of 6; a shorter array
     * throws ArrayIndexOutOfBoundsException.
     */
    public byte[] createSetQuickConnectDevice(byte[] addressByte) {
        return new byte[]{(byte) 0xAD, (byte) 0x00, (byte) 0x06, addressByte[0], addressByte[1], addressByte[2], addressByte[3], addressByte[4], addressByte[5]};
    }

    /**
     * Maps the setting to a boolean (value 1 means on), sends it, then reads the state back
     * through updateAutoPause so autoPauseValue reflects the device. The read-back result is
     * ignored, so true is returned as soon as the set call does not throw.
     */
    public boolean setAutoPauseValue(RazerBleAdapter gatt, AutoPauseSettings autoPause) {
        byte[] buff = createSetAutoPauseCommand(autoPause.value == 1);
        try {
            byte[] result = gatt.sendSchronizedCommandByAddress(address, buff, 200, 2, "setAutoPauseCommand");
            updateAutoPause(gatt);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Assigns rangeBoosterValue from the requested setting after the send instead of reading the
     * device back.
     */
    public boolean setRangeBooster(RazerBleAdapter gatt, RangeBoosterSettings valueerb) {
        byte[] buff = createRangeBooster(valueerb);
        try {
            byte[] result = gatt.sendSchronizedCommandByAddress(address, buff, 200, 2, "setGamingModeCommand");
            rangeBoosterValue = (byte) valueerb.value;
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Sends the gaming-mode setting, then re-reads it with updateGamingMode; the read-back result
     * does not affect the returned true.
     */
    public boolean setGamingMode(RazerBleAdapter gatt, GamingModeSettings gamingModeSettings) {
        byte[] buff = createSetGamingMode(gamingModeSettings);
        try {
            byte[] result = gatt.sendSchronizedCommandByAddress(address, buff, 200, 2, "setGamingModeCommand");
            updateGamingMode(gatt);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Stores byte 3 of the reply; on failure rangeBoosterValue stays unchanged.
     */
    protected boolean updateRangeBooster(RazerBleAdapter gatt) {
        byte[] buff = createGetRangeBooster();
        try {
            byte[] result = gatt.sendSchronizedCommandByAddress(address, buff, 500, 2, "getRangeBoostercommand");
            rangeBoosterValue = result[3];
            System.out.println();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println();
            return false;
        }
    }

    /**
     * Stores byte 3 of the reply; on failure gamingModeValue stays unchanged.
     */
    protected boolean updateGamingMode(RazerBleAdapter gatt) {
        byte[] buff = createGetGamingMode();
        try {
            byte[] result = gatt.sendSchronizedCommandByAddress(address, buff, 500, 2, "getGamingModeCommand");
            gamingModeValue = result[3];
            System.out.println();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println();
            return false;
        }
    }

    /**
     * Allows a 2000 ms timeout, longer than the other setters, then re-reads eqValue through
     * updateEq; only the set call decides the result.
     */
    public boolean setEqValue(RazerBleAdapter gatt, EQSettings eqvalue) {
        byte[] buff = createSetEqCommand(eqvalue);
        try {
            byte[] result = gatt.sendSchronizedCommandByAddress(address, buff, 2000, 2, "setEQCommand");
            updateEq(gatt);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Uses a 600 ms timeout and re-reads the value through updateTimeout afterwards; only the set
     * call decides the result.
     */
    public boolean setTimeoutValue(RazerBleAdapter gatt, TimeoutSettings value) {
        byte[] buff = createSetTimeoutCommand(value);
        try {
            byte[] result = gatt.sendSchronizedCommandByAddress(address, buff, 600, 2, "setTimeoutCommand");
            updateTimeout(gatt);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Static, so every device instance shares them: a reading accepted for one device takes part
     * in another device's low-battery filter within the next 30 seconds.
     */
    static int lastBattery = 0;
    static long lastBatteryUpdateTimestamp = 0L;

    /**
     * Tries getBatteries up to three times, sleeping one second after each failed try, so a full
     * failure takes about three seconds plus the request timeouts. On the first success it also
     * reads the charging state and ignores that result. An interrupted sleep ends the loop through
     * the catch and returns false.
     */
    public boolean updateBatteries(RazerBleAdapter gatt) {
        Log.e("RazerBleAdapter", "\n\nThreadName:" + Thread.currentThread().getName());
        try {
            for (int i = 0; i < 3; i++) {
                int value = getBatteries(gatt);
                if (value > -1) {
                    getChargingStatus(gatt);
                    return true;
                } else {
                    Thread.sleep(1000);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }


    /**
     * Uses the adapter's wait-for-second-notification call with a 1200 ms timeout and treats byte
     * 0 of 1 or more as charging. The byte is signed, so values 0x80 and up count as not charging.
     * Failure returns false and leaves isCharging unchanged.
     */
    public boolean getChargingStatus(RazerBleAdapter gatt) {
        Log.e("RazerBleAdapter", "\n\nThreadName:" + Thread.currentThread().getName());
        try {
            byte[] received = gatt.sendAndWaitFor2ndNotification(address, createGetChargingState(), false, 1200);
            isCharging = (received[0] >= 0x01);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Within 20 seconds of this instance's last accepted reading, returns the cached battery
     * without contacting the device. Otherwise byte 0 of the reply is read as an unsigned level
     * from 0 to 255 and scaled to a rounded percent: 128 gives 128/255*100 = 50.2, so 50. The
     * reply is rejected with -1 unless byte 7 equals 2. Any failure also returns -1, which
     * updateBatteries treats as a cue to retry.
     */
    public int getBatteries(RazerBleAdapter gatt) {
        Log.e("RazerBleAdapter", "\n\nThreadName:" + Thread.currentThread().getName());
        if ((System.currentTimeMillis() - lastBatteryUpdate) < 20000) {
            return battery;
        }

        try {
            byte[] bat = gatt.sendAndWaitFor2ndNotification(address, createGetBatteryCommand(), false, 1200);
            int batteryLevel = bat[0] & 0xFF;

            if (bat[7] != 2) {
                return -1;
            }

            int percentage = (int) Math.round((batteryLevel / 255d) * 100);
            // Within 30 seconds of the last accepted reading from any instance, a reading of 10
            // percent or less is refused when the previous one was above 50. For example, 60
            // followed by 8 gives -1, while 40 followed by 8 is accepted.
            if ((System.currentTimeMillis() - lastBatteryUpdateTimestamp) < 30000) {
                // a sudden drop to a low level right after a high reading is rejected
                if (percentage <= 10) {
                    if (lastBattery > 50) {
                        return -1;
                    }
                }
            }

            // Both the per-instance and the static timestamps move only when a reading is
            // accepted.
            lastBatteryUpdate = System.currentTimeMillis();
            lastBattery = percentage;
            battery = percentage;

            lastBatteryUpdateTimestamp = lastBatteryUpdate;
            return battery;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    public byte[] createGetBatteryCommand() {
        return null;
    }

    /**
     * Turns the whole reply, header bytes included, into a string using the platform default
     * charset. This call uses the adapter overload without a retry count.
     */
    public boolean updateSerial(RazerBleAdapter gatt) {
        try {
            System.out.println();
            byte[] data = gatt.sendSchronizedCommandByAddress(address, createGetSerial(), 200, "getSerialCommand");
            serial = new String(data);
            System.out.println();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;

        }

    }

    /**
     * Reads the version reply and splits the payload after the three header bytes into four-byte
     * groups, one row of complete_firmwares each, masked to 0-255. Row 0 is also copied into
     * device_firmware_version, which must already exist with at least four entries. A trailing
     * group of fewer than four bytes is ignored: 24 version bytes plus the final language byte
     * fill all six rows and drop the language byte. More than 24 version bytes would need a
     * seventh row and end in false.
     */
    public boolean updateLanguageValueAndCompleteFirmwares(RazerBleAdapter gatt) {
        try {
            System.out.println();
            byte[] data = gatt.sendSchronizedCommandByAddress(address, createGetFirmwareVersion(), 400, 2, "getFirmwareversionCommand");
            // The last byte of the reply is read as the language value, as in the other version
            // readers.
            languageValue = data[data.length - 1];

            complete_firmwares = new int[6][4];
            List<Byte> bytes = new ArrayList<>();
            int k = 0;
            for (int i = 3; i < data.length; i++) {
                bytes.add(data[i]);
                if (bytes.size() == 4) {
                    byte[] versions = Bytes.from(bytes).array();

                    for (int j = 0; j < 4; j++) {
                        complete_firmwares[k][j] = versions[j] & 0xff;
                        if (k == 0) {
                            device_firmware_version[j] = versions[j] & 0xff;
                        }
                    }
                    bytes = new ArrayList<>();
                    k++;
                }
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Reads the version reply with up to five retries and takes its last byte as languageValue. It
     * copies payload bytes 3 to 6 into device_firmware_version without masking, so a byte of 0x80
     * or more is stored as a negative number. The array is sized to the whole payload but only its
     * first four slots are filled. A reply shorter than seven bytes ends in false after the array
     * has already been replaced.
     */
    public boolean updateFirmwareVersion(RazerBleAdapter gatt) {
        try {
            System.out.println();
            byte[] data = gatt.sendSchronizedCommandByAddress(address, createGetFirmwareVersion(), 400, 5, "getFirmwareversionCommand");
            device_firmware_version = new int[data.length - 3];
            languageValue = data[data.length - 1];
            int index = 0;
            for (int i = 3; i < 7; i++) {
                device_firmware_version[index] = data[i];
                index++;
            }
            System.out.println();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Performs the same request and parsing as updateFirmwareVersion, with the same results.
     */
    public boolean updateAllFirmwareVersion(RazerBleAdapter gatt) {
        try {
            System.out.println();
            byte[] data = gatt.sendSchronizedCommandByAddress(address, createGetFirmwareVersion(), 400, 5, "getFirmwareversionCommand");
            device_firmware_version = new int[data.length - 3];
            languageValue = data[data.length - 1];
            int index = 0;
            for (int i = 3; i < 7; i++) {
                device_firmware_version[index] = data[i];
                index++;
            }
            System.out.println();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }


    /**
     * Stores the whole reply as audioStatus; failures return false without logging.
     */
    public boolean updateAudioStatus(RazerBleAdapter gatt) {
        try {
            byte[] result = gatt.sendSchronizedCommandByAddress(address, createGetAudioStatus(), 300, 2, "getAudioStatusCommand");
            audioStatus = result;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Copies the given device into an object of this object's runtime class by round-tripping it
     * through Gson JSON. It removes keys whose name contains "resource" in any case and whose int
     * value is 0 or -1, matching the 0 and -1 defaults declared for those fields. It also removes
     * lateMtuChange and connectionTimeout. For all removed keys the copy keeps what constructing
     * this class gives rather than the source's values.
     */
    public BluetoothDevice cloneAndUpcast(BluetoothDevice earbudDevice1) {
        Gson gson = new Gson();
        String json = gson.toJson(earbudDevice1);
        JSONObject object = null;
        try {
            object = new JSONObject(json);
            Iterator<String> iterator = object.keys();
            ArrayList<String> transientKeys = new ArrayList<>();
            while (iterator.hasNext()) {
                String key = iterator.next();
                // A resource key holding a non-int value, such as the zoneNameResource list, makes
                // getInt throw a JSONException; it is printed and the key is kept.
                if (key.toLowerCase().contains("resource")) {

                    try {
                        int value = object.getInt(key);
                        if (value == 0 || value == -1) {
                            transientKeys.add(key);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            for (String transientKey : transientKeys) {
                object.remove(transientKey);
            }

            if (object.has("lateMtuChange")) {
                object.remove("lateMtuChange");
            }

            if (object.has("connectionTimeout")) {
                object.remove("connectionTimeout");
            }

            // If editing the JSON fails, the unedited JSON from the source is used instead.
            json = object.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Gson builds the object as this.getClass(), so the copy has this object's class whatever
        // the source's class is.
        BluetoothDevice earbudDevice = gson.fromJson(json, this.getClass());

        // The effect maps are shared by reference with the source, so changing an entry through
        // one device changes it for the other.
        earbudDevice.zoneEffect=earbudDevice1.zoneEffect;
        earbudDevice.nonOffEffect=earbudDevice1.nonOffEffect;

        return earbudDevice;
    }

    public BluetoothDevice createInstance() {
        return new BluetoothDevice();
    }

    public byte[] createGetFanSpeed() {
        return new byte[0];
    }

    public byte[] createGetMasterVolume() {
        return new byte[]{0x11, 0x00, 0x00};
    }

    public byte[][] createBootGoToLoaderMode() {
        return new byte[][]{new byte[]{}};
    }

    public byte[] createFactoryReset() {
        return new byte[0];
    }

    public byte[] createGetChargingState() {
        return null;
    }

    public byte[] createGetBrightness(int zoneId, int brightness) {
        return new byte[0];
    }

    public byte[] createGetRazerEditionId() {
        return new byte[]{0x01, 0x00, 0x00};
    }

    public byte[] createGetFirmware() {
        return new byte[]{0x02, 0x00, 0x00};
    }

    /**
     * Advances the shared transaction id first, so each call gets a new id. It returns two
     * packets: the first starts with that id, and the second carries the fan speed value twice.
     */
    public byte[][] createSetFanSpeed(FanSpeedSettings fanspeed) {
        incrementTransactionId();
        byte[][] builder = {{(byte) transactionId, (byte) 0x06, (byte) 0x00, (byte) 0x00, (byte) 0x11, (byte) 0x01, (byte) 0x01, (byte) 0x00}, {(byte) 0x01, (byte) 0x00, (byte) 0x00, (byte) fanspeed.value, (byte) 0x00, (byte) fanspeed.value}};
        return builder;
    }

    public byte[] createGetEqCommand() {
        return null;
    }

    public byte[] createGetAncCommand() {
        return null;
    }

    public byte[] createGetAutoPauseCommand() {
        return null;
    }

    public byte[] getScanData() {
        return scanData;
    }

    public void setScanData(byte[] scanData) {
        this.scanData = scanData;
    }

    /**
     * Fills this device from an advertisement: address, RSSI, then the first manufacturer-specific
     * entry. Bytes 0 and 1 of that entry must equal productType and modelId, and byte 2 must equal
     * editionId when editionId is not negative. Every failure, including a missing scan record, is
     * rethrown as a RuntimeException starting "Unexpected advertisement data:". The address and
     * RSSI already set before the failure stay.
     */
    public void initFromScanResult(ScanResult scanResult) {
        try {
            BluetoothDevice earbudDevice = this;
            earbudDevice.address = scanResult.getDevice().getAddress();

            earbudDevice.lastRssi = scanResult.getRssi();

            byte[] manufacturerData = null;
            // SparseArray keeps its keys in ascending order, so keyAt(0) picks the entry with the
            // lowest company id, and only that one entry is examined when several are present.
            int key = scanResult.getScanRecord().getManufacturerSpecificData().keyAt(0);
            manufacturerData = scanResult.getScanRecord().getManufacturerSpecificData().get(key);
            Log.e("bleadvertisement", "manufacturer data:" + ByteArrayhelper.toStringFlat(manufacturerData));

            if (manufacturerData[0] != earbudDevice.productType || manufacturerData[1] != earbudDevice.modelId) {
                throw new RuntimeException("advertisement product type or model id doesn't matchprodType:" + manufacturerData[0] + "vs" + earbudDevice.productType + " modelId:" + manufacturerData[1] + " 0vs " + earbudDevice.modelId);
            }

            if (earbudDevice.editionId > -1) {
                if (manufacturerData[2] != earbudDevice.editionId) {
                    throw new RuntimeException("Edition Id doesnt match");
                }
            }

            earbudDevice.setScanData(manufacturerData);

            this.tempScanResult = scanResult;
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException("Unexpected advertisement data:" + e.getMessage());
        }

    }

    public boolean isLeft() {
        return isLeft;
    }


    public boolean isActive() {
        return isActive;
    }

    public boolean needsUpdate(int[] updateFrom) {
        for (int i = 0; i < firmwareVersionLength; i++) {
            if (device_firmware_version[i] != updateFrom[i]) return true;
        }
        return false;
    }

    public String getFirmwareVersionPadded() {
        if (device_firmware_version == null) return "00.00.00.00";
        return paddInt((short) device_firmware_version[0]) + "." + paddInt((short) device_firmware_version[1]) + "." + paddInt((short) device_firmware_version[2]) + "." + paddInt((short) device_firmware_version[3]);
    }

    public String getFirmwareVersionPadded(int index) {
        if (device_firmware_version == null) return "00.00.00.00";

        try {
            return paddInt((short) device_firmware_version[index * 4]) + "." + paddInt((short) device_firmware_version[index * 4 + 1]) + "." + paddInt((short) device_firmware_version[index * 4 + 2]) + "." + paddInt((short) device_firmware_version[index * 4 + 3]);
        } catch (Exception e) {
            e.printStackTrace();
            return "00.00.00.00";
        }

    }

    /**
     * Formats every row of complete_firmwares the same way; when no rows have been read, the null
     * array throws and the catch returns null.
     */
    public String[] paddedCompleteFirmwares() {
        try {
            String[] firmwares = new String[complete_firmwares.length];

            for (int i = 0; i < complete_firmwares.length; i++) {
                firmwares[i] = paddInt((short) complete_firmwares[i][0]) + "." + paddInt((short) complete_firmwares[i][1]) + "." + paddInt((short) complete_firmwares[i][2]) + "." + paddInt((short) complete_firmwares[i][3]);
            }

            return firmwares;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }


    public String getFirmwareVersionPretty() {
        if (device_firmware_version == null) return "0.0.0.0";
        return device_firmware_version[0] + "." + device_firmware_version[1] + "." + device_firmware_version[2] + "." + device_firmware_version[3];
    }

    public int[] getDevice_firmware_version() {
        return device_firmware_version;
    }

    public byte notificationIdBatteryUpdate() {
        return 0x00;
    }

    public void initTouchMappingValues() {

    }

    public int getBrightnessByZoneid(int zoneId) {
        return 0;
    }

    public Effect getEffectByZoneId(int zone) {
        return null;
    }

    public List<EffectType> getSupportedEffectsByZoneId(int zone) {
        return null;
    }

    public int getProfileResouceNameByZoneId(int zone) {
        return 0;
    }


    public ChromaConfiguration getConfigByZoneId(int zone) {
        return null;
    }


    public boolean updateBrightness(RazerBleAdapter gatt) {
        return false;
    }

    /**
     * Reads the EQ setting and stores byte 3 of the reply; masking with 0xff and casting back to
     * byte leaves the same signed byte. On failure eqValue stays unchanged.
     */
    public boolean updateEq(RazerBleAdapter gatt) {
        byte[] buff = createGetEqCommand();
        try {
            byte[] result = gatt.sendSchronizedCommandByAddress(address, buff, 500, 2, "getEQcommand");
            eqValue = (byte) (result[3] & 0xff);
            System.out.println();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean updateFanSpeed(RazerBleAdapter gatt) {
        return false;
    }

    /**
     * Reads the ANC state and stores byte 3 of the reply; on failure ancValue stays unchanged.
     */
    public boolean updateAnc(RazerBleAdapter gatt) {
        byte[] buff = createGetAncCommand();
        try {
            byte[] result = gatt.sendSchronizedCommandByAddress(address, buff, 500, 2, "getANCcommand");

            ancValue = result[3];
            System.out.println();
            return true;

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean setFanSpeed(RazerBleAdapter gatt, FanSpeedSettings value) {
        return false;
    }

    public boolean updateConfiguration(ChromaConfiguration config, int zone) {
        return false;
    }

    /**
     * Assigns ancValue from the requested setting once the send returns, without reading the
     * device back.
     */
    public boolean setANCValue(RazerBleAdapter gatt, AncSettings ancs) {
        byte[] value = createSetAncsettings(ancs);
        try {
            byte[] result = gatt.sendSchronizedCommandByAddress(address, value, 200, 2, "setanccommand");
            ancValue = (byte) ancs.value;
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

    }

    /**
     * Reads the quick setting, stores the raw byte 3 and maps it to the enum constant with the
     * same value. An unknown value or any failure returns OFF, though quickSettingsValue keeps the
     * raw byte whenever the read itself worked.
     */
    public QUICKSettings updateQuickSettings(RazerBleAdapter gatt) {
        QUICKSettings value = null;
        try {
            byte[] buff = createGetQuickSettings();
            byte[] result = gatt.sendSchronizedCommandByAddress(address, buff, 200, 2, "setQuickSettings");
            quickSettingsValue = result[3];
            for (QUICKSettings q : QUICKSettings.values()) {
                if (q.value == quickSettingsValue) {
                    value = q;
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (value == null) {
            value = QUICKSettings.OFF;
        }
        return value;
    }

    /**
     * Single-byte payload after a length byte of 1, so a value of 2 gives AB 00 01 02.
     */
    public byte[] createSetQuickSettings(QUICKSettings currentQuickSettings) {
        return new byte[]{
                (byte) 0xAB, (byte) 0x00, (byte) 0x01, (byte) currentQuickSettings.value
        };
    }

    public byte[] createGetQuickSettings() {
        return new byte[]{
                (byte) 0x2b, (byte) 0x00, (byte) 0x00
        };
    }

    /**
     * After the send, also sets gamingModeValue to 1 when the chosen quick setting's value is 0x01
     * and to 0 for any other value, keeping the two fields in step without another read.
     */
    public boolean setQuickSettings(RazerBleAdapter gatt, QUICKSettings value) {
        try {
            byte[] buff = createSetQuickSettings(value);
            byte[] result = gatt.sendSchronizedCommandByAddress(address, buff, 200, 2, "setQuickSettings");
            quickSettingsValue = (byte) (value.value);

            gamingModeValue = (byte) ((value.value == 0x01) ? 0x01 : 0x00);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }


    public boolean gotoBootLoaderMode(RazerBleAdapter gatt) {
        return false;
    }




    public boolean factoryReset(RazerBleAdapter gatt) {
        return false;
    }

    public boolean applyFirmwareEffect(RazerBleAdapter gatt, Effect zoneEffect) {
        return false;
    }

    public boolean applyBrightness(RazerBleAdapter gatt, int zone, int brightness) {
        return false;
    }



    /**
     * Optional; while it is null, checkFirmware does nothing and needFirmwareUpdate reports false.
     */
    public IFirmwareUpdateAdapter firmwareUpdateAdapter;
    public boolean needFirmwareUpdate(Context context) {
        if (firmwareUpdateAdapter == null) return false;

        String minVersion = firmwareUpdateAdapter.getLoadedVersion(context);
        if (TextUtils.isEmpty(minVersion)) return false;


        String version = getFirmwareVersionPadded();
        int result = minVersion.compareTo(version);

        if (result > 0) return true;
        return false;

    }
    public byte[] createGetAncStatus() {
        return null;
    }

    public boolean isAutoSystemPair() {
        return autoSystemPair;
    }

    public void systemPair(RazerBleAdapter gatt) {

    }




    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes fields in the exact order the Parcel constructor reads them, so the two must change
     * together. Enum lists go through each type's toIntArray, and booleans are written as one
     * byte, 1 or 0.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeLong(id);
        parcel.writeString(serviceUUID);
        parcel.writeString(writeUuid);
        parcel.writeString(readUuid);
        parcel.writeByte((byte) (isActive ? 1 : 0));
        parcel.writeInt(deviceNameResource);
        parcel.writeInt(deviceEditionResource);
        parcel.writeInt(deviceImageResource);
        parcel.writeInt(deviceNameImageResource);
        parcel.writeInt(deviceNameChromaImageResource);
        parcel.writeInt(device_id);
        parcel.writeString(name);
        parcel.writeString(address);
        parcel.writeByteArray(scanData);
        parcel.writeIntArray(device_firmware_version);
        parcel.writeIntArray(EQSettings.toIntArray(supportedEQ));
        parcel.writeIntArray(MicSettings.toIntArray(supportedMicSettings));
        parcel.writeIntArray(TimeoutSettings.toIntArray(supportedTimeout));
        parcel.writeString(tutorial);
        parcel.writeString(touchMapping);
        parcel.writeByte(productType);
        parcel.writeByte(modelId);
        parcel.writeByte(eqValue);
        parcel.writeByte((byte) (isPrimary ? 1 : 0));
        parcel.writeByte((byte) (isLeft ? 1 : 0));
        parcel.writeInt(battery);
        parcel.writeByte((byte) (requirePair ? 1 : 0));
        parcel.writeByteArray(audioStatus);
        parcel.writeInt(lastRssi);
        parcel.writeByte((byte) (isStandalone ? 1 : 0));
        parcel.writeInt(maxMtu);
        parcel.writeInt(connectionTimeout);
        parcel.writeString(serial);
        parcel.writeByte(timeoutSettingsValue);
        parcel.writeIntArray(AutoPauseSettings.toIntArray(supportedAutoPauseSettings));
        parcel.writeByte(autoPauseValue);
        parcel.writeIntArray(Features.toIntArray(features));
        parcel.writeIntArray(TouchFunction.toIntArray(touchFunction));
        parcel.writeByte(ancValue);
        parcel.writeIntArray(AncSettings.toIntArray(supportedAncSettings));
        parcel.writeIntArray(GamingModeSettings.toIntArray(supportedGamingModeSettings));
        parcel.writeByte(gamingModeValue);
        parcel.writeByte((byte) (autoSystemPair ? 1 : 0));

        parcel.writeByte((byte) (autoSystemPairMinus1 ? 1 : 0));
        parcel.writeIntArray(LanguageSettings.toIntArray(supportedLanguage));

        parcel.writeIntArray(RangeBoosterSettings.toIntArray(supportedRangeBoosterSettings));
        parcel.writeByte(rangeBoosterValue);
        parcel.writeString(faqUrl);
        parcel.writeString(masterGuide);
        parcel.writeString(scanningService);
        parcel.writeString(firmwarePath);
        parcel.writeString(family);
        parcel.writeByteArray(bandValues);
        parcel.writeByte(micEqValue);
        parcel.writeInt(retries);
        parcel.writeInt(bandTimeout);
        parcel.writeByte(chromaValue);
        parcel.writeFloat(chromaBrightness);
        parcel.writeByte((byte) (disconnectOnBackground ? 1 : 0));
        parcel.writeByte(editionId);
        parcel.writeByte(quickSettingsValue);
        parcel.writeInt(masterGuideResource);
        parcel.writeByteArray(optionalClassicMac);
        parcel.writeString(minVolumeControlFWVersion);
        parcel.writeLong(initialScanTimeMS);
        parcel.writeInt(minimum_chroma_versionResource);

    }

    /**
     * Returns the address with its sixth octet increased by one, in uppercase and colon-separated,
     * so "AA:BB:CC:DD:EE:10" gives "AA:BB:CC:DD:EE:11". An octet of FF wraps to 00 with no carry
     * into the fifth octet, so "...:EE:FF" gives "...:EE:00". The address must hold at least six
     * hex octets, or the parsing or the index access throws.
     */
    public String macPlusOne() {
        String[] stringValues = address.split(":");
        int values[] = new int[stringValues.length];

        for (int i = 0; i < stringValues.length; i++) {
            values[i] = Integer.parseInt(stringValues[i], 16);
        }

        values[5] = values[5] + 1;
        if (values[5] > 0xFF) {
            values[5] = 0x00;
        }

        StringBuffer buffer = new StringBuffer();

        for (int i = 0; i < stringValues.length; i++) {
            buffer.append(String.format("%02X", values[i]));
            buffer.append(":");
        }


        String newStr = buffer.toString();
        return newStr.substring(0, newStr.length() - 1);
    }



    /**
     * Stores effect property lists as comma-prefixed ordinals, so the constants with ordinals 0
     * and 3 become ",0,3". Reading splits on commas and skips empty tokens such as the one before
     * the leading comma. Ordinals with no matching constant are dropped, while a non-numeric token
     * throws NumberFormatException. A null or empty stored string reads back as null, not as an
     * empty list.
     */
    public static class PropertyEffectTypeConverter implements PropertyConverter<List<EffectProperties>, String> {
        public List<EffectProperties> convertToEntityProperty(String databaseValue) {
            if (TextUtils.isEmpty(databaseValue)) return null;
            String[] tokens = databaseValue.split(",");
            int[] intValues = new int[tokens.length];
            List<EffectProperties> effectTypes = new ArrayList<>();

            for (int i = 0; i < tokens.length; i++) {
                if (TextUtils.isEmpty(tokens[i])) continue;
                intValues[i] = Integer.parseInt(tokens[i]);
                for (EffectProperties effectType : EffectProperties.values()) {
                    if (effectType.ordinal() == intValues[i]) {
                        effectTypes.add(effectType);
                    }
                }
            }


            return effectTypes;
        }

        public String convertToDatabaseValue(List<EffectProperties> entityProperty) {
            StringBuffer stringBuffer = new StringBuffer();
            for (EffectProperties effectType : entityProperty) {
                stringBuffer.append(",");
                stringBuffer.append(effectType.ordinal());

            }
            return stringBuffer.toString();
        }
    }

    /**
     * Stores a zone configuration with Java object serialization, so writing succeeds only for a
     * Serializable object graph. A null value is stored as an empty array, and a null or empty
     * stored array reads back as null, as does any read failure.
     */
    public static class SharedDataToDBConverter implements PropertyConverter<ChromaConfiguration, byte[]> {
        public ChromaConfiguration convertToEntityProperty(byte[] databaseValue) {
            Log.e("databaseconfig","retrieve 1");
            if (databaseValue == null || databaseValue.length ==0) return null;
            ChromaConfiguration metrickBasic = null;
            try {
                ByteArrayInputStream bais = new ByteArrayInputStream(databaseValue);
                ObjectInputStream ois = new ObjectInputStream(bais);
                metrickBasic = (ChromaConfiguration) ois.readObject();
                Log.e("databaseconfig","retrieve success:"+metrickBasic);
            } catch (Exception ex) {
                Log.e("databaseconfig","retrieve error:"+ex.getMessage());
                ex.printStackTrace();
            }


            return metrickBasic;
        }

        public byte[] convertToDatabaseValue(ChromaConfiguration entityProperty) {
            byte[] data = null;

            try {

                if (entityProperty == null) {
                    return new byte[0];
                }

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                ObjectOutput out = null;

                out = new ObjectOutputStream(baos);
                out.writeObject(entityProperty);
                out.flush();
                data = baos.toByteArray();
                Log.e("databaseconfig","save probably successful");
            } catch (Exception ex) {
                ex.printStackTrace();
                data = null;
                Log.e("databaseconfig","save errror"+ex.getMessage());
            }
            // Write failures also store an empty array, which reads back as null.
            if (data == null) return new byte[0];
            return data;
        }
    }


    /**
     * Stores effects as a JSON array of the objects EffectFactory produces. When writing, an
     * effect whose string is not a JSON object is skipped. When reading, a failure stops the loop
     * and returns the effects built so far.
     */
    public static class EffectListConverter implements PropertyConverter<List<Effect>, String> {


        public List<Effect> convertToEntityProperty(String databaseValue) {
            Log.e("database","zone from db:"+databaseValue);
            ArrayList<Effect> zones = new ArrayList<>();
            try {
                JSONArray jsonArray = new JSONArray(databaseValue);
                for (int i = 0; i < jsonArray.length(); i++) {
                    zones.add(EffectFactory.createEffectFromDatabaseString(jsonArray.get(i).toString()));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return zones;
        }

        public String convertToDatabaseValue(List<Effect> entityProperty) {
            JSONArray jsonArray = new JSONArray();
            for (Effect zone : entityProperty) {
                try {
                    String databaseString = EffectFactory.toDatabaseString(zone);
                    jsonArray.put(new JSONObject(databaseString));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            String value = jsonArray.toString();
            Log.e("database","zone to db"+value);
            return value;
        }
    }



    /**
     * Stores a zone-to-effect map as a JSON array of one-key objects, for example [{"1":{...}}]
     * for zone 1. Reading takes the first key of each object as the zone id. Any failure,
     * including a null stored string, makes the whole result null rather than partial. When
     * writing, entries whose effect cannot be turned into a JSON object are left out.
     */
    public static class EffectHashmapHistory2 implements PropertyConverter<Map<Integer, Effect>, String> {

        public Map<Integer, Effect> convertToEntityProperty(String databaseValue) {
            HashMap<Integer, Effect> zones = new HashMap<>();

            try {

                JSONArray jsonArray = new JSONArray(databaseValue);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject object = jsonArray.getJSONObject(i);
                    String key = object.keys().next();
                    Effect effect = EffectFactory.createEffectFromDatabaseString(object.getJSONObject(key).toString());
                    int keyid = Integer.parseInt(key);
                    zones.put(keyid, effect);
                }


            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }

            return zones;
        }

        public String convertToDatabaseValue(Map<Integer, Effect> entityProperty) {
            JSONArray jsonArray = new JSONArray();
            Set<Integer> keyId = entityProperty.keySet();
            for (Integer zone : keyId) {
                try {
                    JSONObject jsonObj = new JSONObject();
                    Effect effect = entityProperty.get(zone);
                    JSONObject jsonObject = new JSONObject(EffectFactory.toDatabaseString(effect));
                    jsonObj.put(zone.toString(), jsonObject);
                    jsonArray.put(jsonObj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            String value = jsonArray.toString();

            return value;
        }
    }

    /**
     * Same stored format and behavior as EffectHashmapHistory2, with the stored string also logged
     * in both directions.
     */
    public static class EffectHashmapHistory implements PropertyConverter<Map<Integer, Effect>, String> {

        public Map<Integer, Effect> convertToEntityProperty(String databaseValue) {
            Log.e("objectobx","zone from db:"+databaseValue);
            HashMap<Integer, Effect> zones = new HashMap<>();

            try {

                JSONArray jsonArray = new JSONArray(databaseValue);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject object = jsonArray.getJSONObject(i);
                    String key = object.keys().next();
                    Effect effect = EffectFactory.createEffectFromDatabaseString(object.getJSONObject(key).toString());
                    int keyid = Integer.parseInt(key);
                    zones.put(keyid, effect);
                }


            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }

            return zones;
        }

        public String convertToDatabaseValue(Map<Integer, Effect> entityProperty) {
            JSONArray jsonArray = new JSONArray();
            Set<Integer> keyId = entityProperty.keySet();
            for (Integer zone : keyId) {
                try {
                    JSONObject jsonObj = new JSONObject();
                    Effect effect = entityProperty.get(zone);
                    JSONObject jsonObject = new JSONObject(EffectFactory.toDatabaseString(effect));
                    jsonObj.put(zone.toString(), jsonObject);
                    jsonArray.put(jsonObj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            String value = jsonArray.toString();
            Log.e("objectobx","zone to db"+value);
            return value;
        }
    }


}
