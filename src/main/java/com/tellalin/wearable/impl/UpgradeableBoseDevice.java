/*
 * Stands for an advertising device that cannot be used until its firmware is updated.
 * IDENTIFICATION accepts an advertisement that carries the required service UUID, lacks the sensor
 * service's identifier, and has manufacturer data under one of two fixed codes. The constructor
 * turns that data into a generation number, 1 or 2, and init always fails with a
 * firmware-update-required exception that carries it. Bonding reports no states, and readiness for
 * bonding always fails.
 */
package com.tellalin.wearable.impl;

import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tellalin.blecore.BondingState;
import com.tellalin.blecore.Device;
import com.tellalin.blecore.DeviceException;
import com.tellalin.blecore.DeviceIdentification;
import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.Set;
import java.util.UUID;

@SuppressWarnings("unused")
class UpgradeableBoseDevice implements Device {
  private static final Set<UUID> REQUIRED_UUIDS =
      Collections.singleton(com.tellalin.blecore.util.Util.btUuid("FEBE"));

  /**
   * Excluding the sensor service's identifier keeps devices that already advertise that service
   * from matching here.
   */
  private static final Set<UUID> FORBIDDEN_UUIDS =
      Collections.singleton(BoseWearableSensorService.IDENTIFICATION.identifier());

  static final DeviceIdentification IDENTIFICATION = new DeviceIdentification() {
    @NonNull
    @Override
    public Set<UUID> requiredAdvertisedServiceUuids() {
      return REQUIRED_UUIDS;
    }

    @NonNull
    @Override
    public Set<UUID> forbiddenAdvertisedServiceUuids() {
      return FORBIDDEN_UUIDS;
    }

    @NonNull
    @Override
    public Set<UUID> requiredServiceUuids() {
      // Empty, so no services are needed after connecting.
      return Collections.emptySet();
    }

    @Override
    public boolean advertisementFilter(@Nullable SparseArray<byte[]> manufacturerData) {
      // Null manufacturer data never matches; otherwise an entry under either code is enough.
      return manufacturerData != null && (isCeline(manufacturerData) || isGoodYear(manufacturerData));
    }
  };

  /**
   * order() is applied after the two puts, but getShort(0) is an absolute read, so the first byte
   * becomes the low byte: 1 + 22 × 256 = 5633.
   */
  private static final int CELINE_CODE = ByteBuffer.allocate(2).put((byte) 1).put((byte) 22).order(ByteOrder.LITTLE_ENDIAN).getShort(0);
  /**
   * Same layout: 3 + 15 × 256 = 3843.
   */
  private static final int GOODYEAR_CODE = ByteBuffer.allocate(2).put((byte) 3).put((byte) 15).order(ByteOrder.LITTLE_ENDIAN).getShort(0);

  private static boolean isCeline(@NonNull SparseArray<byte[]> manufacturerData) {
    // True only when the entry stored under that code holds non-null data.
    return manufacturerData.size() > 0 && manufacturerData.get(CELINE_CODE) != null;
  }

  private static boolean isGoodYear(@NonNull SparseArray<byte[]> manufacturerData) {
    return manufacturerData.size() > 0 && manufacturerData.get(GOODYEAR_CODE) != null;
  }

  private final int mGeneration;

  /**
   * If the data holds both codes, the first check wins and the generation is 1.
   */
  UpgradeableBoseDevice(@Nullable SparseArray<byte[]> advertisedManufacturerData) {
    if (advertisedManufacturerData == null) {
      // if null throw here so that this needs to have been a very stray call
      throw new IllegalArgumentException();
    } else if (isCeline(advertisedManufacturerData)) {
      mGeneration = 1;
    } else if (isGoodYear(advertisedManufacturerData)) {
      mGeneration = 2;
    } else {
      // if not matching then throw here so that this needs to have been a very stray call
      throw new IllegalArgumentException();
    }
  }

  @Override
  public Task<Device> init(@NonNull CancellationToken cancellationToken) {
    // Returns a task that has already failed, so the device is never brought up.
    return Tasks.forException(DeviceException.firmwareUpdateRequired(mGeneration));
  }

  @Override
  public Task<Device> stop(@NonNull CancellationToken cancellationToken) {
    // TODO: check to see if this needs to be implemented
    return Tasks.forResult(null);
  }

  @Override
  public Task<Set<BondingState>> bondingState(@NonNull CancellationToken cancellationToken) {
    // We do not (yet?) need to bond with upgradeable devices
    return Tasks.forResult(Collections.emptySet());
  }

  @Override
  public Task<Void> bondingModeReady(@NonNull CancellationToken cancellationToken) {
    // Returns a task that has already failed with a bonding error.
    return Tasks.forException(DeviceException.bondingFailed());
  }
}
