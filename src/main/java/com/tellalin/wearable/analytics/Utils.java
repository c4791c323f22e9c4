/*
 * Static helpers for the analytics code. Some keep state in the default shared preferences: the
 * last saved version name and code, compared by isUpgrade and written by saveCurrentVersion, and a
 * generated user id, created by getUserId and checked by isFirstRun. Others format dates, cast
 * system services, pick the SDK name by class presence and mask part of a string.
 */
package com.tellalin.wearable.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.annotation.NonNull;

import java.util.Date;
import java.util.UUID;

final class Utils
{

    /**
     * Keys in the app's default shared preferences, a file the whole app shares, so these names
     * must not clash there.
     */
    private static final String PREFS_VERSION = "BOSEAR_VERSION";
    private static final String PREFS_BUILD = "BOSEAR_BUILD";
    private static final String PREFS_USER_ID = "BOSEAR_USER_ID";

    private Utils()
    {
    }

    /**
     * Joins name and code with a dash, e.g. 2.1 and 37 give 2.1-37; isUpgrade compares tokens
     * built this way on both sides.
     */
    private static String createVersionToken(String name, String code)
    {
        return name + "-" + code;
    }

    static String getLastVersion(@NonNull Context context)
    {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(PREFS_VERSION, "");
    }

    static String getLastBuild(@NonNull Context context)
    {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(PREFS_BUILD, "");
    }

    private static String lastVersionToken(@NonNull Context context)
    {
        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        final String version = sharedPref.getString(PREFS_VERSION, "");
        final String build = sharedPref.getString(PREFS_BUILD, "");

        return createVersionToken(version, build);
    }

    /**
     * Any difference from the saved token counts as an upgrade, including nothing saved yet, since
     * a real token always ends in a code; failing to find its own package also returns true. It
     * stores nothing itself; saveCurrentVersion does that.
     */
    static boolean isUpgrade(@NonNull Context context)
    {
        try
        {
            final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

            final String currentToken = createVersionToken(packageInfo.versionName,
                    Integer.toString(packageInfo.versionCode));

            return !currentToken.equals(lastVersionToken(context));
        }
        catch (PackageManager.NameNotFoundException error)
        {
            return true;
        }
    }

    static void saveCurrentVersion(@NonNull Context context)
    {
        try
        {
            final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

            // apply updates the in-memory preferences at once and writes to disk in the
            // background.
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                             .putString(PREFS_VERSION, packageInfo.versionName)
                             .putString(PREFS_BUILD, Integer.toString(packageInfo.versionCode))
                             .apply();
        }
        catch (PackageManager.NameNotFoundException error)
        {
            Log.e(Analytics.TAG, "Package not found");
        }
    }

    /**
     * True until getUserId has stored an id; this only reads and never creates one.
     */
    static boolean isFirstRun(@NonNull Context context)
    {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(PREFS_USER_ID, null) == null;
    }

    static String getUserId(@NonNull Context context)
    {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        String userId = preferences.getString(PREFS_USER_ID, null);

        if (userId != null)
        {
            return userId;
        }

        // A random UUID is made once and saved, so later calls return the same id until the app's
        // preferences are cleared.
        final UUID newUserId = UUID.randomUUID();

        preferences.edit().putString(PREFS_USER_ID, newUserId.toString()).apply();

        return newUserId.toString();
    }

    static String toISO8601String(Date date)
    {
        return DateUtils.format(date);
    }

    @SuppressWarnings("unchecked")
    static <T> T getSystemService(Context context, String key)
    {
        // The cast is unchecked: a wrong T shows up as a ClassCastException where the caller uses
        // the result.
        return (T) context.getSystemService(key);
    }

    static String sdkName()
    {
        try
        {
            // Whether this class can be loaded alone picks the first label; otherwise the native
            // one is returned.
            Class.forName("unity.bose.com.wearableplugin.WearablePlugin");
            return "unity";
        }
        catch (ClassNotFoundException e)
        {
            return "native";
        }
    }

    /**
     * Replaces the characters from startIndex up to endIndex, exclusive, with maskChar, after
     * clamping both indices to the string: ("123456789", 2, 5, '*') gives "12***6789", and an
     * endIndex of 20 masks to the end. Null or empty input gives an empty string; a start at or
     * past the end returns the input unchanged.
     */
    static String maskString(String originalString, int startIndex, int endIndex, char maskChar)
    {


        if((originalString == null) || originalString.equals(""))
        {
            return "";
        }

        if (startIndex < 0 ) startIndex = 0;
        if (endIndex > originalString.length()) endIndex = originalString.length();

        if(startIndex > endIndex)
        {
            return originalString;
        }

        int maskingLength = endIndex - startIndex;
        if (maskingLength <= 0)
            return originalString;


        StringBuilder sb = new StringBuilder(maskingLength);
        for(int i = 0; i < maskingLength; i++)
        {
            sb.append(maskChar);
        }

        return originalString.substring(0, startIndex) + sb.toString() + originalString.substring(startIndex + maskingLength);
    }

}
