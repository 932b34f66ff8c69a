/*
 * An empty final class with no fields or methods.
 */
package com.dralebex.dralebex.fragment;

public final class PlaceholderFragmentA {
}
