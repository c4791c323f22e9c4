/*
 * Pairs a key byte array with its signature; both accessors return the stored arrays themselves,
 * not copies, so a change made through one is seen by every holder.
 */
package com.tellalin.wearable.services.bmap;

import androidx.annotation.NonNull;

/** Immutable class that wraps Product Irk and signature information */
public class ProductIrk {
    @NonNull private final byte[] mBytes;
    @NonNull private final byte[] mSignature;

    public ProductIrk(@NonNull byte[] bytes, @NonNull byte[] signature) {
        mBytes = bytes;
        mSignature = signature;
    }

    @NonNull
    public byte[] bytes() {
        return mBytes;
    }

    @NonNull
    public byte[] signature() {
        return mSignature;
    }
}
