/*
 * Integration flags inside company settings, both true unless the JSON says otherwise; isConnected
 * reports only the CRM flag.
 */
package io.gong.mobileapp.model.user;

import com.google.gson.annotations.SerializedName;

public class IntegrationSettings
{
    @SerializedName("crmIntegration")
    private boolean crmIntegrationEnabled = true;

    @SerializedName("emailImport")
    private boolean emailImportEnabled = true;

    public IntegrationSettings()
    {
    }

    public boolean isConnected()
    {
        return crmIntegrationEnabled;
    }
}
