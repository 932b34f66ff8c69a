/*
 * Declares an empty final class that has no members and no behavior.
 */
package app.compat;

public final class CompatHolder {}
