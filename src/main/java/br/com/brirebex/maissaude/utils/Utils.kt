/*
 * Converts pixels to dp by dividing by densityDpi over the 160 baseline, so at 480 dpi, 300 px
 * gives 100 dp.
 */
package br.com.brirebex.maissaude.utils

import android.content.Context
import android.util.DisplayMetrics

class Utils private constructor(){
    companion object {
        @JvmStatic
        fun pxToDp(context: Context, px: Float): Float {
            return px / (context.resources.displayMetrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT)
        }
    }
}
