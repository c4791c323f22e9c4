/*
 * Describes the app, device, OS, screen, locale, timezone and user agent for the context part of
 * an upload batch. Package details and display metrics are read once in the constructor, while
 * locale, timezone and the http.agent property are read on each writeTo call. writeTo writes into
 * an object the caller has already begun and then closes it, so callers call beginObject first and
 * must not end that object themselves.
 */
package com.tellalin.wearable.analytics;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.JsonWriter;
import android.view.Display;
import android.view.WindowManager;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.util.Locale;
import java.util.TimeZone;

class MessageContext implements AnalyticsEvent {

    private int mVersionCode;
    private String mVersionName;
    private String mAppName;
    private String mNamespace;
    private final float mScreenDensity;
    private final float mScreenHeight;
    private final float mScreenWidth;

    MessageContext(@NonNull Context context) {

        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo info = packageManager.getPackageInfo(context.getPackageName(), 0);

            mVersionCode = info.versionCode;
            mVersionName = info.versionName;
            mAppName = info.applicationInfo.loadLabel(packageManager).toString();
            mNamespace = info.packageName;
        } catch (PackageManager.NameNotFoundException e) {
            mVersionCode = 0;
            mVersionName = "";
            mAppName = "";
            mNamespace = "";
        }

        // heightPixels and widthPixels are pixel counts and density is the display scale factor;
        // all three are stored as floats.
        WindowManager wm = Utils.getSystemService(context, Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        mScreenDensity = metrics.density;
        mScreenHeight = metrics.heightPixels;
        mScreenWidth = metrics.widthPixels;
    }

    @Override
    public final void writeTo(@NonNull JsonWriter writer) throws IOException {
        writer.name("app");
        writeApp(writer);
        writer.name("device");
        writeDevice(writer);
        // Joins language and country with a hyphen: "en" and "US" give "en-US", and a locale with
        // no country gives "en-".
        writer.name("locale").value(Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry());
        writer.name("os");
        writeOs(writer);
        writer.name("screen");
        writeScreen(writer);
        writer.name("timezone").value(TimeZone.getDefault().getID());
        writer.name("userAgent").value(System.getProperty("http.agent"));
        // Closes the context object the caller opened before calling writeTo.
        writer.endObject();
    }

    private void writeApp(@NonNull JsonWriter writer) throws IOException {

        // The build is written as a JSON number; version, name and namespace as strings.
        writer.beginObject()
                .name("build").value(mVersionCode)
                .name("version").value(mVersionName)
                .name("name").value(mAppName)
                .name("namespace").value(mNamespace)
                .endObject();
    }

    private void writeDevice(@NonNull JsonWriter writer) throws IOException {

        writer.beginObject()
                .name("manufacturer").value(Build.MANUFACTURER)
                .name("model").value(Build.MODEL)
                .name("type").value("android")
                .endObject();
    }

    private void writeScreen(@NonNull JsonWriter writer) throws IOException {
        writer.beginObject()
                .name("density").value(mScreenDensity)
                .name("height").value(mScreenHeight)
                .name("width").value(mScreenWidth)
                .endObject();
    }

    private void writeOs(@NonNull JsonWriter writer) throws IOException {
        // RELEASE is guarded against null so the version is always written as a string.
        String release = (Build.VERSION.RELEASE != null) ? Build.VERSION.RELEASE : "";
        writer.beginObject()
                .name("name").value("Android")
                .name("version").value(release)
                .endObject();
    }
}
