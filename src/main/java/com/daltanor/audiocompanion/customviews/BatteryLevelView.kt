/*
 * A ConstraintLayout that inflates one battery layout and restyles its child views on demand.
 * setBatteryLevel shows a fixed level whose colours depend on which band it falls in.
 * setBatteryCharging shows an indeterminate spinner tinted by level. The two indicator methods
 * switch which side group is visible. Every method writes to the same child views found in init,
 * so whichever call runs last decides how the view looks.
 */
package com.daltanor.audiocompanion.customviews

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import com.google.android.material.imageview.ShapeableImageView
import com.google.android.material.progressindicator.CircularProgressIndicator
import com.daltanor.audiocompanion.R

class BatteryLevelView(context: Context, attrs: AttributeSet?) : ConstraintLayout(context, attrs) {

    private lateinit var tvBatteryLevel : TextView

    private lateinit var ivBatteryPower : AppCompatImageView

    private lateinit var progressBar : CircularProgressIndicator

    private lateinit var ivLeftCircle: ShapeableImageView

    private lateinit var ivRightCircle: ShapeableImageView

    private lateinit var groupLeft: Group

    private lateinit var groupRight: Group

    init {
        // The child views are looked up on the inflated view before it is added as the only child,
        // so the lateinit fields are set before any public method can run.
        val view = inflate(context, R.layout.layout_battery_level, null)
        tvBatteryLevel = view.findViewById(R.id.tvBatteryLevel)
        ivBatteryPower = view.findViewById(R.id.ivBatteryPower)
        progressBar = view.findViewById(R.id.batteryProgress)
        ivLeftCircle = view.findViewById(R.id.ivLeftCircle)
        ivRightCircle = view.findViewById(R.id.ivRightCircle)
        groupLeft = view.findViewById(R.id.groupLeft)
        groupRight = view.findViewById(R.id.groupRight)
        addView(view)
    }

    fun setBatteryLevel(progress: Int) {
        // The bar is hidden while its mode and colours change, and each branch shows it again.
        // Clearing isIndeterminate undoes the spinner mode set by setBatteryCharging.
        progressBar.visibility = GONE
        progressBar.isIndeterminate = false
        // For 0–29 the icon and rings are red, and the track is red only below 10. For 30–59 the
        // icon is orange and the rings are gray. For 60–100 everything is green. For example, 45
        // gives an orange icon, gray rings, a gray track and progress 0. Values outside 0..100,
        // such as -1 or 101, only show the bar again, leaving the earlier colours and text
        // unchanged.
        when(progress) {
            in 0..9 -> {
                val tintColor = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.colorPersianRed))
                ivBatteryPower.imageTintList = tintColor
                ivLeftCircle.strokeColor = tintColor
                ivRightCircle.strokeColor = tintColor
                progressBar.setTrackColor(ContextCompat.getColor(context, R.color.colorPersianRed))
                // With progress at 0 only the track is drawn, so the track colour alone shows the
                // level band.
                progressBar.progress = 0
                tvBatteryLevel.text = context.getString(R.string.battery_percentage, progress)
                progressBar.visibility = VISIBLE
            }
            in 10..29 -> {
                val tintColor = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.colorPersianRed))
                ivBatteryPower.imageTintList = tintColor
                ivLeftCircle.strokeColor = tintColor
                ivRightCircle.strokeColor = tintColor
                progressBar.setTrackColor(ContextCompat.getColor(context, R.color.colorDavyGray))
                progressBar.progress = 0
                tvBatteryLevel.text = context.getString(R.string.battery_percentage, progress)
                progressBar.visibility = VISIBLE
            }
            in 30..59 -> {
                val tintColor = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.colorPrincetonOrange))
                ivBatteryPower.imageTintList = tintColor
                val colorStateList = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.colorDavyGray))
                ivLeftCircle.strokeColor = colorStateList
                ivRightCircle.strokeColor = colorStateList
                progressBar.setTrackColor(ContextCompat.getColor(context, R.color.colorDavyGray))
                progressBar.progress = 0
                tvBatteryLevel.text = context.getString(R.string.battery_percentage, progress)
                progressBar.visibility = VISIBLE
            }
            in 60..100 -> {
                val tintColor = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.colorLimeGreen))
                ivBatteryPower.imageTintList = tintColor
                ivLeftCircle.strokeColor = tintColor
                ivRightCircle.strokeColor = tintColor
                progressBar.setTrackColor(ContextCompat.getColor(context, R.color.colorDavyGray))
                tvBatteryLevel.text = context.getString(R.string.battery_percentage, progress)
                progressBar.visibility = VISIBLE
                // Only the 60..100 band fills the ring, and the fill is animated after the bar has
                // been made visible again.
                progressBar.setProgress(100, true)
            }
            else -> {
                progressBar.visibility = VISIBLE
            }
        }
    }

    fun setBatteryCharging(progress: Int) {
        progressBar.visibility = GONE
        // While charging, the icon and rings are green at every level, and the text still shows
        // the level.
        val tintColor = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.colorLimeGreen))
        ivBatteryPower.imageTintList = tintColor
        ivLeftCircle.strokeColor = tintColor
        ivRightCircle.strokeColor = tintColor
        progressBar.setTrackColor(ContextCompat.getColor(context, R.color.colorDavyGray))
        tvBatteryLevel.text = context.getString(R.string.battery_percentage, progress)
        // These bands differ from setBatteryLevel: 0..29 is red, 30..50 is orange, and anything
        // else, including negative values, is green. For example, 40 gives orange and 55 gives
        // green.
        val progressColor = when(progress) {
            in 0..29 -> {
                ColorStateList.valueOf(ContextCompat.getColor(context, R.color.colorPersianRed))
            }
            in 30..50 -> {
                ColorStateList.valueOf(ContextCompat.getColor(context, R.color.colorPrincetonOrange))
            }
            else -> {
                ColorStateList.valueOf(ContextCompat.getColor(context, R.color.colorLimeGreen))
            }
        }
        progressBar.setProgressTintList(progressColor)
        // The spinner mode stays on until setBatteryLevel turns it off.
        progressBar.isIndeterminate = true
        progressBar.visibility = VISIBLE
    }

    fun setLeftIndicator() {
        // Only one side group is shown at a time. The battery methods never change either group.
        groupRight.visibility = GONE
        groupLeft.visibility = VISIBLE
    }

    fun setRightIndicator() {
        groupLeft.visibility = GONE
        groupRight.visibility = VISIBLE
    }
}
