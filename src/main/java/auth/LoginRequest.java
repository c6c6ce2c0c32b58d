/*
 * Carries login credentials as a JSON body. Gson maps each field to the key named in its
 * annotation, and the full constructor fills the application key from ServerApi.
 */
package auth;

import app.server.api.ServerApi;

import com.google.gson.annotations.SerializedName;

public class LoginRequest {
	@SerializedName("applicationKey")
	private String applicationKey;
	@SerializedName("username")
	private String username;
	@SerializedName("password")
	private String password;
	@SerializedName("isTesting")
	private boolean testing;

	public LoginRequest() {
	    // For GSON
    }

	public LoginRequest(String username, String password, boolean testing) {
		this.applicationKey = ServerApi.secretKey;
		this.username = username;
		this.password = password;
		this.testing = testing;
	}
}
