package com.tellalin.wearable.sensordata;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.tellalin.wearable.services.wearablesensor.GestureType;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * This class is used to update the registration of touch gesture listeners.
 */
public class GestureIntent implements Parcelable {

    /**
     * A {@link GestureIntent} with no gestures registered.
     */
    public static final GestureIntent EMPTY = new GestureIntent(Collections.emptySet());

    @NonNull
    private final Set<GestureType> mGestures;

    /**
     * Creates a {@link GestureIntent} with all gesture types of interest.
     *
     * @param gestures Set of gestures of interest to be registered.
     */
    public GestureIntent(@NonNull Set<GestureType> gestures) {
        // The set is kept as given, not copied. Later changes by the caller show through
        // gestures() and writeToParcel.
        mGestures = gestures;
    }

    /**
     * Returns all gesture type instances of interest.
     *
     * @return a set of registered {@link GestureType}.
     */
    public Set<GestureType> gestures() {
        return mGestures;
    }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // One byte per gesture. Set iteration order carries no meaning because the reader rebuilds
        // a set.
        byte[] registrations = new byte[mGestures.size()];

        int i = 0;
        for (GestureType reg : mGestures) {
            registrations[i] = reg.value();
            i++;
        }

        dest.writeByteArray(registrations);
    }

    protected GestureIntent(Parcel in) {
        // A null array reads back as an empty, immutable set. Otherwise a mutable HashSet is
        // built, and repeated bytes collapse to one entry.
        byte[] registrations = in.createByteArray();
        if (registrations != null) {
            mGestures = new HashSet<>(registrations.length);

            for (byte r : registrations) {
                mGestures.add(GestureType.fromData(r));
            }
        } else {
            mGestures = Collections.emptySet();
        }
    }

    public static final Creator<GestureIntent> CREATOR = new Creator<GestureIntent>() {
        @Override
        public GestureIntent createFromParcel(Parcel in) {
            return new GestureIntent(in);
        }

        @Override
        public GestureIntent[] newArray(int size) {
            return new GestureIntent[size];
        }
    };
}
