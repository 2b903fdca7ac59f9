/*
 * A Material bottom sheet dialog that is set up by chained setters before it is shown. The setters
 * only store text, colors, visibilities and listeners in fields, and createView, run from
 * onViewCreated, copies them onto the views inflated from layout_bottom_sheet, so setter calls
 * made after the view exists are not applied. Only the background color goes through fragment
 * arguments (via newInstance); the other settings live just in fields of this instance.
 * onCreateDialog keeps the sheet fully expanded, and onDestroy drops both listeners.
 */
package com.daltanor.audiocompanion.ui.ui

import android.app.Dialog
import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.annotation.ColorInt
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.DialogFragment

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.daltanor.audiocompanion.R
import com.daltanor.audiocompanion.customviews.RazerButton
import com.daltanor.commonbluetooth.base.bluetooth.view.dialog.setSingleOnClickListener

class BottomSheetDialog : BottomSheetDialogFragment() {

    /**
     * Key for the background color in the arguments bundle; newInstance writes the literal "BG",
     * so the two must stay equal or createView reads the default 0.
     */
    private val BACK_GROUND = "BG"
    /**
     * Copied into isCancelable in onCreateView; the default false means back press and outside
     * touches do not dismiss unless isDimissible(true) is called first.
     */
    private var isDismissible = false
    /**
     * Each nullable color or tint below means "keep the layout's value" when null; createView
     * applies only the non-null ones.
     */
    private var negativeTextColor: Int? = null
    private var titleTxt = ""
    private var bodyTxt = ""
    private var negativeTxt = ""
    private var positiveTxt = ""
    private var titleTextcolor: Int? = null
    private var bodyTextcolor: Int? = null
    private var positiveTextColor: Int? = null
    /**
     * Drives the progress bar in createView, onStart and onStop; VISIBLE also stretches the dialog
     * window to full screen.
     */
    private var progressVisibility = View.VISIBLE
    private var negativeTint: Int? = null
    private var negativeStrokeTint: Int? = null
    private var cancelVisibility = View.VISIBLE
    private var positiveVisibility = View.VISIBLE
    private var positiveTint: Int? = null
    private var positiveStrokeTint: Int? = null
    private var negativeListener: OnNegativeListener? = null
    private var positiveListener: OnPositiveListener? = null
    /**
     * Also decides whether the positive button is enabled: only exactly 1f enables it.
     */
    private var positiveAlpha = 1f
    /**
     * 0 means no image was chosen, so the image view keeps the layout's own drawable.
     */
    private var imageId = 0
    private lateinit var image: ImageView
    private var imageVisibility = View.GONE
    private lateinit var bottomLayout: ConstraintLayout
    private lateinit var tvTitle: TextView
    private lateinit var tvBody: TextView
    private lateinit var btNegative: RazerButton
    private lateinit var btPositive: RazerButton
    private lateinit var progress: DottedProgressBar
    private lateinit var progressLayout: RelativeLayout

    companion object {

        /**
         * The color is stored in the arguments, and createView reads it from there; a dialog built
         * with the plain constructor has null arguments and keeps the layout's background.
         */
        fun newInstance(backgroundColor: Int): BottomSheetDialog {
            val dialog = BottomSheetDialog()

            val bundle = Bundle()
            bundle.putInt("BG", backgroundColor)
            dialog.arguments = bundle
            return dialog
        }
    }

    fun setTitle(title: String): BottomSheetDialog {
        this.titleTxt = title
        return this
    }

    fun setBody(body: String): BottomSheetDialog {
        this.bodyTxt = body
        return this
    }

    /**
     * Only takes effect if called before onCreateView, which copies the flag into isCancelable.
     */
    fun isDimissible(isCancelable: Boolean): BottomSheetDialog {
        this.isDismissible = isCancelable
        return this
    }

    /**
     * Applied after positiveTint in createView, so it overrides the stroke color that the tint
     * sets.
     */
    fun setPositiveStrokenTint(@ColorInt strokeColor: Int): BottomSheetDialog {
        this.positiveStrokeTint = strokeColor
        return this
    }

    fun setPositiveText(text: String): BottomSheetDialog {
        this.positiveTxt = text
        return this
    }

    fun setNegativeText(text: String): BottomSheetDialog {
        this.negativeTxt = text
        return this
    }

    fun setProgressVisibility(visibility: Int): BottomSheetDialog {
        this.progressVisibility = visibility
        return this
    }

    fun setCancelVisibility(visibility: Int): BottomSheetDialog {
        this.cancelVisibility = visibility
        return this
    }

    fun setPositiveVisibility(visibility: Int): BottomSheetDialog {
        this.positiveVisibility = visibility
        return this
    }

