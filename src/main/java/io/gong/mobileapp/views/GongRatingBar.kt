/*
 * Presents a rating scale of tappable text views and tracks the chosen number. In init, the five
 * bound views are collected and each gets a click handler that maps its id to a value from 1 to 5,
 * assigns rating and then notifies rateListener. The rating setter paints every view as unselected
 * before highlighting the chosen one, so at most one view is highlighted. ratingsRange hides the
 * upper views for a shorter scale.
 */
package io.gong.mobileapp.views

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import app.binding.RatingBarBinding
import io.gong.mobileapp.R

class GongRatingBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ConstraintLayout(context, attrs, defStyleAttr) {
    private val binding: RatingBarBinding = RatingBarBinding.inflate(LayoutInflater.from(context), this)
    /**
     * Filled by initViews during init, and every later loop goes over all five views, including
     * any that are hidden.
     */
    private lateinit var views: ArrayList<TextView>

    /**
     * Only 3 and 4 hide views, and nothing shows them again; for example, changing from 3 to 5
     * leaves rate4 and rate5 hidden. The default of 0 keeps all five visible.
     */
    var ratingsRange: Int = 0
        set(value) {
            field = value
            when (value) {
                3 -> {
                    binding.rate4.visibility = View.GONE
                    binding.rate5.visibility = View.GONE
                }
                4 -> {
                    binding.rate5.visibility = View.GONE
                }
            }
        }

    var rateListener: ((Int) -> Unit)? = null

    var rating: Int = 0
        set(value) {
            // Repainting happens before the value is stored. A value outside 1 to 5 clears every
            // highlight and is still stored; for example, 0 leaves every view gray.
            highlightRating(value)
            field = value
        }

    init {
        initViews()
    }

    private fun initViews() {
        views = arrayListOf(binding.rate1, binding.rate2, binding.rate3, binding.rate4, binding.rate5)
        for (view in views) {
            view.setOnClickListener { onRateViewClicked(it) }
        }
    }

    private fun highlightRating(rating: Int) {
        for (v in views) {
            styleUnselectedStar(v)
        }
        when (rating) {
            1 -> styleSelectedStar(binding.rate1)
            2 -> styleSelectedStar(binding.rate2)
            3 -> styleSelectedStar(binding.rate3)
            4 -> styleSelectedStar(binding.rate4)
            5 -> styleSelectedStar(binding.rate5)
        }
    }

    private fun onRateViewClicked(view: View) {
        when (view.id) {
            R.id.rate_1 -> selectRating(1)
            R.id.rate_2 -> selectRating(2)
            R.id.rate_3 -> selectRating(3)
            R.id.rate_4 -> selectRating(4)
            R.id.rate_5 -> selectRating(5)
            else -> {
                // Reached only when a clicked view's id matches none of the five ids; it prints a
                // line and changes no rating.
                System.out.println("view is something else")
            }
        }
    }

    /**
     * The listener runs after the highlight is drawn and is skipped when rating is assigned from
     * code.
     */
    private fun selectRating(rating: Int) {
        this.rating = rating
        rateListener?.invoke(rating)
    }

    private fun styleSelectedStar(textView: TextView) {
        textView.setTextColor(ResourcesCompat.getColor(textView.context.resources, R.color.gong_purple, textView.context.theme))
        textView.backgroundTintList = null
        textView.background = ResourcesCompat.getDrawable(textView.context.resources, R.drawable.purple_border, textView.context.theme)
    }

    private fun styleUnselectedStar(textView: TextView) {
        textView.setTextColor(textView.resources.getColor(R.color.gong_gray_90, textView.context.theme))
        textView.backgroundTintList = ColorStateList.valueOf(textView.resources.getColor(R.color.gong_gray_10, textView.context.theme))
        textView.background = ResourcesCompat.getDrawable(textView.context.resources, R.drawable.oval_background, textView.context.theme)
    }

    /**
     * Hidden views are included, and rating can still be changed through the property.
     */
    fun disableClicks() {
        for (v in views) {
            v.isClickable = false
        }
    }

    /**
     * Changes appearance only, so rating keeps its previous value.
     */
    fun resetStars() {
        for (v in views) {
            styleUnselectedStar(v)
        }
    }
}
