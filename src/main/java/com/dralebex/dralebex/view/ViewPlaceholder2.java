/*
 * Declares an empty final class with no fields or methods.
 */
package com.dralebex.dralebex.view;

public final class ViewPlaceholder2 {
}
