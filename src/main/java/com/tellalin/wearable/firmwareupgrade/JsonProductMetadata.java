/*
 * Parses a product JSON object into a record holding the product id, optional pairing info and a
 * newest-first list of firmware updates. Keys are read in any order. "pairingInfo" is handed to
 * JsonPairingInfo.parse with the same update Uri and locale, and each "versions" element goes to
 * JsonFirmwareUpdate.parse. The object is rejected unless it yields a non-zero product id.
 */
package com.tellalin.wearable.firmwareupgrade;

import android.net.Uri;
import android.util.JsonReader;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

class JsonProductMetadata implements ProductMetadata
{
    private final int mProductId;
    private final PairingInfo mPairingInfo;
    private final List<FirmwareUpdate> mFirmwareUpdates;

    private JsonProductMetadata(final int productId, @Nullable final PairingInfo pairingInfo, @NonNull final List<FirmwareUpdate> firmwareUpdates)
    {
        mProductId = productId;
        mPairingInfo = pairingInfo;
        mFirmwareUpdates = firmwareUpdates;
    }

    @Override
    public int productId()
    {
        return mProductId;
    }

    @Nullable
    @Override
    public PairingInfo pairingInfo()
    {
        return mPairingInfo;
    }

    @NonNull
    @Override
    public List<FirmwareUpdate> firmwareUpdates()
    {
        return mFirmwareUpdates;
    }

    static JsonProductMetadata parse(@NonNull final JsonReader reader, @NonNull final Uri updateUri, @NonNull final Locale locale) throws IOException
    {
        // Zero doubles as the "not seen" marker, so an explicit id of 0 is also rejected below.
        int productId = 0;
        PairingInfo pairingInfo = null;
        // This list is kept when "versions" is absent. It is immutable, unlike the list
        // parseVersions builds.
        List<FirmwareUpdate> firmwareUpdates = Collections.emptyList();

        reader.beginObject();
        while (reader.hasNext())
        {
            String name = reader.nextName();
            switch (name)
            {
                case "productId":
                {
                    String hexProductId = reader.nextString();
                    try
                    {
                        // decode accepts hex ("0x4020" or "#4020" both give 16416), plain decimal,
                        // and octal with a leading zero, so "010" gives 8.
                        productId = Integer.decode(hexProductId);
                    }
                    catch (NumberFormatException e)
                    {
                        throw new IOException("Invalid product id " + hexProductId);
                    }
                    break;
                }
                case "pairingInfo":
                {
                    pairingInfo = JsonPairingInfo.parse(reader, updateUri, locale);
                    break;
                }
                case "versions":
                    firmwareUpdates = parseVersions(reader);
                    break;
                default:
                {
                    reader.skipValue();
                    break;
                }
            }
        }
        reader.endObject();

        if (productId == 0)
        {
            throw new IOException("Incomplete product metadata");
        }

        return new JsonProductMetadata(productId, pairingInfo, firmwareUpdates);
    }

    private static List<FirmwareUpdate> parseVersions(@NonNull final JsonReader reader) throws IOException
    {
        List<FirmwareUpdate> updates = new ArrayList<>();

        reader.beginArray();
        while (reader.hasNext())
        {
            final FirmwareUpdate update = JsonFirmwareUpdate.parse(reader);
            updates.add(update);
        }
        reader.endArray();

        // Sorting by parsed Version and then reversing puts the newest first, for example 1.10.0,
        // 1.9.2, 1.2.0, whereas plain string order would put 1.9.2 ahead of 1.10.0. Parsing
        // happens inside each comparison. A version string that Version.parse rejects throws an
        // unchecked exception out of this method rather than an IOException.
        Collections.sort(updates, new Comparator<FirmwareUpdate>()
        {
            @Override
            public int compare(FirmwareUpdate o1, FirmwareUpdate o2)
            {
                Version v1 = Version.parse(o1.version());
                Version v2 = Version.parse(o2.version());
                return v1.compareTo(v2);
            }
        });
        Collections.reverse(updates);

        return updates;
    }
}
