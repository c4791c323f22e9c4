/*
 * Receives ProductAuthenticator outcomes as Result objects; only the challenge callback carries a
 * payload, a CloudChallenge, while the other two use Result<Void>.
 */
package com.tellalin.wearable.wearabledevice;

import androidx.annotation.NonNull;

import com.tellalin.wearable.Result;
import com.tellalin.wearable.services.bmap.CloudChallenge;

public interface ProductAuthenticatorListener {

    void onRotatingPublicKey(@NonNull Result<Void> result);

    void onEcdhePublicKey(@NonNull Result<Void> result);

    void onChallenge(@NonNull Result<CloudChallenge> result);
}
