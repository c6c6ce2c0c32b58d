/*
 * Shows a yes/no question as two tappable text buttons and stores the choice as an integer answer.
 * The binding is inflated in its field initializer, which runs before init attaches the click
 * handlers. A tap assigns answer, whose setter restyles both buttons, and then passes the same
 * value to scoreListener. Callers can assign answer directly to restore a saved choice without
 * notifying the listener.
 */
package io.gong.mobileapp.views

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import app.binding.FormYesNoBinding
import io.gong.mobileapp.R

class FormYesNoView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : LinearLayout(context, attrs, defStyleAttr) {

    private val binding: FormYesNoBinding = FormYesNoBinding.inflate(LayoutInflater.from(context), this)

    /**
     * Called with 1 or 0 after each tap, but not when answer is assigned from code.
     */
    var scoreListener: ((Int) -> Unit)? = null

    /**
     * The selected answer: 1 for yes, 0 for no.
     */
    var answer: Int? = null
        set(value) {
            field = value
            // Assigning null stores it but leaves the buttons as they were, so resetButtonStyles
            // is needed to clear the highlight.
            if (value != null) {
                updateAnswerStyles(value)
            }
        }

    init {
        bindClickListeners()
    }

    private fun styleSelected(textView: TextView) {
        textView.setTextColor(textView.resources.getColor(R.color.gong_purple, textView.context.theme))
        // Clearing the tint lets the drawable show its own colors, while styleUnselected tints the
        // same drawable gray.
        textView.backgroundTintList = null
        textView.background = ResourcesCompat.getDrawable(textView.context.resources, R.drawable.form_yes_no_button_background, textView.context.theme)
    }

    private fun bindClickListeners() {
        binding.yes.setOnClickListener { view ->
            this.apply {
                answer = 1
                scoreListener?.invoke(1)
            }
        }

        binding.no.setOnClickListener { view ->
            this.apply {
                answer = 0
                scoreListener?.invoke(0)
            }
        }
    }

    /**
     * Values other than 0 or 1 match neither branch and leave both buttons unchanged; for example,
     * 2 is stored but nothing is restyled.
     */
    private fun updateAnswerStyles(answer: Int?) {
        when (answer) {
            0 -> {
                styleSelected(binding.no)
                styleUnselected(binding.yes)
            }
            1 -> {
                styleSelected(binding.yes)
                styleUnselected(binding.no)
            }
        }
    }

    private fun styleUnselected(textView: TextView) {
        textView.setTextColor(textView.resources.getColor(R.color.gong_gray_90, textView.context.theme))
        textView.backgroundTintList = ColorStateList.valueOf(textView.resources.getColor(R.color.gong_gray_10, textView.context.theme))
        textView.background = ResourcesCompat.getDrawable(textView.context.resources, R.drawable.form_yes_no_button_background, textView.context.theme)
    }

    /**
     * Turns off taps only, so answer and the styles stay as they are and assigning answer from
     * code still restyles.
     */
    fun disableClicks() {
        binding.yes.isClickable = false
        binding.no.isClickable = false
    }

    /**
     * Changes appearance only, so answer keeps its last value.
     */
    fun resetButtonStyles() {
        styleUnselected(binding.yes)
        styleUnselected(binding.no)
    }
}
