/*
 * Saved view state that carries a map of named Bundles along with the parent state across a
 * Parcel. writeToParcel writes the entry count, then all keys, then all values, and the private
 * Parcel constructor reads them back in that order and rebuilds the map pair by pair.
 */
package app.state;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.collection.ArrayMap;

import androidx.customview.view.AbsSavedState;

public class ExtendableSavedState extends AbsSavedState {

    /**
     * Keys and values are written and read by index, so each key stays paired with the Bundle at
     * the same position.
     */
    public final ArrayMap<String, Bundle> states;

    public ExtendableSavedState(Parcelable superState) {
        super(superState);
        this.states = new ArrayMap<>();
    }

    @Override
    public String toString() {
        return "ExtendableSavedState{" + Integer.toHexString(System.identityHashCode(this))
                + " states=" + states + "}";
    }

    @Override
    public void writeToParcel(Parcel orig, int flags) {
        super.writeToParcel(orig, flags);
        final int n = this.states.size();
        // The count goes first so the reader can size both arrays before reading them.
        orig.writeInt(n);
        String[] keys = new String[n];
        Bundle[] values = new Bundle[n];
        for (int i = 0; i < n; i++) {
            keys[i] = this.states.keyAt(i);
            values[i] = this.states.valueAt(i);
        }

        orig.writeStringArray(keys);
        orig.writeTypedArray(values, 0);
    }

    public static final Parcelable.Creator<ExtendableSavedState> CREATOR =
            new Parcelable.ClassLoaderCreator<ExtendableSavedState>() {
                @Override
                public ExtendableSavedState createFromParcel(Parcel in, ClassLoader loader) {
                    // The loader is passed on to the parent state so it can be restored with the
                    // right classes.
                    return new ExtendableSavedState(in, loader);
                }

                @Override
                public ExtendableSavedState createFromParcel(Parcel in) {
                    return new ExtendableSavedState(in, null);
                }

                @Override
                public ExtendableSavedState[] newArray(int size) {
                    return new ExtendableSavedState[size];
                }
            };

    private ExtendableSavedState(Parcel source, ClassLoader loader) {
        super(source, loader);

        final int n = source.readInt();
        final String[] keys = new String[n];
        // The array must already be n long, which is why the count was read first.
        source.readStringArray(keys);
        final Bundle[] values = new Bundle[n];
        source.readTypedArray(values, Bundle.CREATOR);

        // Sized to n up front, so building the map from n pairs needs no resizing.
        this.states = new ArrayMap<>(n);
        for (int i = 0; i < n; i++) {
            states.put(keys[i], values[i]);
        }
    }
}
