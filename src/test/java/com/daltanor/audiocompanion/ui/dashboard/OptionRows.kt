/*
 * Finds a dashboard option row by its title text, forcing a layout pass first so the options list
 * has bound child views to search.
 */
package com.daltanor.audiocompanion.ui.dashboard

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.daltanor.audiocompanion.R
import kotlinx.android.synthetic.main.activity_dashboard.rvHomeOptions

/** The dashboard's option row titled title, laid out; null while there is none. */
fun DashboardActivity.optionRow(title: String): View? {
    val list: RecyclerView = rvHomeOptions
    list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY))
    list.layout(0, 0, 1080, 2400)
    // Only rows attached after that 1080 by 2400 px layout are searched, so a matching row that
    // did not fit gives null just as a missing one does.
    return (0 until list.childCount).map { list.getChildAt(it) }
        .firstOrNull { it.findViewById<TextView>(R.id.tvOptionTitle)?.text == title }
}
