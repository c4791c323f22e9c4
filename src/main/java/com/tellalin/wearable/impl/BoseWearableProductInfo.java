/*
 * Stores a product id and variant as unsigned ints and maps known id and variant pairs, taken from
 * ProductInfo's constants, to display names, with "Unknown" otherwise. Equality holds against any
 * ProductInfo with the same id and variant.
 */
package com.tellalin.wearable.impl;

import androidx.annotation.NonNull;

import com.tellalin.wearable.services.wearablesensor.ProductInfo;

import java.util.Objects;

/**
 * Product id and variant from the wearable device information, read unsigned.
 */
class BoseWearableProductInfo implements ProductInfo {
    private final int mId;
    private final int mVariant;

    BoseWearableProductInfo(short productId, byte variant) {
        // Masks give unsigned values: a short of -1 becomes 65535 and a variant byte of 0x80
        // becomes 128, not -128.
        mId = productId & 0xFFFF;
        mVariant = variant & 0xFF;
    }

    @Override
    public int id() {
        return mId;
    }

    @NonNull
    @Override
    public String idName() {
        switch (mId) {
            case PRODUCT_DIREWOLF:
                return "Direwolf";
            case PRODUCT_GOODYEAR:
                return "Goodyear";
            case PRODUCT_BOSE_FRAMES:
                return "Bose Frames";
            default:
                return "Unknown";
        }
    }

    @Override
    public int variant() {
        return mVariant;
    }

    @Override
    public String variantName() {
        // A variant name is chosen only together with its product id, so the same variant number
        // under another product reads "Unknown".
        if (mId == PRODUCT_DIREWOLF && mVariant == DIREWOLF_BLACK) {
            return "Black";
        } else if (mId == PRODUCT_DIREWOLF && mVariant == DIREWOLF_SILVER) {
            return "Silver";
        } else if (mId == PRODUCT_BOSE_FRAMES && mVariant == BOSE_FRAMES_ALTO) {
            return "Alto";
        } else if (mId == PRODUCT_BOSE_FRAMES && mVariant == BOSE_FRAMES_RONDO) {
            return "Rondo";
        }
        return "Unknown";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Accepts any ProductInfo implementation and compares only id and variant.
        if (!(o instanceof ProductInfo)) return false;
        ProductInfo that = (ProductInfo) o;
        return mId == that.id() && mVariant == that.variant();
    }

    @Override
    public int hashCode() {
        return Objects.hash(mId, mVariant);
    }

    @Override
    public String toString() {
        // An unknown id with an unknown variant prints "Unknown Unknown".
        return idName() + " " + variantName();
    }
}
