/*
 * Fixed integer identifiers for three layouts, exposed as constants.
 */
package resources;

public final class ResourceIds {

    public static final int layoutMain = 2131427330;
    public static final int layoutDetail = 2131427363;
    public static final int layoutItem = 2131427375;
}
