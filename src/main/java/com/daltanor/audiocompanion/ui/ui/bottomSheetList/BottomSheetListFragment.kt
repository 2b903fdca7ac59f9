/*
 * Shows a modal bottom sheet with a title, a description and a selectable list, configured through
 * setters before it is shown. The setters only store values. onViewCreated reads them once in
 * init, which builds the BottomSheetListAdapter and forwards its row taps to the listener given to
 * onListItemClick. changeIndex and modifyAdapterItems therefore depend on the view having been
 * created. The dialog opens fully expanded with no peek height, and an optional background color
 * arrives through newInstance's arguments.
 */
package com.daltanor.audiocompanion.ui.ui.bottomSheetList

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.textview.MaterialTextView
import com.daltanor.audiocompanion.R
import com.daltanor.audiocompanion.utils.VerticalItemDecoration
import java.util.ArrayList

class BottomSheetListFragment : BottomSheetDialogFragment() {

    private var sheetTitle = ""
    private var sheetDescription = ""
    /**
     * Starts as an empty list, so init still builds an adapter with zero rows when setLisItems is
     * never called.
     */
    private var listItems: List<BottomSheetListItem>? = ArrayList()
    private var isDismissible = true
    private lateinit var bottomSheetListAdapter: BottomSheetListAdapter
    private var itemClickListener: ((Int, BottomSheetListItem) -> Unit)? = null


    fun setSheetTitle(text: String): BottomSheetDialogFragment {
        this.sheetTitle = text
        return this
    }

    fun setSheetDescription(text: String): BottomSheetDialogFragment {
        this.sheetDescription = text
        return this
    }

    fun setLisItems(listItems: List<BottomSheetListItem>): BottomSheetDialogFragment {
        this.listItems = listItems
        return this
    }

    fun isDimissible(isCancelable: Boolean): BottomSheetDialogFragment {
        this.isDismissible = isCancelable
        return this
    }

    /**
     * Clears every selection, then marks the item at index, so any negative index leaves nothing
     * selected. The items are changed in place, and the adapter shows this because init handed it
     * this same list. An index at or past the end, or a call before init has created the adapter,
     * throws. The catch only logs it, and in the first case the items stay cleared with no redraw.
     */
    fun changeIndex(index: Int) {
        try {

            listItems?.forEach {
                it.isSelected = false
            }
            if (index > -1) {
                listItems!![index].isSelected = true
            }

            bottomSheetListAdapter.notifyDataSetChanged()

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    companion object {

        private const val BACK_GROUND = "BG"
        /**
         * Puts the color in the arguments Bundle, which the framework keeps when it recreates the
         * fragment. init then applies it to bottomLayout.
         */
        public fun newInstance(backgroundColor: Int): BottomSheetListFragment {
            val fragment = BottomSheetListFragment()
            val bundle = Bundle()
            bundle.putInt(BACK_GROUND, backgroundColor)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, R.style.BottomSheetListDialog)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        val dialog = super.onCreateDialog(savedInstanceState)
        // The sheet container can only be looked up once the dialog is shown, so the behavior is
        // configured in this listener.
        dialog.setOnShowListener {
            val d = it as BottomSheetDialog
            val bottomSheet = d.findViewById<FrameLayout>(R.id.design_bottom_sheet)
            val bottomSheetBehavior = BottomSheetBehavior.from<View>(bottomSheet!!)

            bottomSheetBehavior.isDraggable = true
            bottomSheetBehavior.isFitToContents = true
            bottomSheetBehavior.halfExpandedRatio = 0.000001F
            // With a zero peek height the collapsed position lies below the screen, so a visible
            // sheet is always expanded.
            bottomSheetBehavior.peekHeight = 0
            bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
            bottomSheetBehavior.addBottomSheetCallback(object :
                BottomSheetBehavior.BottomSheetCallback() {
                override fun onStateChanged(bottomSheet: View, newState: Int) {

                }

                // slideOffset runs from -1 (hidden) through 0 (collapsed) to 1 (expanded). An
                // exact 0 therefore marks the zero-height collapsed position.
                override fun onSlide(bottomSheet: View, slideOffset: Float) {
                    // Hide the sheet once it has been dragged all the way down
                    if (slideOffset == 0F) {
                        bottomSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
                    }
                }

            })
        }


        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragmnet_bottom_sheet_list, container, false)
        // Copies the value stored by isDimissible onto the DialogFragment, which decides whether
        // back presses and outside taps close the sheet.
        this.isCancelable = isDismissible
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        init(view)

    }

    private fun init(view: View) {
        this.view!!.findViewById<MaterialTextView>(R.id.tvBottomTitle).text = sheetTitle
        this.view!!.findViewById<MaterialTextView>(R.id.tvBottomDescription).text =
            sheetDescription

        // Only newInstance sets arguments, so a fragment built with the plain constructor keeps
        // the layout's own background.
        if (arguments != null) {
            this.view!!.findViewById<ConstraintLayout>(R.id.bottomLayout)
                .setBackgroundColor(requireArguments().getInt(BACK_GROUND))
        }
        listItems?.let {
            bottomSheetListAdapter = BottomSheetListAdapter(requireContext(), it)
            val rvBottomSheet = view.findViewById<RecyclerView>(R.id.rvBottomSheet)
            rvBottomSheet.layoutManager = LinearLayoutManager(requireContext())
            val itemPadding =
                rvBottomSheet.resources.getDimensionPixelSize(com.daltanor.audiocompanion.R.dimen._1dp)
            rvBottomSheet.addItemDecoration(VerticalItemDecoration(itemPadding))
            rvBottomSheet.adapter = bottomSheetListAdapter

            // The listener is read at tap time, so onListItemClick may be called before or after
            // the view exists.
            bottomSheetListAdapter.onItemItemClick = { position, item ->
                itemClickListener?.invoke(position, item)
            }
        }


    }

    fun onListItemClick(onListItemClick: (Int, BottomSheetListItem) -> Unit) {
        this.itemClickListener = onListItemClick
    }

    /**
     * Replaces only the adapter's list and leaves listItems unchanged. It throws before
     * onViewCreated because the adapter is lateinit.
     */
    fun modifyAdapterItems(listItems: List<BottomSheetListItem>) {

      bottomSheetListAdapter.setListItems(listItems)

    }


}
