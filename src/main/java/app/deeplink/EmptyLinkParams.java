/*
 * Adds no fields, so parsing into it yields only the base LinkParams values.
 */
package app.deeplink;

public class EmptyLinkParams extends LinkParams {
}
