/*
 * Drives the lighting screen for the primary device's two zones, ids 1 and 5, and keeps the view,
 * the device and the picker in step. updateChroma reads each zone's effect in the background and
 * hands it to the view on Main. setOnOffChroma picks either the zone's stored non-off effect or an
 * off effect, shows it, then sends it to the active device. createUpdateChromaConfig builds or
 * refreshes the ChromaConfiguration that showPickerChromPicker stores on the device before it
 * opens the picker. lastUxUpdate links onResume to setOnOffChroma, so toggles arriving within 50
 * ms of a stamped refresh are dropped.
 */
package com.daltanor.audiocompanion.presenters

import android.app.Activity
import android.app.ActivityOptions
import android.content.Intent
import android.content.SharedPreferences
import android.util.Log
import com.dorlaren.model.ChromaConfiguration
import com.dorlaren.model.ChromaKitMode
import com.dorlaren.model.ChromaNotificationProperty
import com.dorlaren.model.ChromaZone
import com.dorlaren.model.properties.ChromaProperty
import com.daltanor.audiocompanion.R
import com.daltanor.audiocompanion.manager.RazerDeviceManager
import com.daltanor.audiocompanion.model.ChromaPickerUtils
import com.daltanor.audiocompanion.model.effects.AudioReactiveFirmware
import com.daltanor.audiocompanion.model.effects.Breathing
import com.daltanor.audiocompanion.model.effects.Effect
import com.daltanor.audiocompanion.model.effects.EffectFactory
import com.daltanor.audiocompanion.model.effects.EffectProperties
import com.daltanor.audiocompanion.model.effects.EffectType
import com.daltanor.audiocompanion.model.effects.Starlight
import com.daltanor.audiocompanion.model.effects.Wave
import com.daltanor.audiocompanion.ui.chroma.ChromaPickerActivity
import com.daltanor.audiocompanion.ui.dashboard.ChromaInternalView
import com.daltanor.audiocompanion.utils.C
import com.daltanor.audiocompanion.utils.ParcelableUtil
import com.daltanor.commonbluetooth.base.BasePresenter
import com.daltanor.commonbluetooth.base.bluetooth.view.dialog.getIntArray
import java.util.Arrays
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ChromaInternalPresenter(view: ChromaInternalView) : BasePresenter<ChromaInternalView>(view) {

    /**
     * Time in milliseconds of the last refresh stamped by updateChroma(true); setOnOffChroma
     * rejects any call less than 50 ms after it.
     */
    @Volatile var lastUxUpdate = 0L
    /**
     * True until the first onResume, so only that first resume stamps lastUxUpdate.
     */
    @Volatile var fromOnCreate = true
    override fun onInit(intent: Intent?) {
        super.onInit(intent)
    }

    override fun optionalOnCreate(intent: Intent?) {
        super.optionalOnCreate(intent)
    }

    /**
     * Collects the zone's name resource, effect, stored config, supported effects, brightness and
     * the device's supported properties, builds a config with chromaOn true, saves it on the
     * device and only then opens the picker with that same config; any exception is printed and
     * the picker stays closed.
     */
    fun showPickerChromPicker(activity: Activity, zoneId: Int) {
        val device = RazerDeviceManager.getInstance().primary
        val zoneNameRes: Int = device.getProfileResouceNameByZoneId(zoneId)
        val currentEffect = device.getEffectByZoneId(zoneId)
        val currentChromaConfig = device.getConfigByZoneId(zoneId)
        val supportedEffects = device.getSupportedEffectsByZoneId(zoneId)
        val currentBright = device.getBrightnessByZoneid(zoneId)
        var currentEffectProperty = device.supportedProperties
        Log.e("currentBright","currentBright:"+currentBright)
        // The single-item name list is used only when the device has no config for this zone; an
        // existing config is refreshed in place and the names are ignored.
        val config = createUpdateChromaConfig(currentChromaConfig, currentEffect, supportedEffects, true,Arrays.asList(activity.getString(zoneNameRes)),currentBright,currentEffectProperty)
        try {
            device.updateConfiguration(config,zoneId)
            val intent = ChromaPickerActivity.createIntent(activity, config!!, device, zoneId)

            val options = ActivityOptions.makeSceneTransitionAnimation(activity).toBundle()
            activity.startActivity(intent, options)
        }catch (e: java.lang.Exception){
            e.printStackTrace()
        }
    }

    fun setOnOffChroma(on: Boolean, profileId: Int) {
        // Example: a refresh stamped at t=1000 makes a toggle at t=1030 ignored (30 < 50), while
        // one at t=1060 is handled.
        if (System.currentTimeMillis() - lastUxUpdate < 50) {
            Log.e("data_","ignore chroma switch")
            return
        }
        Log.e("data_","acceping ux change")
        // The work runs on the dispatcher made from singleThreadExectuor, not on the calling
        // thread.
        GlobalScope.launch(singleThreadExectuor.asCoroutineDispatcher()) {
            val primary = RazerDeviceManager.getInstance().primary
            val chromaEffect = if (on) {
                // nonOffEffect is looked up by profileId; the !! below throws inside the coroutine
                // if it holds no effect for that id.
                primary.nonOffEffect.get(profileId)
            } else {
                EffectFactory.createOffEffect()
            }
            // zoneIndex is the position of profileId in the primary's zoneId list, or -1 if the id
            // is not there.
            chromaEffect!!.zoneIndex = primary.zoneId.indexOf(profileId)
            withContext(Dispatchers.Main) {
                // Only ids 1 and 5 update the view; any other id still reaches the device below.
                if (profileId == 1) {
                    view()!!.onChromaSettingInternal(
                        R.string.zone_name_internal,
                        chromaEffect
                    )
                } else if (profileId == 5) {
                    view()!!.onChromaSettingExternal(
                        R.string.zone_name_external,
                        chromaEffect
                    )
                }
            }
            // withContext suspends until the view update on Main finishes, so the device is sent
            // the effect after the screen shows it.
            RazerDeviceManager.getInstance().sendEffectToActiveDevice(chromaEffect)
        }
    }

    /**
     * Stamping before the launch starts the 50 ms toggle block at call time, not when the view
     * finishes updating.
     */
    fun updateChroma(isUpdate: Boolean) {
        if(isUpdate){
            lastUxUpdate = System.currentTimeMillis()
        }
        GlobalScope.launch(context = Dispatchers.Default) {
            val rdMgr = RazerDeviceManager.getInstance()
            val device = rdMgr.primary
            withContext(Dispatchers.Main) {
                view()!!.onChromaSettingInternal(
                    R.string.zone_name_internal,
                    device.getEffectByZoneId(1)
                )
                view()!!.onChromaSettingExternal(
                    R.string.zone_name_external,
                    device.getEffectByZoneId(5)
                )
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The first resume passes true and stamps lastUxUpdate; every later resume refreshes
        // without stamping.
        if(!fromOnCreate){
            updateChroma(false)
        }else {
            updateChroma(true)
        }
        fromOnCreate = false
    }

    /**
     * Returns a config for the picker: a new one built from the zone names when config is null,
     * otherwise the given object changed in place. The result is never null here, which the !! in
     * showPickerChromPicker relies on.
     */
    fun createUpdateChromaConfig(
        config: ChromaConfiguration?,
        currentEffect: Effect,
        currentSupportedEffects: List<EffectType>,
        chromaOn: Boolean,
        zoneName: List<String>,
        currentBrightness: Int,
        effectProperties: List<EffectProperties>
    ): ChromaConfiguration? {
        val finalConfig: ChromaConfiguration
        val notificationProperty = ChromaNotificationProperty("NotificationName", false, false)
        val userColorsPref: SharedPreferences = getPrefs()
        // Saved notification colors become the config's commonLibColorList; if reading them
        // throws, the list is left with whatever was copied before the failure.
        val colorListSlot = userColorsPref.getIntArray("notifColors")
        val commonLibTabs = ArrayList<Int>()
        try {
            for (tabColor in colorListSlot) {
                commonLibTabs.add(tabColor)
            }
        }catch (e:Exception){
            //swallow
        }
        var updated = false
        // Fresh build: one zone per name, each listing a kit mode for every supported effect that
        // createKitData does not return null for.
        if (config == null) {
            finalConfig = ChromaConfiguration(ArrayList(), 0, ArrayList())
            val zoneList = ArrayList<ChromaZone>()
            for (zoneName in zoneName) {
                val chromaModeList = ArrayList<ChromaKitMode>()
                //this is to generate all available modes foreach zone
                if (currentSupportedEffects.isNotEmpty()) {
                    for (item in currentSupportedEffects) {
                        val kitData = ChromaPickerUtils.createKitData(
                            view()!!.context,
                            item,
                            currentEffect,
                            chromaOn,
                            notificationProperty,
                            ArrayList(effectProperties),
                            currentBrightness
                        )
                        if (kitData != null) {
                            chromaModeList.add(kitData)
                        }
                    }
                }
                //sort by name
                if (chromaModeList.size > 1) {
                    // After the name sort the mode with modeId 0 is moved to the end, e.g. A(2),
                    // B(0), C(1) sorts to A, B, C and ends as A, C, B.
                    chromaModeList.sortBy { it.chromaName }
                }
                val firstOrNull = chromaModeList.firstOrNull{ it.modeId == 0 }
                if (firstOrNull != null){
                    chromaModeList.remove(firstOrNull)
                    chromaModeList.add(firstOrNull)
                }
                val zone = ChromaZone(zoneName, chromaModeList, -1)
                zoneList.add(zone)
            }
            finalConfig.chromaZoneList = zoneList
            finalConfig.selectedZoneIndex = 0
            // Marks a newly built config, which changes how missing colors are filled and how user
            // color mode is set below.
            updated = true
        } else {
            finalConfig = config
        }
        finalConfig.commonLibColorList = commonLibTabs
        // Modes are walked in order up to and including the first match; each gets the current
        // brightness and notifications cleared, and modes after the match are left as they were.
        for (z in 0 until finalConfig.chromaZoneList.size) {
            var selectedItemPosition = 0
            val zone = finalConfig.chromaZoneList[z]
            val currentEffectClassName = currentEffect.javaClass.simpleName
            //first loop to find the efect clas that is passed in, then update its customization
            for (mode in zone.chromaModeList) {
                try {
                    val zoneBrightness = currentBrightness
                    Log.e("brightness", "zoneBrightness:$zoneBrightness")
                    // The brightness target is the first property whose id name, lowercased,
                    // contains "brightness"; nothing changes if there is none.
                    mode.modeProperties.firstOrNull{ it.id.name.lowercase().contains("brightness") }?.value = zoneBrightness
                    mode.notificationData.isNotificationChecked = false
                    mode.notificationEnabled = false
                    //make sure the class name from commonlib model match
                    val className = mode.javaClass.simpleName
                    Log.e("matchclass","zone:"+ currentEffectClassName + " vs " + mode.classNameToMatch)
                    // Substring match: the effect's simple class name only has to contain
                    // classNameToMatch.
                    if (currentEffectClassName.contains(mode.classNameToMatch)) {
                        if (currentEffect is Wave) {
                            var propertyToCheck =
                                mode.modeProperties.firstOrNull { it.id == ChromaProperty.DIRECTION_IN_OUT }
                            // LeftToRight maps to 0 and any other direction to 1.
                            val direction = currentEffect.direction
                            if (direction == Wave.Direction.LeftToRight) {
                                propertyToCheck?.value = 0
                            } else {
                                propertyToCheck?.value = 1
                            }
                            propertyToCheck =
                                mode.modeProperties.firstOrNull { it.id == ChromaProperty.SPEED }
                            // A rate of exactly 128 stays 128; any other rate is inverted as 255 -
                            // rate, e.g. 55 becomes 200 and 255 becomes 0.
                            var fast = 128
                            if (currentEffect.rate != fast) {
                                fast = 255 - currentEffect.rate
                            }
                            propertyToCheck?.value = fast
                        }
                        selectedItemPosition = zone.chromaModeList.indexOf(mode)
                        Log.e("matchclass", "found match at index $selectedItemPosition")
                        val isBreathingOrStarlight = currentEffectClassName == Breathing::class.java.getSimpleName() || currentEffectClassName == Starlight::class.java.simpleName
                        if (isBreathingOrStarlight || currentEffectClassName == AudioReactiveFirmware::class.java.simpleName) {
                            //going to load the previous customization
                            if (updated) {
                                // For a fresh config, user colors count as active unless the
                                // effect carries exactly 7 colors; for Breathing and Starlight the
                                // line further down replaces this with "any colors at all".
                                mode.isUserColorModeActivated = currentEffect.colors != null && currentEffect.colors.size != 7
                            }
                            // A one-color effect mutes the second color; a two-color effect unmutes it.
                            mode.isSecondColorIsMuted = currentEffect.colors.size == 1
                            if (isBreathingOrStarlight) {
                                mode.isUserColorModeActivated = currentEffect.colors.size > 0
                            }
                            // The old colors are copied before clearing so they can still be
                            // reused or used as fallbacks.
                            val previousColors = ArrayList(mode.colors)
                            mode.colors.clear()
                            val colorCount = if (isBreathingOrStarlight) {
                                EffectType.BreathingWithFirmare.colorCount
                            } else {
                                EffectType.AudioReactive.colorCount
                            }
                            // Each slot up to the effect type's color count takes the effect's
                            // color, or the old mode color when the effect has 7. A missing index
                            // throws into the catch: a fresh config uses C.CHROMA_COLORS, an
                            // existing one tries the old color first. With one effect color, slot
                            // 0 copies it and the later slots fall back.
                            for (slot in 0 until colorCount) {
                                try {
                                    // a 7 color effect keeps the colors already on the mode
                                    if (currentEffect.colors.size == 7) {
                                        mode.colors.add(previousColors[slot])
                                    } else {
                                        mode.colors.add(currentEffect.colors[slot])
                                    }
                                } catch (e: Exception) {
                                    // fall back to the previous color, then to the default palette
                                    if (updated) {
                                        mode.colors.add(C.CHROMA_COLORS[slot])
                                    } else {
                                        try {
                                            mode.colors.add(previousColors[slot])
                                        } catch (e2: Exception) {
                                            mode.colors.add(C.CHROMA_COLORS[slot])
                                        }
                                    }
                                }
                            }
                            println("")
                        } else {
                            //finally going to set the real customization here
                            mode.colors.clear()
                            // Any other matched effect gets its colors replaced by the effect's
                            // colors as a whole.
                            mode.colors.addAll(ParcelableUtil.toIntArrayList(currentEffect.colors))
                        }
                        println("")
                        break
                    }
                } catch (ex: Exception) {
                    ex.printStackTrace()
                    println()
                }
            }

            // With no matching mode the zone selects index 0.
            zone.selectedModeIndex = selectedItemPosition
            println("")
        }

        return finalConfig
    }
}
