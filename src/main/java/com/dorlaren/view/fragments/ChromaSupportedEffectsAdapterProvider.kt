/*
 * Each invoke call builds a new supported-effects adapter, seeded with the fragment's current
 * selected zone index; the adapter's item callback scrolls rvSupportedEffects to the reported
 * position.
 */
package com.dorlaren.view.fragments

import com.dorlaren.R
import com.dorlaren.model.ChromaZone
import com.dorlaren.view.adapters.ChromaSupportedEffectAdapter
import com.dorlaren.view.custom.ZoneRecyclerView

/**
 * Creates the supported effects adapter, scrolling the list to the clicked zone.
 */
internal class ChromaSupportedEffectsAdapterProvider(private val fragment: ChromaPickerFragment) : () -> ChromaSupportedEffectAdapter {
    override fun invoke(): ChromaSupportedEffectAdapter {
        return ChromaSupportedEffectAdapter(fragment.selectedZoneIndex) { chromaZoneData: ChromaZone, position: Int ->
            fragment.requireView().findViewById<ZoneRecyclerView>(R.id.rvSupportedEffects).post {
                // Posting runs the scroll later from the view's message queue rather than inside
                // the callback, and the view is looked up again at that time.
                fragment.requireView().findViewById<ZoneRecyclerView>(R.id.rvSupportedEffects).smoothScrollToPosition(position)
            }
        }
    }
}
