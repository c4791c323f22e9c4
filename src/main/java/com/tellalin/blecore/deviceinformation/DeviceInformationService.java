/*
 * Reads the Bluetooth Device Information Service (0x180A) over a GATT link and turns its
 * characteristic values into a DeviceInformation. The constructor checks that the service exists
 * and records which of the nine known characteristics it has, in a fixed order. requestData asks
 * the Service base class to read those characteristics, then maps each successful result onto a
 * DeviceInformationImpl.Builder by UUID. The built object goes both to the caller's task and to
 * the registered Listener. IDENTIFICATION exposes the service UUID with its required and optional
 * characteristic sets.
 */
package com.tellalin.blecore.deviceinformation;

import android.bluetooth.BluetoothGattService;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tellalin.blecore.Logger;
import com.tellalin.blecore.SerializedGatt;
import com.tellalin.blecore.Service;
import com.tellalin.blecore.ServiceIdentification;
import com.tellalin.blecore.util.Util;
import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class DeviceInformationService extends Service {

    public static final UUID UUID_SERVICE = Util.btUuid("180A");
    public static final UUID UUID_SYSTEM_ID = Util.btUuid("2A23");
    public static final UUID UUID_MODEL_NUMBER = Util.btUuid("2A24");
    public static final UUID UUID_SERIAL_NUMBER = Util.btUuid("2A25");
    public static final UUID UUID_FIRMWARE_REVISION = Util.btUuid("2A26");
    public static final UUID UUID_HARDWARE_REVISION = Util.btUuid("2A27");
    public static final UUID UUID_SOFTWARE_REVISION = Util.btUuid("2A28");
    public static final UUID UUID_MANUFACTURER_NAME = Util.btUuid("2A29");
    public static final UUID UUID_REGULATORY_CERTIFICATIONS = Util.btUuid("2A2A");
    public static final UUID UUID_PNP_ID = Util.btUuid("2A50");

    /**
     * The order of ALL sets the order of mUuids, and through it the order in which reads are
     * requested and matched back to fields.
     */
    private static final List<UUID> ALL = Arrays.asList(
        UUID_SYSTEM_ID,
        UUID_MODEL_NUMBER,
        UUID_SERIAL_NUMBER,
        UUID_FIRMWARE_REVISION,
        UUID_HARDWARE_REVISION,
        UUID_SOFTWARE_REVISION,
        UUID_MANUFACTURER_NAME,
        UUID_REGULATORY_CERTIFICATIONS,
        UUID_PNP_ID
    );

    /**
     * Holds eight of the nine UUIDs in ALL. The regulatory certification characteristic is the
     * only one left out, and it sits in OPTIONAL instead. IDENTIFICATION returns both sets as they
     * are.
     */
    private static final Set<UUID> REQUIRED = new HashSet<>(Arrays.asList(
        UUID_SYSTEM_ID,
        UUID_MODEL_NUMBER,
        UUID_SERIAL_NUMBER,
        UUID_FIRMWARE_REVISION,
        UUID_HARDWARE_REVISION,
        UUID_SOFTWARE_REVISION,
        UUID_MANUFACTURER_NAME,
        UUID_PNP_ID
    ));

    private static final Set<UUID> OPTIONAL = Collections.singleton(UUID_REGULATORY_CERTIFICATIONS);

    public static final ServiceIdentification IDENTIFICATION = new ServiceIdentification() {

        @Override
        @NonNull
        public UUID identifier() {
            return UUID_SERVICE;
        }

        @Override
        @NonNull
        public Set<UUID> requiredCharacteristics() {
            return REQUIRED;
        }

        @Override
        @NonNull
        public Set<UUID> optionalCharacteristics() {
            return OPTIONAL;
        }
    };

    /**
     * At most one listener at a time, replaced or cleared by listener().
     */
    @Nullable private Listener mListener;
    /**
     * Filled only in the constructor with the UUIDs the service actually has, in ALL order.
     * readDeviceInformation relies on its indexes matching the list of read results.
     */
    @NonNull private final List<UUID> mUuids = new ArrayList<>();

    public interface Listener {

        void onDeviceInformationUpdated(@NonNull DeviceInformation deviceInformation);
    }

    /**
     * Throws IllegalArgumentException when the GATT link lacks the service, so an instance exists
     * only where the service is present. Characteristics missing from the service are logged and
     * then left out of every later read.
     */
    public DeviceInformationService(@NonNull SerializedGatt gatt) {
        super(gatt, UUID_SERVICE);
        BluetoothGattService service = gatt.getService(UUID_SERVICE);
        if (service == null) {
            throw new IllegalArgumentException("Service " + UUID_SERVICE + " not found");
        }
        for (UUID characteristicUuid : ALL) {
            if (service.getCharacteristic(characteristicUuid) != null) {
                mUuids.add(characteristicUuid);
            } else {
                Logger.d(Logger.Topic.SERVICE, "Optional characteristic " + characteristicUuid.toString() + " not available");
            }
        }
    }

    /**
     * Affects reads that complete after this call, and passing null stops notifications.
     */
    public void listener(@Nullable Listener listener) {
        mListener = listener;
    }

    /**
     * addOnCompleteListener returns its receiver, so the caller gets the same task
     * readDeviceInformation built. The listener is notified, or the failure logged, whatever the
     * caller attaches afterwards.
     */
    public Task<DeviceInformation> requestData(@NonNull CancellationToken cancellationToken) {
        return readDeviceInformation(cancellationToken)
            .addOnCompleteListener(new OnCompleteListener<DeviceInformation>() {

                @Override
                public void onComplete(@NonNull Task<DeviceInformation> task) {
                    if (task.isSuccessful()) {
                        // Copying the field first makes the null check and the call use the same
                        // value, even if listener() runs between them.
                        Listener listener = mListener;
                        if (listener != null) {
                            listener.onDeviceInformationUpdated(task.getResult());
                        }
                    } else {
                        // getException() is null for a cancelled task, so that is logged by name.
                        Logger.e(Logger.Topic.TRAFFIC, "Failed to read device information: "
                                + (task.isCanceled() ? "cancelled" : task.getException().getMessage()));
                    }
                }
            });
    }

    private Task<DeviceInformation> readDeviceInformation(@NonNull CancellationToken cancellationToken) {
        return requestDataTask(mUuids, cancellationToken)
            .continueWith(new Continuation<List<Task<byte[]>>, DeviceInformation>() {

                @Override
                public DeviceInformation then(@NonNull Task<List<Task<byte[]>>> task) {
                    DeviceInformationImpl.Builder builder = new DeviceInformationImpl.Builder();
                    List<Task<byte[]>> taskList = task.getResult();
                    // Index i pairs mUuids with taskList, so the list must hold one read per entry
                    // in the same order. A single failed read is skipped and leaves its field
                    // null. For example, if only the serial number read fails, the result has
                    // every other available value and serialNumber() returns null.
                    for (int i = 0; i < mUuids.size(); i++) {
                        Task<byte[]> dataTask = taskList.get(i);
                        if (dataTask.isSuccessful()) {
                            UUID uuid = mUuids.get(i);
                            byte[] data = dataTask.getResult();
                            // System ID, regulatory data and PnP ID stay as raw bytes, and the
                            // other six values are decoded as text.
                            if (UUID_SYSTEM_ID.equals(uuid)) {
                                builder.systemId(data);
                            } else if (UUID_MODEL_NUMBER.equals(uuid)) {
                                builder.modelNumber(getStringValue(data));
                            } else if (UUID_SERIAL_NUMBER.equals(uuid)) {
                                builder.serialNumber(getStringValue(data));
                            } else if (UUID_FIRMWARE_REVISION.equals(uuid)) {
                                builder.firmwareRevision(getStringValue(data));
                            } else if (UUID_HARDWARE_REVISION.equals(uuid)) {
                                builder.hardwareRevision(getStringValue(data));
                            } else if (UUID_SOFTWARE_REVISION.equals(uuid)) {
                                builder.softwareRevision(getStringValue(data));
                            } else if (UUID_MANUFACTURER_NAME.equals(uuid)) {
                                builder.manufacturerName(getStringValue(data));
                            } else if (UUID_REGULATORY_CERTIFICATIONS.equals(uuid)) {
                                builder.regulatoryCertifications(data);
                            } else if (UUID_PNP_ID.equals(uuid)) {
                                builder.pnpId(data);
                            }
                        }
                    }
                    return builder.build();
                }
            });
    }

    /**
     * Decodes with the platform default charset, which is UTF-8 on Android, so the bytes 0x41 0x42
     * give "AB". Null input returns null.
     */
    private static String getStringValue(@Nullable byte[] data) {
        return data != null ? new String(data) : null;
    }
}
