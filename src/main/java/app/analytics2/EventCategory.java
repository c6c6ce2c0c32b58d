/*
 * Marker for Named types used as category values; it declares no methods.
 */
package app.analytics2;

public interface EventCategory extends Named { }
