/*
 * Declares an empty final class with no members.
 */
package com.dralebex.dralebex.view;

public final class ReservedH {
}
