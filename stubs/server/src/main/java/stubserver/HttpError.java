// A stand-in of the app's server for local runs and tests: an HTTP error answer (status and message).
package stubserver;

final class HttpError extends RuntimeException {
    final int status;

    HttpError(int status, String message) {
        super(message);
        this.status = status;
    }
}