    fun setPositiveClickListener(listener: OnPositiveListener): BottomSheetDialog {
        this.positiveListener = listener
        return this
    }

    /**
     * Besides dimming, any value other than 1f disables the button; for example, 0.5f shows it
     * half transparent and ignores taps.
     */
    fun setPositiveAlpha(alpha: Float): BottomSheetDialog {
        this.positiveAlpha = alpha
        return this
    }

    /**
     * Forces the cancel button visible even after setCancelVisibility(View.GONE); a later
     * setCancelVisibility call still wins because the last value is used.
     */
    fun setNegativeClickListener(listener: OnNegativeListener): BottomSheetDialog {
        this.cancelVisibility = android.view.View.VISIBLE
        this.negativeListener = listener
        return this
    }

    /**
     * This setter and the color setters below return Unit, so they cannot be part of a setter
     * chain.
     */
    fun setNegativeBackgroundTint(@ColorInt source: Int) {
        this.negativeTint = source
    }

    fun setNegativeStrokeTint(@ColorInt source: Int) {
        this.negativeStrokeTint = source
    }

    fun setNegativeTextColor(@ColorInt color: Int) {
        this.negativeTextColor = color
    }

    fun setTitleTextColor(@ColorInt color: Int) {
        this.titleTextcolor = color
    }

    fun setBodyTextColor(@ColorInt color: Int) {
        this.bodyTextcolor = color
    }

    fun setPositiveTextColor(@ColorInt color: Int) {
        this.positiveTextColor = color
    }

