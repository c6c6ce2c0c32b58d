/*
 * Request body that registers a push token for this device. Device id and version come from the
 * AppModel singleton and platform from ServerApi when the object is built, so the app model must
 * be ready first.
 */
package io.gong.mobileapp.model.user;

import com.google.gson.annotations.SerializedName;

import app.server.api.ServerApi;
import io.gong.mobileapp.AppModel;

public class PushRegistrationRequest
{
    @SerializedName("deviceId")
    private final String deviceId = AppModel.getInstance().getDeviceId();

    @SerializedName("platform")
    private final String platform = ServerApi.platform;

    @SerializedName("version")
    private final String version = AppModel.getInstance().getVersionName();

    @SerializedName("registrationToken")
    private final String registrationToken;

    public PushRegistrationRequest(String registrationToken)
    {
        this.registrationToken = registrationToken;
    }

}
