/*
 * Declares an empty final class with no members or behavior.
 */
package com.dralebex.dralebex.view;

public final class ReservedUtilStub {
}
