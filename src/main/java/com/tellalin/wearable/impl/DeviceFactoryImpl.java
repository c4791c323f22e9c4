package com.tellalin.wearable.impl;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.os.ParcelUuid;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tellalin.blecore.Device;
import com.tellalin.blecore.DeviceException;
import com.tellalin.blecore.DeviceFactory;
import com.tellalin.blecore.DeviceIdentification;
import com.tellalin.blecore.SerializedGatt;
import com.tellalin.blecore.deviceinformation.DeviceInformationService;
import com.tellalin.wearable.focus.FocusMode;
import com.tellalin.wearable.focus.FocusService;
import com.tellalin.wearable.impl.bmap.BmapServiceImpl;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * The default factory for Bose wearable devices.
 */
public class DeviceFactoryImpl implements DeviceFactory
{
    /**
     * Identifiers for each device type supported in this class.
     * <p>
     * The first matching identifier is used, so the ordering of this list is important: final
     * supported devices are checked before upgradeable devices.
     */
    private static final List<DeviceIdentification> SUPPORTED_DEVICE_IDS = Arrays.asList(
            BoseWearableDevice.IDENTIFICATION,
            UpgradeableBoseDevice.IDENTIFICATION,
            ConditionallyUpgradeableBoseDevice.IDENTIFICATION);

    @NonNull
    private final FocusMode mFocusMode;

    /**
     * Construct the factory.
     *
     * @param focusMode The operating mode for focus support for the default device.
     */
    public DeviceFactoryImpl(@NonNull FocusMode focusMode)
    {
        mFocusMode = focusMode;
    }

    // region DeviceFactory impl
    @Override
    public boolean supportsDevice(@NonNull ScanRecord scanRecord)
    {
        return matchingId(scanRecord) != null;
    }

    @SuppressLint("MissingPermission")
    @Nullable
    @Override
    public Device createDevice(@NonNull SerializedGatt serializedGatt,
                               @NonNull BluetoothDevice device,
                               @NonNull ScanRecord scanRecord) throws DeviceException
    {
        // Null is returned when the scan record matches nothing. Only a mismatch with the
        // discovered services throws.
        final DeviceIdentification id = matchingId(scanRecord);
        if (id == null)
        {
            return null;
        }

        final List<BluetoothGattService> services = serializedGatt.getServices();
        final Set<UUID> uuids = new HashSet<>(services.size());
        for (BluetoothGattService s : services)
        {
            uuids.add(s.getUuid());
        }
        // The advertisement matched, but GATT discovery lacks a service this identification needs.
        // The caller is asked to refresh instead of receiving a partial device.
        if (!uuids.containsAll(id.requiredServiceUuids()))
        {
            throw DeviceException.refreshRequired();
        }

        @Nullable
        final SparseArray<byte[]> manufacturerData = scanRecord.getManufacturerSpecificData();
        return createDevice(serializedGatt, id, manufacturerData, device.getName());
    }
    // endregion

    // region Private methods
    private Device createDevice(@NonNull SerializedGatt gatt,
                                @NonNull DeviceIdentification id,
                                @Nullable SparseArray<byte[]> manufacturerData,
                                @Nullable String bluetoothName)
    {
        // Each branch must name an entry of SUPPORTED_DEVICE_IDS. An identification not handled
        // here gives null.
        final Device ourDevice;
        if (BoseWearableDevice.IDENTIFICATION.equals(id))
        {
            final DeviceInformationService deviceInfo = new DeviceInformationService(gatt);
            final BoseWearableSensorService wearableSensor = new BoseWearableSensorService(gatt);
            final FocusService focus = createFocusService(gatt);
            final BmapServiceImpl bmap = new BmapServiceImpl(gatt);
            // BoseWearableDevice always receives a non-null name.
            final String safeBluetoothName = (bluetoothName == null) ? "" : bluetoothName;
            ourDevice = new BoseWearableDevice(deviceInfo, wearableSensor, focus, bmap, safeBluetoothName);
        }
        else if (UpgradeableBoseDevice.IDENTIFICATION.equals(id))
        {
            ourDevice = new UpgradeableBoseDevice(manufacturerData);
        }
        else if (ConditionallyUpgradeableBoseDevice.IDENTIFICATION.equals(id))
        {
            final DeviceInformationService deviceInfo = new DeviceInformationService(gatt);
            ourDevice = new ConditionallyUpgradeableBoseDevice(deviceInfo);
        }
        else
        {
            ourDevice = null;
        }
        return ourDevice;
    }

    private FocusService createFocusService(@NonNull SerializedGatt gatt)
    {
        // Any FocusMode other than MANUAL and IGNORED reaches the exception below.
        switch (mFocusMode)
        {
            case MANUAL:
                if (BoseWearableFocusServiceManual.isSupported(gatt))
                {
                    return new BoseWearableFocusServiceManual(gatt);
                }
                else
                {
                    // If not supported, reject any focus requests
                    return new StaticFocusService(FocusMode.MANUAL, false);
                }
            case IGNORED:
                // Always return that focus is available
                return new StaticFocusService(FocusMode.IGNORED, true);
        }
        // This should be unreachable
        throw new IllegalStateException();
    }

    @Nullable
    private static DeviceIdentification matchingId(@NonNull ScanRecord scanRecord)
    {
        // Manufacturer data may be null. Each advertisementFilter handles that case.
        final List<ParcelUuid> advertisedUuids = scanRecord.getServiceUuids();
        if (advertisedUuids == null)
        {
            // For us, no UUIDs advertised == no match.
            return null;
        }

        final Set<UUID> uuids = new HashSet<>(advertisedUuids.size());
        for (ParcelUuid p : advertisedUuids)
        {
            uuids.add(p.getUuid());
        }

        final SparseArray<byte[]> manufacturerSpecificData =
                scanRecord.getManufacturerSpecificData();

        // The identification must match all three conditions. The first match in list order wins.
        for (DeviceIdentification id : SUPPORTED_DEVICE_IDS)
        {
            // Find one that includes our match criteria AND has the advertised services present.
            if (uuids.containsAll(id.requiredAdvertisedServiceUuids()) &&
                    containsNone(uuids, id.forbiddenAdvertisedServiceUuids()) &&
                    id.advertisementFilter(manufacturerSpecificData))
            {
                return id;
            }
        }
        return null;
    }

    /**
     * Checks that no element of {@code right} is a member of {@code left}.
     *
     * @param left  A set to check if none of {@code right} are members.
     * @param right A set of objects to check each against {@code left}.
     * @return true if all elements from right are not members of left. False if any are members
     *         of left.
     */
    private static boolean containsNone(@NonNull final Collection<?> left,
                                        @NonNull final Iterable<?> right)
    {
        // An empty right always gives true.
        for (Object require : right)
        {
            if (left.contains(require))
            {
                return false;
            }
        }
        return true;
    }
    // endregion
}
