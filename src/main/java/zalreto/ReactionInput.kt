/*
 * Carries an action and a reaction under those JSON keys, both private.
 */
package zalreto

import com.google.gson.annotations.SerializedName

data class ReactionInput (
    @SerializedName("action") private val action: String,
    @SerializedName("reaction") private val reaction: String
)
