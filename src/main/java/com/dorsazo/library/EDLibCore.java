/*
 * Keeps one process-wide manager that scans for BLE devices, wraps each discovered peripheral in
 * an EDDevice stored by address, and enforces one connection at a time. A blessed
 * BluetoothCentralManager delivers its callbacks on a dedicated handler thread, and those
 * callbacks update the device map, the LiveData streams and any scan listeners. Scan starts and
 * stops, reconnects and their five second timeouts are posted to a main-looper handler. Reconnects
 * read a stored address and type from SharedPreferences. While a device performs an OTA update,
 * sightings are collected as DFU candidates and the device is later pointed at the one with the
 * strongest RSSI. The many deprecated methods forward to whichever device is currently connected.
 */
package com.dorsazo.library;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.dorsazo.library.device.EDCore2Device;
import com.dorsazo.library.device.EDCoreDevice;
import com.dorsazo.library.device.EDDevice;
import com.dorsazo.library.device.EDDuo2Device;
import com.dorsazo.library.device.EDDuo3Device;
import com.dorsazo.library.device.EDDuoDevice;
import com.dorsazo.library.device.EDScanFailure;
import com.dorsazo.library.device.EDStateManager;
import com.dorsazo.library.di.EkoSdkComponent;
import com.dorsazo.library.interfaces.EDAutoRecordManagerListener;
import com.dorsazo.library.interfaces.EDConnectionStateListener;
import com.dorsazo.library.interfaces.EDMTUSizeListener;
import com.dorsazo.library.interfaces.EDOTAUpdateListener;
import com.dorsazo.library.interfaces.EDPeripheralBatteryLevelListener;
import com.dorsazo.library.interfaces.EDPeripheralBondingListener;
import com.dorsazo.library.interfaces.EDPeripheralConnectListener;
import com.dorsazo.library.interfaces.EDPeripheralDeviceInfoListener;
import com.dorsazo.library.interfaces.EDPeripheralFilterModeListener;
import com.dorsazo.library.interfaces.EDPeripheralOutputDataPointListener;
import com.dorsazo.library.interfaces.EDPeripheralScanListener;
import com.dorsazo.library.interfaces.EDPeripheralSignalQualityListener;
import com.dorsazo.library.interfaces.EDPeripheralVolumeListener;
import com.dorsazo.library.interfaces.EDScanFailListener;
import com.dorsazo.library.interfaces.EDStartRecordingListener;
import com.dorsazo.library.interfaces.EDStopRecordingListener;
import com.dorsazo.library.models.DFUSearchResult;
import com.dorsazo.library.models.DeviceInfo;
import com.dorsazo.library.utils.SignalQualityAlgorithmManager;
import com.dorsazo.library.utils.TestingUtils;
import com.welie.blessed.BluetoothCentralManager;
import com.welie.blessed.BluetoothCentralManagerCallback;
import com.welie.blessed.BluetoothPeripheral;
import com.welie.blessed.BondState;
import com.welie.blessed.HciStatus;
import com.welie.blessed.ScanFailure;

import org.jetbrains.annotations.NotNull;

import dagger.hilt.android.EntryPointAccessors;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kotlinx.coroutines.Deferred;
import kotlinx.coroutines.android.HandlerDispatcher;
import kotlinx.coroutines.android.HandlerDispatcherKt;

public class EDLibCore {
    public static final String TAG = "EDLibCore";

    @Deprecated
    public static final short oneMillivoltECGSignalAmplitude = 9400;

    /**
     * Deprecated public UUIDs; the scan filters in this class are built from the UUIDs defined on
     * the device classes instead.
     */
    @Deprecated
    public static final UUID CORE_DUO_SVC_UUID = UUID.fromString("5BF6E500-9999-11E3-A116-0002A5D5C51B");
    @Deprecated
    public static final UUID CORE_DUO_CHAR_UUID = UUID.fromString("BA9C5360-9999-11E3-966F-0002A5D5C51B");
    @Deprecated
    public static final UUID CORE2_DATA_SVC_UUID = UUID.fromString("F1DE0EF3-6E8F-4FA6-B538-5BD318BDBCCB");
    @Deprecated
    public static final UUID CORE2_ADPCM_CHAR_UUID = UUID.fromString("C320D257-D7BE-46AC-9A37-7A4EDFA84BCE");
    @Deprecated
    public static final UUID CORE2_PCM_CHAR_UUID = UUID.fromString("C2148E84-CB1F-4A05-9ED0-832A1E9FB336");
    @Deprecated
    public static final UUID CORE2_VOLUME_CHAR_UUID = UUID.fromString("34696772-1597-429D-A2E3-5C036F9F39DE");
    @Deprecated
    public static final UUID CORE2_HEARTBEAT_TYPE_CHAR_UUID = UUID.fromString("611CA734-3C3D-4FF7-B908-3587E127DB41");
    @Deprecated
    public static final UUID CORE2_RECORDING_STATE_CHAR_UUID = UUID.fromString("CD54FB7B-61A4-40A4-A34A-E6CFEAE11AA6");
    @Deprecated
    public static final UUID CORE2_RECORDING_DURATION_CHAR_UUID = UUID.fromString("8CED7DE2-6D15-4E8C-932D-C2BE048146DA");
    @Deprecated
    public static final UUID CORE2_PAIRING_FAILURE_CHAR_UUID = UUID.fromString("40B90C02-9306-4DCF-94BD-4CC71515026A");
    @Deprecated
    public static final UUID CORE2_FILTER_SETTING_CHAR_UUID = UUID.fromString("75F0A9DA-183D-4CE6-BC9B-334812D40A1E");
    @Deprecated
    public static final UUID CORE2_ANC_ENABLE_CHAR_UUID = UUID.fromString("E6EA3564-D144-4DD3-A884-C9AAA3BFCC19");
    @Deprecated
    public static final UUID CORE2_BATTERY_LEVELS_SVC_UUID = UUID.fromString("0000180F-0000-1000-8000-00805F9B34FB");
    @Deprecated
    public static final UUID CORE2_BATTERY_LEVELS_CHAR_UUID = UUID.fromString("00002A19-0000-1000-8000-00805F9B34FB");
    @Deprecated
    public static final UUID CORE2_DFU_START_CHARGER_CONNECTED = UUID.fromString("580B41EC-243F-42D6-A922-8CD6DEF5F941");
    @Deprecated
    public static final UUID DUO_1_5_DEVICE_ID = UUID.fromString("128C9930-5AD6-41FD-BE20-19BE7E82602E");
    @Deprecated
    public static final UUID DUO_1_5_SVC_ID = UUID.fromString("128C9930-5AD6-41FD-BE20-19BE7E82602E");
    @Deprecated
    public static final UUID DUO_1_5_DFU_SVC_ID = UUID.fromString("7BB44072-14F7-42C2-B0DE-2A340909B180");
    @Deprecated
    public static final UUID EKO_BOOTLOADER_SVC_UUID = UUID.fromString("00060000-F8CE-11E4-ABF4-0002A5D5C51B");
    @Deprecated
    public static final UUID CORE2_DFU_CHAR_UUID = UUID.fromString("00060001-F8CE-11E4-ABF4-0002A5D5C51B");
    @Deprecated
    public static final UUID CORE2_DFU_START_SVC_UUID = UUID.fromString("C2D4F30F-E149-43F5-B1B5-B31E7C2EF5D4");
    @Deprecated
    public static final UUID CORE2_DFU_START_CHAR_UUID = UUID.fromString("31DDCAB1-2788-4AF0-B019-9307CEBFAF53");
    @Deprecated
    public static final UUID CORE2_BOOTLOADER_SVC_UUID = UUID.fromString("00060000-F8CE-11E4-ABF4-0002A5D5C51B");
    @Deprecated
    public static final UUID CORE2_BOOTLOADER_CHAR_UUID = UUID.fromString("00060001-F8CE-11E4-ABF4-0002A5D5C51B");
    @Deprecated
    public static final UUID DEVICE_INFO_SVC_UUID = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    @Deprecated
    public static final UUID FIRMWARE_VERSION_CHAR_UUID = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
    @Deprecated
    public static final UUID MANUFACTURER_NAME_CHARACTERISTIC_UUID = UUID.fromString("00002A29-0000-1000-8000-00805f9b34fb");
    @Deprecated
    public static final UUID MODEL_NUMBER_CHARACTERISTIC_UUID = UUID.fromString("00002A24-0000-1000-8000-00805f9b34fb");
    @Deprecated
    public static final UUID SERIAL_NUMBER_CHAR_UUID = UUID.fromString("00002A25-0000-1000-8000-00805f9b34fb");
    @Deprecated
    public static final UUID HARDWARE_REV_CHAR_UUID = UUID.fromString("00002A27-0000-1000-8000-00805f9b34fb");
    @Deprecated
    public static final UUID DUO_15_DFU_DEVICE_INFO_CHAR_UUID = UUID.fromString("7BB44072-14F7-42C2-B0DE-2A340909B181");
    @Deprecated
    public static final UUID CTS_SERVICE_UUID = UUID.fromString("00001805-0000-1000-8000-00805f9b34fb");
    @Deprecated
    public static final UUID CURRENT_TIME_CHARACTERISTIC_UUID = UUID.fromString("00002A2B-0000-1000-8000-00805f9b34fb");
    @Deprecated
    public static final UUID BTS_SERVICE_UUID = UUID.fromString("0000180F-0000-1000-8000-00805f9b34fb");
    @Deprecated
    public static final UUID BATTERY_LEVEL_CHARACTERISTIC_UUID = UUID.fromString("00002A19-0000-1000-8000-00805f9b34fb");

