/*
 * Declares an empty final class with no fields, methods or behavior.
 */
package com.dralebex.dralebex.view;

public final class Placeholder {
}
