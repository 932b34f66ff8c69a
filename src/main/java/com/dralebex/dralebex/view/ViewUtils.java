/*
 * Declares an empty final class with no members, which nothing can extend.
 */
package com.dralebex.dralebex.view;

public final class ViewUtils {
}
