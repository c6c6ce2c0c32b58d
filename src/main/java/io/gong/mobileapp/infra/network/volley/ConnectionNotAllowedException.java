/*
 * AuthFailureError subtype carrying only a detail message, so handlers can recognise it by type.
 */
package io.gong.mobileapp.infra.network.volley;

import com.android.volley.AuthFailureError;

public class ConnectionNotAllowedException extends AuthFailureError {
    public ConnectionNotAllowedException(String detailMessage) {
        super(detailMessage);
    }
}
