/*
 * Output sink with one method per log level, used by AppLog.
 */
package app.util;

public interface Logger {
    void error(String message);
    void verbose(String message);
    void debug(String message);
    void info(String message);
    void warn(String message);
}
