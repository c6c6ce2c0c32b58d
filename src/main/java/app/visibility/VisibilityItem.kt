/*
 * Holds one row of the visibility picker: its visibility type, display title, drawable resource id
 * and a mutable selected flag.
 */
package app.visibility

import androidx.annotation.DrawableRes
import app.scorecard.AnsweredScorecard

internal data class VisibilityItem(val visibilityType: AnsweredScorecard.VisibilityType, val title: String, @field:DrawableRes @param:DrawableRes val drawableResourceId: Int, var isSelected: Boolean) {
    override fun toString(): String {
        return "VisibilityItem(visibilityType=$visibilityType, title=$title, drawableResourceId=$drawableResourceId, isSelected=$isSelected)"
    }
}
