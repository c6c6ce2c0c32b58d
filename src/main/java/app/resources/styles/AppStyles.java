/*
 * Holds one theme style identifier, assigned in a static initializer.
 */
package app.resources.styles;

public final class AppStyles
{
    /**
     * Because it is not set at its declaration, this is not a compile-time constant, so callers
     * read the field at run time.
     */
    public static final int themeStyle;

    static {
        themeStyle = 2132018305;
    }
}
