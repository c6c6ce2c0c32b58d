/*
 * Immutable video dimensions with rotation and pixel aspect ratio, which can be stored in a Bundle
 * and restored from one. Each field is written under a short key made from its index, and
 * restoring reads the same keys, so toBundle and fromBundle must use the same index for each
 * field.
 */
package app.video;

import android.os.Bundle;

import com.google.android.exoplayer2.Bundleable;

public final class VideoSize implements Bundleable {

    /**
     * A video size with zero width and height.
     */
    public static final VideoSize ZERO = new VideoSize(0, 0);

    /**
     * Creates an instance with the given {@link #width} and {@link #height}, no rotation and a
     * pixel ratio of 1.
     */
    public VideoSize(int width, int height) {
        // For example, new VideoSize(1920, 1080) equals new VideoSize(1920, 1080, 0, 1f).
        this(width, height, /* rotationDegrees= */ 0, /* pixelRatio= */ 1);
    }

    /**
     * Object that can restore {@code VideoSize} from a {@link Bundle}.
     */
    public static final Bundleable.Creator<VideoSize> FROM_BUNDLE = bundle -> fromBundle(bundle);

    public final int width;
    public final int height;
    public final int rotationDegrees;
    public final float pixelRatio;

    /**
     * A missing key falls back to its default, so an empty Bundle yields width, height and
     * rotation 0 with pixel ratio 1, which equals the two-argument constructor applied to 0 and 0.
     */
    private static VideoSize fromBundle(Bundle bundle) {
        return new VideoSize(
                bundle.getInt(keyFor(0), /* defaultValue= */ 0),
                bundle.getInt(keyFor(1), /* defaultValue= */ 0),
                bundle.getInt(keyFor(2), /* defaultValue= */ 0),
                bundle.getFloat(keyFor(3), /* defaultValue= */ 1));
    }

    public VideoSize(int width, int height, int rotationDegrees, float pixelRatio) {
        this.width = width;
        this.height = height;
        this.rotationDegrees = rotationDegrees;
        this.pixelRatio = pixelRatio;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof VideoSize)) {
            return false;
        }

        VideoSize other = (VideoSize) obj;
        return width == other.width
                && height == other.height
                && rotationDegrees == other.rotationDegrees
                && pixelRatio == other.pixelRatio;
    }

    @Override
    public int hashCode() {
        // Each field is folded in with factor 31; the float is hashed through its raw bit pattern.
        int result = 7;
        result = 31 * result + width;
        result = 31 * result + height;
        result = 31 * result + rotationDegrees;
        result = 31 * result + Float.floatToRawIntBits(pixelRatio);
        return result;
    }

    @Override
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putInt(keyFor(0), width);
        bundle.putInt(keyFor(1), height);
        bundle.putInt(keyFor(2), rotationDegrees);
        bundle.putFloat(keyFor(3), pixelRatio);
        return bundle;
    }

    /**
     * Renders the index in base 36, so indices 0 to 3 give the keys "0" to "3"; keeping the keys
     * that short keeps the Bundle small.
     */
    private static String keyFor(int field) {
        return Integer.toString(field, Character.MAX_RADIX);
    }
}
