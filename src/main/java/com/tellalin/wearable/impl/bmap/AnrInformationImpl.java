/*
 * Holds one device's ANR state. The deployed mode byte is parsed once, and the supported modes are
 * kept as a bit set in which bit i means mode i is available. supported() turns that bit set back
 * into modes on each call.
 */
package com.tellalin.wearable.impl.bmap;

import androidx.annotation.NonNull;

import com.tellalin.wearable.services.bmap.AnrInformation;
import com.tellalin.wearable.services.bmap.AnrMode;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

/**
 * This class holds all information about ANR on a single device.
 */
class AnrInformationImpl implements AnrInformation {

    private final AnrMode mCurrent;
    private final BitSet mAvailable;

    AnrInformationImpl(@NonNull byte deployed, @NonNull byte[] available) {
        mCurrent = AnrMode.parse(deployed);
        // BitSetUtil reads the last array byte as bits 0 to 7, least significant bit first, so
        // {0x00, 0x05} sets bits 0 and 2.
        mAvailable = BitSetUtil.fromByteArray(available);
    }

    @NonNull
    @Override
    public AnrMode current() {
        return mCurrent;
    }

    @NonNull
    @Override
    public List<AnrMode> supported() {
        List<AnrMode> supported = new ArrayList<>(mAvailable.length());
        // length() is one past the highest set bit, so with bits 0 and 2 set the loop runs i =
        // 0..2 and adds parse(0) and parse(2).
        for (byte i = 0; i < mAvailable.length(); i++) {
            if (mAvailable.get(i)) {
                supported.add(AnrMode.parse(i));
            }
        }

        return supported;
    }

    @NonNull
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("ANR ");
        sb.append(mCurrent.toString());
        sb.append(" (available: ");

        List<AnrMode> supported = supported();
        for (int i = 0; i < supported.size(); i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(supported.get(i).toString());
        }

        sb.append(')');
        return sb.toString();
    }
}
