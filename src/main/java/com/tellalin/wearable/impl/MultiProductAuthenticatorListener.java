/*
 * Forwards each product-authentication callback to every listener registered through the inherited
 * MultiListener methods, so one object can serve a single-listener API. Every child receives the
 * same Result object, in the order the children were added.
 */
package com.tellalin.wearable.impl;

import androidx.annotation.NonNull;

import com.tellalin.wearable.Result;
import com.tellalin.wearable.services.bmap.CloudChallenge;
import com.tellalin.wearable.wearabledevice.ProductAuthenticatorListener;

class MultiProductAuthenticatorListener extends MultiListener<ProductAuthenticatorListener>
        implements ProductAuthenticatorListener
{
    // region: ProductAuthenticatorListener Methods

    @Override
    public void onRotatingPublicKey(@NonNull Result<Void> keyExchangeResult)
    {
        // Iterating the copy-on-write list means a child added or removed during a callback does
        // not change the current pass.
        for (ProductAuthenticatorListener listener : mChildren)
        {
            listener.onRotatingPublicKey(keyExchangeResult);
        }
    }

    @Override
    public void onChallenge(@NonNull Result<CloudChallenge> cloudChallengeResult)
    {
        for (ProductAuthenticatorListener listener : mChildren)
        {
            listener.onChallenge(cloudChallengeResult);
        }
    }

    @Override
    public void onEcdhePublicKey(@NonNull Result<Void> exchangeResult)
    {
        for (ProductAuthenticatorListener listener : mChildren)
        {
            listener.onEcdhePublicKey(exchangeResult);
        }
    }

    // endregion
}
