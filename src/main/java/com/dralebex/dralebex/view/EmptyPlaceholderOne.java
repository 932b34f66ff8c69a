/*
 * Declares an empty final class with no fields, methods or constructors.
 */
package com.dralebex.dralebex.view;

public final class EmptyPlaceholderOne {
}
