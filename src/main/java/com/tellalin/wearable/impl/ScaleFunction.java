/*
 * Maps one raw 16-bit sample field to a scaled double value.
 */
package com.tellalin.wearable.impl;

interface ScaleFunction {
  double scale(short uint16);
}
