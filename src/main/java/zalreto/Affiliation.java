/*
 * Tags an entry as company, non-company or unclassified in JSON.
 */
package zalreto;

import com.google.gson.annotations.SerializedName;

public enum Affiliation {
    @SerializedName("COMPANY")
    COMPANY,
    @SerializedName("NON_COMPANY")
    NON_COMPANY,
    UNCLASSIFIED
}
