/*
 * A FocusService with fixed answers. The mode and support flag are set once at construction, focus
 * is always reported as held, and focus requests, listener registration and refresh do nothing, so
 * no listener is ever called.
 */
package com.tellalin.wearable.impl;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tellalin.wearable.focus.FocusMode;
import com.tellalin.wearable.focus.FocusService;

class StaticFocusService implements FocusService {
  private final FocusMode mMode;
  private final boolean mIsSupported;

  StaticFocusService(@NonNull FocusMode mode, boolean isSupported) {
    mMode = mode;
    mIsSupported = isSupported;
  }

  @Override
  public boolean isSupported() {
    return mIsSupported;
  }

  @Override
  public void requestFocus() {
    // no op
  }

  @Override
  public boolean hasFocus() {
    // Reports focus as held even when built with isSupported false.
    return true;
  }

  @Override
  public FocusMode mode() {
    return mMode;
  }

  @Override
  public void listener(@Nullable Listener listener) {
    // no op
  }

  @Override
  public void refresh() {
    // no op
  }
}
