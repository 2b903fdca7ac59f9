package com.dorlaren.view.hue

import android.content.Context
import android.graphics.BlendMode
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorSpace
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RadialGradient
import android.graphics.Shader
import android.graphics.SweepGradient
import android.os.Build
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import com.dorlaren.R
import com.dorlaren.utils.HUE_COLORS_INT
import com.dorlaren.utils.HUE_COLORS_STOP
import com.dorlaren.utils.toDegreesRotate90
import com.dorlaren.utils.toRadiansRotate90
import timber.log.Timber
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

class ColorHueWheel @JvmOverloads constructor(
    context: Context, val attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {
    // center of the view
    private var wheelCenterX = 0
    private var wheelCenterY = 0

    private var wheelRadius = 0

    // width of the thumb
    private var thumbWidth = 35
    // height of the thumb
    private var thumbHeight = 45

    private val hsvColor = HsvColor(value = 1f)

    private val COLOUR_COUNT = 46

    /**
     * rgb value the color wheel color model must target
     * @return the represented color
     * @param rgb the color to set
     */
    var rgb: Int
        get() = hsvColor.rgb
        set(rgb) {
            hsvColor.rgb = rgb
            // The wheel only shows full brightness, so any incoming value is replaced by 1.
            hsvColor.set(value = 1f)
            fireColorListener()
        }

    /*
      * The Paints used to draw the color wheel.
      *
      * The base Paint is a SweepGradient which draws all the hues. The same
      * gradient is blended on top of it, and a RadialGradient which fades
      * from white to transparent towards the edge is drawn last so that
      * together they create what we see as "The color wheel".
      */
    private var huePaint:Paint? = null
    private var hueBlendPaint:Paint? = null
    private var saturationPaint:Paint? = null

    private fun parseAttributes(
        context: Context,
        attrs: AttributeSet?
    ) {
        val a = context.obtainStyledAttributes(
            attrs, R.styleable.ColorHueWheel, 0, R.style.ColorHueWheelDefaultStyle
        )
        thumbWidth =
            a.getDimensionPixelSize(R.styleable.ColorHueWheel_cw_thumbWidth, 0)
        thumbHeight =
            a.getDimensionPixelSize(R.styleable.ColorHueWheel_cw_thumbHeight, 0)
        a.recycle()
    }
    init {
        huePaint = Paint(Paint.ANTI_ALIAS_FLAG)
        huePaint?.isDither = true


        hueBlendPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        hueBlendPaint?.isDither = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            hueBlendPaint?.blendMode  =BlendMode.SOFT_LIGHT
        } else {
            hueBlendPaint?.xfermode = PorterDuffXfermode(PorterDuff.Mode.OVERLAY)
        }


        saturationPaint = Paint(Paint.ANTI_ALIAS_FLAG)

        parseAttributes(context, attrs)
    }

    fun setRgb(r: Int, g: Int, b: Int) {
        rgb = Color.rgb(r, g, b)
    }

    override fun onMeasure(
        widthMeasureSpec: Int, heightMeasureSpec: Int
    ) {
        Timber.e("testing onMeasure")
        // resolveSize is given the spec's own size, so the view always takes the full size it is
        // offered.
        var measuredWidth = resolveSize(
            MeasureSpec.getSize(widthMeasureSpec),
            widthMeasureSpec
        )
        var measuredHeight = resolveSize(
            MeasureSpec.getSize(heightMeasureSpec),
            heightMeasureSpec
        )
        setMeasuredDimension(
            measuredWidth, measuredHeight
        )
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        Timber.e("testing onSizeChanged")
        // Both shaders depend on centre and radius, so dimensions must be updated before they are
        // rebuilt.
        calculateDimensions()
        computeShader()
    }


    private fun computeShader(){
        var shader :Shader? = null
        val colors = LongArray(COLOUR_COUNT)
        val stops = FloatArray(COLOUR_COUNT)
        val curH = FloatArray(3).apply {
            this[1] = 1f
            this[2] = 1f
        }
        for (i in 0 until COLOUR_COUNT) {
            val stopsTemp = i/(COLOUR_COUNT - 1).toFloat()
            // 360 / 45 is exactly 8, so hues run 0, 8, … 360 and the last stop (45 / 45 = 1) meets
            // the first to close the ring.
            curH[0] =  (i * (360 / (COLOUR_COUNT - 1))).toFloat()
            Timber.e("colors curH ${curH[0]} stops $stopsTemp")
            val color = Color.convert (Color.HSVToColor(curH),colorSpace)
            colors[i] = color
            stops[i] = stopsTemp
        }
        // SweepGradient with long colours needs API 29; older versions use the int arrays instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            shader = SweepGradient(
                wheelCenterX.toFloat(),
                wheelCenterY.toFloat(), colors, stops
            )
        } else {
            shader = SweepGradient(
                wheelCenterX.toFloat(),
                wheelCenterY.toFloat(), HUE_COLORS_INT, HUE_COLORS_STOP
            )
        }


        huePaint?.shader = shader
        hueBlendPaint?.shader = shader
        // A radial gradient needs a radius above 0 and at least two colours.
        if (wheelRadius < 2) return

        val gradAlpha = IntArray(wheelRadius)
        for (i in gradAlpha.indices) {
            // 255.0f / wheelRadius * i / 255 reduces to i / wheelRadius, so alpha falls along a
            // quarter cosine from 255 at the centre towards 0 at the rim. Example: radius 100, i =
            // 50 gives cos(π/4) ≈ 0.707, alpha 180.
            val alpha: Double =
                255 * cos(255.0f / wheelRadius * i / 255 * Math.PI / 2)
            Timber.e("alpha $alpha $wheelRadius")
            gradAlpha[i] = Color.argb(alpha.toInt(), 255, 255, 255)
        }
        // create the shader fading from white in the center to transparent at the edge
        val radialGradient = RadialGradient(
            wheelCenterX.toFloat(),
            wheelCenterY.toFloat(),
            wheelRadius.toFloat(),
            gradAlpha,
            null,
            Shader.TileMode.CLAMP
        )
        saturationPaint?.shader = radialGradient

    }

    private fun drawColorWheel(canvas: Canvas) {
        // draw all the colors of the wheels
        canvas.drawCircle(
            wheelCenterX.toFloat(),
            wheelCenterY.toFloat(),
            wheelRadius.toFloat(),
            huePaint!!
        )
        canvas.drawCircle(
            wheelCenterX.toFloat(),
            wheelCenterY.toFloat(),
            wheelRadius.toFloat(),
            hueBlendPaint!!
        )
        canvas.drawCircle(
            wheelCenterX.toFloat(),
            wheelCenterY.toFloat(),
            wheelRadius.toFloat(),
            saturationPaint!!
        )
    }

    /**
     * Padding is taken out first, so the wheel is centred in the padded area. If padding is larger
     * than the view, the radius is held at 0 rather than going negative.
     */
    private fun calculateDimensions() {
        val availableWidth = width - paddingStart - paddingEnd
        val availableHeight = height - paddingTop - paddingBottom
        wheelCenterX = paddingStart + availableWidth / 2
        wheelCenterY = paddingTop + availableHeight / 2
        wheelRadius =
            min(availableWidth, availableHeight) / 2
        if (wheelRadius <= 0) {
            wheelRadius = 0
        }
    }

    override fun onDraw(canvas: Canvas) {
        Timber.e("testing onDraw")
        // The same rotation must hold for the angle helpers used in touch and thumb maths, or the
        // drawn hue and the picked hue drift apart by a quarter turn.
        canvas.rotate(90f, wheelCenterX.toFloat(), wheelCenterY.toFloat())
        // draw the color wheel on the main canvas
        this.drawColorWheel(canvas)
    }



    fun initialPosition(color: HsvColor): ThumbPosition {
        hsvColor[color.getHue(), color.getSaturation()] = 1f
        return calculateMovingPosition()
    }

    val thumbLayoutParams: FrameLayout.LayoutParams
        get() {
            return FrameLayout.LayoutParams(
                thumbWidth,
                thumbHeight
            )
        }

    private fun calculateMovingPosition(): ThumbPosition {
        val radius =
            wheelRadius * (hsvColor.getSaturation().toDouble().pow(1 / 3.toDouble()))
        val hue = toRadiansRotate90(hsvColor.getHue())
        val x = wheelCenterX + cos(hue) * radius - thumbWidth / 2
        val y =
            wheelCenterY + sin(hue) * radius - thumbHeight

        val yAdjust = getAdjustOffset(toDegreesRotate90(hue), radius.toFloat())
        return ThumbPosition(
            x = x.toFloat(),
            y = (y + yAdjust).toFloat()
        )
    }

    private fun getAdjustOffset(degree:Float,touchRadius :Float):Double{
        if(touchRadius < wheelRadius - 50){
            return 0.0
        }else{
            // mul rises from 0 at 50 px inside the rim to 1 at the rim, so the nudge fades in
            // rather than jumping.
            val mul = 1 - (wheelRadius - touchRadius)/50
            Timber.e("getAdjustOffset ${touchRadius} ${wheelRadius.toFloat()}")
            Timber.e("getAdjustOffset ${mul} ${wheelRadius - touchRadius}")
            when{

                degree in 0f..90f -> {
                    return (90f - degree) * 0.0 * (mul)
                }

                degree in 90f..180f -> {
                    // Only angles between 90 and 270 get a nudge, at 0.15 px per degree, peaking
                    // at 180. Example: at the rim with degree 180, (180 − 90) × 0.15 = 13.5 px.
                    return (degree - 90f) * 0.15 * (mul)
                }

                degree in 180f..270f -> {
                    return (270f - degree) * 0.15 * (mul)
                }

                degree in 270f..360f -> {
                    return (degree - 270f) * 0.0 * (mul)
                }


                else -> return 0.0

            }

        }

    }



    private fun calculateColor(event: MotionEvent) {
        // get the offset of the touch from the center of the wheel
        var legX = event.x - wheelCenterX
        var legY = event.y - wheelCenterY
        // get the radius of the wheel in case the touch was outside the wheel
        val radius = calculateRadius(legX, legY)
        // get the angle of the touch inside the wheel
        val angle = atan2(legY.toDouble(), legX.toDouble()).toFloat()
        // modify the line to be inside the wheel
        legX = (wheelCenterX + cos(angle) * radius) - wheelCenterX
        legY = (wheelCenterY + sin(angle) * radius) - wheelCenterY
        // get the degrees of the angle
        val du = toDegreesRotate90(atan2(legY.toDouble(), legX.toDouble()).toFloat())
        // get the distance from the center of the rectangle to the current
        // position. We need this to know how efficient is the current
        // position in relation to the whole radius of the wheel.
        val distance = hypot(legX.toDouble(), legY.toDouble())
        // Cubing the distance fraction spreads low saturations over more of the wheel;
        // calculateMovingPosition takes the cube root to reverse it. Example: a touch at half the
        // radius gives 0.5³ = 0.125, and 0.125^(1/3) puts the thumb back at half the radius.
        val factor = (distance.toFloat() / wheelRadius).pow(3f)
        // store the hue and saturation of the touched point
        hsvColor[(du + 360f) % 360f, factor] = 1f
    }

    private fun calculateRadius(legX: Float, legY: Float): Float {
        // get the distance from the center of the rectangle to the current
        // position
        val dist = hypot(legX.toDouble(), legY.toDouble()).toFloat()
        // if the radius is outside the wheel base the value to the radius
        return if (dist > wheelRadius) wheelRadius.toFloat() else dist
    }

    private fun fireColorListener() {
        if (colorPointChangeListener != null) {
            colorPointChangeListener!!.invoke(calculateMovingPosition(),hsvColor)
        }
    }

    var colorPointChangeListener: ((position:ThumbPosition,hsvColor:HsvColor) -> Unit)? = null

    data class ThumbPosition(var x: Float, var y: Float)

    fun updateColorOnMotionOnMove(event: MotionEvent) {
        /**
         * No inside-circle check here, unlike a tap, because calculateColor clamps drags outside
         * the wheel.
         */
        calculateColor(event)
        this.fireColorListener()
    }

    fun updateColorOnMotionOnTap(event: MotionEvent) {
        if (isPointInsideCircle(event.x, event.y)) {
            calculateColor(event)
            fireColorListener()
        }
    }

    fun isPointInsideCircle(x: Float, y: Float) =
        isInCircle(
            x,
            y,
            wheelCenterX.toFloat(),
            wheelCenterY.toFloat(),
            wheelRadius.toFloat()
        )

    private fun isInCircle(x: Float, y: Float, cx: Float, cy: Float, r: Float) =
        sqrt(((x - cx) * (x - cx) + (y - cy) * (y - cy)).toDouble()) <= r


}

private val colorSpace: ColorSpace = ColorSpace.get(ColorSpace.Named.DISPLAY_P3)
