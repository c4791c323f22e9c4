/*
 * Supplies the scale function for each sensor type and the byte length of one sample for a raw
 * type code.
 */
package com.tellalin.wearable.impl;

import androidx.annotation.NonNull;

import com.tellalin.wearable.services.wearablesensor.SensorType;

interface SensorMetadata {
  ScaleFunction scaleFunction(@NonNull SensorType sensorType);

  byte sampleLength(byte sensorType);
}
