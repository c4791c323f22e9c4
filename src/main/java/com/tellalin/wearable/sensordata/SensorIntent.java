package com.tellalin.wearable.sensordata;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.tellalin.wearable.services.wearablesensor.SamplePeriod;
import com.tellalin.wearable.services.wearablesensor.SensorType;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * This class is used to update the registration of sensor listeners.
 */
public class SensorIntent implements Parcelable {

    /**
     * A {@link SensorIntent} with no sensors registered.
     */
    public static final SensorIntent EMPTY = new SensorIntent(Collections.emptySet(), Collections.emptySet());

    @NonNull
    private final Set<SensorType> mSensors;

    @NonNull
    private final Set<SamplePeriod> mSamplePeriods;

    /**
     * Creates a {@link SensorIntent} with all the required information about sensor types and sample periods registrations.
     *
     * @param sensors Set of {@link SensorType} of interest to be registered.
     * @param samplePeriods Set of {@link SamplePeriod} instances to be registered.
     */
    public SensorIntent(@NonNull Set<SensorType> sensors, @NonNull Set<SamplePeriod> samplePeriods) {
        // Both sets are kept as given, not copied, so caller changes show through the getters and
        // the parcel.
        mSensors = sensors;
        mSamplePeriods = samplePeriods;
    }

    /**
     * Returns all {@link SensorType} instances of interest.
     *
     * @return all registered {@link SensorType} instances.
     */
    public Set<SensorType> sensors() {
        return mSensors;
    }

    /**
     * Returns the sample periods of interest.
     *
     * @return an {@link java.util.Set} of {@link SamplePeriod} instances.
     */
    public Set<SamplePeriod> samplePeriods() {
        return mSamplePeriods;
    }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Sensors go first as one byte each, then periods as an int array. The Parcel constructor
        // must read them in this same order.
        byte[] registrations = new byte[mSensors.size()];

        int i = 0;
        for (SensorType reg : mSensors) {
            registrations[i] = reg.value();
            i++;
        }

        dest.writeByteArray(registrations);

        int[] intervalInts = new int[mSamplePeriods.size()];
        i = 0;
        for (SamplePeriod interval : mSamplePeriods) {
            intervalInts[i] = interval.milliseconds();
            i++;
        }

        dest.writeIntArray(intervalInts);
    }

    protected SensorIntent(Parcel in) {
        // A null array reads back as an empty, immutable set. Otherwise a mutable HashSet is
        // built, and repeated bytes collapse.
        byte[] registrations = in.createByteArray();
        if (registrations != null) {
            mSensors = new HashSet<>(registrations.length);

            for (byte r : registrations) {
                mSensors.add(SensorType.fromData(r));
            }
        } else {
            mSensors = Collections.emptySet();
        }

        // Read second, matching the order used in writeToParcel.
        int[] intervals = in.createIntArray();
        if (intervals != null) {
            mSamplePeriods = new HashSet<>(intervals.length);

            for (int i : intervals) {
                // Only the low 16 bits reach fromMillis. A value of 20 passes unchanged; values
                // outside the short range wrap.
                mSamplePeriods.add(SamplePeriod.fromMillis((short)i));
            }
        } else {
            mSamplePeriods = Collections.emptySet();
        }

    }

    public static final Parcelable.Creator<SensorIntent> CREATOR = new Parcelable.Creator<SensorIntent>() {
        @Override
        public SensorIntent createFromParcel(Parcel in) {
            return new SensorIntent(in);
        }

        @Override
        public SensorIntent[] newArray(int size) {
            return new SensorIntent[size];
        }
    };
}
