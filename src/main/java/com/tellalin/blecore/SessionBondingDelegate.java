/*
 * Receives bonding notices from a Session, each naming the session involved.
 */
package com.tellalin.blecore;

import androidx.annotation.NonNull;

public interface SessionBondingDelegate {
    void bondingRequired(@NonNull Session session);
    void bondingInProgress(@NonNull Session session);
}