    @Deprecated
    public static int VolumeMaxCore = 6;
    @Deprecated
    public static int VolumeMaxDuo = 11;
    @Deprecated
    public static int VolumeMaxCore2 = 6;

    /**
     * Set only by the Application constructor through Hilt's EntryPointAccessors; it stays null
     * when the singleton is first created through the Context overload, because that constructor
     * never assigns it.
     */
    public static EkoSdkComponent component;

    /**
     * Assigned only inside the synchronized getInstance methods, so the first caller's context
     * decides the instance and later contexts are ignored.
     */
    private static  volatile EDLibCore mInstance;
    /**
     * Held weakly so the singleton does not keep the context alive; getContext throws
     * NullPointerException once it has been collected. The Application constructor stores the
     * application context, while the Context constructor stores whatever it is given.
     */
    private final WeakReference<Context> mContext;

    /**
     * Main-looper handler that runs scans, stops, reconnects and their timeouts in posting order.
     * The result-based reconnect and cancelLastConnectedDeviceConnectionAttempt call
     * removeCallbacksAndMessages(null) on it, which drops every pending task, not only timeouts.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;

    private EDScanFailListener mScanFailListener = null;

    private BluetoothCentralManager mCentral;
    /**
     * Latest discovered device. Scan starts reset it to null with setValue, and discovery then
     * updates it with postValue because those callbacks run on the BLEssed thread rather than the
     * main thread.
     */
    private final MutableLiveData<EDDevice> mScannedDeviceLiveData = new MutableLiveData<>(null);
    /**
     * Posted in onDeviceConnected and by the emulator reconnect paths; no method in this class
     * resets it to null.
     */
    private final MutableLiveData<EDDevice> mConnectedDeviceLiveData = new MutableLiveData<>(null);
    /**
     * Every known EDDevice, keyed by address. Single calls are synchronized by the wrapper, and
     * bulk reads go through devices(), which copies the values under the map lock. Discovery,
     * reconnects, mocks and onDeviceConnected add entries, and this class never removes any.
     */
    private final Map<String, EDDevice> mDeviceMap = Collections.synchronizedMap(new HashMap<>());
    /**
     * Scan results seen while a device performs an OTA update, keyed by peripheral address so a
     * repeat sighting replaces the older result. Read by getNearestDFUDevice and cleared only in
     * onDeviceConnected.
     */
    private final Map<String, DFUSearchResult> dfuSearchResultMap = new HashMap<>();

    /**
     * Peripheral of the latest result-based reconnect, kept so that its timeout and
     * cancelLastConnectedDeviceConnectionAttempt can cancel that exact attempt on the central.
     */
    private BluetoothPeripheral lastConnectedDevicePeripheral;

    /**
     * Receives blessed central events on the handler that initCentral gives to
     * BluetoothCentralManager, which is why LiveData is updated with postValue throughout.
     */
    private final BluetoothCentralManagerCallback mBluetoothCentralCallback = new BluetoothCentralManagerCallback() {
        @Override
        public void onConnectedPeripheral(@NotNull BluetoothPeripheral peripheral) {
            super.onConnectedPeripheral(peripheral);
            Log.d(TAG, "Newly connected to " + peripheral.getAddress());
            // Enforces the one-device rule: a peripheral that connects while another device is
            // connected, or while a device with a different address is still connecting, is
            // disconnected again. The address test ignores case, so a device still marked
            // connecting for this same address does not block it.
            if (isConnectedToDevice() || isConnectingToDeviceOtherThan(peripheral.getAddress())) {
                Log.d(TAG, "Already connected or connecting to device. New device " + peripheral.getAddress() + " will now disconnect");
                // Disconnection goes through the mapped EDDevice; if no mapped device has exactly
                // this address, nothing is disconnected.
                EDDevice first = filterSingle(device -> Objects.equals(device.getAddress(), peripheral.getAddress()));
                if (first != null) {
                    first.disconnect();
                }
            } else if (peripheralIsBonded(peripheral)) {
                    // Reached only for bonded peripherals; a peripheral that connects without
                    // being bonded gets no handling in this callback.
                    EDDevice.Operator handleConnected = EDLibCore.this::onDeviceConnected;
                    EDDevice device = getDeviceForPeripheral(peripheral);
                    if (device != null) {
                        handleConnected.invoke(device);
                    } else if ((device = getDeviceInOTA()) != null) {
                        handleConnected.invoke(device);
                    }
            }
        }

        @Override
        public void onConnectionFailed(@NotNull BluetoothPeripheral peripheral, @NotNull HciStatus status) {
            super.onConnectionFailed(peripheral, status);
            // Routed to the mapped device with the same address; events for peripherals without a
            // mapped device are dropped.
            operateOnDeviceForPeripheral(peripheral, device -> device.handleConnectionFailed(status));
        }

        @Override
        public void onDisconnectedPeripheral(@NotNull final BluetoothPeripheral peripheral, @NotNull HciStatus status) {
            super.onDisconnectedPeripheral(peripheral, status);
            // Same address lookup as onConnectionFailed; the device itself decides how the status
            // changes its state.
            operateOnDeviceForPeripheral(peripheral, device -> device.handleDisconnected(status));
        }

        @Override
        public void onDiscoveredPeripheral(@NotNull BluetoothPeripheral peripheral, @NotNull ScanResult scanResult) {
            super.onDiscoveredPeripheral(peripheral, scanResult);

            final String name = BluetoothPeripheralSafeKt.getName(peripheral, getContext());
            if (name != null) {
                Log.i(TAG, ("Discovered peripheral: " + name));
            }
            // We found a device without error, so clear any last known scan error occurred.
            mScanFailListener = null;

            // The type is derived from both the peripheral and its advertisement and is passed to
            // every update below.
            EDBLEDeviceType scannedDeviceType = EDBLEDeviceType.from(getContext(), peripheral, scanResult);

            EDDevice ED_OTADevice = getDeviceInOTA();
            String OTA_Address = ED_OTADevice != null ? ED_OTADevice.getAddress() : null;
            // While an OTA update runs and its device is not yet connecting, every sighting counts
            // as a DFU candidate. The OTA device is republished and the result stored for
            // getNearestDFUDevice, while mDeviceMap and the scan listeners are left untouched.
            if (OTA_Address != null && !ED_OTADevice.isConnecting()) {
                mScannedDeviceLiveData.postValue(ED_OTADevice);
                insertDFUSearchResult(new DFUSearchResult(peripheral, scanResult));
            } else {
                EDDevice device;
                // A first sighting creates the EDDevice; createInstance may return null, which is
                // logged below as an unknown type. Later sightings reuse the mapped instance, so
                // its state survives rescans.
                if (!mDeviceMap.containsKey(peripheral.getAddress())) {
                    device = EDDevice.createInstance(getContext(), scannedDeviceType, peripheral);
                    if (device != null) {
                        mDeviceMap.put(device.getAddress(), device);
                        Log.d(TAG, "Added to map " + device.getAddress() + " with type " + device.getType());
                    }
                } else {
                    device = mDeviceMap.get(peripheral.getAddress());
                }

                if (device == null) {
                    Log.e(TAG, "Unknown device type?");
                } else {
                    device.updateFromScanResult(scanResult, scannedDeviceType);

                    // Fallback that fills the device from the peripheral when the scan result left
                    // its address unset.
                    if (device.getAddress() == null) {
                        device.updateFromPeripheral(peripheral, scannedDeviceType);
                    }

                    // Re-put under whatever address the updates left on the device.
                    mDeviceMap.put(device.getAddress(), device);

                    mScannedDeviceLiveData.postValue(device);

                    // The wrapper given to listeners carries this sighting's RSSI together with
                    // the live EDDevice.
                    EDBLEDevice bleDevice = new EDBLEDevice(
                            device.getName(),
                            device.getAddress(),
                            device.getType().getIntValue(),
                            scanResult.getRssi(),
                            device
                    );
                    // Notifies every listener registered by the last listener-based scan; a scan
                    // started without a listener leaves those listeners in place.
                    for (EDPeripheralScanListener listener : mScanListeners) {
                        listener.foundDevice(bleDevice);
                    }
                }
            }
        }

        @Override
        public void onScanFailed(@NotNull ScanFailure scanFailure) {
            super.onScanFailed(scanFailure);
            // One-shot: the listener hears at most one failure and must be set again. A successful
            // discovery or stopScanningForDevices also clears it.
            if (mScanFailListener != null) {
                mScanFailListener.onScanFailed(EDScanFailure.fromValue(scanFailure.value));
                mScanFailListener = null;
            }
        }
    };

    public enum EDChargingStatus {
        Charging,
        NotCharging,
        NotAvailable,
        Unknown
    }

