/*
 * Wraps one connected wearable behind the WearableDevice and ProductAuthenticator interfaces by
 * combining four services: device information, wearable sensor, focus and BMAP. init loads them
 * strictly one after another, caches what each loader returns, and registers this object as each
 * service's listener only once that service has loaded. After that, listener callbacks refresh the
 * cached values and are passed to the registered WearableDeviceListeners only while the focus
 * service reports focus. Error callbacks and authentication results are passed on whether or not
 * focus is held. Write requests check focus first; without it they report a no-focus failure
 * through the same callback the device would use.
 */
package com.tellalin.wearable.impl;

import android.os.Handler;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tellalin.blecore.BondingState;
import com.tellalin.blecore.Device;
import com.tellalin.blecore.DeviceIdentification;
import com.tellalin.blecore.Logger;
import com.tellalin.blecore.deviceinformation.DeviceInformation;
import com.tellalin.blecore.deviceinformation.DeviceInformationService;
import com.tellalin.blecore.util.Util;
import com.tellalin.wearable.BoseWearableException;
import com.tellalin.wearable.Result;
import com.tellalin.wearable.WearableDeviceException;
import com.tellalin.wearable.focus.FocusService;
import com.tellalin.wearable.impl.bmap.BmapDeviceProperties;
import com.tellalin.wearable.impl.bmap.BmapServiceImpl;
import com.tellalin.wearable.sensordata.GestureData;
import com.tellalin.wearable.sensordata.GestureIntent;
import com.tellalin.wearable.sensordata.IntentValidator;
import com.tellalin.wearable.sensordata.SensorIntent;
import com.tellalin.wearable.sensordata.SensorValue;
import com.tellalin.wearable.services.bmap.AnrInformation;
import com.tellalin.wearable.services.bmap.AnrMode;
import com.tellalin.wearable.services.bmap.BmapService;
import com.tellalin.wearable.services.bmap.CloudChallenge;
import com.tellalin.wearable.services.bmap.CncValue;
import com.tellalin.wearable.services.bmap.ProductIrk;
import com.tellalin.wearable.services.wearablesensor.DeviceStatus;
import com.tellalin.wearable.services.wearablesensor.GestureConfiguration;
import com.tellalin.wearable.services.wearablesensor.GestureInformation;
import com.tellalin.wearable.services.wearablesensor.ProductInfo;
import com.tellalin.wearable.services.wearablesensor.SensorConfiguration;
import com.tellalin.wearable.services.wearablesensor.SensorInformation;
import com.tellalin.wearable.services.wearablesensor.WearableDeviceInformation;
import com.tellalin.wearable.services.wearablesensor.WearableSensorService;
import com.tellalin.wearable.wearabledevice.DeviceProperties;
import com.tellalin.wearable.wearabledevice.MultiWearableDeviceListener;
import com.tellalin.wearable.wearabledevice.ProductAuthenticator;
import com.tellalin.wearable.wearabledevice.ProductAuthenticatorListener;
import com.tellalin.wearable.wearabledevice.WearableDevice;
import com.tellalin.wearable.wearabledevice.WearableDeviceListener;
import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.CancellationTokenSource;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.SuccessContinuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

