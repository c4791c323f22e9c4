/*
 * Reads one pairing-info JSON object into a value holding an animation Uri and a description
 * string. parse walks the object key by key: it resolves "animation" against the update base Uri
 * and picks one entry from the "description" map by locale. Unknown keys are skipped, so extra
 * fields are tolerated. A key that never appears leaves its field null.
 */
package com.tellalin.wearable.firmwareupgrade;

import android.net.Uri;
import android.util.ArrayMap;
import android.util.JsonReader;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.util.Locale;
import java.util.Map;

class JsonPairingInfo implements PairingInfo
{
    private static final Locale DEFAULT_LOCALE = Locale.US;

    private final Uri mAnimationUri;
    private final String mDescription;

    private JsonPairingInfo(final Uri animationUri, final String description)
    {
        mAnimationUri = animationUri;
        mDescription = description;
    }

    @Override
    public Uri animation()
    {
        return mAnimationUri;
    }

    @Override
    public String description()
    {
        return mDescription;
    }

    /**
     * Expects the reader to be at the start of an object and leaves it just past the matching end.
     * If a key appears twice, the later value overwrites the earlier one.
     */
    static PairingInfo parse(@NonNull final JsonReader reader, @NonNull final Uri updateUri, @NonNull final Locale locale) throws IOException
    {
        Uri animation = null;
        String description = null;

        reader.beginObject();
        while (reader.hasNext())
        {
            final String name = reader.nextName();
            switch (name)
            {
                case "animation":
                {
                    final String path = reader.nextString();
                    // appendPath encodes its argument as one segment, so a path like "a/b.json"
                    // becomes a single encoded segment under updateUri rather than two segments.
                    animation = updateUri.buildUpon().appendPath(path).build();
                    break;
                }
                case "description":
                {
                    Map<String, String> pairingText = parsePairingText(reader);

                    // For locale de_DE the lookup tries "de_DE", then "de", then "en_US", and the
                    // description stays null if none of them exists. Keys must use the underscore
                    // form that Locale.toString produces.
                    description = pairingText.get(locale.toString());
                    if (description == null)
                    {
                        // maybe the locale only has a language
                        description = pairingText.get(locale.getLanguage());
                    }
                    if (description == null)
                    {
                        // fall back to the default (US English) text
                        description = pairingText.get(DEFAULT_LOCALE.toString());
                    }
                    break;
                }
                default:
                {
                    reader.skipValue();
                    break;
                }
            }
        }
        reader.endObject();

        return new JsonPairingInfo(animation, description);
    }

    private static Map<String, String> parsePairingText(@NonNull final JsonReader reader) throws IOException
    {
        final Map<String, String> pairingText = new ArrayMap<>();

        reader.beginObject();
        while (reader.hasNext())
        {
            pairingText.put(reader.nextName(), reader.nextString());
        }
        reader.endObject();

        return pairingText;
    }
}
