/*
 * Groups comment and chat message lists parsed from one JSON object.
 */
package zalreto

import com.google.gson.annotations.SerializedName

data class CommentsAndChatMessages (
    @SerializedName("comments") val comments: List<CallComment>,
    @SerializedName("chatMessages") val chatMessages: List<ChatMessage>
)
