/*
 * Empty final class in the BLE configuration package with no members.
 */
package com.dralebex.dralebex.bleconfig;

public final class BleConstants {
}