    public enum EDSignalQuality {
        EDSignalQualityGood,
        EDSignalQualityWeak,
        EDSignalQualityUnknown
    }

    public enum EDLibCoreConnectionState {
        NotConnected,
        Connecting,
        Connected,
        UserInitiatedDisconnect,
        FailedConnection,
        BackgroundDisconnect
    }

    /**
     * These deprecated lists are handed out by their getters as the live lists rather than copies,
     * so callers can change them directly.
     */
    @Deprecated
    ArrayList<EDConnectionStateListener> connectionStateListeners = new ArrayList<>();

    @Deprecated
    ArrayList<EDPeripheralDeviceInfoListener> deviceInfoListeners = new ArrayList<>();

    @Deprecated
    ArrayList<EDPeripheralFilterModeListener> filterModeListeners = new ArrayList<>();

    @Deprecated
    private final MutableLiveData<Integer> _adpcmPayloadSize = new MutableLiveData<>();

    @Deprecated
    public LiveData<Integer> adpcmPayloadSize = _adpcmPayloadSize;

    @Deprecated
    private final EDDevice.EDADPCMPayloadSizeListener adpcmPayloadSizeListener = (payloadSize) -> {
        _adpcmPayloadSize.postValue(payloadSize);
    };

    /** Deprecated **/

    @Deprecated
    EDAutoRecordManagerListener autoRecordListener;
    @Deprecated
    EDOTAUpdateListener otaUpdateListener;
    @Deprecated
    EDPeripheralBatteryLevelListener batteryLevelListener;
    @Deprecated
    EDPeripheralBondingListener bondingListener;
    @Deprecated
    EDPeripheralConnectListener peripheralConnectListener;
    @Deprecated
    EDPeripheralSignalQualityListener signalQualityListener;
    @Deprecated
    EDPeripheralVolumeListener volumeLevelListener;
    @Deprecated
    EDMTUSizeListener mtuSizeListener;

    /**
     * Assigned by startStreamingFromDevice only when a device is connected, and read back through
     * getOutputDataPointListener.
     */
    EDPeripheralOutputDataPointListener outputDataPointListener;

    @Deprecated
    private final AudioInterface mAudioInterface = AudioInterface.getInstance();

    /**
     * Cleared and refilled by scanFor(services, listener) and iterated on each discovery.
     */
    @Deprecated
    private final List<EDPeripheralScanListener> mScanListeners = new ArrayList<>();

    /**
     * One per singleton, started in the constructor. Its looper runs the blessed callbacks,
     * mBluetoothCentralHandler and the coroutine dispatcher built on that handler.
     */
    private final HandlerThread mBluetoothCentralHandlerThread;
    private final Handler mBluetoothCentralHandler;
    private final HandlerDispatcher mBluetoothCentralDispatcher;

