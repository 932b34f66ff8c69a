/*
 * Declares a final class with no members, holding no state or behavior.
 */
package com.dralebex.dralebex;

public final class EmptyHolderB {
}
