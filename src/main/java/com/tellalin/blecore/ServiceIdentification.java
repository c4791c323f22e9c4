/*
 * Describes a service to look for: its UUID plus the characteristic UUIDs it must and may offer.
 */
package com.tellalin.blecore;

import androidx.annotation.NonNull;

import java.util.Set;
import java.util.UUID;

public interface ServiceIdentification {
    @NonNull UUID identifier();
    @NonNull Set<UUID> requiredCharacteristics();
    @NonNull Set<UUID> optionalCharacteristics();
}
