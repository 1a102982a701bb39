/*
 * Empty final class with no members or behaviour.
 */
package app.connect.probe;

public final class Placeholder {}
