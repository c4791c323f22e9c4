/*
 * Immutable firmware release read from JSON. parse is the only way to build one: it reads a single
 * object, keeping number as the version and handing sensors and gestures to their own parsers.
 */
package com.tellalin.wearable.firmwareupgrade;

import android.util.JsonReader;

import androidx.annotation.NonNull;

import com.tellalin.wearable.services.wearablesensor.GestureInformation;
import com.tellalin.wearable.services.wearablesensor.SensorInformation;

import java.io.IOException;

class JsonFirmwareUpdate implements FirmwareUpdate
{
    private final String mVersion;
    private final SensorInformation mSensorInformation;
    private final GestureInformation mGestureInformation;

    private JsonFirmwareUpdate(@NonNull String version,
                               @NonNull SensorInformation sensorInformation,
                               @NonNull GestureInformation gestureInformation)
    {
        mVersion = version;
        mSensorInformation = sensorInformation;
        mGestureInformation = gestureInformation;
    }

    @NonNull
    @Override
    public String version()
    {
        return mVersion;
    }

    @NonNull
    @Override
    public SensorInformation sensorInformation()
    {
        return mSensorInformation;
    }

    @NonNull
    @Override
    public GestureInformation gestureInformation()
    {
        return mGestureInformation;
    }

    static FirmwareUpdate parse(@NonNull JsonReader reader) throws IOException
    {
        String version = null;
        // Sections absent from the object stay EMPTY, so {"number":"4.1"} still yields non-null
        // sensor and gesture information.
        SensorInformation sensorInformation = SensorInformation.EMPTY;
        GestureInformation gestureInformation = GestureInformation.EMPTY;

        reader.beginObject();
        while (reader.hasNext())
        {
            // Unknown keys are skipped whole, nested values included; a repeated key overwrites
            // the earlier value.
            switch (reader.nextName())
            {
                case "number":
                    version = reader.nextString();
                    break;
                case "sensors":
                    sensorInformation = JsonSensorInformation.parse(reader);
                    break;
                case "gestures":
                    gestureInformation = JsonGestureInformation.parse(reader);
                    break;
                default:
                    reader.skipValue();
                    break;
            }
        }
        // The object is fully consumed before the version check, so the reader sits after it even
        // when the method throws.
        reader.endObject();

        // A release without number is rejected with an IOException that reaches the caller.
        if (version == null)
        {
            throw new IOException("version is missing");
        }

        return new JsonFirmwareUpdate(version, sensorInformation, gestureInformation);
    }
}
