/*
 * Marker for Named types used as event property keys; it declares no methods.
 */
package app.analytics2;

public interface EventProperty extends Named { }
