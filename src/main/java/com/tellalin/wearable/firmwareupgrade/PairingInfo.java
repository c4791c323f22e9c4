/*
 * Read-only view of a product's pairing animation location and description text.
 */
package com.tellalin.wearable.firmwareupgrade;

import android.net.Uri;

public interface PairingInfo
{
    Uri animation();

    String description();
}
