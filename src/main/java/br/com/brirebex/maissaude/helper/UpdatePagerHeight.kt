/*
 * Resizes a ViewPager2 to match a child view's natural content height, measured at the child's
 * current width.
 */
package br.com.brirebex.maissaude.helper

import android.view.View
import androidx.viewpager2.widget.ViewPager2

object UpdatePagerHeight {
    fun updatePagerHeightForChild(view: View, pager: ViewPager2) {
        // Posting defers the measurement until the view has a width. Measuring height as 0 with
        // UNSPECIFIED lets the child report its full content height, and reassigning layoutParams
        // makes the pager lay out again.
        view.post {
            val wMeasureSpec =
                View.MeasureSpec.makeMeasureSpec(view.width, View.MeasureSpec.EXACTLY)
            val hMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            view.measure(wMeasureSpec, hMeasureSpec)

            if (pager.layoutParams.height != view.measuredHeight) {
                pager.layoutParams = (pager.layoutParams)
                    .also { lp ->
                        lp.height = view.measuredHeight
                    }
            }
        }
    }
}
