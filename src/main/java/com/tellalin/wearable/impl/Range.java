/*
 * An immutable closed interval over any comparable type. The constructor rejects a lower bound
 * above the upper one, equality and hashing use both bounds, and the text form is "[lower,
 * upper]".
 */
package com.tellalin.wearable.impl;

import androidx.annotation.NonNull;

import java.util.Objects;

@SuppressWarnings("WeakerAccess")
public class Range<T extends Comparable<? super T>> {
  @NonNull private final T mLower;
  @NonNull private final T mUpper;

  public Range(@NonNull T lower, @NonNull T upper) {
    // Only a strictly greater lower bound is rejected, so a single-point range such as Range(3, 3)
    // is allowed.
    if (lower.compareTo(upper) > 0) {
      throw new IllegalArgumentException("lower must be less than or equal to upper");
    }

    mLower = lower;
    mUpper = upper;
  }

  public T lower() {
    return mLower;
  }

  public T upper() {
    return mUpper;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // Comparing classes means an instance of a subclass never equals a plain Range.
    if (o == null || getClass() != o.getClass()) return false;
    Range<?> range = (Range<?>) o;
    // Bounds are compared with equals, not compareTo, so bounds that compare as equal but are not
    // equal objects give unequal ranges.
    return mLower.equals(range.mLower) && mUpper.equals(range.mUpper);
  }

  @Override
  public int hashCode() {
    return Objects.hash(mLower, mUpper);
  }

  @NonNull
  @Override
  public String toString() {
    // Range(1, 5) prints as "[1, 5]".
    return String.format("[%s, %s]", mLower, mUpper);
  }
}
