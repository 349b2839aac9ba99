/*
 * Custom FrameLayout that inflates a section layout into itself and shows a title, read from the
 * XML sectionTitle attribute or set later through the title property. All three constructors call
 * init, which must look up txtTitle before any title is assigned.
 */
package br.com.brirebex.maissaude.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import br.com.brirebex.maissaude.R

class FilterSectionView : FrameLayout {
    private lateinit var txtTitle: TextView

    var title: String? = null
        set(value) {
            field = value
            // A null title is stored, but the displayed text stays as it was.
            value?.let { txtTitle.text = it }
        }

    constructor(context: Context) : super(context) {
        init(null)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        init(attrs)
    }

    private fun init(attrs: AttributeSet?) {
        View.inflate(context, R.layout.filter_section_view, this)
        txtTitle = findViewById(R.id.filter_section_view_title)

        // Code-only construction passes null attrs, so no attribute is read and title stays null
        // until it is assigned.
        attrs?.let {
            // The assignment below goes through the title setter, so it has to follow the
            // findViewById call above.
            val typedArray = context.obtainStyledAttributes(attrs, R.styleable.FilterSectionView)
            // First attribute of the FilterSectionView styleable holds the title
            title = typedArray.getString(R.styleable.FilterSectionView_sectionTitle)
            typedArray.recycle()
        }
    }
}