    /**
     * Creates the singleton on the first call and initialises EDPrefs with the same context. Later
     * calls return the existing instance and ignore the argument. It shares the class lock with
     * the Application overload, so only one instance is ever built.
     */
    public static synchronized EDLibCore getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new EDLibCore(context);
            EDPrefs.init(context);
        }
        return mInstance;
    }

    /**
     * Unlike the Context overload, the constructor reached from here also sets the static
     * component.
     */
    public static synchronized EDLibCore getInstance(Application application) {
        if (mInstance == null) {
            mInstance = new EDLibCore(application);
            EDPrefs.init(application);
        }
        return mInstance;
    }

    /**
     * Creates the singleton if needed. The manager returned is the current one, which initCentral
     * replaces on every scan and after reconnect timeouts, so a kept reference can go stale.
     */
    public static synchronized BluetoothCentralManager getBluetoothCentralManager(Context context) {
        return getInstance(context).getBluetoothCentralManager();
    }

    public static synchronized Handler getBluetoothCentralHandler(Context context) {
        return getInstance(context).mBluetoothCentralHandler;
    }

    public static synchronized HandlerDispatcher getBluetoothCentralCoroutineDispatcher(Context context) {
        return getInstance(context).mBluetoothCentralDispatcher;
    }

    /**
     * Removes the stored address, name and type that the reconnect methods,
     * getLastConnectedDeviceAddress and getLastConnectedDevice read back. apply writes to disk
     * asynchronously, but the in-memory preferences change at once, so reads later in this process
     * see the removal.
     */
    public static void forgetDevice(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("com.dorsazo.library.EDLibCore", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("lastConnectedDeviceAddress");
        editor.remove("lastConnectedDeviceName");
        editor.remove("lastConnectedDeviceType");
        editor.apply();
    }

    private EDLibCore(Application application) {
        // The order matters: the handler needs the looper of the already started thread, and the
        // dispatcher wraps that handler.
        mBluetoothCentralHandlerThread = getBluetoothCentralHandlerThread();
        mBluetoothCentralHandler = new Handler(mBluetoothCentralHandlerThread.getLooper());
        mBluetoothCentralDispatcher = HandlerDispatcherKt.from(mBluetoothCentralHandler, null);
        Context context = application.getApplicationContext();
        // Hilt entry point looked up from the application context and stored in the shared static.
        component = EntryPointAccessors.fromApplication(context, EkoSdkComponent.class);
        mContext = new WeakReference<>(context);
        // initialize runs last because initCentral inside it needs mContext and the handler
        // already assigned.
        initialize(context);
    }

    private EDLibCore(Context context) {
        mBluetoothCentralHandlerThread = getBluetoothCentralHandlerThread();
        mBluetoothCentralHandler = new Handler(mBluetoothCentralHandlerThread.getLooper());
        mBluetoothCentralDispatcher = HandlerDispatcherKt.from(mBluetoothCentralHandler, null);
        mContext = new WeakReference<>(context);
        initialize(context);
    }

    private HandlerThread getBluetoothCentralHandlerThread() {
        // Started here so that getLooper in the constructor returns a ready looper rather than
        // null.
        HandlerThread bluetoothHandlerThread = new HandlerThread("BLEssed", Process.THREAD_PRIORITY_DEFAULT);
        bluetoothHandlerThread.start();
        return bluetoothHandlerThread;
    }

    private void initialize(Context context) {
        // getAdapter may return null on hardware without Bluetooth; isSupported and
        // isBluetoothEnabled test for that.
        bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        initCentral();
        SignalQualityAlgorithmManager.initializeTfLite(context);
        TimberApp.plant();
    }

    /**
     * Closes any previous manager before building its replacement, which sends callbacks to
     * mBluetoothCentralHandler. Called from the constructor, from every scanFor and from both
     * reconnect timeouts.
     */
    private void initCentral() {
        if (mCentral != null) {
            mCentral.close();
        }
        mCentral = new BluetoothCentralManager(getContext(), mBluetoothCentralCallback, mBluetoothCentralHandler);
    }

    public BluetoothCentralManager getBluetoothCentralManager() {
        return mCentral;
    }

    public LiveData<EDDevice> getScannedDeviceLiveData() {
        return mScannedDeviceLiveData;
    }
    public LiveData<EDDevice> getConnectedDeviceLiveData() {
        return mConnectedDeviceLiveData;
    }

    /**
     * Runs in order: a device still connecting is disconnected so that its pending reconnect does
     * not compete with the scan, the central is rebuilt, and scanning starts for peripherals that
     * advertise any of the given services.
     */
    private void scanFor(final UUID[] services) {
        Log.d(TAG, "startScanningForDevices");
        EDDevice first = filterSingle(EDDevice::isConnecting);
        if (first != null) {
            Log.i(TAG, "cancelling pending auto-reconnect");
            first.disconnect();
        }
        initCentral();
        /** Work to mitigate pairing dialog **/
        mCentral.startPairingPopupHack();
        mCentral.scanForPeripheralsWithServices(services);
    }

    /**
     * Listeners from earlier scans are dropped, then the listener is appended to mScanListeners,
     * which every discovery notifies.
     */
    private void scanFor(final UUID[] services, EDPeripheralScanListener listener) {
        scanFor(services);
        mScanListeners.clear();
        if (listener != null) {
            mScanListeners.add(listener);
        }
    }

    /**
     * Returns the first match in map iteration order, which is unspecified. With several
     * matches, the one returned is arbitrary. Returns null when nothing matches.
     */
    private EDDevice filterSingle(Predicate<EDDevice> filter) {
        List<EDDevice> match = filter(filter);
        if (match.size() > 0) {
            return match.get(0);
        }
        return null;
    }

    private List<EDDevice> filter(Predicate<EDDevice> filter) {
        // Filters a snapshot from devices(), so the predicate runs without holding the map lock
        // and may miss changes made meanwhile.
        return devices().stream()
                .filter(filter)
                .collect(Collectors.toList());
    }

    /**
     * Compares addresses with Objects.equals, so the match is case-sensitive.
     */
    private EDDevice getDeviceForPeripheral(BluetoothPeripheral peripheral) {
        return filterSingle(device -> Objects.equals(
                device.getAddress(),
                peripheral.getAddress()
        ));
    }

    /**
     * Drives the DFU branches in discovery, in connection handling and in
     * connectToNearestDFUDevice.
     */
    private EDDevice getDeviceInOTA() {
       return filterSingle(EDDevice::isPerformingOTAUpdate);
    }

    private void operateOnDeviceForPeripheral(BluetoothPeripheral peripheral, EDDevice.Operator operator) {
        EDDevice edDevice = getDeviceForPeripheral(peripheral);
        if (edDevice != null) {
            operator.invoke(edDevice);
        }
    }

    /**
     * Does nothing when no device is connected; many of the deprecated methods below rely on this
     * silent no-op.
     */
    private void operateOnConnectedDevice(EDDevice.Operator operator) {
        EDDevice connected = filterSingle(EDDevice::isConnected);
        if (connected != null) {
            operator.invoke(connected);
        }
    }

    private void operateOnAllDevices(EDDevice.Operator operator) {
        for (EDDevice device : devices()) {
            operator.invoke(device);
        }
    }

    /** A copy of the mapped devices, taken under the map's lock so iteration cannot race a put. */
    private List<EDDevice> devices() {
        synchronized (mDeviceMap) {
            return new ArrayList<>(mDeviceMap.values());
        }
    }

    /**
     * Throws NullPointerException once the weakly held context has been collected.
     */
    public Context getContext() {
        return Objects.requireNonNull(mContext.get());
    }

    public HandlerDispatcher getBluetoothCentralDispatcher() {
        return mBluetoothCentralDispatcher;
    }

    /**
     * True means at least one of the three permissions is still not granted; requestPermission
     * relies on that meaning.
     */
    public boolean hasManifestPermissions(Context context) {
        return
                context.checkSelfPermission(android.Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED ||
                        context.checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED ||
                        context.checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Asks for all three permissions only when at least one is missing. The request code 652 is
     * the one onRequestPermissionsResult checks.
     */
    public void requestPermission(Activity activity) {

        if (hasManifestPermissions(activity)) {
            activity.requestPermissions(
                    new String[]{
                            android.Manifest.permission.BLUETOOTH_SCAN,
                            android.Manifest.permission.BLUETOOTH_CONNECT,
                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                    },
                    652
            );
        }

    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        if (requestCode == 652) {
            // grantResults[0] corresponds to BLUETOOTH_SCAN, the first permission
            // requestPermission asks for; the other two grants are not consulted, and empty
            // results give false.
            EDLibConstants.bleEnabled = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
        }
    }

    /**
     * Handles the enable request that enableBluetooth starts with code 6546. Any other code
     * returns false and leaves bleEnabled untouched.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 6546) {
            EDLibConstants.bleEnabled = resultCode == Activity.RESULT_OK;
            return EDLibConstants.bleEnabled;
        }
        return false;
    }

    public boolean isSupported() {
        // Check if BLE is supported on the device.
        if (!getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return false;
        }
        // A missing adapter fails only on real hardware; an emulator passes and, like real
        // hardware, sets bleEnabled to true as a side effect.
        if (bluetoothAdapter == null && !TestingUtils.INSTANCE.isProbablyRunningOnEmulator()) {
            return false;
        } else {
            EDLibConstants.bleEnabled = true;
        }
        return true;
    }

    public void forgetDevice() {
        forgetDevice(getContext());
        Log.v(TAG, "forgetDevice() ok");
    }

    /** Disconnect device if connected **/
    @Deprecated
    public void cancelDeviceConnection() {
        // Posted, so the disconnect runs after the caller returns and after any work already
        // queued on the main handler.
        mHandler.post(() -> {
            EDDevice first = filterSingle(EDDevice::isConnected);
            if (first != null) {
                first.disconnect();
            }
        });
    }

    /**
     * Records the current state in bleEnabled. When Bluetooth is off, it launches the system
     * enable request with code 6546 for onActivityResult. Without BLUETOOTH_CONNECT granted,
     * nothing is launched and bleEnabled stays false.
     */
    public void enableBluetooth(Activity activity) {
        if (isBluetoothEnabled(activity)) {
            EDLibConstants.bleEnabled = true;
            return;
        } else {
            EDLibConstants.bleEnabled = false;
        }
        Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        int request = 6546;
        if (ActivityCompat.checkSelfPermission(activity, android.Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
            activity.startActivityForResult(enableIntent, request);
        }
    }

    public boolean isBluetoothEnabled(Activity activity) {
        // Emulators count as enabled so that the mock flows can proceed.
        return (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) || TestingUtils.INSTANCE.isProbablyRunningOnEmulator();
    }

    /** The app is waiting for the user to either enable Bluetooth and location to continue .*/
    public boolean isReady() {
        // Returns the flag written by isSupported, enableBluetooth, onActivityResult and
        // onRequestPermissionsResult.
        return EDLibConstants.bleEnabled;
    }

    /**
     * Replaces any earlier listener; see onScanFailed for when it is cleared.
     */
    public void setScanFailListener(EDScanFailListener listener) {
        mScanFailListener = listener;
    }

    /**
     * Used instead of a real scan on an emulator. It posts mock devices of types CORE2, DUO_3 and
     * DUO at 100, 1000 and 1900 ms; each is mapped, published and reported to the listener, if one
     * is given. The listener is called directly rather than through mScanListeners.
     */
    private void createMockDevices(EDPeripheralScanListener listener) {
        mHandler.postDelayed(() -> {
            EDDevice device = Objects.requireNonNull(EDDevice.createMockInstance(
                    getContext(),
                    EDBLEDeviceType.CORE2));
            mDeviceMap.put(device.getAddress(), device);
            mScannedDeviceLiveData.postValue(device);
            if (listener != null) {
                listener.foundDevice(new EDBLEDevice(
                        device.getName(),
                        device.getAddress(),
                        device.getType().getIntValue(),
                        device.getRssi(),
                        device
                ));
            }
        }, 100);
        mHandler.postDelayed(() -> {
            EDDevice device = Objects.requireNonNull(EDDevice.createMockInstance(
                    getContext(),
                    EDBLEDeviceType.DUO_3));
            mDeviceMap.put(device.getAddress(), device);
            mScannedDeviceLiveData.postValue(device);
            if (listener != null) {
                listener.foundDevice(new EDBLEDevice(
                        device.getName(),
                        device.getAddress(),
                        device.getType().getIntValue(),
                        device.getRssi(),
                        device
                ));
            }
        }, 1000);
        mHandler.postDelayed(() -> {
            EDDevice device = Objects.requireNonNull(EDDevice.createMockInstance(
                    getContext(),
                    EDBLEDeviceType.DUO));
            mDeviceMap.put(device.getAddress(), device);
            mScannedDeviceLiveData.postValue(device);
            if (listener != null) {
                listener.foundDevice(new EDBLEDevice(
                        device.getName(),
                        device.getAddress(),
                        device.getType().getIntValue(),
                        device.getRssi(),
                        device
                ));
            }
        }, 1900);
    }

    /**
     * Filter for a normal scan: a peripheral advertising any of these nine services is reported.
     * The list includes bootloader and DFU services, so devices in update mode also appear.
     */
    private UUID[] getAdvertisedServices() {
        return new UUID[] {
                EDDuo2Device.DUO2_DATA_SVC_UUID,
                EDDuoDevice.DUO_DATA_SVC_UUID,
                EDCore2Device.CORE2_DATA_SVC_UUID,
                EDCoreDevice.CORE_DATA_SVC_UUID,
                EDDevice.BOOTLOADER_SVC_UUID,
                EDDuo2Device.DUO2_ADV_ID,
                EDDuo2Device.DUO2_DFU_SVC_ID,
                EDDuo3Device.DUO3_ADV_ID,
                EDDuo3Device.DUO3_DFU_SVC_ID

        };
    }

    /**
     * Narrower filter of four UUIDs, all also present in getAdvertisedServices, used for finding
     * devices during an OTA update.
     */
    private UUID[] getAdvertisedDFUServices() {
        return new UUID[] {
                EDDevice.BOOTLOADER_SVC_UUID,
                EDDuo2Device.DUO2_ADV_ID,
                EDDuo2Device.DUO2_DFU_SVC_ID,
                EDDuo3Device.DUO3_DFU_SVC_ID
        };
    }

    /**
     * setValue requires the main thread, so this must be called there; the scan itself is posted
     * to mHandler. On an emulator the mock devices are posted instead and the LiveData is not
     * reset.
     */
    @Deprecated
    public void startScanningForDevices(EDPeripheralScanListener listener) {
        if (TestingUtils.INSTANCE.isProbablyRunningOnEmulator()) {
            createMockDevices(listener);
            return;
        }
        mScannedDeviceLiveData.setValue(null);
        mHandler.post(() -> {
            scanFor(getAdvertisedServices(), listener);
        });
    }

    /**
     * Unlike the no-argument version, this keeps scanning until stopped and never connects on its
     * own.
     */
    @Deprecated
    public void startScanningForDFUDevices(EDPeripheralScanListener listener) {
        mHandler.post(() -> {
            Log.d(TAG, "Now scanning for DFU devices");
            mScannedDeviceLiveData.setValue(null);
            scanFor(getAdvertisedDFUServices(), listener);
        });
    }

    /**
     * Without a listener, discoveries reach the LiveData and any listeners left in mScanListeners
     * by an earlier listener-based scan.
     */
    public void startScanningForDevices() {
        if (TestingUtils.INSTANCE.isProbablyRunningOnEmulator()) {
            createMockDevices(null);
            return;
        }
        mScannedDeviceLiveData.setValue(null);
        mHandler.post(() -> {
            scanFor(getAdvertisedServices());
        });
    }

    /**
     * Runs a five second DFU scan, then stops it and, if any results were stored, connects the OTA
     * device to the strongest one. Results are stored only while a device performs an OTA update,
     * and the map is not cleared at scan start, so entries from earlier scans also count.
     */
    public void startScanningForDFUDevices() {
        mHandler.post(() -> {
            Log.d(TAG, "Now scanning for DFU devices");
            mScannedDeviceLiveData.setValue(null);
            scanFor(getAdvertisedDFUServices());
            mHandler.postDelayed(() -> {
                mCentral.stopScan();
                if (!dfuSearchResultMap.isEmpty()) {
                    connectToNearestDFUDevice();
                }
            }, 5000);
        });
    }

    /**
     * Posted, so a stop requested right after a posted start runs after that start. It also drops
     * the scan fail listener.
     */
    public void stopScanningForDevices() {
        mHandler.post(() -> {
            Log.d(TAG, "stopScanningForDevices");
            mScanFailListener = null;
            mCentral.stopScan();
        });
    }

    public boolean isConnectingToDevice() {
        return filterSingle(EDDevice::isConnecting) != null;
    }

    /**
     * otherDevice.hasAddress decides the match, so EDDevice's comparison rules apply.
     */
    public boolean isConnectingToDevice(EDDevice otherDevice) {
        return filterSingle(device -> device.isConnecting() && otherDevice.hasAddress(device.getAddress())) != null;
    }

    /**
     * address must not be null. A match needs a connecting device whose address differs from it,
     * ignoring case.
     */
    public boolean isConnectingToDeviceOtherThan(String address) {
        return filterSingle(device -> device.isConnecting() && !address.equalsIgnoreCase(device.getAddress())) != null;
    }

    public boolean isConnectedToDevice() {
        return filterSingle(EDDevice::isConnected) != null;
    }

    public boolean isConnectedToDevice(EDDevice other) {
        return filterSingle(device -> device.isConnected() && other.hasAddress(device.getAddress())) != null;
    }

    public boolean isPerformingUpdateOnDevice() {
        return filterSingle(EDDevice::isPerformingOTAUpdate) != null;
    }

    /**
     * Null when no device is connected.
     */
    public EDDevice getConnectedDevice() {
        return filterSingle(EDDevice::isConnected);
    }

    /**
     * Refuses during an OTA update. Otherwise it cancels every pending main-handler task,
     * including earlier timeouts, posted scans and mock posts, before posting the attempt. success
     * means the attempt has started, not that the device is connected. failure covers an existing
     * connection or attempt and a missing stored device.
     */
    public void connectToLastConnectedDevice(EDDevice.Result result) {
        if (isPerformingUpdateOnDevice()) {
            if (result != null) {
                result.failure(new IllegalStateException("Performing an OTA update on a device"));
            }
            return;
        }
        mHandler.removeCallbacksAndMessages(null);
        mHandler.post(() -> {
            if (isConnectingToDevice() || isConnectedToDevice()) {
                if (result != null) {
                    result.failure(new IllegalStateException("Already connecting or connected to device"));
                }
                return;
            }

            Context context = getContext();
            SharedPreferences prefs = context.getSharedPreferences("com.dorsazo.library.EDLibCore", Context.MODE_PRIVATE);
            String lastConnectedDeviceAddress = null;
            String lastConnectedDeviceName;
            EDBLEDeviceType lastConnectedDeviceType;

            // A missing address stays null and fails the check below; a missing type is read as -1
            // before conversion.
            lastConnectedDeviceAddress = prefs.getString("lastConnectedDeviceAddress", lastConnectedDeviceAddress);
            lastConnectedDeviceName = prefs.getString("lastConnectedDeviceName", "Eko Device");
            lastConnectedDeviceType = EDBLEDeviceType.fromIntValue(prefs.getInt("lastConnectedDeviceType", -1));
            if (lastConnectedDeviceAddress == null ||
                lastConnectedDeviceType == EDBLEDeviceType.UNKNOWN) {
                if (result != null) {
                    result.failure(new IllegalStateException("Last connected device unknown"));
                }
                return;
            }

            // Emulator path: after 2000 ms, a mock of the stored type is connected, published as
            // connected and mapped. The stored address is not used.
            boolean isEmulator = TestingUtils.INSTANCE.isProbablyRunningOnEmulator();
            if (isEmulator) {
                EDDevice mockDevice = EDDevice.createMockInstance(context, lastConnectedDeviceType);
                EDDevice finalMockDevice = Objects.requireNonNull(mockDevice);
                mHandler.postDelayed(() -> {
                    this.connect(finalMockDevice);
                    mConnectedDeviceLiveData.postValue(finalMockDevice);
                    mDeviceMap.put(finalMockDevice.getAddress(), finalMockDevice);

                    if (result != null) {
                        result.success(finalMockDevice);
                    }
                }, 2000);
            } else {
                // Reuses the mapped instance so its state is kept; otherwise it builds one from
                // the central's peripheral for the stored address and maps it.
                EDDevice realDevice = mDeviceMap.get(lastConnectedDeviceAddress);
                if (realDevice == null) {
                    realDevice = EDDevice.createInstance(context, lastConnectedDeviceType, mCentral.getPeripheral(lastConnectedDeviceAddress));
                    realDevice = Objects.requireNonNull(realDevice);
                    mDeviceMap.put(realDevice.getAddress(), realDevice);
                }
                // Kept for cleanupLastConnectedDeviceConnectionAttempt; requireNonNull throws if
                // the device has no peripheral.
                lastConnectedDevicePeripheral = Objects.requireNonNull(realDevice.getPeripheral());
                Log.d(TAG," connectToLastConnectedDevice: address" + realDevice.getAddress() + " type="+ realDevice.getType() +" with name: " + lastConnectedDeviceName);
                this.connect(realDevice);
                EDDevice finalDevice = realDevice;
                // Five second timeout: if this device is still connecting, the attempt is
                // cancelled on the current central, the device is told of CONNECTION_TIMEOUT 100
                // ms later, and the central is rebuilt. The cancel runs first, while the manager
                // that started the connection is still open.
                mHandler.postDelayed(() -> {
                    if (this.isConnectingToDevice(finalDevice)) {
                        Log.d(TAG, "Resetting connection state from Connecting -> NotConnected");
                        cleanupLastConnectedDeviceConnectionAttempt();
                        mHandler.postDelayed(() -> {
                            finalDevice.handleConnectionFailed(HciStatus.CONNECTION_TIMEOUT);
                        }, 100);
                        initCentral();
                    }
                }, 5000);
                if (result != null) {
                    result.success(realDevice);
                }
            }
        });
    }

    /**
     * Clears the peripheral's cached services and cancels its connection on the current central.
     * Does nothing when no result-based reconnect has run.
     */
    private void cleanupLastConnectedDeviceConnectionAttempt() {
        if (lastConnectedDevicePeripheral != null) {
            lastConnectedDevicePeripheral.clearServicesCache();
            mCentral.cancelConnection(lastConnectedDevicePeripheral);
        }
    }

    /** Clear pending connect request **/
    public void cancelLastConnectedDeviceConnectionAttempt() {
        // Drops every pending main-handler task, including the reconnect timeout and any posted
        // scan, before cancelling the attempt.
        mHandler.removeCallbacksAndMessages(null);
        cleanupLastConnectedDeviceConnectionAttempt();
    }

    /**
     * Null when nothing is stored or after forgetDevice.
     */
    public String getLastConnectedDeviceAddress() {
        SharedPreferences prefs = getContext().getSharedPreferences("com.dorsazo.library.EDLibCore", Context.MODE_PRIVATE);
        return prefs.getString("lastConnectedDeviceAddress", null);
    }

    /**
     * Only BONDED counts; bonding in progress is treated as not bonded.
     */
    public boolean peripheralIsBonded(BluetoothPeripheral peripheral) {
        return peripheral.getBondState() == BondState.BONDED;
    }

    /**
     * Builds a fresh EDDevice on every call rather than returning the mapped one. Preferences come
     * from the singleton's context, while the device is built with the argument context. If
     * getPeripheral rejects the stored address with IllegalArgumentException, a mock of the stored
     * type is returned.
     */
    public EDDevice getLastConnectedDevice(Context context) {
        SharedPreferences prefs = getContext().getSharedPreferences("com.dorsazo.library.EDLibCore", Context.MODE_PRIVATE);
        String lastConnectedDeviceAddress = prefs.getString("lastConnectedDeviceAddress", null);
        EDBLEDeviceType lastConnectedDeviceType = EDBLEDeviceType.fromIntValue(prefs.getInt("lastConnectedDeviceType", -1));
        BluetoothPeripheral lastDevicePeripheral;
        try {
            lastDevicePeripheral = mCentral.getPeripheral(lastConnectedDeviceAddress);
        } catch (IllegalArgumentException e) {
            return  EDDevice.createMockInstance(context, lastConnectedDeviceType);
        }
        return EDDevice.createInstance(context, lastConnectedDeviceType, lastDevicePeripheral);
    }

    // Attempt to connect to device
    public boolean connect(EDDevice device) {
        // Refuses while any device is connecting or connected. true only means that device.connect
        // was called, not that the link is up.
        boolean fail = isConnectingToDevice() || isConnectedToDevice();
        if (!fail) {
            device.connect();
        }
        return !fail;
    }

    /**
     * With shouldConnectToAnother, a device still connecting is disconnected and this one started;
     * a connected device always blocks. Example: if A is connecting and B is requested with true,
     * A.disconnect and B.connect run and the call returns true; with false, nothing happens and it
     * returns false.
     */
    public boolean connect(EDDevice device, boolean shouldConnectToAnother) {
        EDDevice first = filterSingle(EDDevice::isConnecting);
        boolean fail = (first != null && !shouldConnectToAnother) || isConnectedToDevice();
        if (!fail) {
            if (first != null) {
                first.disconnect();
            }
            device.connect();
        }
        return !fail;
    }

    /**
     * Keyed by address, so a later sighting of the same peripheral replaces its earlier RSSI.
     */
    private void insertDFUSearchResult(DFUSearchResult result) {
        dfuSearchResultMap.put(result.getPeripheral().getAddress(), result);
    }

    /**
     * Picks the strongest RSSI by inserting each result into a list kept in ascending RSSI order
     * and taking the last entry. Example: RSSIs -70, -50 and -60 build [-70], then [-70,-50], then
     * [-70,-60,-50], so the -50 result wins. Returns null on an empty map.
     */
    private DFUSearchResult getNearestDFUDevice() {
        if (dfuSearchResultMap.isEmpty()) {
            return null;
        }

        List<DFUSearchResult> inOrder = new ArrayList<>(dfuSearchResultMap.size());
        for (DFUSearchResult otaResult : dfuSearchResultMap.values()) {
            ScanResult scanResult = otaResult.getScanResult();
            int searchIndex = binarySearchIndex(scanResult.getRssi(), inOrder);
            inOrder.add(searchIndex, otaResult);
        }

        return inOrder.get(inOrder.size() - 1);
    }

    /**
     * Lower-bound search: returns the index of the first entry whose RSSI is not below rssi, or
     * size if every entry is lower. Example: [-70,-50] with -60 gives mid 1 (-50, not below) and
     * size 1, then mid 0 (-70, below) and idx 1. An equal RSSI inserts before the existing entry,
     * so among ties the earlier-inserted result stays last.
     */
    private int binarySearchIndex(int rssi, List<DFUSearchResult> inOrder) {
        int size = inOrder.size();
        int idx = 0;
        while (idx < size) {
            int mid = (idx + size) / 2;
            if (inOrder.get(mid).getScanResult().getRssi() < rssi) {
                idx = mid + 1;
            } else {
                size = mid;
            }
        }
        return idx;
    }

    /**
     * Called only when dfuSearchResultMap is non-empty; an empty map would give a null result
     * here. It stops scanning, then points the OTA device at the nearest peripheral. Without a
     * device in OTA, nothing is connected.
     */
    private void connectToNearestDFUDevice() {
        stopScanningForDevices();

        DFUSearchResult result = getNearestDFUDevice();

        ScanResult scanResult = result.getScanResult();
        BluetoothPeripheral connectToPeripheral = result.getPeripheral();
        EDBLEDeviceType scannedDeviceType = EDBLEDeviceType.from(getContext(), connectToPeripheral, scanResult);

        EDDevice ED_OTADevice = getDeviceInOTA();
        if (ED_OTADevice != null) {
            /** Update device to reflect nearest result **/
            ED_OTADevice.updateFromScanResult(scanResult, scannedDeviceType);

            /** Peripheral in device already reflects old address, need to update to nearest **/
            Log.d(TAG, "Connecting to " + ED_OTADevice.getAddress() + " (peripheral address " + connectToPeripheral.getAddress() + ") executing OTA" );
            // Published before connecting, so observers already see the nearest result's data on
            // the OTA device.
            mScannedDeviceLiveData.postValue(ED_OTADevice);
            ED_OTADevice.connect(connectToPeripheral);
        }
    }

    /**
     * Completion step for bonded peripherals reported by the central. It clears the DFU
     * candidates, publishes and maps the device, then starts device-side handling with its
     * peripheral on real hardware only.
     */
    protected void onDeviceConnected(EDDevice device) {
        dfuSearchResultMap.clear(); // Clear nearest device map
        mConnectedDeviceLiveData.postValue(device);
        mDeviceMap.put(device.getAddress(), device);
        /** Make sure mock isn't mutating the state **/
        boolean isEmulator = TestingUtils.INSTANCE.isProbablyRunningOnEmulator();
        if (!isEmulator) {
            device.handleConnected(Objects.requireNonNull(device.getPeripheral()));
        }
    }

    @Deprecated
    public boolean isEkoDevice(String address) {
        return EDDevice.isEkoDevice(address);
    }

    /**
     * Falls back to a new empty DeviceInfo, never null.
     */
    @Deprecated
    public DeviceInfo getDeviceInfo() {
        EDDevice device = getConnectedDevice();
        if (device != null) {
            return device.getDeviceInfo() ;
        }
        return new DeviceInfo();
    }

    @Deprecated
    public enum PeripheralType {
        EkoCore, EkoDuo, EkoCore2, EkoCore2DFU, EkoDuo1_5, EkoDuo1_5_DFU, EkoDuo3, EkoDuo3_DFU, noPeripheralPaired
    }

    /**
     * Falls back to a new EDStateManager that no device holds.
     */
    @Deprecated
    public EDStateManager getDeviceStateManager() {
        EDDevice device = getConnectedDevice();
        if (device != null) {
            return device.getStateManager();
        }
        return new EDStateManager();
    }

    /** OTA **/
    @Deprecated
    public void setOTAUpdateListener(EDOTAUpdateListener updateListener) {
        // Only stored; getOTAUpdateListener hands it out.
        otaUpdateListener = updateListener;
    }

    @Deprecated
    public EDOTAUpdateListener getOTAUpdateListener() {
        return otaUpdateListener;
    }

    @Deprecated
    public PeripheralType getPeripheralType() {
        EDDevice device = getConnectedDevice();
        if (device != null) {
            // noPeripheralPaired is returned whenever nothing is connected, even if a device is
            // still connecting.
            return device.getPeripheralType();
        }
        return PeripheralType.noPeripheralPaired;
    }
    
    /** Battery **/
    @Deprecated
    public void setBatteryListener(EDPeripheralBatteryLevelListener listener) {
        // Only stored here; getBatteryLevelListener hands it out.
        batteryLevelListener = listener;
    }

    @Deprecated
    public void removeBatteryListener(){
        batteryLevelListener = null;
    }

    /** Device volume level **/
    @Deprecated
    public void setVolumeListener(EDPeripheralVolumeListener listener) {
        volumeLevelListener = listener;
    }

    /**
     * Sets the filter mode of the connected Duo device.
     * @param mode A `DuoFilterMode`
     */
    @Deprecated
    public void setDuoFilterMode(EDDuoFilterMode mode) {
        operateOnConnectedDevice(device -> device.setDuoFilterMode(mode));
    }

    /**
     * Sets the filter mode of the connected CORE 2 device.
     * @param mode A `Core2FilterMode`
     */
    @Deprecated
    public void setCore2FilterMode(EDCore2FilterMode mode) {
        operateOnConnectedDevice(device -> device.setCore2FilterMode(mode));
    }

    // @return Current Connected EDPeripheral, or null if none is connected
    public EDPeripheral getCurrentConnectedDevice() {
        EDDevice device = filterSingle(EDDevice::isConnected);
        if (device != null) {
            return device.getCurrentConnectedDevice();
        }
        return null;
    }

    /** Bonding **/
    @Deprecated
    public void setDeviceBondingListener(EDPeripheralBondingListener listener) {
        bondingListener = listener;
    }

    @Deprecated
    public EDPeripheralBondingListener getDeviceBondingListener() {
        return bondingListener;
    }

    /** Device info **/
    @Deprecated
    public void removeDeviceInfoListener(EDPeripheralDeviceInfoListener listener) {
        // Removal uses equals; getDeviceInfoListeners returns this same list.
        deviceInfoListeners.remove(listener);
    }

    @Deprecated
    public void removeDeviceInfoListeners() {
        deviceInfoListeners.clear();
    }

    // Add a listener for getting device info
    @Deprecated
    public void addDeviceInfoListener(EDPeripheralDeviceInfoListener listener) {
        deviceInfoListeners.add(listener);
    }

    // Get the current device info listeners
    @Deprecated
    public ArrayList<EDPeripheralDeviceInfoListener> getDeviceInfoListeners() {
        return deviceInfoListeners;
    }

    /** Filter mode **/
    @Deprecated
    public void addFilterModeListener(EDPeripheralFilterModeListener listener) {
        filterModeListeners.add(listener);
    }

    @Deprecated
    public ArrayList<EDPeripheralFilterModeListener> getFilterModeListeners() {
        return filterModeListeners;
    }

    @Deprecated
    public boolean removeFilterModeListener(EDPeripheralFilterModeListener listener) {
        // Returns whether the listener was in the list.
        return filterModeListeners.remove(listener);
    }

    @Deprecated
    public EDDevice.EDADPCMPayloadSizeListener getADPCMPayloadSizeListener() {
        // The same instance every time; its calls feed the adpcmPayloadSize LiveData.
        return adpcmPayloadSizeListener;
    }

    /** Connection state **/
    @Deprecated
    public EDLibCoreConnectionState getCurrentConnectionState() {
        EDDevice device = getConnectedDevice();
        if (device != null) {
            // When a device is connected, the device's own state is returned; otherwise
            // NotConnected.
            return device.getCurrentConnectionState();
        }
        return EDLibCoreConnectionState.NotConnected;
    }

    @Deprecated
    public void addConnectionStateListener(EDConnectionStateListener listener) {
        connectionStateListeners.add(listener);
    }

    @Deprecated
    public ArrayList<EDConnectionStateListener> getConnectionStateListeners() {
        return connectionStateListeners;
    }

    @Deprecated
    public void setConnectListener(EDPeripheralConnectListener listener) {
        peripheralConnectListener = listener;
    }

    @Deprecated
    public EDPeripheralConnectListener getConnectListener() {
        return peripheralConnectListener;
    }

    /** Signal quality **/
    @Deprecated
    public void setSignalQualityListener(EDPeripheralSignalQualityListener listener) {
        signalQualityListener = listener;
    }

    @Deprecated
    public EDPeripheralSignalQualityListener getSignalQualityListener() {
        return signalQualityListener;
    }

    @Deprecated
    public EDPeripheralVolumeListener getVolumeLevelListener() {
        return volumeLevelListener;
    }

    @Deprecated
    public EDPeripheralBatteryLevelListener getBatteryLevelListener() {
        return batteryLevelListener;
    }

    @Deprecated
    public void setAutoRecordListener(EDAutoRecordManagerListener managerListener) {
        autoRecordListener = managerListener;
    }

    @Deprecated
    public EDAutoRecordManagerListener getAutoRecordListener() {
        return autoRecordListener;
    }

    @Deprecated
    public void setMTUSizeListener(EDMTUSizeListener listener) {
        mtuSizeListener = listener;
    }

    @Deprecated
    public EDMTUSizeListener getMtuSizeListener() {
        return mtuSizeListener;
    }

    // Remove the MTU Size Listener
    @Deprecated
    public void removeMTUSizeListener() {
        mtuSizeListener = null;
    }

    /**
     * Older reconnect. Unlike the result-based version, it does not check for an OTA update, does
     * not clear pending main-handler tasks, reports nothing when it stops early, and always builds
     * a new EDDevice that replaces the mapped one.
     */
    @Deprecated
    public void connectToLastConnectedDevice(EDPeripheralConnectListener connectListener) {
        mHandler.post(() -> {
            if (isConnectingToDevice() || isConnectedToDevice()) {
                return;
            }

            Context context = getContext();
            SharedPreferences prefs = context.getSharedPreferences("com.dorsazo.library.EDLibCore", Context.MODE_PRIVATE);
            String lastConnectedDeviceAddress = null;
            String lastConnectedDeviceName;
            EDBLEDeviceType lastConnectedDeviceType;

            lastConnectedDeviceAddress = prefs.getString("lastConnectedDeviceAddress", lastConnectedDeviceAddress);
            lastConnectedDeviceName = prefs.getString("lastConnectedDeviceName", "Eko Device");
            lastConnectedDeviceType = EDBLEDeviceType.fromIntValue(prefs.getInt("lastConnectedDeviceType", -1));
            if (lastConnectedDeviceAddress == null || lastConnectedDeviceType == EDBLEDeviceType.UNKNOWN) {
                return;
            }

            boolean isEmulator = TestingUtils.INSTANCE.isProbablyRunningOnEmulator();
            if (isEmulator) {
                mHandler.postDelayed(() -> {
                    EDDevice mock = Objects.requireNonNull(EDDevice.createMockInstance(context, lastConnectedDeviceType));
                    mDeviceMap.put(mock.getAddress(), mock);
                    this.connect(mock);
                    mConnectedDeviceLiveData.postValue(mock);
                }, 2000);
            } else {
                // Found our peripheral, and now want to connect to it.
                BluetoothPeripheral lastDevicePeripheral = mCentral.getPeripheral(lastConnectedDeviceAddress);
                EDDevice lastDevice = Objects.requireNonNull(EDDevice.createInstance(context, lastConnectedDeviceType, lastDevicePeripheral));
                // Seeds the new instance with the stored name and address before connecting.
                lastDevice.updateFromLastConnected(lastConnectedDeviceName, lastConnectedDeviceAddress);
                // Also replaces the connect listener that getConnectListener returns.
                peripheralConnectListener = connectListener;
                mDeviceMap.put(lastConnectedDeviceAddress, lastDevice);
                Log.d(TAG," connectToLastConnectedDevice: address" + lastDevice.getAddress() + " type="+ lastDevice.getType() +" with name: " + lastConnectedDeviceName);
                this.connect(lastDevice);
                // Five second timeout: if still connecting, the attempt is cancelled through the
                // current central and again on the peripheral 1000 ms later, the central is
                // rebuilt, and the listener gets failedToConnectToDevice with an RSSI of 0.
                mHandler.postDelayed(() -> {
                    if (isConnectingToDevice(lastDevice)) {
                        Log.d(TAG, "Resetting connection state from Connecting -> NotConnected");
                        lastDevicePeripheral.clearServicesCache();
                        mCentral.cancelConnection(lastDevicePeripheral);
                        mHandler.postDelayed(() -> lastDevicePeripheral.cancelConnection(), 1000);
                        initCentral();
                        connectListener.failedToConnectToDevice(
                                "Timeout",
                                new EDPeripheral(
                                        lastDevice.getName(),
                                        lastDevice.getAddress(),
                                        lastConnectedDeviceType,
                                        0,
                                        lastDevice
                                ),
                                "Timeout connecting to device"
                        );
                    }
                }, 5000);
            }
        });
    }

    /** ANC **/
    @Deprecated
    public void turnOnActiveNoiseCancellation() {
        // Does nothing when no device is connected.
        EDDevice connectedDevice = filterSingle(EDDevice::isConnected);
        if (connectedDevice != null) {
            connectedDevice.turnOnActiveNoiseCancellation();
        }
    }

    @Deprecated
    public void turnOffActiveNoiseCancellation() {
        EDDevice connectedDevice = filterSingle(EDDevice::isConnected);
        if (connectedDevice != null) {
            connectedDevice.turnOffActiveNoiseCancellation();
        }
    }

    @Deprecated
    public Boolean isActiveNoiseCancellationOn() {
        // false when no device is connected.
        EDDevice connectedDevice = filterSingle(EDDevice::isConnected);
        if (connectedDevice != null) {
            return connectedDevice.isActiveNoiseCancellationOn();
        }
        return false;
    }

    @Deprecated
    public void connectToDevice(EDBLEDevice device, EDPeripheralConnectListener connectListener) {
        // A null wrapper is ignored without touching the stored connect listener.
        if (device == null) {
            return;
        }
        peripheralConnectListener = connectListener;
        EDDevice ediDevice = device.getDevice();
        // Prefers the EDDevice carried by the wrapper; otherwise it builds one from the central's
        // peripheral for the wrapper's address. When connect refuses because another device is
        // busy, the caller is not told.
        if (ediDevice == null && device.getAddress() != null) {
            ediDevice = EDDevice.createInstance(getContext(), device.getType(), mCentral.getPeripheral(device.getAddress()));
        }
        if (ediDevice != null) {
            connect(ediDevice);
        }
    }

    @Deprecated
    public float getBatteryLevel() {
        EDDevice connectedDevice = filterSingle(EDDevice::isConnected);
        if (connectedDevice != null) {
            return connectedDevice.getBatteryLevel();
        }
        // -1 signals that no device is connected.
        return -1.f;
    }

    @Deprecated
    public void readDeviceInfo() {
        operateOnConnectedDevice(EDDevice::readDeviceInfo);
    }

    @Deprecated
    public int getVolumeLevel() {
        EDDevice connectedDevice = filterSingle(EDDevice::isConnected);
        if (connectedDevice != null) {
            return connectedDevice.getVolumeLevel();
        }
        // -1 signals that no device is connected.
        return -1;
    }

    @Deprecated
    public boolean setDeviceVolumeLevel(int level, EDPeripheralVolumeListener listener) {
        // The listener is registered even when no device is connected. true means setVolume was
        // sent to the connected device.
        setVolumeListener(listener);
        EDDevice connectedDevice = filterSingle(EDDevice::isConnected);
        if (connectedDevice != null) {
            connectedDevice.setVolume(level);
            return true;
        }
        return false;

    }

    @Deprecated
    public EDCore2FilterMode getCore2FilterMode() {
        EDDevice connectedDevice = filterSingle(EDDevice::isConnected);
        if (connectedDevice != null) {
            return connectedDevice.getCore2FilterMode();
        }
        // NotReportedOrApplicable when no device is connected.
        return EDCore2FilterMode.EDFilterModeCore2NotReportedOrApplicable;
    }

    @Deprecated
    public boolean getANC() {
        EDDevice connectedDevice = filterSingle(EDDevice::isConnected);
        if (connectedDevice != null) {
            return connectedDevice.isActiveNoiseCancellationOn();
        }
        return false;
    }

    @Deprecated
    public void setANC(boolean on) {
        if (on) {
            operateOnConnectedDevice(EDDevice::turnOnActiveNoiseCancellation);
        } else {
            operateOnConnectedDevice(EDDevice::turnOffActiveNoiseCancellation);
        }
    }

    @Deprecated
    public enum EDDuoFilterMode {
        EDFilterModeDuoNotReportedOrApplicable,
        EDFilterModeDuoDiaphragm,
        EDFilterModeDuoBell,
        EDFilterModeDuoMidrange,
        EDFilterModeDuoExtended;
        
        /**
         * Raw filter values 0, 16, 32 and 48 map to Diaphragm, Bell, Midrange and Extended; any
         * other value gives NotReportedOrApplicable.
         */
        public static EDDuoFilterMode duoFilterModeFromInt(int filterNum) {
            switch (filterNum) {
                case 0:
                    return EDFilterModeDuoDiaphragm;
                case 16:
                    return EDFilterModeDuoBell;
                case 32:
                    return EDFilterModeDuoMidrange;
                case 48:
                    return EDFilterModeDuoExtended;
                default:
                    return EDFilterModeDuoNotReportedOrApplicable;
            }
        }

        /**
         * Inverse of duoFilterModeFromInt, written in hex: 0x10 is 16, 0x20 is 32 and 0x30 is 48.
         * Bell maps to 0x10 and back to Bell, while NotReportedOrApplicable gives -1.
         */
        public static int modeFromFilterMode(EDDuoFilterMode mode) {
            switch (mode) {
                case EDFilterModeDuoDiaphragm: return 0;
                case EDFilterModeDuoBell: return 0x10;
                case EDFilterModeDuoMidrange: return 0x20;
                case EDFilterModeDuoExtended: return 0x30;
                default: return -1;
            }
        }
    }

    @Deprecated
    public enum EDCore2FilterMode {
        EDFilterModeCore2NotReportedOrApplicable,
        EDFilterModeCore2Wide,
        EDFilterModeCore2Cardiac,
        EDFilterModeCore2Pulmonary;

        /**
         * 0, 1 and 2 map to Wide, Cardiac and Pulmonary; any other value gives
         * NotReportedOrApplicable.
         */
        public static EDCore2FilterMode core2FilterModeFromInt(int filterNum) {
            switch (filterNum) {
                case 0:  return EDFilterModeCore2Wide;
                case 1:   return EDFilterModeCore2Cardiac;
                case 2:  return EDFilterModeCore2Pulmonary;
                default: return EDFilterModeCore2NotReportedOrApplicable;
            }
        }

        /**
         * Inverse of core2FilterModeFromInt; NotReportedOrApplicable gives -1.
         */
        public static int modeFromFilterMode(EDCore2FilterMode mode) {
            switch (mode) {
                case EDFilterModeCore2Wide: return 0;
                case EDFilterModeCore2Cardiac: return 1;
                case EDFilterModeCore2Pulmonary: return 2;
                default: return -1;
            }
        }

    }

    @Deprecated
    public EDDuoFilterMode getDuoFilterMode() {
        EDDevice connectedDevice = filterSingle(EDDevice::isConnected);
        if (connectedDevice != null) {
            return connectedDevice.getDuoFilterMode();
        }
        return EDDuoFilterMode.EDFilterModeDuoNotReportedOrApplicable;
    }

    @Deprecated
    public void initializeAudioEngine() {
        // Audio engine calls go straight to the shared AudioInterface and do not need a connected
        // device.
        mAudioInterface.initializeAsync();
    }

    @Deprecated
    public void startAudio() {
        operateOnConnectedDevice(EDDevice::startAudio);
    }

    @Deprecated
    public void stopAudio() {
        operateOnConnectedDevice(EDDevice::stopAudio);
    }

    @Deprecated
    public Deferred<Boolean> isStreamStarted() {
        return mAudioInterface.getIsStreamStartedAsync();
    }

    @Deprecated
    public void setAudioDevice(int deviceId) {
        mAudioInterface.setOboeAudioDeviceAsync(deviceId);
    }

    @Deprecated
    public void streamAudioToConnectedDevice(File audioFilePath, int repeat) {
        operateOnConnectedDevice(device -> device.streamAudioToConnectedDevice(audioFilePath, repeat));
    }

    @Deprecated
    public void streamAudioToConnectedDevice(File audioFilePath) {
        // The single-argument form passes a repeat of 0.
        operateOnConnectedDevice(device -> device.streamAudioToConnectedDevice(audioFilePath, 0));
    }

    @Deprecated
    public void playToDevice() {
        operateOnConnectedDevice(EDDevice::playToDevice);
    }

    @Deprecated
    public void seekDevicePlayback(int msOffset) {
        operateOnConnectedDevice(device -> device.seekDevicePlayback(msOffset));
    }

    @Deprecated
    public void pauseDevicePlayback() {
       operateOnConnectedDevice(EDDevice::pauseDevicePlayback);
    }

    @Deprecated
    public Boolean shouldFlipECG(Boolean shouldFlip) {
        EDDevice connectedDevice = filterSingle(EDDevice::isConnected);
        if (connectedDevice != null) {
            // false when no device is connected; otherwise the device's answer for shouldFlip.
            return connectedDevice.shouldFlipECG(shouldFlip);
        }
        return false;
    }

    @Deprecated
    public Boolean startStreamingFromDevice(EDPeripheralOutputDataPointListener outputDataPointListener) {
        EDDevice connectedDevice = filterSingle(EDDevice::isConnected);
        if (connectedDevice != null) {
            // The listener is stored only when a device is connected; otherwise this returns false
            // and the previous listener stays.
            this.outputDataPointListener = outputDataPointListener;
            return connectedDevice.startStreamingFromDevice()  ;
        }
        return false;
    }

    @Deprecated
    public EDPeripheralOutputDataPointListener getOutputDataPointListener() {
        return outputDataPointListener;
    }

    @Deprecated
    public void stopStreamingFromDevice() {
        operateOnConnectedDevice(EDDevice::stopStreamingFromDevice);
    }

    @Deprecated
    public void stopStreamingAudioToConnectedDevice() {
        operateOnConnectedDevice(EDDevice::stopStreamingAudioToConnectedDevice);
    }

    @Deprecated
    public Boolean startRecording(Float durationInSeconds, EDStartRecordingListener startRecordingListener) {
        EDDevice connectedDevice = filterSingle(EDDevice::isConnected);
        if (connectedDevice != null) {
            // Requests no recording prefix; false when no device is connected.
            return connectedDevice.startRecording(durationInSeconds, startRecordingListener, ADPCMManager.PrependRecordingPrefixerSelection.NONE);
        }
        return false;
    }

    @Deprecated
    public Boolean startRecording(Float durationInSeconds, EDStartRecordingListener startRecordingListener, boolean persistZeroTail) {
        EDDevice connectedDevice = filterSingle(EDDevice::isConnected);
        if (connectedDevice != null) {
            // Same as the shorter form, with persistZeroTail passed through.
            return connectedDevice.startRecording(durationInSeconds, startRecordingListener, ADPCMManager.PrependRecordingPrefixerSelection.NONE, persistZeroTail);
        }
        return false;
    }

    @Deprecated
    public void stopRecording(EDStopRecordingListener stopRecordingListener) {
        operateOnConnectedDevice(device -> device.stopRecording(stopRecordingListener));
    }

    @Deprecated
    public void startCEAutoRecording(){
        operateOnConnectedDevice(EDDevice::startCEAutoRecording);
    }

    @Deprecated
    public void startCEAutoRecording(boolean isClinicalImaging) {
        operateOnConnectedDevice(device -> device.startCEAutoRecording(isClinicalImaging));
    }

    @Deprecated
    public void stopCEAutoRecording() {
        operateOnConnectedDevice(EDDevice::stopCEAutoRecording);
    }

    @Deprecated
    public Boolean isPerformingOTAUpdate() {
        // Checks only the connected device, whereas isPerformingUpdateOnDevice checks every mapped
        // device.
        EDDevice connectedDevice = filterSingle(EDDevice::isConnected);
        if (connectedDevice != null) {
            return connectedDevice.isPerformingOTAUpdate();
        }
        return false;
    }

    @Deprecated
    public void startOTAUpdate(File firmwareFile) {
        operateOnConnectedDevice(device -> device.startOTAUpdate(firmwareFile));
    }

    @Deprecated
    public void startOTAUpdate(File firmwareFile, EDOTAUpdateListener updateListener) {
        // A null listener keeps the OTA listener set earlier.
        if (updateListener != null) {
            setOTAUpdateListener(updateListener);
        }
        operateOnConnectedDevice(device -> device.startOTAUpdate(firmwareFile));
    }

    public String getLastConnectedTime() {
        return null;
    }
}
