/*
 * Each invoke call builds a new mode carousel adapter for the given fragment, starting from its
 * selected mode id; the adapter's item callback smooth-scrolls the rvChromaModes carousel to the
 * reported position.
 */
package com.dorlaren.view.fragments

import com.dorlaren.R
import com.dorlaren.model.ChromaKitMode
import com.dorlaren.view.adapters.ChromaModeCarouselAdapter
import com.dorlaren.view.custom.HorizontalCarouselRecyclerView

/**
 * Creates the mode carousel adapter, scrolling the carousel to the clicked mode.
 */
internal class ChromaModeAdapterProvider(private val fragment: ChromaPickerFragment) : () -> ChromaModeCarouselAdapter {
    override fun invoke(): ChromaModeCarouselAdapter {
        // Mode id 0 is used when the fragment has no selected mode; the callback ignores the mode
        // argument.
        return ChromaModeCarouselAdapter(fragment.selectedChromaMode?.modeId ?: 0) { chromaModeData: ChromaKitMode, position: Int ->
            fragment.requireView().findViewById<HorizontalCarouselRecyclerView>(R.id.rvChromaModes).smoothScrollToPosition(position)
        }
    }
}
