/*
 * One fixed integer identifier for the app name string.
 */
package resources;

public final class StringResourceIds {

    public static final int appNameString = 2131820549;
}
