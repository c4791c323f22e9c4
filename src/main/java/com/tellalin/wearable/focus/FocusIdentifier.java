/*
 * Empty marker interface; implementing it marks a type as a focus identifier.
 */
package com.tellalin.wearable.focus;

public interface FocusIdentifier
{
}
