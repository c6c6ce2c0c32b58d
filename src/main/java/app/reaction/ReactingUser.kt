/*
 * A user who reacted, with id and name mapped by Gson.
 */
package app.reaction

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class ReactingUser(
        @SerializedName("id")
        val id: String,
        @SerializedName("name")
        val name: String) : Serializable
