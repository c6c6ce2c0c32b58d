/*
 * Holds company-wide settings parsed from JSON and hands out a whole-unit currency formatter for
 * them. The formatter is transient, so it is never serialized, and getCurrencyFormat rebuilds it
 * on demand to match currencyCode.
 */
package io.gong.mobileapp.model.user;

import com.google.gson.annotations.SerializedName;

import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

public class CompanySettings
{
    @SerializedName("locale")
    private String locale;

    @SerializedName("currencySymbol")
    private String currencySymbol;

    @SerializedName("currencyCode")
    private String currencyCode;

    @SerializedName("subdomain")
    private String subdomain;

    @SerializedName("integrations")
    private final IntegrationSettings integrations = new IntegrationSettings();

    private transient NumberFormat currencyFormat;


    /**
     * Starts with a US-locale formatter that parses integers only and prints no fraction digits,
     * so 1234.56 shows as $1,235.
     */
    public CompanySettings()
    {
        currencyFormat = NumberFormat.getCurrencyInstance(Locale.US);
        currencyFormat.setParseIntegerOnly(true);
        currencyFormat.setMaximumFractionDigits(0);
    }

    public NumberFormat getCurrencyFormat()
    {
        // Built here when the constructor did not run or its currency differs from currencyCode.
        // Only this path applies currencyCode.
        if (currencyFormat == null || (currencyCode != null && (currencyFormat.getCurrency() == null
                || !currencyCode.equals(currencyFormat.getCurrency().getCurrencyCode()))))
        {
            currencyFormat = NumberFormat.getCurrencyInstance(Locale.US);
            currencyFormat.setParseIntegerOnly(true);
            currencyFormat.setMaximumFractionDigits(0);
            // Example: currencyCode EUR meets the USD formatter from the constructor, so a new one
            // is built with EUR and reused on later calls; an unknown code makes
            // Currency.getInstance throw IllegalArgumentException.
            if (currencyCode != null)
            {
                currencyFormat.setCurrency(Currency.getInstance(currencyCode));
            }
        }

        return currencyFormat;
    }

    public IntegrationSettings getCrmIntegration()
    {
        return integrations;
    }

    public String getSubdomain()
    {
        return subdomain;
    }
}
