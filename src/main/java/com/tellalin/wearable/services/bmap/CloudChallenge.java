/*
 * Holds the four string fields of a cloud challenge response, set once in the constructor and
 * returned unchanged by the accessors.
 */
package com.tellalin.wearable.services.bmap;

import androidx.annotation.NonNull;

/**
 * Immutable class that wraps Cloud Challenge information
 */

public class CloudChallenge {
    @NonNull private final String mGuid;
    @NonNull private final String mTimestamp;
    @NonNull private final String mEcdhe;
    @NonNull private final String mSignature;

    /**
     * Stores the arguments as given; nothing checks their contents, so the non-null annotations
     * are the only constraint on callers.
     */
    public CloudChallenge(
            @NonNull String guid,
            @NonNull String timestamp,
            @NonNull String ecdhe,
            @NonNull String signature) {
        mGuid = guid;
        mTimestamp = timestamp;
        mEcdhe = ecdhe;
        mSignature = signature;
    }

    @NonNull
    public String guid() {
        return mGuid;
    }

    @NonNull
    public String timestamp() {
        return mTimestamp;
    }

    @NonNull
    public String ecdhe() {
        return mEcdhe;
    }

    @NonNull
    public String signature() {
        return mSignature;
    }
}
