// Stand-in for com.santalu.maskara.widget.MaskEditText (the "maskara" input-mask library), which the
// registry does not serve. Only the members the app calls: layout inflation, formatting into the
// mask while typing or on setText, and unMasked.
package com.santalu.maskara.widget

import android.content.Context
import android.text.Editable
import android.text.Selection
import android.text.TextWatcher
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText

/**
 * An edit text that lays the digits typed into the mask given by the layout attribute app:mask.
 * In the mask '#' is a digit slot and every other character is a literal of the mask itself; a
 * literal is inserted when the next digit arrives, so "(##) #####-####" shows "(11) 9" after three
 * digits. Without a mask the field behaves as a plain edit text.
 */
class MaskEditText @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : AppCompatEditText(context, attrs) {

    /** The mask read from app:mask, or null when the layout gives none. */
    val mask: String? = readMask(context, attrs)

    private var formatting = false

    /** The characters typed, without the mask's own literals. */
    val unMasked: String
        get() {
            val current = text?.toString() ?: ""
            return if (mask.isNullOrEmpty()) current else slotCharacters(current)
        }

    init {
        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                if (s != null) applyMask(s)
            }
        })
        // Text given by the layout was set before the watcher existed.
        text?.let { applyMask(it) }
    }

    private fun applyMask(editable: Editable) {
        val currentMask = mask
        if (formatting || currentMask.isNullOrEmpty()) return
        val formatted = format(currentMask, slotCharacters(editable.toString()))
        if (formatted != editable.toString()) {
            formatting = true
            try {
                editable.replace(0, editable.length, formatted)
            } finally {
                formatting = false
            }
        }
        // The cursor stays at the end of what is typed.
        Selection.setSelection(editable, editable.length)
    }

    private fun slotCharacters(value: String): String = value.filter { it.isDigit() }

    private fun format(mask: String, digits: String): String {
        val out = StringBuilder()
        var next = 0
        for (m in mask) {
            if (next >= digits.length) break
            if (m == SLOT) {
                out.append(digits[next])
                next++
            } else {
                out.append(m)
            }
        }
        return out.toString()
    }

    private companion object {
        const val SLOT = '#'
        const val RES_AUTO = "http://schemas.android.com/apk/res-auto"

        fun readMask(context: Context, attrs: AttributeSet?): String? {
            if (attrs == null) return null
            // The attribute is declared by the app itself; it is looked up by name so this class
            // does not depend on the app's R.
            val attrId = context.resources.getIdentifier("mask", "attr", context.packageName)
            if (attrId != 0) {
                val array = context.obtainStyledAttributes(attrs, intArrayOf(attrId))
                try {
                    val value = array.getString(0)
                    if (value != null) return value
                } finally {
                    array.recycle()
                }
            }
            attrs.getAttributeValue(RES_AUTO, "mask")?.let { return it }
            for (i in 0 until attrs.attributeCount) {
                if (attrs.getAttributeName(i) == "mask") return attrs.getAttributeValue(i)
            }
            return null
        }
    }
}
