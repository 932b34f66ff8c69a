/*
 * Declares an empty final class holding no fields or methods.
 */
package com.dralebex.dralebex.view;

public final 
class ViewPlaceholder3 {
}
