package com.dralebex.dralebex.view;

/**
 * Declares an empty final class with no members of its own.
 */
public final class ViewPlaceholder {
}