    fun setPositiveBackgroundTint(@ColorInt source: Int) {
        this.positiveTint = source
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set in onCreate so that the style is in place when onCreateDialog builds the dialog.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Dialog)
    }

    fun setImageVisibility(visibility: Int): BottomSheetDialog {
        imageVisibility = visibility
        return this
    }

    fun setImage(imageId: Int): BottomSheetDialog {
        this.imageId = imageId
        return this
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view =
            inflater.inflate(R.layout.layout_bottom_sheet, container, false)
        // The flag's value at the moment the view is created is the one that counts.
        isCancelable = isDismissible
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        createView(view)
    }

    /**
     * Binds the views, then applies settings in a fixed order: texts, alpha and enabled state,
     * visibilities, click handlers, colors, tints, and finally stroke width and stroke colors.
     */
    private fun createView(view: View) {
        bottomLayout = view.findViewById(com.daltanor.hazel.R.id.bottomLayout)
        tvTitle = view.findViewById(R.id.txtHeader)
        tvBody = view.findViewById(R.id.txtContent)
        btNegative = view.findViewById(R.id.btn_cancel)
        btPositive = view.findViewById(R.id.btn_ok)
        progress = view.findViewById(com.daltanor.hazel.R.id.dottedCircle)
        image = view.findViewById(R.id.noController)
        progressLayout = view.findViewById(R.id.progressLayout)

        // Skipped when the dialog was not made through newInstance, leaving the layout's
        // background.
        arguments?.let {
            val backGroundColor = it.getInt(BACK_GROUND)
            bottomLayout.setBackgroundColor(backGroundColor)
        }
        tvTitle.text = getTitle()
        tvBody.text = getBodyTxt()
        btNegative.text = getNegativeTxt()
        btPositive.text = getPositiveTxt()
        btPositive.alpha = positiveAlpha
        // With alpha 0.99f the button still shows but is disabled, because the comparison is
        // exact.
        btPositive.isEnabled = positiveAlpha == 1f
        btNegative.visibility = cancelVisibility
        btPositive.visibility = positiveVisibility
        progress.visibility = progressVisibility
        image.visibility = imageVisibility
        if (imageId != 0) {
            image.setImageResource(imageId)
        }
        // The container is only ever made visible here, never hidden; when both the image and the
        // progress bar are hidden it keeps the visibility the layout declares.
        if (progressVisibility == View.VISIBLE || imageVisibility == View.VISIBLE) {
            progressLayout.visibility = View.VISIBLE
        }
        val progressBar = requireView().findViewById<DottedProgressBar>(R.id.dottedCircle)
        progressBar.visibility = progressVisibility
        if (progressVisibility == View.VISIBLE) {
            // With the progress bar showing, the window fills the screen instead of wrapping the
            // sheet's content.
            dialog?.window?.setLayout(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT
            )
        }
        // Neither handler dismisses the dialog itself, and a missing listener makes the tap do
        // nothing, so callers must dismiss from their listener.
        btPositive.setSingleOnClickListener {
            positiveListener?.onOk(it)
        }
        btNegative.setSingleOnClickListener {
            negativeListener?.onCancel(it)
        }
        titleTextcolor?.let {
            tvTitle.setTextColor(it)
        }
        bodyTextcolor?.let {
            tvBody.setTextColor(it)
        }
        positiveTextColor?.let {
            btPositive.setTextColor(it)
        }
        negativeTextColor?.let {
            btNegative.setTextColor(it)
        }
        // A tint colors both the fill and the stroke; the stroke is then overridden below if an
        // explicit stroke tint was set.
        negativeTint?.run {
            btNegative.setCardBackgroundColor(this)
            btNegative.setStrokeColor(this)
        }
        positiveTint?.run {
            btPositive.setCardBackgroundColor(this)
            btPositive.setStrokeColor(this)
        }
        // The width is set whether or not any tint was given, so both buttons always get a stroke.
        btPositive.setStrokeWidth(2)
        btNegative.setStrokeWidth(2)

        positiveStrokeTint?.run {
            btPositive.setStrokeColor(this)
        }

        negativeStrokeTint?.run {
            btNegative.setStrokeColor(this)
        }
    }

    /**
     * Restores the progress bar that onStop hid, so it reappears when the dialog becomes visible
     * again.
     */
    override fun onStart() {
        super.onStart()
        val progressBar = requireView().findViewById<DottedProgressBar>(R.id.dottedCircle)
        progressBar.visibility = progressVisibility
    }

    override fun onStop() {
        super.onStop()
        // Only hides the bar if it was meant to be shown; an already hidden bar is left alone.
        if (progressVisibility == View.VISIBLE) {
            val progressBar = requireView().findViewById<DottedProgressBar>(R.id.dottedCircle)
            progressBar.visibility = View.GONE
        }
    }

    override fun onDestroyView() {
        // Runs before super.onDestroyView, while the view still exists; requireView would throw
        // once it is torn down.
        val progressBar = requireView().findViewById<DottedProgressBar>(R.id.dottedCircle)
        progressBar.visibility = View.GONE
        super.onDestroyView()
    }

    private fun getBodyTxt(): String {
        return bodyTxt
    }

    private fun getNegativeTxt(): String {
        return negativeTxt
    }

    private fun getPositiveTxt(): String {
        return positiveTxt
    }

    private fun getTitle(): String {
        return titleTxt
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // The window exists once super.onCreateDialog has built the dialog, which the non-null
        // assertion relies on.
        dialog.window!!.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE or
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
        )
        // The sheet container only exists once the dialog is shown, so the behavior is looked up
        // and expanded here rather than in onCreateDialog.
        dialog.setOnShowListener { di ->
            val bottomSheetDialog = di as com.google.android.material.bottomsheet.BottomSheetDialog
            val bottomSheet = bottomSheetDialog
                .findViewById<View>(R.id.design_bottom_sheet) as FrameLayout
            val bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet)
            bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED

            // Keep the sheet expanded when the user tries to drag it
            val bottomSheetCallback = object : BottomSheetBehavior.BottomSheetCallback() {
                override fun onStateChanged(bottomSheet: View, newState: Int) {
                    // Snapping back to expanded as soon as a drag starts stops the user from
                    // swiping the sheet down, so it closes only by cancel (if cancelable) or from
                    // code.
                    if (newState == BottomSheetBehavior.STATE_DRAGGING) {
                        bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
                    }
                }

                override fun onSlide(bottomSheet: View, slideOffset: Float) {
                }
            }

            // Replaces any callback previously set on this behavior.
            bottomSheetBehavior.setBottomSheetCallback(bottomSheetCallback)
        }
        return dialog
    }

    override fun onDestroy() {
        // Dropping the listeners releases the callers they refer to once the fragment is
        // destroyed.
        super.onDestroy()
        unregister()
    }

    private fun unregister() {
        if (negativeListener != null) {
            negativeListener = null
        }
        if (positiveListener != null) {
            positiveListener = null
        }
    }

    interface OnNegativeListener {

        fun onCancel(view: View)

    }

    interface OnPositiveListener {

        fun onOk(view: View)

    }

    /**
     * A rectangle drawable with the given fill color list, stroke width and color, and corner
     * radius; as an inner class, each instance keeps a reference to its dialog.
     */
    inner class GradientShape(
        bgColor: ColorStateList,
        pStrokeWidth: Int,
        pStrokeColor: Int,
        coRadius: Float
    ) : GradientDrawable() {
        init {
            this.setColor(bgColor)
            this.setStroke(pStrokeWidth, pStrokeColor)
            this.setShape(RECTANGLE)
            this.cornerRadius = coRadius
        }
    }
}
