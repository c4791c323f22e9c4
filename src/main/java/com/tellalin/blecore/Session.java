/*
 * Contract for one device connection: open, close, refresh services and set connection priority.
 * It also holds optional bonding and session delegates, each set and read through a pair of
 * same-named accessors.
 */
package com.tellalin.blecore;

import androidx.annotation.Nullable;

public interface Session {
    @Nullable Device device();
    void open();
    void close();
    void refreshServices();
    void requestConnectionPriority(int connectionPriority);

    @Nullable SessionBondingDelegate bondingDelegate();
    void bondingDelegate(@Nullable SessionBondingDelegate delegate);

    @Nullable SessionDelegate callback();
    void callback(@Nullable SessionDelegate callback);
}
