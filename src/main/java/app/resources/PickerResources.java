/*
 * Holds one static final int constant, picker_actions, and nothing else.
 */
package app.resources;

public final class PickerResources {

    public static final int picker_actions = 2131558401;
}
