/*
 * Product record: a numeric id, pairing info that may be null, and a firmware update list marked
 * non-null.
 */
package com.tellalin.wearable.firmwareupgrade;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

interface ProductMetadata
{
    int productId();

    @Nullable
    PairingInfo pairingInfo();

    @NonNull
    List<FirmwareUpdate> firmwareUpdates();
}
