/*
 * Carries the current generation passed to DeviceException.firmwareUpdateRequired along with the
 * FIRMWARE_UPDATE_REQUIRED code, and returns it through generatation().
 */
package com.tellalin.blecore;

/**
 * Specialization of {@link DeviceException} for firmware updates.
 */
public class FirmwareUpdateRequiredException extends DeviceException {

    private final int mGeneration;

    protected FirmwareUpdateRequiredException(int currentGeneration) {
        super(FIRMWARE_UPDATE_REQUIRED);
        mGeneration = currentGeneration;
    }

    public int generatation() {
        return mGeneration;
    }

}
