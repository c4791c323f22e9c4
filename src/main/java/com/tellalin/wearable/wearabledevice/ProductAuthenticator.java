/*
 * The void request methods return no result, so outcomes can only reach registered
 * ProductAuthenticatorListeners, whose three callbacks mirror the three requests by name.
 */
package com.tellalin.wearable.wearabledevice;

import androidx.annotation.NonNull;

public interface ProductAuthenticator {

    void addProductAuthenticatorListener(@NonNull ProductAuthenticatorListener listener);


    boolean removeProductAuthenticatorListener(@NonNull ProductAuthenticatorListener listener);

    void rotatingPublicKey(@NonNull String guid, @NonNull String seed, @NonNull String key);

    void ecdhePublicKey(@NonNull String guid, @NonNull String seed);

    void challenge(@NonNull String guid, @NonNull String seed);
}
