package app.network;

import android.text.TextUtils;

import app.util.AppLog;
import app.util.AppUtils;
import app.util.PreferencesCache;

import io.gong.mobileapp.AppModel;
import io.gong.mobileapp.model.user.CompanySettings;

import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The server environment the app talks to, chosen by internal users in the settings and kept in
 * PreferencesCache. A company's API is reached under the company's subdomain of the environment's
 * API host; requests made before sign-in use the host itself.
 */
public class ServerConfig {

    /**
     * Base URL (scheme, host, port) of a server on the developer's machine. When it is set, the
     * LOCAL environment is offered, and used until another environment is chosen.
     */
    public static final String LOCAL_SERVER_URL_PROPERTY = "mobileapp.local.server.url";

    public enum ServerEnvironment {
        PRODUCTION("Production", "front-end-api.example"),
        LOCAL("Local", null);

        private final String label;
        private final String apiHost;

        ServerEnvironment(String label, String apiHost) {
            this.label = label;
            this.apiHost = apiHost;
        }

        public String getLabel() {
            return label;
        }

        /**
         * Environments that can be used now, by label, in display order.
         */
        public static Map<String, ServerEnvironment> getAvailableServers() {
            Map<String, ServerEnvironment> servers = new LinkedHashMap<>();
            for (ServerEnvironment environment : values()) {
                if (environment.isAvailable()) {
                    servers.put(environment.label, environment);
                }
            }
            return servers;
        }

        boolean isAvailable() {
            return this != LOCAL || !TextUtils.isEmpty(getLocalServerUrl());
        }

        String apiUrl(String subdomain) {
            if (this == LOCAL) {
                return getLocalServerUrl();
            }
            return "https://" + (TextUtils.isEmpty(subdomain) ? "" : subdomain + ".") + apiHost;
        }
    }

    private static volatile ServerConfig instance;

    private volatile ServerEnvironment environment;

    private ServerConfig(ServerEnvironment environment) {
        this.environment = environment;
    }

    /**
     * Reads the stored environment; with none stored (or one no longer available), LOCAL when a
     * local server is configured, otherwise PRODUCTION.
     */
    public static synchronized void init() {
        ServerEnvironment environment = null;
        String stored = PreferencesCache.getInstance().getCurrentServerBaseUrl();
        if (!TextUtils.isEmpty(stored)) {
            try {
                environment = ServerEnvironment.valueOf(stored);
            } catch (IllegalArgumentException e) {
                AppLog.warn("Unknown stored server environment: " + stored);
            }
        }
        if (environment == null || !environment.isAvailable()) {
            environment = ServerEnvironment.LOCAL.isAvailable() ? ServerEnvironment.LOCAL : ServerEnvironment.PRODUCTION;
        }
        instance = new ServerConfig(environment);
        AppLog.debug("Server environment: " + environment + " (" + environment.apiUrl(null) + ")");
    }

    public static ServerConfig getInstance() {
        if (instance == null) {
            init();
        }
        return instance;
    }

    public static ServerEnvironment getEnvironment() {
        return getInstance().environment;
    }

    public static void setEnvironment(ServerEnvironment environment) {
        PreferencesCache.getInstance().setCurrentServerBaseUrl(environment);
        getInstance().environment = environment;
    }

    /**
     * API base URL for a company subdomain; null or empty gives the environment's own API host.
     */
    public String getUrl(String subdomain) {
        return environment.apiUrl(subdomain);
    }

    /**
     * @param forCompany under the signed-in company's subdomain (for signed-in requests), or the
     *                   environment's API host itself
     */
    public static String getApiBaseUrl(boolean forCompany) {
        return getInstance().getUrl(forCompany ? getCompanySubdomain() : null);
    }

    /**
     * A path the server sent (e.g. a media or poster path) made absolute against the company's API
     * base URL; an http(s) URL is returned unchanged.
     */
    public static String toAbsoluteUrl(String path) {
        if (AppUtils.isHttpUrl(path)) {
            return path;
        }
        return URI.create(getApiBaseUrl(true) + "/").resolve(path.startsWith("/") ? path.substring(1) : path).toString();
    }

    private static String getCompanySubdomain() {
        CompanySettings companySettings = AppModel.getInstance().getCompanySettings();
        return companySettings != null ? companySettings.getSubdomain() : null;
    }

    private static String getLocalServerUrl() {
        String url = System.getProperty(LOCAL_SERVER_URL_PROPERTY);
        // A trailing slash would double up when paths are appended.
        return (url != null && url.endsWith("/")) ? url.substring(0, url.length() - 1) : url;
    }
}
