package com.tellalin.blecore;

/**
 * Enumeration defining specific Bluetooth Bonding States that communicate device operation
 */
public enum BondingState {
    /**
     * Constant order fixes ordinal(), so reordering changes those values.
     */
    REQUIRED,

    ENABLED,

    PAIRED,
}
