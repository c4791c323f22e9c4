/*
 * Maps a raw 16-bit sample to its unsigned value without scaling.
 */
package com.tellalin.wearable.impl;

class IdentityScaleFunction implements ScaleFunction
{
    @Override
    public double scale(short val)
    {
        // For example, short -1 (0xFFFF) gives 65535.0.
        return val & 0xFFFF;
    }
}
