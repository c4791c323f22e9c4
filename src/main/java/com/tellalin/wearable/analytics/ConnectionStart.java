/*
 * Event queued when a session with a WearableDevice opens. The constructor fetches the device
 * information and product info from the device. writeProperties writes them as a nested device
 * object inside the properties, with the serial number masked before it is written.
 */
package com.tellalin.wearable.analytics;

import android.content.Context;
import android.util.JsonWriter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tellalin.blecore.deviceinformation.DeviceInformation;
import com.tellalin.wearable.services.wearablesensor.ProductInfo;
import com.tellalin.wearable.wearabledevice.WearableDevice;

import java.io.IOException;

class ConnectionStart extends ConnectionEvent {

    private static final String NAME = "Connection Start";

    @NonNull
    private final DeviceInformation mDeviceInfo;

    @NonNull
    private final ProductInfo mProductInfo;

    ConnectionStart(@NonNull String sessionId, @NonNull String connectionId, @NonNull WearableDevice device, @NonNull Context context) {
        super(NAME, sessionId, connectionId, context);
        // Fetched once at construction; the writes below use these two objects.
        mDeviceInfo = device.deviceInformation();
        mProductInfo = device.wearableDeviceInformation().productInfo();
    }

    @Override
    protected void writeProperties(@NonNull JsonWriter writer) throws IOException {
        super.writeProperties(writer);
        // Product id and variant go through String.valueOf, so they are written as JSON strings,
        // not numbers.
        writer.name("device")
                .beginObject()
                    .name("firmware_version").value(mDeviceInfo.firmwareRevision())
                    .name("hardware_version").value(mDeviceInfo.hardwareRevision())
                    .name("manufacturer").value(mDeviceInfo.manufacturerName())
                    .name("model").value(mProductInfo.variantName())
                    .name("product_id").value(String.valueOf(mProductInfo.id()))
                    .name("serial").value(maskSerial(mDeviceInfo.serialNumber()))
                    .name("software_version").value(mDeviceInfo.softwareRevision())
                    .name("variant").value(String.valueOf(mProductInfo.variant()))
                .endObject();
    }

    private static String maskSerial(@Nullable String serialNumber) {
        // Masking is left to Utils.maskString with the fixed arguments shown; a null serial is
        // passed on unchanged.
        return Utils.maskString(serialNumber, 11, 15, 'X');
    }
}
