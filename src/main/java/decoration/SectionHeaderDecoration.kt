package decoration

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import io.gong.mobileapp.R

/**
 * Draws a titled header above the first row of each section of a list. Rows belong to the same
 * section while the adapter gives them the same header id; a row whose id is negative gets no
 * header. With sticky set, the header of the section at the top stays pinned to the top edge until
 * the next section's header pushes it out.
 */
class SectionHeaderDecoration(
    private val sectionHeaderHeight: Int,
    private val sticky: Boolean,
    private val adapter: SectionHeaderAdapter
) : RecyclerView.ItemDecoration() {

    /**
     * Implemented by the list's adapter; positions are adapter positions.
     */
    interface SectionHeaderAdapter {
        /** Title of the section the row at this position belongs to. */
        fun getHeaderText(position: Int): String

        /**
         * Rows with equal ids share one header; a negative id means the row has no header. By
         * default the title's hash, masked to 28 bits so it is never negative.
         */
        fun getHeaderId(position: Int): Long = getHeaderText(position).hashCode().toLong() and 0xFFFFFFFL
    }

    private var backgroundPaint: Paint? = null
    private var textPaint: Paint? = null
    private var textStart = 0f

    private fun startsSection(position: Int): Boolean {
        val id = adapter.getHeaderId(position)
        if (id < 0) {
            return false
        }
        return position == 0 || id != adapter.getHeaderId(position - 1)
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        if (position != RecyclerView.NO_POSITION && startsSection(position)) {
            outRect.top = sectionHeaderHeight
        } else {
            outRect.top = 0
        }
    }

    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        initPaints(parent)
        var firstPosition = RecyclerView.NO_POSITION
        var firstHeaderTop = 0
        var nextHeaderTop = Int.MAX_VALUE
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            val position = parent.getChildAdapterPosition(child)
            if (position == RecyclerView.NO_POSITION) {
                continue
            }
            val headerTop = child.top + child.translationY.toInt() - sectionHeaderHeight
            if (firstPosition == RecyclerView.NO_POSITION) {
                firstPosition = position
                firstHeaderTop = if (startsSection(position)) headerTop else Int.MIN_VALUE
            } else if (startsSection(position) && nextHeaderTop == Int.MAX_VALUE) {
                nextHeaderTop = headerTop
            }
            if (startsSection(position)) {
                drawHeader(c, parent, adapter.getHeaderText(position), headerTop)
            }
        }

        // The first row's own header is already drawn where it sits once it is fully in view.
        if (!sticky || firstPosition == RecyclerView.NO_POSITION || firstHeaderTop >= parent.paddingTop) {
            return
        }
        if (adapter.getHeaderId(firstPosition) < 0) {
            return
        }
        val pinnedTop = minOf(parent.paddingTop, nextHeaderTop - sectionHeaderHeight)
        drawHeader(c, parent, adapter.getHeaderText(firstPosition), pinnedTop)
    }

    private fun drawHeader(c: Canvas, parent: RecyclerView, text: String, top: Int) {
        val left = parent.paddingLeft.toFloat()
        val right = (parent.width - parent.paddingRight).toFloat()
        val bottom = (top + sectionHeaderHeight).toFloat()
        c.drawRect(left, top.toFloat(), right, bottom, backgroundPaint!!)
        val paint = textPaint!!
        // Centres the text's cap height in the header band.
        val baseline = top + (sectionHeaderHeight - paint.descent() - paint.ascent()) / 2f
        c.drawText(text, left + textStart, baseline, paint)
    }

    private fun initPaints(parent: RecyclerView) {
        if (backgroundPaint != null) {
            return
        }
        val res = parent.resources
        val theme = parent.context.theme
        backgroundPaint = Paint().apply {
            style = Paint.Style.FILL
            color = ResourcesCompat.getColor(res, R.color.section_header_background, theme)
        }
        textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = ResourcesCompat.getColor(res, R.color.section_header_text, theme)
            textSize = res.getDimension(R.dimen.section_header_text_size)
            isFakeBoldText = true
        }
        textStart = res.getDimension(R.dimen.section_header_padding_start)
    }
}
