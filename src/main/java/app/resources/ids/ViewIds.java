/*
 * Exposes one view identifier as an integer constant.
 */
package app.resources.ids;

public final class ViewIds
{
    public static final int viewId = 2131362952;
}
