/*
 * Builds sensor capability data from a JSON array of objects, each giving a sensor id and the
 * sample periods it supports. parse hands every array element to parseSensor, which adds one entry
 * to a shared map from sensor type to period set. The query methods then read that map. Only
 * sensor types and periods come from the JSON, so the value-range and sample-length queries return
 * fixed defaults.
 */
package com.tellalin.wearable.firmwareupgrade;

import android.util.JsonReader;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.ArrayMap;
import androidx.collection.ArraySet;

import com.tellalin.wearable.impl.Range;
import com.tellalin.wearable.services.wearablesensor.SamplePeriod;
import com.tellalin.wearable.services.wearablesensor.SensorInformation;
import com.tellalin.wearable.services.wearablesensor.SensorType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

class JsonSensorInformation implements SensorInformation
{
    private static final String TAG = JsonSensorInformation.class.getSimpleName();

    private final Map<SensorType, Set<SamplePeriod>> mSensors;

    private JsonSensorInformation(@NonNull Map<SensorType, Set<SamplePeriod>> sensors)
    {
        mSensors = sensors;
    }

    @NonNull
    @Override
    public List<SensorType> availableSensors()
    {
        // Returns a fresh list on each call, so callers may change it without touching the map.
        return new ArrayList<>(mSensors.keySet());
    }

    @NonNull
    @Override
    public List<SamplePeriod> availableSamplePeriods()
    {
        // The set merges periods that several sensors share: period sets {A, B} and {B} give just
        // A and B.
        Set<SamplePeriod> allPeriods = new ArraySet<>();
        for (Set<SamplePeriod> periods : mSensors.values())
        {
            allPeriods.addAll(periods);
        }
        return new ArrayList<>(allPeriods);
    }

    @NonNull
    @Override
    public Set<SamplePeriod> availableSamplePeriods(@NonNull SensorType sensor)
    {
        Set<SamplePeriod> periods = mSensors.get(sensor);
        // An unknown sensor gets an empty immutable set. A known sensor gets the stored set
        // itself, not a copy.
        return periods == null ? Collections.<SamplePeriod>emptySet() : periods;
    }

    @Nullable
    @Override
    public Range<Short> rawValueRange(@NonNull SensorType sensor)
    {
        return null;
    }

    @Nullable
    @Override
    public Range<Short> scaledValueRange(@NonNull SensorType sensor)
    {
        return null;
    }

    @Override
    public byte sampleLength(@NonNull SensorType sensor)
    {
        return 0;
    }

    static SensorInformation parse(@NonNull final JsonReader reader) throws IOException
    {
        Map<SensorType, Set<SamplePeriod>> sensors = new ArrayMap<>();

        reader.beginArray();
        while (reader.hasNext())
        {
            parseSensor(reader, sensors);
        }
        reader.endArray();

        return new JsonSensorInformation(sensors);
    }

    private static void parseSensor(@NonNull final JsonReader reader, @NonNull final Map<SensorType, Set<SamplePeriod>> sensors) throws IOException
    {
        SensorType sensorType = null;
        Set<SamplePeriod> samplePeriods = Collections.emptySet();

        reader.beginObject();
        while (reader.hasNext())
        {
            final String name = reader.nextName();
            switch (name)
            {
                case "id":
                    // The cast keeps only the low 8 bits, so an id of 300 reaches fromData as 44.
                    sensorType = SensorType.fromData((byte) reader.nextInt());
                    break;
                case "samplePeriods":
                    samplePeriods = parseSamplePeriods(reader);
                    break;
                default:
                    reader.skipValue();
                    break;
            }
        }
        reader.endObject();

        // sensorType is still null here when the object had no "id" key or when fromData returned
        // null. Such entries are logged and skipped rather than failing the whole parse. A
        // repeated id replaces the earlier entry.
        if (sensorType != null)
        {
            sensors.put(sensorType, samplePeriods);
        }
        else
        {
            Log.w(TAG, "Incomplete sensor information");
        }
    }

    private static Set<SamplePeriod> parseSamplePeriods(@NonNull final JsonReader reader) throws IOException
    {
        Set<SamplePeriod> periods = new ArraySet<>();

        reader.beginArray();
        while (reader.hasNext())
        {
            // The cast keeps the low 16 bits, so a value above 32767 wraps before fromMillis sees
            // it. Duplicate periods collapse into one in the set.
            SamplePeriod period = SamplePeriod.fromMillis((short) reader.nextInt());
            periods.add(period);
        }
        reader.endArray();

        return periods;
    }
}
