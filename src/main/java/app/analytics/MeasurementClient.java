/*
 * Wraps an s2_2 instance passed in at construction and forwards each call to one of its methods,
 * passing the arguments through unchanged and returning its result. The wrapper keeps no state of
 * its own beyond that single reference.
 */
package app.analytics;

import android.os.Bundle;

import com.google.android.gms.internal.measurement.s2_2;

import java.util.List;
import java.util.Map;

public class MeasurementClient {
    /**
     * Set once in the constructor; every method forwards to it.
     */
    private final s2_2 measurement;

    public MeasurementClient(s2_2 measurement) {
        this.measurement = measurement;
    }

    public void logEvent(String origin, String name, Bundle param) {
        measurement.D(origin, name, param);
    }

    public List<Bundle> getConditionalUserProperties(String packageName, String filter) {
        return measurement.x(packageName, filter);
    }

    public int getMaxUserProperties(String packageName) {
        return measurement.m(packageName);
    }

    public Map<String, Object> getUserProperties(String packageName, String filter, boolean includeInternalEvents) {
        return measurement.y(packageName, filter, includeInternalEvents);
    }

    public void clearConditionalUserProperty(String packageName, String name, Bundle bundle) {
        measurement.F(packageName, name, bundle);
    }

    public void setConditionalUserProperty(Bundle conditionalUserProperty) {
        measurement.b(conditionalUserProperty);
    }

    public void setUserProperty(String packageName, java.lang.String name, java.lang.Object value) {
        // Forwards the three arguments and adds a fixed true as the fourth argument.
        measurement.e(packageName, name, value, true);
    }

    public final void setDataCollectionEnabled(boolean enabled) {
        this.measurement.d(enabled);
    }
}
