/*
 * Lazily builds one shared OkHttpClient, limited to HTTP/1.1, with certificate pinning and a
 * Sentry interceptor, and hands it to OkHttpStack. init must store a Context before the first
 * getInstance call, because the constructor throws IllegalStateException otherwise. Once the
 * instance exists, a later init call does not change it.
 */
package app.network;

import android.content.Context;

import io.sentry.android.okhttp.SentryOkHttpInterceptor;

import java.util.Collections;

import okhttp3.CertificatePinner;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;

public class OkHttpClientInstance {

    /**
     * Both fields are volatile so the double-checked locking in getInstance sees a fully built
     * instance without taking the lock on every call.
     */
    private static volatile OkHttpClientInstance instance = null;
    private static volatile Context appContext = null;

    private OkHttpClient client;

    private OkHttpClientInstance() {
        if (appContext == null) {
            throw new IllegalStateException("Must invoke OkHttpClientInstance.init() before calling OkHttpClientInstance.get()");
        }

        OkHttpClient.Builder builder = new OkHttpClient.Builder();

        builder.protocols(Collections.singletonList(Protocol.HTTP_1_1));

        configurePinning(builder);

        SentryOkHttpInterceptor sentryInterceptor = new SentryOkHttpInterceptor();

        builder.addInterceptor(sentryInterceptor);

        client = builder.build();
    }

    private void configurePinning(OkHttpClient.Builder builder) {
        // OkHttp checks these SHA-256 public-key pins only for this host name; a connection
        // succeeds if any one pin matches a certificate in the chain and otherwise fails with
        // SSLPeerUnverifiedException.
        builder.certificatePinner(
                new CertificatePinner.Builder()
                        .add("front-end-api.example",
                                "sha256/++MBgDH5WGvL9Bcn5Be30cRcL0f5O+NyoXuWtQdX1aI=")
                        .add("front-end-api.example",
                                "sha256/f0KW/FtqTjs108NpYj42SrGvOB2PpxIVM8nWxjPqJGE=")
                        .add("front-end-api.example",
                                "sha256/NqvDJlas/GRcYbcWE8S/IceH9cq77kg0jVhZeAPXq8k=")
                        .add("front-end-api.example",
                                "sha256/9+ze1cZgR9KO1kZrVDxA4HQ6voHRCSVNz4RdTCx4U8U=")
                        .add("front-end-api.example",
                                "sha256/KwccWaCgrnaw6tsrrSO61FgLacNgG2MMLq8GE6+oP5I=")
                        .build());

    }

    public static OkHttpClientInstance getInstance() {
        if (instance == null) {
            synchronized (OkHttpClientInstance.class) {
                if (instance == null) {
                    instance = new OkHttpClientInstance();
                }
            }
        }
        return instance;
    }

    public static synchronized void init(Context context) {
        appContext = context.getApplicationContext();
    }

    public OkHttpClient getClient() {
        return client;
    }

}
