/*
 * Holds a field's name plus a set of annotation instances keyed by their annotation type.
 * Instances are built either empty through of() or through a Builder that gathers annotations and
 * then freezes them. equals and hashCode use the name and the whole property map, so two
 * descriptors with the same name but different annotations are unequal.
 */
package descriptors;

import java.lang.annotation.Annotation;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class FieldDescriptor {

    private final String name;
    private final Map<Class<?>, Object> properties;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof FieldDescriptor)) return false;
        FieldDescriptor that = (FieldDescriptor) o;
        // The map comparison is by content, so descriptors built separately with equal annotations
        // compare equal.
        return name.equals(that.name) && properties.equals(that.properties);
    }

    @Override
    public int hashCode() {
        return 31 * name.hashCode() + properties.hashCode();
    }

    private FieldDescriptor(String name, Map<Class<?>, Object> properties) {
        this.name = name;
        this.properties = properties;
    }

    public static Builder builder(String name) {
        return new Builder(name);
    }

    public static FieldDescriptor of(String name) {
        return new FieldDescriptor(name, Collections.emptyMap());
    }

    public String getName() {
        return this.name;
    }

    public <T extends Annotation> T getAnnotation(Class<T> annotationType) {
        // Returns null when no annotation of that type was added; the cast relies on addProperty
        // keying each value by its own annotationType().
        return (T) this.properties.get(annotationType);
    }

    @Override
    public String toString() {
        return "FieldDescriptor{" + "name=" + name + ", properties=" + properties.values() + '}';
    }

    public static final class Builder {

        private final String name;
        private Map<Class<?>, Object> properties = null;

        Builder(String name) {
            this.name = name;
        }

        public FieldDescriptor build() {
            // The map is copied before wrapping, so later addProperty calls on the same builder do
            // not change descriptors already built; a builder with no properties yields the shared
            // empty map.
            return new FieldDescriptor(name, properties == null ? Collections.emptyMap() :
                    Collections.unmodifiableMap(new HashMap<>(properties)));
        }

        public <T extends Annotation> Builder addProperty(T property) {
            if (properties == null) {
                properties = new HashMap<Class<?>, Object>();
            }
            // Keyed by annotation type, so adding a second annotation of the same type replaces
            // the first.
            properties.put(property.annotationType(), property);
            return this;
        }
    }
}
