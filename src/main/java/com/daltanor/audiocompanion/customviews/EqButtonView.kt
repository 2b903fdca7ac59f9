/*
 * Lays out equaliser presets as buttons in centred horizontal rows stacked vertically, with one
 * button selected at a time. addItems reorders the given list in place so the CUSTOM preset comes
 * first. It then inflates a button for each preset and places it through addItemView, which either
 * opens a new row or appends to the current one. Tapping a button moves the selection highlight to
 * it and passes its preset to onItemClick.
 */
package com.daltanor.audiocompanion.customviews

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.LinearLayoutCompat
import com.daltanor.audiocompanion.R
import com.daltanor.audiocompanion.model.EQSettings
import com.daltanor.audiocompanion.utils.setSingleOnClickListener

class EqButtonView(context: Context, attributeSet: AttributeSet) : LinearLayoutCompat(context, attributeSet) {
    /**
     * The currently highlighted button; highLightButton moves the selected state from it to the
     * newly tapped one.
     */
    private var selectedEqButton: View? = null
    private val mInflater: LayoutInflater
    private val mItemMargin: Float
    /**
     * The row that addItemView appends to. clearUi resets it so a rebuild never adds buttons to a
     * removed row.
     */
    private var mRow: LinearLayoutCompat? = null


    var onItemClick: ((EQSettings) -> Unit)? = null

    init {
        mItemMargin = resources.getDimension(R.dimen._8dp)
        mInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        orientation = VERTICAL
        gravity = Gravity.CENTER

    }

    private fun clearUi() {
        removeAllViews()
        mRow = null
    }

    private fun getItemLayoutParams() = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
        this.marginStart = mItemMargin.toInt()
        this.marginEnd = mItemMargin.toInt()

    }

    fun addItems(availableEq: MutableList<EQSettings>, selectedEq: EQSettings) {
        clearUi()
        if (availableEq.size > 1) {
            // Sorts the caller's list in place by the resourceName value. The CUSTOM preset is
            // then moved to the front regardless of this order.
            availableEq.sortBy { it.resourceName }
        }

        //making sure the custom equaliser is at the top of the list

        val customEq = availableEq.firstOrNull { it.value == EQSettings.CUSTOM.value }
        customEq?.let {
            availableEq.removeAt(availableEq.indexOf(customEq))
            availableEq.add(0, customEq)
        }

        for (eqItemIndex in availableEq.indices) {
            val eqItem = availableEq[eqItemIndex]
            val eqItemView = mInflater.inflate(R.layout.item_eq, this, false)

            val eqButton: RazerButton = eqItemView.findViewById(com.daltanor.hazel.R.id.btEQ)
            eqButton.text = resources.getString(eqItem.resourceName)
            eqButton.tag = eqItemIndex
            // The initial selection is matched by name, and highLightButton keeps only the latest
            // match selected.
            if (eqItem.name == selectedEq.name) {
                highLightButton(eqButton)
            }
            eqButton.setSingleOnClickListener {
                highLightButton(it)
                onItemClick?.invoke(eqItem)
            }
            Log.e("addItems ", "indexx $eqItemIndex ${eqItem.resourceName}")
            // Indices 2 and 5 join the row before them, and every other index opens a new row. Six
            // presets therefore form the rows [0], [1, 2], [3], [4, 5].
            when(eqItemIndex){
                0->addItemView(eqItemView,getItemLayoutParams(),true,eqItemIndex)
                1->addItemView(eqItemView,getItemLayoutParams(),true,eqItemIndex)
                2->addItemView(eqItemView,getItemLayoutParams(),false,eqItemIndex)
                3->addItemView(eqItemView,getItemLayoutParams(),true,eqItemIndex)
                5->addItemView(eqItemView,getItemLayoutParams(),false,eqItemIndex)
                else ->addItemView(eqItemView,getItemLayoutParams(),true,eqItemIndex)
            }
        }
    }

    private fun highLightButton(view: View) {
        selectedEqButton?.isSelected = false
        selectedEqButton = view
        view.isSelected = true
    }

    private fun addItemView(view: View, itemLayoutParams: LayoutParams, newLine: Boolean, index: Int) {

        // A new row is also started when none exists yet, which covers the first item after
        // clearUi.
        if (mRow == null || newLine) {
            mRow = LinearLayoutCompat(context).also { row ->
                row.gravity = Gravity.CENTER
                row.orientation = HORIZONTAL

                val rowLayoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    .apply {
                        bottomMargin = resources.getDimensionPixelSize(R.dimen._10dp)
                    }
                row.layoutParams = rowLayoutParams
                addView(row)
            }
        }
        mRow?.addView(view, itemLayoutParams)
    }
}
