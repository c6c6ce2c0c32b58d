package app.util;

import android.net.Uri;

import java.util.Map;

public class UriUtils {

    /**
     * Builds a hierarchical URI from a base (with or without scheme), path segments and query parameters.
     *
     * @param elem the base URI, trailing '/' is ignored
     * @param path path segments to append, may be null
     * @param params query parameters to append, may be null
     * @param encode turns encoding of the path segments on/off
     * @return URI representation, {@link Uri#EMPTY} if {@code elem} is null
     */
    public static Uri buildUri(String elem, String[] path, Map<String, String> params,
                               boolean encode) {
        if (elem == null) {
            return Uri.EMPTY;
        }

        Uri.Builder builder = new Uri.Builder();

        // remove trailing '/'
        String base = stripTrailingSlash(elem);

        // find scheme/authority
        final String[] temp = base.split("://");
        final String authority;

        // If "://" appears more than once, anything after the second occurrence is dropped.
        if (temp.length > 1) {
            // scheme detected
            authority = temp[1];
            builder.scheme(temp[0]);
        } else {
            // raw detected
            authority = temp[0];
        }

        // adding scheme/authority
        builder.encodedAuthority(authority);

        // adding path
        if (path != null) {
            for (final String seg : path) {
                // appendPath encodes each segment, so "a b" becomes "a%20b". appendEncodedPath
                // keeps text as is, so a "/" in a segment adds path levels.
                if (encode) {
                    builder.appendPath(seg);
                } else {
                    builder.appendEncodedPath(seg);
                }
            }
        }

        // adding query parameters
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // Query keys and values are always encoded, whatever the encode flag says.
                builder.appendQueryParameter(entry.getKey(), entry.getValue());
            }
        }

        return builder.build();
    }

    /**
     * @see UriUtils#buildUri(String, String[], Map, boolean)
     */
    public static Uri buildUri(String base, String[] path) {
        return buildUri(base, path, null, true/* enable encoding */);
    }

    /**
     * @see UriUtils#buildUri(String, String[], Map, boolean)
     */
    public static Uri buildUri(String base, String[] path, Map<String, String> params) {
        return buildUri(base, path, params, true/* enable encoding */);
    }

    // -------------------------------------------- helpers ---------------------------------------------------- //

    private static String stripTrailingSlash(String elem) {
        String retval = elem;

        // Only one trailing slash is removed: "host//" becomes "host/".
        if ((retval != null) && retval.endsWith("/")) {
            retval = retval.substring(0, retval.length() - 1);
        }

        return retval;
    }
}
