/*
 * Logger that sends each of its five levels to the matching android.util.Log method, all under the
 * same fixed tag, so every app message can be filtered by that one tag.
 */
package app.util;

import android.util.Log;

public class LogcatLogger implements Logger {

    @Override public void error(String message) {
        Log.e("GongMobile", message);
    }

    @Override public void verbose(String message) {
        Log.v("GongMobile", message);
    }

    @Override public void debug(String message) {
        Log.d("GongMobile", message);
    }

    @Override public void info(String message) {
        Log.i("GongMobile", message);
    }

    @Override public void warn(String message) {
        Log.w("GongMobile", message);
    }
}