class BoseWearableDevice implements WearableDevice, WearableSensorService.Listener, DeviceInformationService.Listener,
        FocusService.Listener, BmapService.Listener, ProductAuthenticator {

    /**
     * Services that must exist after discovery: device information plus the wearable sensor
     * service, while IDENTIFICATION requires only the sensor service in the advertisement itself.
     */
    private static final Set<UUID> REQUIRED_SERVICES = new HashSet<>(Arrays.asList(DeviceInformationService.IDENTIFICATION.identifier(), BoseWearableSensorService.IDENTIFICATION.identifier()));

    /**
     * Identifies a Bose wearable device that advertises the {@link BoseWearableSensorService}
     * and also exposes the device information service.
     */
    static final DeviceIdentification IDENTIFICATION = new DeviceIdentification() {

        // Only the wearable sensor service UUID has to appear in the advertisement for a device to
        // match.
        @NonNull
        @Override
        public Set<UUID> requiredAdvertisedServiceUuids() {
            return Collections.singleton(BoseWearableSensorService.IDENTIFICATION.identifier());
        }

        @NonNull
        @Override
        public Set<UUID> forbiddenAdvertisedServiceUuids() {
            return Collections.emptySet();
        }

        @NonNull
        @Override
        public Set<UUID> requiredServiceUuids() {
            // Shares the one static set instead of building a new one per call, so callers must
            // not modify it.
            return BoseWearableDevice.REQUIRED_SERVICES;
        }

        // Every advertisement is accepted, so matching rests on the service UUID sets alone.
        @Override
        public boolean advertisementFilter(@Nullable SparseArray<byte[]> advertisement) {
            return true;
        }
    };

    /**
     * Interval in milliseconds at which the <code>FOCUS</code> characteristic is requested
     * from devices with product id 0x4024, to keep them active.
     */
    private static final long PING_INTERVAL = 25000;

    /**
     * Last sensor-suspension state seen in wearable device information; starts false and changes
     * only in onWearableDeviceInformationUpdated.
     */
    private boolean mSuspended;

    private final DeviceInformationService mDeviceInformationService;
    private final BoseWearableSensorService mWearableService;
    private final FocusService mFocusService;
    private final BmapServiceImpl mBmapService;

    /**
     * Name given at construction and returned unchanged by name(); changeName does not update it.
     */
    @NonNull
    private final String mDeviceName;
    /**
     * Fan-out to every WearableDeviceListener added through addListener.
     */
    @NonNull
    private final MultiWearableDeviceListener mDeviceListener = new MultiWearableDeviceListener();
    /**
     * Fan-out to every ProductAuthenticatorListener; receives the results of the three
     * authentication steps.
     */
    @NonNull
    private final MultiProductAuthenticatorListener mAuthListeners = new MultiProductAuthenticatorListener();
    /**
     * Each cached value below starts as its EMPTY sentinel and is replaced during init or by a
     * later listener callback; validateIntents compares against these sentinels by reference.
     */
    @NonNull
    private DeviceInformation mDeviceInformation = DeviceInformation.EMPTY;
    @NonNull
    private WearableDeviceInformation mWearableDeviceInformation = WearableDeviceInformation.EMPTY;
    @NonNull
    private SensorInformation mSensorInformation = SensorInformation.EMPTY;
    @NonNull
    private SensorConfiguration mSensorConfiguration = SensorConfiguration.EMPTY;
    @NonNull
    private GestureConfiguration mGestureConfiguration = GestureConfiguration.EMPTY;
    /**
     * Built up one field at a time by the BMAP callbacks, each of which copies the current value
     * through the builder.
     */
    @NonNull
    private DeviceProperties mDeviceProperties = DeviceProperties.EMPTY;

    /**
     * The no-argument Handler binds to the Looper of the constructing thread, so the device must
     * be created on a thread that has a Looper, and the pinger runs there.
     */
    private final Handler mHandler = new Handler();
    /**
     * Requests the focus characteristic, then posts itself again, so once started it repeats every
     * PING_INTERVAL until stopPing removes it.
     */
    private final Runnable mPinger = new Runnable() {
        @Override
        public void run() {
            mWearableService.requestData(BoseWearableFocusServiceManual.UUID_FOCUS_IDENTIFIER);
            mHandler.postDelayed(this, PING_INTERVAL);
        }
    };

    BoseWearableDevice(@NonNull DeviceInformationService deviceInformationService,
                       @NonNull BoseWearableSensorService wearableService,
                       @NonNull FocusService focusService,
                       @NonNull BmapServiceImpl bmapService,
                       @NonNull String deviceName) {
        mDeviceName = deviceName;
        mDeviceInformationService = deviceInformationService;
        mWearableService = wearableService;
        mFocusService = focusService;
        mBmapService = bmapService;
    }

    /**
     * Runs the loaders in a fixed chain: device information, then focus, then wearable sensor,
     * then BMAP. onSuccessTask passes any failure or cancellation straight to the returned task,
     * so later loaders, listener registration and pinging are skipped. Registering each listener
     * only after its loader succeeds keeps early notifications from reaching this object before
     * its cached state is filled.
     */
    @Override
    public Task<Device> init(@NonNull final CancellationToken cancellationToken) {
        return mDeviceInformationService.requestData(cancellationToken)
                .onSuccessTask(new SuccessContinuation<DeviceInformation, Void>() {
                    @NonNull
                    @Override
                    public Task<Void> then(@Nullable DeviceInformation deviceInformation) {
                        mDeviceInformationService.listener(BoseWearableDevice.this);
                        // The continuation parameter is marked Nullable, but the field is NonNull
                        // and initialised to EMPTY, so this relies on the service's successful
                        // result being non-null.
                        mDeviceInformation = deviceInformation;
                        return new FocusServiceLoader(mFocusService).run(cancellationToken);
                    }
                }).onSuccessTask(new SuccessContinuation<Void, WearableSensorServiceLoader>() {
                    @NonNull
                    @Override
                    public Task<WearableSensorServiceLoader> then(@Nullable Void input) {
                        mFocusService.listener(BoseWearableDevice.this);
                        return new WearableSensorServiceLoader(mWearableService).run(cancellationToken);
                    }
                }).onSuccessTask(new SuccessContinuation<WearableSensorServiceLoader, DeviceProperties>() {
                    @NonNull
                    @Override
                    public Task<DeviceProperties> then(@Nullable WearableSensorServiceLoader serviceLoader) {
                        // The loader results are copied only after the listener is set; a
                        // notification arriving before the copies can be overwritten by the
                        // loader's values.
                        mWearableService.listener(BoseWearableDevice.this);
                        mWearableDeviceInformation = serviceLoader.deviceInformation();
                        mSensorInformation = serviceLoader.sensorInformation();
                        mSensorConfiguration = serviceLoader.sensorConfiguration();
                        mGestureConfiguration = serviceLoader.gestureConfiguration();
                        return new BmapServiceLoader(mBmapService).run(cancellationToken);
                    }
                }).onSuccessTask(new SuccessContinuation<DeviceProperties, Device>() {
                    @NonNull
                    @Override
                    public Task<Device> then(@Nullable DeviceProperties deviceProperties) {
                        // startPing must come after the wearable device information is stored,
                        // because it reads the product id from that value.
                        mBmapService.listener(BoseWearableDevice.this);
                        mDeviceProperties = deviceProperties;
                        startPing();
                        return Tasks.forResult(BoseWearableDevice.this);
                    }
                });
    }

    @Override
    public Task<Device> stop(@NonNull final CancellationToken cancellationToken) {
        stopPing();
        List<Task<?>> tasks = new ArrayList<>();
        tasks.add(mWearableService.close(cancellationToken));
        // Only the manual focus implementation has a close step; any other FocusService type is
        // left as it is.
        if (mFocusService instanceof BoseWearableFocusServiceManual) {
            tasks.add(((BoseWearableFocusServiceManual) mFocusService).close(cancellationToken));
        }
        tasks.add(mBmapService.close(cancellationToken));
        return Tasks.whenAll(tasks).onSuccessTask(new SuccessContinuation<Void, Device>() {
            @NonNull
            @Override
            public Task<Device> then(@Nullable Void aVoid) {
                return Tasks.forResult(BoseWearableDevice.this);
            }
        });
    }

    @Override
    public Task<Set<BondingState>> bondingState(@NonNull CancellationToken cancellationToken) {
        final TaskCompletionSource<Set<BondingState>> completionSource = new TaskCompletionSource<>(cancellationToken);
        mWearableService.listener(new BaseWearableSensorListener() {
            @Override
            public void onWearableDeviceInformationUpdated(@NonNull WearableDeviceInformation deviceInformation) {
                mWearableDeviceInformation = deviceInformation;

                Set<BondingState> state = deviceInformation.deviceStatus().bondingState();
                Logger.d(Logger.Topic.DEVICE, "Wearable device bonding state: " + state);
                // Completes the task with the reported set, which may be empty.
                completionSource.trySetResult(state);

            }
        });
        // The read is requested only after the temporary listener is installed, so a fast reply is
        // not missed.
        mWearableService.requestData(BoseWearableSensorService.UUID_DEVICE_INFORMATION);
        return completionSource.getTask().addOnCompleteListener(new OnCompleteListener<Set<BondingState>>() {
            @Override
            public void onComplete(@NonNull Task<Set<BondingState>> task) {
                // Disconnect the listener after we check the bonding mode so we don't process any more updates.
                mWearableService.listener(null);
            }
        });
    }

    @Override
    public Task<Void> bondingModeReady(@NonNull CancellationToken cancellationToken) {
        // Passed straight to the sensor service with the caller's token.
        return mWearableService.bondingModeReady(cancellationToken);
    }

    @NonNull
    @Override
    public String name() {
        return mDeviceName;
    }

    @Override
    public void addListener(@NonNull WearableDeviceListener listener) {
        mDeviceListener.addListener(listener);
    }

    @Override
    public boolean removeListener(@NonNull WearableDeviceListener listener) {
        return mDeviceListener.removeListener(listener);
    }

    @Override
    public void focusGained() {
        Logger.d(Logger.Topic.SERVICE, "Focus gained");
        // Focus callbacks come from the focus service once init has registered this device, and
        // are only logged and fanned out.
        mDeviceListener.onFocusGained();
    }

    @Override
    public void focusLost() {
        Logger.d(Logger.Topic.SERVICE, "Focus lost");
        mDeviceListener.onFocusLost();
    }

    @Override
    public void focusRequestSucceeded() {
        mDeviceListener.onFocusRequestSucceeded();
    }

    @Override
    public void focusRequestFailed(@NonNull BoseWearableException exception) {
        mDeviceListener.onFocusRequestFailed(exception);
    }

    /**
     * Every focus check in this class comes here, so the focus service alone decides whether
     * updates reach listeners and whether writes are sent.
     */
    @Override
    public boolean hasFocus() {
        return mFocusService.hasFocus();
    }

    @Override
    public void requestFocus() {
        // The outcome arrives later through focusRequestSucceeded or focusRequestFailed.
        mFocusService.requestFocus();
    }

    @NonNull
    @Override
    public DeviceInformation deviceInformation() {
        return mDeviceInformation;
    }

    /**
     * Requests fresh data with a token that is never cancelled and ignores the returned task; the
     * new value arrives through onDeviceInformationUpdated, which depends on the listener
     * registered in init.
     */
    @Override
    public void refreshDeviceInformation() {
        CancellationTokenSource cancellationTokenSource = new CancellationTokenSource();
        mDeviceInformationService.requestData(cancellationTokenSource.getToken());
    }

    @Override
    public boolean suspended() {
        return mSuspended;
    }

    @Override
    public Result<Void> validateIntents(@NonNull SensorIntent intent, @NonNull GestureIntent gestureIntent) {
        SensorInformation sensorInformation = mSensorInformation;
        WearableDeviceInformation deviceInformation = mWearableDeviceInformation;
        // Reference comparison with the EMPTY sentinels detects data not yet loaded, which is the
        // state before init finishes its wearable sensor step, and returns a missing-data failure
        // instead of validating.
        if (sensorInformation == SensorInformation.EMPTY || deviceInformation == WearableDeviceInformation.EMPTY) {
            return Result.failure(BoseWearableException.missingRequiredData());
        }
        // Sensor intents are checked against the sensor information, and gesture intents against
        // the gestures listed in the wearable device information.
        return IntentValidator.validate(intent, sensorInformation, gestureIntent, deviceInformation.availableGestures());
    }

    @NonNull
    @Override
    public WearableDeviceInformation wearableDeviceInformation() {
        return mWearableDeviceInformation;
    }

    /**
     * The refresh methods only send a read request; results come back through the matching
     * listener callback, which updates the cache and notifies listeners if focus is held.
     */
    @Override
    public void refreshWearableDeviceInformation() {
        mWearableService.requestData(BoseWearableSensorService.UUID_DEVICE_INFORMATION);
    }

    @NonNull
    @Override
    public SensorInformation sensorInformation() {
        return mSensorInformation;
    }

    @Override
    public void refreshSensorInformation() {
        mWearableService.requestData(BoseWearableSensorService.UUID_SENSOR_INFORMATION);
    }

    @NonNull
    @Override
    public SensorConfiguration sensorConfiguration() {
        return mSensorConfiguration;
    }

    @Override
    public void refreshSensorConfiguration() {
        mWearableService.requestData(BoseWearableSensorService.UUID_SENSOR_CONFIGURATION);
    }

    @Override
    public void changeSensorConfiguration(@NonNull SensorConfiguration config) {
        if (hasFocus()) {
            Logger.d(Logger.Topic.SERVICE, "Writing sensor configuration " + config.toString());
            mWearableService.write(config);
        } else {
            onSensorConfigurationError(WearableDeviceException.noFocus());
        }
    }

    @NonNull
    @Override
    public GestureConfiguration gestureConfiguration() {
        return mGestureConfiguration;
    }

    @Override
    public void refreshGestureConfiguration() {
        mWearableService.requestData(BoseWearableSensorService.UUID_GESTURE_CONFIGURATION);
    }

    @Override
    public void changeGestureConfiguration(@NonNull GestureConfiguration config) {
        if (hasFocus()) {
            Logger.d(Logger.Topic.SERVICE, "Writing gesture configuration " + config.toString());
            mWearableService.write(config);
        } else {
            onGestureConfigurationError(WearableDeviceException.noFocus());
        }
    }

    @Override
    public void onDeviceInformationUpdated(@NonNull DeviceInformation deviceInformation) {
        mDeviceInformation = deviceInformation;
        if (hasFocus()) {
            mDeviceListener.onDeviceInfoRead(deviceInformation);
        }
    }

    @Override
    public void onWearableDeviceInformationUpdated(@NonNull WearableDeviceInformation deviceInformation) {
        mWearableDeviceInformation = deviceInformation;
        if (hasFocus()) {
            mDeviceListener.onWearableDeviceInfoRead(mWearableDeviceInformation);
        }

        DeviceStatus status = mWearableDeviceInformation.deviceStatus();
        boolean suspended = status.sensorsSuspended();
        if (suspended != mSuspended) {
            mSuspended = suspended;
            if (hasFocus()) {
                if (mSuspended) {
                    mDeviceListener.onSensorsSuspended(status.sensorsSuspensionReason());
                } else {
                    mDeviceListener.onSensorsResumed();
                }
            }
        }
    }

    @Override
    public void onSensorInformationUpdated(@NonNull SensorInformation sensorInformation) {
        mSensorInformation = sensorInformation;
        if (hasFocus()) {
            mDeviceListener.onSensorInfoRead(sensorInformation);
        }
    }

    @Override
    public void onSensorConfiguration(@NonNull SensorConfiguration config) {
        Logger.d(Logger.Topic.SERVICE, "Received sensor configuration: " + config.toString());
        mSensorConfiguration = config;
        if (hasFocus()) {
            mDeviceListener.onSensorConfigurationRead(mSensorConfiguration);
        }
    }

    @Override
    public void onSensorConfigurationChanged(@NonNull SensorConfiguration config) {
        Logger.d(Logger.Topic.SERVICE, "Sensor configuration successfully changed: " + config.toString());
        if (hasFocus()) {
            mDeviceListener.onSensorConfigurationChanged(config);
        }
    }

    @Override
    public void onSensorConfigurationError(@NonNull BoseWearableException exception) {
        Logger.e(Logger.Topic.SERVICE, "Received sensor configuration error: " + exception);
        mDeviceListener.onSensorConfigurationError(exception);
    }

    @Override
    public void onSensorData(@NonNull SensorValue value) {
        if (hasFocus()) {
            mDeviceListener.onSensorDataRead(value);
        }
    }

    @Override
    public void onGestureInformation(@NonNull GestureInformation info) {
        // The current logic ignores this event.
    }

    @Override
    public void onGestureConfiguration(@NonNull GestureConfiguration config) {
        Logger.d(Logger.Topic.SERVICE, "Received gesture configuration " + config.toString());
        mGestureConfiguration = config;
        if (hasFocus()) {
            mDeviceListener.onGestureConfigurationRead(config);
        }
    }

    @Override
    public void onGestureConfigurationChanged(@NonNull GestureConfiguration config) {
        Logger.d(Logger.Topic.SERVICE, "Gesture configuration successfully changed: " + config.toString());
        if (hasFocus()) {
            mDeviceListener.onGestureConfigurationChanged(config);
        }
    }

    @Override
    public void onGestureConfigurationError(@NonNull BoseWearableException exception) {
        Logger.e(Logger.Topic.SERVICE, "Received gesture configuration error: " + exception);
        mDeviceListener.onGestureConfigurationError(exception);
    }

    @Override
    public void onGestureData(@NonNull GestureData data) {
        Logger.d(Logger.Topic.SERVICE, "Received gesture data " + data.toString());
        if (hasFocus()) {
            mDeviceListener.onGestureDataRead(data);
        }
    }

    @Override
    public void onBmapVersion(@NonNull Result<String> versionResult) {
        if (versionResult.success()) {
            String version = versionResult.value();
            Logger.d(Logger.Topic.SERVICE, "Received BMAP version: " + version);
            mDeviceProperties = new BmapDeviceProperties.Builder(mDeviceProperties).protocolVersion(version).build();
            if (hasFocus()) {
                mDeviceListener.onDevicePropertiesRead(mDeviceProperties);
            }
        } else {
            Logger.e(Logger.Topic.SERVICE, "BMAP version reading failed " + versionResult.error().getMessage());
        }
    }

    @Override
    public void onAllFunctionBlocks(@NonNull Result<BitSet> allFunctionBlocksResult) {
        if (allFunctionBlocksResult.success()) {
            BitSet allFunctionBlocks = allFunctionBlocksResult.value();
            Logger.d(Logger.Topic.SERVICE, "Received all function blocks: " + Util.bytesToHexString(allFunctionBlocks.toByteArray()));
            // Bit 18 marks authentication support.
            mDeviceProperties = new BmapDeviceProperties.Builder(mDeviceProperties).authenticationSupported(allFunctionBlocks.get(18)).build();
            if (hasFocus()) {
                mDeviceListener.onDevicePropertiesRead(mDeviceProperties);
            }
        } else {
            Logger.e(Logger.Topic.SERVICE, "All function block reading failed " + allFunctionBlocksResult.error().getMessage());
        }
    }

    @Override
    public void onGuid(@NonNull Result<String> guidResult) {
        if (guidResult.success()) {
            String guid = guidResult.value();
            Logger.d(Logger.Topic.SERVICE, "Received GUID: " + guid);
            mDeviceProperties = new BmapDeviceProperties.Builder(mDeviceProperties).guid(guid).build();
            if (hasFocus()) {
                mDeviceListener.onDevicePropertiesRead(mDeviceProperties);
            }
        } else {
            Logger.e(Logger.Topic.SERVICE, "GUID reading failed " + guidResult.error().getMessage());
        }
    }

    @Override
    public void onProductName(@NonNull Result<String> nameResult) {
        if (nameResult.success()) {
            String name = nameResult.value();
            Logger.d(Logger.Topic.SERVICE, "Received Product Name: " + name);
            mDeviceProperties = new BmapDeviceProperties.Builder(mDeviceProperties).productName(name).build();
            if (hasFocus()) {
                mDeviceListener.onDevicePropertiesRead(mDeviceProperties);
            }
        } else {
            Logger.e(Logger.Topic.SERVICE, "Product name reading failed " + nameResult.error().getMessage());
        }
    }

    @Override
    public void onCnc(@NonNull Result<CncValue> cncResult) {
        if (cncResult.success()) {
            CncValue cncValue = cncResult.value();
            Logger.d(Logger.Topic.SERVICE, "Received CNC: " + cncValue);
            mDeviceProperties = new BmapDeviceProperties.Builder(mDeviceProperties).cnc(cncValue).build();
            if (hasFocus()) {
                mDeviceListener.onDevicePropertiesRead(mDeviceProperties);
            }
        } else {
            Logger.e(Logger.Topic.SERVICE, "CNC reading failed " + cncResult.error().getMessage());
        }
    }

    @Override
    public void onAnr(@NonNull Result<AnrInformation> anrResult) {
        if (anrResult.success()) {
            AnrInformation anrInformation = anrResult.value();
            Logger.d(Logger.Topic.SERVICE, "Received ANR: " + anrInformation);
            mDeviceProperties = new BmapDeviceProperties.Builder(mDeviceProperties).anr(anrInformation).build();
            if (hasFocus()) {
                mDeviceListener.onDevicePropertiesRead(mDeviceProperties);
            }
        } else {
            Logger.e(Logger.Topic.SERVICE, "ANR reading failed " + anrResult.error().getMessage());
        }
    }

    @Override
    public void onBatteryLevel(@NonNull Result<Integer> batteryLevelResult) {
        if (batteryLevelResult.success()) {
            int batteryLevel = batteryLevelResult.value();
            Logger.d(Logger.Topic.SERVICE, "Received Battery level: " + batteryLevel);
            mDeviceProperties = new BmapDeviceProperties.Builder(mDeviceProperties).batteryLevel(batteryLevel).build();
            if (hasFocus()) {
                mDeviceListener.onDevicePropertiesRead(mDeviceProperties);
            }
        } else {
            Logger.e(Logger.Topic.SERVICE, "Battery level reading failed " + batteryLevelResult.error().getMessage());
        }
    }

    @Override
    public void onRotatingPublicKey(@NonNull Result<Void> publicKeyResult) {
        mAuthListeners.onRotatingPublicKey(publicKeyResult);
    }

    @Override
    public void onChallenge(@NonNull Result<CloudChallenge> challengeResult) {
        mAuthListeners.onChallenge(challengeResult);
    }

    @Override
    public void onEcdhePublicKey(@NonNull Result<Void> ecdhePublicKeyResult) {
        mAuthListeners.onEcdhePublicKey(ecdhePublicKeyResult);
    }

    @Override
    public void onProductIrk(@NonNull Result<ProductIrk> productIrkResult) {
        // Product IRK results are not handled.
    }

    @NonNull
    @Override
    public DeviceProperties deviceProperties() {
        return mDeviceProperties;
    }

    @Override
    public void refreshDeviceProperties() {
        mBmapService.bmapVersion();
        mBmapService.guid();
        mBmapService.productName();
        mBmapService.cnc();
        mBmapService.anr();
        mBmapService.batteryLevel();
    }

    @Override
    public void changeName(@NonNull String name) {
        if (hasFocus()) {
            Logger.d(Logger.Topic.SERVICE, "Changing product name to " + name);
            mBmapService.productName(name);
        } else {
            onProductName(Result.<String>failure(WearableDeviceException.noFocus()));
        }
    }

    @Override
    public void changeCnc(int cncLevel, boolean autoCnc) {
        if (hasFocus()) {
            Logger.d(Logger.Topic.SERVICE, "Changing CNC to " + cncLevel);
            mBmapService.cnc(cncLevel, autoCnc);
        } else {
            onCnc(Result.<CncValue>failure(WearableDeviceException.noFocus()));
        }
    }

    @Override
    public void changeAnr(@NonNull AnrMode anrMode) {
        if (hasFocus()) {
            Logger.d(Logger.Topic.SERVICE, "Changing ANR to " + anrMode);
            mBmapService.anr(anrMode);
        } else {
            onAnr(Result.<AnrInformation>failure(WearableDeviceException.noFocus()));
        }
    }

    @Override
    public void addProductAuthenticatorListener(@NonNull ProductAuthenticatorListener listener) {
        mAuthListeners.addListener(listener);
    }

    @Override
    public boolean removeProductAuthenticatorListener(@NonNull ProductAuthenticatorListener listener) {
        return mAuthListeners.removeListener(listener);
    }

    @Override
    public void rotatingPublicKey(@NonNull String publicKey, @NonNull String tag, @NonNull String transactionId) {
        if (hasFocus()) {
            Logger.d(Logger.Topic.SERVICE, "Setting rotating public key");
            mBmapService.rotatingPublicKey(publicKey, tag, transactionId);
        } else {
            onRotatingPublicKey(Result.<Void>failure(WearableDeviceException.noFocus()));
        }
    }

    @Override
    public void challenge(@NonNull String challenge, @NonNull String transactionId) {
        if (hasFocus()) {
            Logger.d(Logger.Topic.SERVICE, "Challenge");
            mBmapService.challenge(challenge, transactionId);
        } else {
            onChallenge(Result.<CloudChallenge>failure(WearableDeviceException.noFocus()));
        }
    }

    @Override
    public void ecdhePublicKey(@NonNull String ecdhePublicKey, @NonNull String transactionId) {
        if (hasFocus()) {
            Logger.d(Logger.Topic.SERVICE, "Setting ECDHE public key");
            mBmapService.ecdhePublicKey(ecdhePublicKey, transactionId);
        } else {
            onEcdhePublicKey(Result.<Void>failure(WearableDeviceException.noFocus()));
        }
    }

    private void startPing() {
        // Pinging applies only when the product info is present and its id matches the one
        // constant; any other device is never pinged. The first request is sent one interval after
        // init, not straight away.
        ProductInfo info = mWearableDeviceInformation.productInfo();
        if (info != null && info.id() == ProductInfo.PRODUCT_GOODYEAR) {
            mHandler.postDelayed(mPinger, PING_INTERVAL);
        }
    }

    /**
     * Removes any pending run of the pinger; calling it when nothing is scheduled does nothing.
     */
    private void stopPing() {
        mHandler.removeCallbacks(mPinger);
    }
}
