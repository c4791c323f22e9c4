/*
 * Holds one set of Device Information values. A Builder collects each value through chained
 * setters, and build() passes that Builder to the constructor, which reads every value once into a
 * final field. Later Builder calls therefore don't change an object that is already built. Any
 * value may be null, which here means the Builder never received it or was given null.
 */
package com.tellalin.blecore.deviceinformation;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

class DeviceInformationImpl implements DeviceInformation {

    /**
     * The byte arrays are kept as the same references the Builder held and are returned as-is by
     * the accessors, so a change to one of those arrays is seen through this object too.
     */
    @Nullable private final byte[] mSystemId;
    @Nullable private final String mModelNumber;
    @Nullable private final String mSerialNumber;
    @Nullable private final String mFirmwareRevision;
    @Nullable private final String mHardwareRevision;
    @Nullable private final String mSoftwareRevision;
    @Nullable private final String mManufacturerName;
    @Nullable private final byte[] mRegulatoryCertifications;
    @Nullable private final byte[] mPnpId;

    /**
     * Reads each value through the Builder's getters. A Builder can be built more than once, and
     * each result keeps the values the Builder had at that moment.
     */
    DeviceInformationImpl(@NonNull Builder builder) {
        mSystemId = builder.systemId();
        mModelNumber = builder.modelNumber();
        mSerialNumber = builder.serialNumber();
        mFirmwareRevision = builder.firmwareRevision();
        mHardwareRevision = builder.hardwareRevision();
        mSoftwareRevision = builder.softwareRevision();
        mManufacturerName = builder.manufacturerName();
        mRegulatoryCertifications = builder.regulatoryCertifications();
        mPnpId = builder.pnpId();
    }

    @Override
    @Nullable
    public byte[] systemId() {
        return mSystemId;
    }

    @Override
    @Nullable
    public String modelNumber() {
        return mModelNumber;
    }

    @Override
    @Nullable
    public String serialNumber() {
        return mSerialNumber;
    }

    @Override
    @Nullable
    public String firmwareRevision() {
        return mFirmwareRevision;
    }

    @Override
    @Nullable
    public String hardwareRevision() {
        return mHardwareRevision;
    }

    @Override
    @Nullable
    public String softwareRevision() {
        return mSoftwareRevision;
    }

    @Override
    @Nullable
    public String manufacturerName() {
        return mManufacturerName;
    }

    @Override
    @Nullable
    public byte[] regulatoryCertifications() {
        return mRegulatoryCertifications;
    }

    @Override
    @Nullable
    public byte[] pnpId() {
        return mPnpId;
    }

    /**
     * Mutable collector with one setter and one getter per field. Setters return this so calls
     * chain, e.g. new Builder().modelNumber(m).pnpId(p).build(), and every field left unset stays
     * null.
     */
    static class Builder {

        private byte[] mSystemId;
        private String mModelNumber;
        private String mSerialNumber;
        private String mFirmwareRevision;
        private String mHardwareRevision;
        private String mSoftwareRevision;
        private String mManufacturerName;
        private byte[] mRegulatoryCertifications;
        private byte[] mPnpId;

        /**
         * Setting a field twice keeps only the last value, and passing null clears it.
         */
        Builder systemId(@Nullable byte[] systemId) {
            mSystemId = systemId;
            return this;
        }

        @Nullable
        byte[] systemId() {
            return mSystemId;
        }

        Builder modelNumber(@Nullable String modelNumber) {
            mModelNumber = modelNumber;
            return this;
        }

        @Nullable
        String modelNumber() {
            return mModelNumber;
        }

        Builder serialNumber(@Nullable String serialNumber) {
            mSerialNumber = serialNumber;
            return this;
        }

        @Nullable
        String serialNumber() {
            return mSerialNumber;
        }

        Builder firmwareRevision(@Nullable String firmwareRevision) {
            mFirmwareRevision = firmwareRevision;
            return this;
        }

        @Nullable String firmwareRevision() {
            return mFirmwareRevision;
        }

        Builder hardwareRevision(@Nullable String hardwareRevision) {
            mHardwareRevision = hardwareRevision;
            return this;
        }

        @Nullable
        String hardwareRevision() {
            return mHardwareRevision;
        }

        Builder softwareRevision(@Nullable String softwareRevision) {
            mSoftwareRevision = softwareRevision;
            return this;
        }

        @Nullable
        String softwareRevision() {
            return mSoftwareRevision;
        }

        Builder manufacturerName(@Nullable String manufacturerName) {
            mManufacturerName = manufacturerName;
            return this;
        }

        @Nullable
        String manufacturerName() {
            return mManufacturerName;
        }

        Builder regulatoryCertifications(@Nullable byte[] regulatoryCertificationDataList) {
            mRegulatoryCertifications = regulatoryCertificationDataList;
            return this;
        }

        @Nullable
        byte[] regulatoryCertifications() {
            return mRegulatoryCertifications;
        }

        Builder pnpId(@Nullable byte[] pnpId) {
            mPnpId = pnpId;
            return this;
        }

        @Nullable
        byte[] pnpId() {
            return mPnpId;
        }

        /**
         * The return type is the interface, so callers outside this package see only
         * DeviceInformation, never the Builder or this class.
         */
        DeviceInformation build() {
            return new DeviceInformationImpl(this);
        }
    }
}
