package com.tellalin.wearable.impl.bmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tellalin.wearable.services.bmap.AnrInformation;
import com.tellalin.wearable.services.bmap.CncValue;
import com.tellalin.wearable.wearabledevice.DeviceProperties;

/**
 * Represents immutable properties of a wearable device.
 */
public class BmapDeviceProperties implements DeviceProperties {

    private final String mProtocolVersion;
    private final String mGuid;
    private final String mProductName;
    private final CncValue mCnc;
    private final AnrInformation mAnr;
    private final int mBatteryLevel;
    private final boolean mAuthSupported;

    /**
     * Copies the builder's values, so later changes to the builder do not affect this object.
     */
    BmapDeviceProperties(@NonNull Builder builder) {
        mProtocolVersion = builder.mProtocolVersion;
        mGuid = builder.mGuid;
        mProductName = builder.mProductName;
        mCnc = builder.mCnc;
        mAnr = builder.mAnrInfo;
        mBatteryLevel = builder.mBatteryLevel;
        mAuthSupported = builder.mAuthSupported;
    }

    @Override
    public String protocolVersion() {
        return mProtocolVersion;
    }

    @Override
    public String guid() {
        return mGuid;
    }

    @Override
    public String productName() {
        return mProductName;
    }

    @Override
    public CncValue cnc() {
        return mCnc;
    }

    @Override
    public AnrInformation anr() {
        return mAnr;
    }

    @Override
    public int batteryLevel() {
        return mBatteryLevel;
    }

    @Override
    public boolean authenticationSupported() {
        return mAuthSupported;
    }

    /**
     * Builder for immutable {@link DeviceProperties}.
     */
    public static class Builder {

        private String mProtocolVersion;
        private String mGuid;
        private String mProductName;
        /**
         * Defaults to CncValue.EMPTY while the ANR info and strings stay null until set.
         */
        private CncValue mCnc = CncValue.EMPTY;
        private AnrInformation mAnrInfo;
        private int mBatteryLevel;
        private boolean mAuthSupported;

        /**
         * Construct a Builder.
         */
        public Builder() {
        }

        /**
         * Construct a Builder with the properties from an existing properties object.
         * This is useful for "copy and update" when the properties object changes in an
         * update, but only portions of the properties are updated.
         *
         * @param properties Previous property object used for the "copy"
         */
        public Builder(DeviceProperties properties) {
            // Copies every field, so an update that sets only some of them keeps the rest from the
            // previous properties.
            mProtocolVersion = properties.protocolVersion();
            mGuid = properties.guid();
            mProductName = properties.productName();
            mCnc = properties.cnc();
            mAnrInfo = properties.anr();
            mBatteryLevel = properties.batteryLevel();
            mAuthSupported = properties.authenticationSupported();
        }

        /**
         * Build an immutable {@link DeviceProperties}.
         *
         * @return Immutable properties.
         */
        public DeviceProperties build() {
            return new BmapDeviceProperties(this);
        }

        /**
         * Set BMAP protocol version.
         *
         * @param protocolVersion BMAP protocol version.
         * @return Builder.
         */
        public Builder protocolVersion(String protocolVersion) {
            mProtocolVersion = protocolVersion;
            return this;
        }

        /**
         * Set GUID.
         *
         * @param guid Globally Unique Identifier.
         * @return Builder.
         */
        public Builder guid(String guid) {
            mGuid = guid;
            return this;
        }

        /**
         * Set product name.
         *
         * @param productName Product name.
         * @return Builder.
         */
        public Builder productName(String productName) {
            mProductName = productName;
            return this;
        }

        /**
         * Get CnC.
         *
         * @return Current CnC value.
         */
        @Nullable
        public CncValue cnc() {
            return mCnc;
        }

        /**
         * Set CnC.
         *
         * @param cnc CnC value object containing available modes and current.
         * @return Builder.
         */
        public Builder cnc(CncValue cnc) {
            mCnc = cnc;
            return this;
        }

        /**
         * Set ANR.
         *
         * @param anrInfo ANR information.
         * @return Builder.
         */
        public Builder anr(AnrInformation anrInfo) {
            mAnrInfo = anrInfo;
            return this;
        }

        /**
         * Set battery level.
         *
         * @param batteryLevel Battery level.
         * @return Builder.
         */
        public Builder batteryLevel(int batteryLevel) {
            mBatteryLevel = batteryLevel;
            return this;
        }

        /**
         * Set is authentication supported flag.
         *
         * @param authenticationSupported True if this device supports authentication.
         * @return Builder.
         */
        public Builder authenticationSupported(boolean authenticationSupported) {
            mAuthSupported = authenticationSupported;
            return this;
        }
    }
}
