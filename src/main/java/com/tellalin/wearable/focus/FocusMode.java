/*
 * Lists the two modes a focus service can report through mode().
 */
package com.tellalin.wearable.focus;

public enum FocusMode
{
    IGNORED,
    MANUAL;
}
