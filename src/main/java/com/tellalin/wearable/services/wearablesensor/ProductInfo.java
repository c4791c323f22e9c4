package com.tellalin.wearable.services.wearablesensor;

import androidx.annotation.NonNull;

/**
 * Product information: product id and variant, with their names.
 */
public interface ProductInfo {

    /**
     * Product ids are compared against the id reported by the device; variant constants only mean
     * something alongside their product id.
     */
    int PRODUCT_DIREWOLF = 0x4020;
    int DIREWOLF_BLACK = 1;
    int DIREWOLF_SILVER = 2;

    /**
     * No variant constants are defined for this product.
     */
    int PRODUCT_GOODYEAR = 0x4024;

    int PRODUCT_BOSE_FRAMES = 0x402c;
    int BOSE_FRAMES_ALTO = 1;
    int BOSE_FRAMES_RONDO = 2;

    int id();

    /**
     * Returns the name of the product id.
     */
    @NonNull
    String idName();

    int variant();

    /**
     * Returns the name of the product variant.
     */
    String variantName();
}
