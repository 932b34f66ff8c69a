/*
 * Empty final class: no fields, no methods, no behavior.
 */
package com.dralebex.dralebex.bleconfig;

public final class BleAdapterMarker {}
