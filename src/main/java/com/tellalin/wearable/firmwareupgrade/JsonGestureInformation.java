/*
 * Gesture list for a firmware release, parsed from a JSON array of objects. parse takes one
 * GestureType from each object through parseGesture and keeps only recognized ones, and
 * availableGestures returns the list built there.
 */
package com.tellalin.wearable.firmwareupgrade;

import android.util.JsonReader;

import androidx.annotation.NonNull;

import com.tellalin.wearable.services.wearablesensor.GestureInformation;
import com.tellalin.wearable.services.wearablesensor.GestureType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

class JsonGestureInformation implements GestureInformation
{
    private final List<GestureType> mGestures;

    private JsonGestureInformation(@NonNull List<GestureType> gestures)
    {
        mGestures = gestures;
    }

    @NonNull
    @Override
    public List<GestureType> availableGestures()
    {
        return mGestures;
    }

    static GestureInformation parse(@NonNull JsonReader reader) throws IOException
    {
        final List<GestureType> gestures = new ArrayList<>();

        reader.beginArray();
        while (reader.hasNext())
        {
            final GestureType gesture = parseGesture(reader);
            // Objects whose id is missing or maps to UNKNOWN are dropped, so [{"id":1},{}] keeps
            // at most one entry and an empty array gives an empty list.
            if (gesture != GestureType.UNKNOWN)
            {
                gestures.add(gesture);
            }
        }
        reader.endArray();

        return new JsonGestureInformation(gestures);
    }

    private static GestureType parseGesture(@NonNull JsonReader reader) throws IOException
    {
        GestureType type = GestureType.UNKNOWN;

        reader.beginObject();
        while (reader.hasNext())
        {
            switch (reader.nextName())
            {
                case "id":
                    // The int is narrowed to a byte before lookup, so 300 arrives as 44; a
                    // repeated id overwrites the earlier one.
                    type = GestureType.fromData((byte) reader.nextInt());
                    break;
                // The mapping fields are read past unused, the same as any other key.
                case "mapsTo":
                    reader.skipValue();
                    break;
                case "mapsFrom":
                    reader.skipValue();
                    break;
                default:
                    reader.skipValue();
                    break;
            }
        }
        reader.endObject();

        return type;
    }
}
