/*
 * Static helpers that turn capability bitmasks into enum sets. Each set bit maps to one sample
 * period or gesture type, and bits with no mapping are ignored.
 */
package com.tellalin.wearable.impl;

import com.tellalin.wearable.services.wearablesensor.GestureType;
import com.tellalin.wearable.services.wearablesensor.SamplePeriod;

import java.util.EnumSet;
import java.util.Set;

final class Util {
  private Util() {
  }

  /**
   * Bit 0 is the slowest period; for example 0b00101 gives {_320_MS, _80_MS}, and 0 gives an empty
   * set.
   */
  static Set<SamplePeriod> parseSamplePeriod(short field) {
    Set<SamplePeriod> sps = EnumSet.noneOf(SamplePeriod.class);
    if (bit(field, 0)) sps.add(SamplePeriod._320_MS);
    if (bit(field, 1)) sps.add(SamplePeriod._160_MS);
    if (bit(field, 2)) sps.add(SamplePeriod._80_MS);
    if (bit(field, 3)) sps.add(SamplePeriod._40_MS);
    if (bit(field, 4)) sps.add(SamplePeriod._20_MS);
    return sps;
  }

  static Set<GestureType> parseGestureType(int field) {
    Set<GestureType> types = EnumSet.noneOf(GestureType.class);
    if (bit(field, 0)) types.add(GestureType.SINGLE_TAP);
    if (bit(field, 1)) types.add(GestureType.DOUBLE_TAP);
    if (bit(field, 2)) types.add(GestureType.HEAD_NOD);
    if (bit(field, 3)) types.add(GestureType.HEAD_SHAKE);
    if (bit(field, 4)) types.add(GestureType.TOUCH_AND_HOLD);
    // Bits 5 to 15 are skipped; for example 0x10001 gives SINGLE_TAP and INPUT.
    if (bit(field, 16)) types.add(GestureType.INPUT);
    if (bit(field, 17)) types.add(GestureType.AFFIRMATIVE);
    if (bit(field, 18)) types.add(GestureType.NEGATIVE);
    return types;
  }

  private static boolean bit(int field, int position) {
    // The short argument is sign-extended when widened to int, but only bits 0 to 4 are read for
    // it, so this has no effect on the result.
    return ((field >> position) & 1) == 1;
  }
}
