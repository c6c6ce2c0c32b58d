package zalreto

import com.google.gson.annotations.SerializedName

/**
 * Only userId is public; Gson does not enforce Kotlin non-null types, so a missing key can
 * leave it null.
 */
data class CallCollaborator (
    @SerializedName("owner") private var owner: Boolean?,
    @SerializedName("title") private var title: String?,
    @SerializedName("isCallOwnerManuallyEdited") private var isCallOwnerManuallyEdited: Boolean?,
    @SerializedName("appUserID") val userId: String,
    @SerializedName("emailAddress") private var emailAddress: String?,
    @SerializedName("firstName") private var firstName: String?,
    @SerializedName("lastName") private var lastName: String?,
    @SerializedName("companyID") private var companyId: String?,
    @SerializedName("companyName") private var companyName: String?,
    @SerializedName("imageUrl") private var imageUrl: String?
)
