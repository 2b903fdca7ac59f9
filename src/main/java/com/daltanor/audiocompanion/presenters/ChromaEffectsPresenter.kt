/*
 * Turns a selected ChromaKitMode into an Effect and sends it, along with its brightness, to the
 * active device through RazerDeviceManager. sendForDeviceUpdate stores the newest request in
 * volatile fields and schedules applyThisEffectRunnable on the inherited delayedHandler, so bursts
 * of requests collapse into writes spaced roughly UPDATE_FREQUENCY milliseconds apart. The
 * runnable calls applyEffectsFromData, which picks a factory call by comparing modeId with
 * EffectType ids, fills in colours, intensities, speed and direction from the mode, tags the zone
 * and then sends brightness and effect. onInit and onResume call updateChroma, and fromOnCreate
 * keeps the first resume from repeating the onInit call.
 */
package com.daltanor.audiocompanion.presenters

import android.content.Intent
import android.util.Log
import com.dorlaren.model.ChromaKitMode
import com.dorlaren.model.properties.ChromaProperty
import com.daltanor.audiocompanion.manager.RazerDeviceManager
import com.daltanor.audiocompanion.model.effects.Breathing
import com.daltanor.audiocompanion.model.effects.Effect
import com.daltanor.audiocompanion.model.effects.EffectFactory
import com.daltanor.audiocompanion.model.effects.EffectType
import com.daltanor.audiocompanion.model.effects.Starlight
import com.daltanor.audiocompanion.model.effects.Wave
import com.daltanor.audiocompanion.model.effects.WaveDynamic
import com.daltanor.audiocompanion.ui.dashboard.ChromaEffectView
import com.daltanor.commonbluetooth.base.BasePresenter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class ChromaEffectsPresenter(view: ChromaEffectView)
    : BasePresenter<ChromaEffectView>(view) {

    /**
     * Minimum spacing in milliseconds between applied effects; sendForDeviceUpdate compares the
     * time since lastUpdate against it.
     */
    val UPDATE_FREQUENCY: Long = 100
    /**
     * Time of the last applied effect in epoch milliseconds, written only by the runnable;
     * starting at 0 lets the first request run without delay.
     */
    var lastUpdate:Long = 0

    /**
     * Each new request overwrites this, so a pending runnable applies whichever mode arrived last.
     */
    @Volatile
    var lastEffectToApply: ChromaKitMode? = null

    @Volatile
    var lastZoneIndex:Int = 0

    /**
     * Applies the stored mode and zone and stamps lastUpdate; it does nothing until
     * sendForDeviceUpdate has stored a mode.
     */
    var applyThisEffectRunnable = object: Runnable {
        override fun run() {
            if (lastEffectToApply != null) {
                applyEffectsFromData(lastEffectToApply!!, lastZoneIndex)
                lastUpdate = System.currentTimeMillis()
            }

        }
    }

    override fun onInit(intent: Intent) {
        super.onInit(intent)
        updateChroma(true)
    }

    /**
     * Saves the request, cancels any pending run, then posts the runnable either at once or after
     * the rest of the 100 ms window.
     */
    fun sendForDeviceUpdate(selectedChromaKitData: ChromaKitMode, zoneIdIndex: Int) {
        lastEffectToApply = selectedChromaKitData
        lastZoneIndex = zoneIdIndex

        // Removing the pending runnable first means rapid calls collapse into one write of the
        // newest data instead of queuing one write each.
        delayedHandler.removeCallbacks(applyThisEffectRunnable)
        if ((System.currentTimeMillis() - lastUpdate) > UPDATE_FREQUENCY) {
            delayedHandler.post(applyThisEffectRunnable)
        } else {
            // Example: if the last apply was 40 ms ago, the delay is 100 - 40 = 60 ms; if it was
            // more than 100 ms ago, the branch above posts immediately.
            delayedHandler.postDelayed(applyThisEffectRunnable, UPDATE_FREQUENCY - (System.currentTimeMillis() - lastUpdate))
        }

    }
    /**
     * Brightness last sent to the device; starting at 0xff means a first mode at full brightness
     * sends no separate brightness command.
     */
    var lastBrightness : Int = 0xff
    /**
     * True until the first brightness change has been sent; only that first change is followed by
     * the effect in the same call.
     */
    var firstSet = true

    /**
     * Builds an Effect for the mode's modeId through EffectFactory and sends it for the given
     * zone; a modeId that matches no branch sends nothing.
     */
    fun applyEffectsFromData(selectedChromaKitData: ChromaKitMode, profileIndex: Int) {
        Log.e("zephyr", "applying effect")
        // No try here: a mode without a BRIGHTNESS property makes !! throw out of this method
        // before anything is sent.
        val brightnessProperty = selectedChromaKitData.modeProperties.firstOrNull {
            it.id == ChromaProperty.BRIGHTNESS
        }!!
        val brightness = brightnessProperty.value
        val mode = selectedChromaKitData.modeId
        var effect : Effect? = null
        var e : Exception? = null
        // Branches compare modeId with each EffectType id in turn, and the first match decides the
        // factory call.
        if (mode == EffectType.OFF.id) {
            effect = EffectFactory.createOffEffect()
            System.out.println("")
        } else if (mode == EffectType.Breathing.id) {
            // Without user colour mode, empty colour and intensity arrays are passed instead of
            // the mode's lists.
            if (selectedChromaKitData.isUserColorModeActivated) {
                // With the second colour muted, only the first colour and the first intensity are
                // used; colors[0] sits outside the try, so an empty list throws here.
                if (selectedChromaKitData.isSecondColorIsMuted) {
                    val colors = intArrayOf(selectedChromaKitData.colors[0])
                    effect = EffectFactory.createBreathing(colors)
                    // An exception while setting intensities is caught into e, and the effect is
                    // still sent below.
                    try {
                        (effect as Breathing).intensities = intArrayOf(selectedChromaKitData.intensities[0])
                    } catch (ie : Exception) { e = ie
                    }
                } else {
                    effect = EffectFactory.createBreathing(selectedChromaKitData.colors.toIntArray())
                    try {
                        (effect as Breathing).intensities = selectedChromaKitData.intensities.toIntArray()
                    } catch (ie : Exception) { e = ie
                    }
                }
            }else {
                effect = EffectFactory.createBreathing(intArrayOf())
                try {
                    (effect as Breathing).intensities = intArrayOf()
                } catch (ie : Exception) { e = ie
                }
            }
        } else if (mode == EffectType.Breathing2.id) {
            // Unlike Breathing, this mode always uses the full colour and intensity lists,
            // whatever the user-colour and muted flags say.
            effect = EffectFactory.createBreathing(selectedChromaKitData.colors.toIntArray())
            try {
                (effect as Breathing).intensities = selectedChromaKitData.intensities.toIntArray()
            } catch (ie : Exception) { e = ie
            }
        } else if (mode == EffectType.Starlight.id) {
            if (selectedChromaKitData.isUserColorModeActivated) {
                if (selectedChromaKitData.isSecondColorIsMuted) {
                    effect = EffectFactory.createStartLight(selectedChromaKitData.colors[0])
                    try {
                        (effect as Starlight).intensities = intArrayOf(selectedChromaKitData.intensities[0])
                    } catch (ie : Exception) { e = ie
                    }
                } else {
                    effect = EffectFactory.createStartLight(selectedChromaKitData.colors.toIntArray())
                    try {
                        (effect as Starlight).intensities = selectedChromaKitData.intensities.toIntArray()
                    } catch (ie : Exception) { e = ie
                    }
                }
            } else {
                effect = EffectFactory.createStartLight(intArrayOf())
                try {
                    (effect as Starlight).intensities = intArrayOf()
                } catch (ie : Exception) { e = ie
                }
            }


            // Speed maps inversely to rate: speed 0 gives 255, speed 51 gives (1 - 0.2) * 255 =
            // 204, and speed 255 gives 0; a missing SPEED property is swallowed, and the factory's
            // rate stays.
            try {
                val speedProperty = selectedChromaKitData.modeProperties.firstOrNull {
                    it.id == ChromaProperty.SPEED
                }!!
                val speed = speedProperty.value
                val rate = (1f - (speed / 0xff.toFloat())) * 0xff

                (effect as Starlight).rate = rate.toInt()
            } catch (ie : Exception) { }




        } else if (mode == EffectType.BreathingWithFirmare.id) {
            if (selectedChromaKitData.isUserColorModeActivated) {
                Log.e("RazerBleAdapter", "breathing is secondcolormuted: " + selectedChromaKitData.isSecondColorIsMuted)
                if (selectedChromaKitData.isSecondColorIsMuted) {
                    val colors = intArrayOf(selectedChromaKitData.colors[0])
                    effect = EffectFactory.createBreathing(colors)
                    try {
                        (effect as Breathing).intensities = intArrayOf(selectedChromaKitData.intensities[0])
                    } catch (ie : Exception) { e = ie
                    }
                } else {
                    effect = EffectFactory.createBreathing(selectedChromaKitData.colors.toIntArray())
                    try {
                        (effect as Breathing).intensities = selectedChromaKitData.intensities.toIntArray()
                    } catch (ie : Exception) { e = ie
                    }
                }
            } else {
                effect = EffectFactory.createBreathing(intArrayOf())
                try {
                    (effect as Breathing).intensities = intArrayOf()
                } catch (ie : Exception) { e = ie
                }
            }
        } else if (mode == EffectType.Spectrum.id) {
            effect = EffectFactory.createSpectrum(selectedChromaKitData.colors.toIntArray())
        } else if (mode == EffectType.Static.id) {
            effect = EffectFactory.createStaticEffect(selectedChromaKitData.colors[0])
        } else if (mode == EffectType.WaveFirmware.id) {
            // LeftToRight is kept when DIRECTION_IN_OUT is absent, because the !! failure is
            // caught and only printed.
            var direction = Wave.Direction.LeftToRight
            try {
                val directionProperty = selectedChromaKitData.modeProperties.firstOrNull {
                    it.id == ChromaProperty.DIRECTION_IN_OUT
                }!!
                // A value of 0 selects LeftToRight, and every other value selects RightToLeft.
                direction = if (directionProperty.value == 0) Wave.Direction.LeftToRight else Wave.Direction.RightToLeft
                System.out.println("")
            } catch (ie : Exception) {
                ie.printStackTrace()
            }
            // Defaulting to 0xff gives a missing SPEED the same rate as speed 0; the formula below
            // matches the Starlight one.
            var speedf = 0xff.toFloat()
            try {
                val speedProperty = selectedChromaKitData.modeProperties.firstOrNull {
                    it.id == ChromaProperty.SPEED
                }!!
                val speed = speedProperty.value
                speedf = (1f - (speed / 0xff.toFloat())) * 0xff
                System.out.println()
            } catch (ie : Exception) {
                ie.printStackTrace()
            }



            effect = EffectFactory.createWaveStatic(selectedChromaKitData.colors.toIntArray(), direction, speedf.toInt())
            System.out.println("")
        } else if (mode == EffectType.WaveDynamic.id) {
            // Direction is fixed at RightToLeft, and no mode property is read for it.
            effect = EffectFactory.createWaveDynamic(selectedChromaKitData.colors.toIntArray(), WaveDynamic.Direction.RightToLeft)
        } else if (mode == EffectType.AudioReactiveBars.id) {
            // Bars use all the colours, while the AudioReactive variant below uses only the first;
            // both pass a factor of 1f.
            effect = EffectFactory.createAudioReactiveBars(selectedChromaKitData.colors.toIntArray(), 1f)
        } else if (mode == EffectType.AudioReactive.id) {
            val colors = intArrayOf(selectedChromaKitData.colors[0])
            effect = EffectFactory.createAudioReactive(colors, 1f)
        } else if (mode == EffectType.AudioReactiveFirmware.id) {
            // Only this firmware variant checks user colour mode; variants 2 to 7 always pass the
            // mode's colours to the same factory call.
            if (selectedChromaKitData.isUserColorModeActivated) {
                effect = EffectFactory.createAudioReactiveFirmware(selectedChromaKitData.colors.toIntArray())
            } else {
                effect = EffectFactory.createAudioReactiveFirmware(intArrayOf())
            }
        } else if (mode == EffectType.AudioReactiveFirmware2.id) {
            effect = EffectFactory.createAudioReactiveFirmware(selectedChromaKitData.colors.toIntArray())
        } else if (mode == EffectType.AudioReactiveFirmware3.id) {
            effect = EffectFactory.createAudioReactiveFirmware(selectedChromaKitData.colors.toIntArray())
        } else if (mode == EffectType.AudioReactiveFirmware4.id) {
            effect = EffectFactory.createAudioReactiveFirmware(selectedChromaKitData.colors.toIntArray())
        } else if (mode == EffectType.AudioReactiveFirmware5.id) {
            effect = EffectFactory.createAudioReactiveFirmware(selectedChromaKitData.colors.toIntArray())
        } else if (mode == EffectType.AudioReactiveFirmware6.id) {
            effect = EffectFactory.createAudioReactiveFirmware(selectedChromaKitData.colors.toIntArray())
        } else if (mode == EffectType.AudioReactiveFirmware7.id) {
            effect = EffectFactory.createAudioReactiveFirmware(selectedChromaKitData.colors.toIntArray())
        }

        // effect stays null when no branch matched, and then neither brightness nor effect is
        // sent.
        if (effect != null) {
            // The zone comes from the caller's index, which is lastZoneIndex when the call comes
            // through the runnable.
            effect!!.zoneIndex = profileIndex
            // Brightness goes out only when it differs from the last value sent. Example: a first
            // call at 128 sends brightness and then the effect; a later call at 200 sends
            // brightness and returns; a repeat at 200 then sends the effect.
            if (brightness != lastBrightness) {
                RazerDeviceManager.getInstance().sendBrightnessToActiveDevice(brightness, profileIndex)
                lastBrightness = brightness
                if (firstSet) {
                    firstSet = false
                } else {
                    return
                }
            }
            RazerDeviceManager.getInstance().sendEffectToActiveDevice(effect!!)


        }

    }

    fun updateChroma(isUpdate:Boolean){

    }


    fun setOnOffChroma(on: Boolean, profileId:Int){
        GlobalScope.launch(Dispatchers.Default) {
        }
    }

    /**
     * The first resume skips updateChroma because onInit already called it with true; later
     * resumes call it with false.
     */
    override fun onResume() {

        super.onResume()

        if (!fromOnCreate) {
            updateChroma(false)
        }
        fromOnCreate = false
    }

    /**
     * Read and cleared by onResume, so it stays true only until the first resume.
     */
    @Volatile
    var fromOnCreate = true
}
