/*
 * Lower-cases toString, so the enum constant PROFILE_ITEM_CLICKED gives "profile_item_clicked".
 */
package app.analytics2;

import java.util.Locale;

public interface Named {
    default String getName() {
        return this.toString().toLowerCase(Locale.US);
    }
}
