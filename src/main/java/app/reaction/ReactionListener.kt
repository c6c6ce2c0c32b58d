/*
 * Receives the emoji chosen as a reaction to a call comment.
 */
package app.reaction

import zalreto.CallComment

interface ReactionListener {

    fun onReactionSelected(comment: CallComment,
                           emoji: String)
}
