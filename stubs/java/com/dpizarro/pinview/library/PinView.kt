// Stand-in for com.dpizarro.pinview.library.PinView (a PIN-entry view library), which the registry
// does not serve. Only the members the app calls: layout inflation, pinResults and
// setOnCompleteListener.
package com.dpizarro.pinview.library

import android.content.Context
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.Gravity
import androidx.appcompat.widget.AppCompatEditText

/**
 * A single field for a numeric code of [pinLength] digits (6, the length of an SMS verification
 * code). Only digits are kept, at most [pinLength] of them; the complete listener is called with
 * the code each time the last digit comes in.
 */
class PinView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : AppCompatEditText(context, attrs) {

    /** Receives the code once every digit is in. */
    fun interface OnCompleteListener {
        fun onComplete(completed: Boolean, pinResults: String)
    }

    val pinLength: Int = DEFAULT_PIN_LENGTH

    private var onCompleteListener: OnCompleteListener? = null
    private var wasComplete = false

    /** The code typed so far. */
    val pinResults: String
        get() = text?.toString() ?: ""

    init {
        inputType = InputType.TYPE_CLASS_NUMBER
        filters = arrayOf(InputFilter.LengthFilter(pinLength), InputFilter { source, start, end, _, _, _ ->
            val kept = source.subSequence(start, end).filter { it.isDigit() }
            if (kept.length == end - start) null else kept
        })
        gravity = Gravity.CENTER
        letterSpacing = LETTER_SPACING
        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                val complete = (s?.length ?: 0) == pinLength
                if (complete && !wasComplete) {
                    onCompleteListener?.onComplete(true, s.toString())
                }
                wasComplete = complete
            }
        })
    }

    fun setOnCompleteListener(listener: OnCompleteListener) {
        onCompleteListener = listener
    }

    private companion object {
        const val DEFAULT_PIN_LENGTH = 6
        const val LETTER_SPACING = 0.5f
    }
}
