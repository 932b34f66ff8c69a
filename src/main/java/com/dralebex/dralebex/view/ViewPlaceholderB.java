/*
 * Empty final class that declares no fields, methods or constructors.
 */
package com.dralebex.dralebex.view;

public final class ViewPlaceholderB {
}
