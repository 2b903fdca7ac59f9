/*
 * Runs the dashboard screen for a connected audio device: it plays an entry animation, fills a
 * list of option rows, shows battery level and drives a firmware-update panel. Presenters built in
 * onCreate call back into the view methods below; each "ready" callback builds an OptionItem and
 * passes it to adapter.addWithPriority. Taps and switch toggles on those rows return through
 * optionClick and switchToggle, which forward them to the fan and chroma presenters. Firmware
 * callbacks move the updater panel from progress to start-transfer to install, then through a
 * caution dialog to Dfuactivity. A hidden header tap sequence flips a staging preference and
 * restarts at device selection.
 */
package com.daltanor.audiocompanion.ui.dashboard

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.preference.PreferenceManager
import android.text.Html
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.LayoutAnimationController
import android.view.animation.TranslateAnimation
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.Explode
import androidx.transition.TransitionManager
import com.google.android.material.appbar.AppBarLayout
import com.daltanor.audiocompanion.R
import com.daltanor.audiocompanion.adapters.HomeOptionAdapter
import com.daltanor.audiocompanion.customviews.AlertDialog
import com.daltanor.audiocompanion.manager.RazerDeviceManager
import com.daltanor.audiocompanion.model.FanSpeedSettings
import com.daltanor.audiocompanion.model.Features
import com.daltanor.audiocompanion.model.GamingModeSettings
import com.daltanor.audiocompanion.model.OptionItem
import com.daltanor.audiocompanion.model.QUICKSettings
import com.daltanor.audiocompanion.model.QuickConnectHost
import com.daltanor.audiocompanion.model.RangeBoosterSettings
import com.daltanor.audiocompanion.model.devices.BluetoothDevice
import com.daltanor.audiocompanion.model.effects.Effect
import com.daltanor.audiocompanion.model.effects.Offeffect
import com.daltanor.audiocompanion.presenters.BatteryPresenter
import com.daltanor.audiocompanion.presenters.ChromaInternalPresenter
import com.daltanor.audiocompanion.presenters.DeviceConnectivityPresenter
import com.daltanor.audiocompanion.presenters.FanSettingsPresenter
import com.daltanor.audiocompanion.presenters.FirmwareUpdatePresenter
import com.daltanor.audiocompanion.presenters.NotificationAlertPresenter
import com.daltanor.audiocompanion.presenters.RangeBoosterSettingsPresenter
import com.daltanor.audiocompanion.services.TaskChecker
import com.daltanor.audiocompanion.ui.base.BaseConnectivityActivity
import com.daltanor.audiocompanion.ui.connectivity.ConnectivityView
import com.daltanor.audiocompanion.ui.device_selection.DeviceSelectionActivity
import com.daltanor.audiocompanion.ui.dfu.DfuReleaseFragment
import com.daltanor.audiocompanion.ui.dfu.Dfuactivity
import com.daltanor.audiocompanion.ui.help.WebActivity
import com.daltanor.audiocompanion.ui.settings.SettingsActivity
import com.daltanor.audiocompanion.ui.ui.SmartLinkBottomSheet
import com.daltanor.audiocompanion.utils.C
import com.daltanor.audiocompanion.utils.PixelUtil
import com.daltanor.audiocompanion.utils.TITLE
import com.daltanor.audiocompanion.utils.URL_STRING
import com.daltanor.audiocompanion.utils.cubicBezierGlass
import com.daltanor.commonbluetooth.base.BasePresenter
import com.daltanor.commonbluetooth.base.BaseView
import com.daltanor.commonbluetooth.base.bluetooth.view.dialog.setSingleOnClickListener
import kotlinx.android.synthetic.main.activity_dashboard.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Serves as the view for every presenter it creates, so most overrides here are presenter
 * callbacks; empty overrides mean that event has no effect on this screen.
 */
class DashboardActivity : BaseConnectivityActivity(), BatteryView, DashboardFragment.DashboardInteraction, ConnectivityView, GamingModeSettingsView, FirmwareUpdateView, RangeBoostSettingsView, QuickSettingsView, OnboardingView, SmartLinkBottomSheet.SmartLinkBottomSheetListener, ForceFwUpdateVew, FanSettingsView, ChromaInternalView, NotificationAlertView {
    lateinit var rangeBoosterSettingsPresenter: RangeBoosterSettingsPresenter
    /**
     * Counts header taps inside the window opened by the first tap; resetRunnable and onPause both
     * set it back to 0.
     */
    var clicksCount = 0
    /**
     * Set in setOptions to a CrashProofLinearLayout and attached to rvHomeOptions there.
     */
    var layoutManger: LinearLayoutManager? = null
    /**
     * Assigned inside the coroutine launched by setOptions; every callback that adds a row
     * dereferences it, so such a callback arriving before that assignment would throw
     * UninitializedPropertyAccessException.
     */
    lateinit var adapter: HomeOptionAdapter
    lateinit var audioDevices: ArrayList<BluetoothDevice>

    /**
     * Both model and viewModel come from ViewModelProvider(this) with the same class, so they
     * refer to the same cached instance; only model is read elsewhere (gaming mode setting, last
     * disconnect time).
     */
    lateinit var model: DashboardViewModel
    private var viewModel: DashboardViewModel? = null

    private var tutorialScreen: String? = null
    private var lastReleaseNotes: String = ""
    /**
     * Returned from getPresenters together with the presenters declared further down.
     */
    lateinit var connectivityPresenster: DeviceConnectivityPresenter

    /**
     * Stays false until the updater and filter-text fade-ins finish; onPrepareOptionsMenu uses it
     * to keep the settings item disabled and invisible until then.
     */
    private var animationEnd = false

    @Volatile
    var lastLightingUxUpdate: Long = 0

    var initialUxSetup = true

    /**
     * The five presenters below are created in onCreate, each with this activity as its view, and
     * all five are returned from getPresenters.
     */
    lateinit var batteryPresenter: BatteryPresenter
    lateinit var chromaInternalPresenter: ChromaInternalPresenter
    lateinit var fanSettingsPresenter: FanSettingsPresenter
    lateinit var firmwareUpdatePresenter: FirmwareUpdatePresenter
    lateinit var notificationAlertPresenter: NotificationAlertPresenter

    /**
     * Binding with BIND_AUTO_CREATE creates TaskChecker and keeps it alive while bound; both
     * callbacks ignore the binder.
     */
    private var serviceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
        }

        override fun onServiceDisconnected(name: ComponentName?) {
        }
    }

    /**
     * Hands this activity to base-class and presenter code that needs an Activity reference.
     */
    override fun getThisParent(): Activity {
        return this
    }
    /**
     * Registered in onCreate and unregistered in onDestroy; on any matching broadcast it resets
     * the device manager for adding a new device and closes this screen.
     */
    val killDashboard = object : BroadcastReceiver(){
        override fun onReceive(context: Context?, intent: Intent?) {
            RazerDeviceManager.getInstance().prepareForAddingNewDevice()
            finish()
        }
    }
    /**
     * Presenters are assigned before super.onCreate, so any use of getPresenters from the base
     * class's onCreate finds these lateinit fields already initialized.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        notificationAlertPresenter = NotificationAlertPresenter(this)
        batteryPresenter = BatteryPresenter(this)
        chromaInternalPresenter = ChromaInternalPresenter(this)
        connectivityPresenster = DeviceConnectivityPresenter(this)
        chromaInternalPresenter = ChromaInternalPresenter(this)
        fanSettingsPresenter = FanSettingsPresenter(this)
        firmwareUpdatePresenter = FirmwareUpdatePresenter(this)
        rangeBoosterSettingsPresenter = RangeBoosterSettingsPresenter(this)
        // Paired with unregisterReceiver in onDestroy; registering before super.onCreate means the
        // receiver is live for the whole lifetime of the activity.
        registerReceiver(killDashboard, IntentFilter("com.daltanor.audio.killdashaboard"))
        super.onCreate(savedInstanceState)
        // Paired with unbindService in onDestroy, where any exception from the unbind is
        // discarded.
        bindService(
            Intent(
                this,
                TaskChecker::class.java
            ), serviceConnection, Context.BIND_AUTO_CREATE
        )
        launchIncrement()

        // The layout must be inflated before setUpToolbar and setOptions, since both reach views
        // (toolbar, rvHomeOptions) through synthetic references that would be null before
        // setContentView.
        setContentView(R.layout.activity_dashboard)
        setUpToolbar()
        viewModel = ViewModelProvider(this)[DashboardViewModel::class.java]
        setOptions()
        model = ViewModelProvider(this)[DashboardViewModel::class.java]
        // Repeated taps on the header arm the staging/production switch
        ivHeader.setOnClickListener {
            // Only the first tap of a window schedules resetRunnable, 5000 ms later; later taps
            // just increment. For example 12 taps within 5 s give clicksCount 12, which flips the
            // environment; 10 taps give 10 and only reset the count.
            if(clicksCount == 0){
                resetHandler.postDelayed(resetRunnable, 5000)
            }
            clicksCount += 1
        }
        // The icon's tag carries the release-notes HTML string stored by showUpdaterButton,
        // onShowStartTransfer, onProgress and onReleaseNotes; the tap renders that string in a
        // dialog.
        ivFirmwareReleaseNote.setSingleOnClickListener {
            val releaseNotes = DfuReleaseFragment(this.getContext(), R.style.MaterialAlertDialog_TimeOutAlert).apply {
                setTitle(R.string.whats_new)
                // FROM_HTML_MODE_LEGACY separates block elements with blank lines, matching how
                // the notes are formatted as HTML.
                setMessage(Html.fromHtml(it.tag as String, Html.FROM_HTML_MODE_LEGACY))
            }
            releaseNotes.show()
        }
    }

    /**
     * Entry animation: the progress bar fades out over 1000 ms, then for 1300 ms the headset image
     * and ivRadialBg move up 220 px together while ivBg fades to 0.1 alpha and ivRadialBg fades
     * in. Its end reveals the app bar content and the options list.
     */
    private fun headSetAnimation() {
        ivHomeFromConnecting.visibility = View.VISIBLE
        val bgFadeAnim =
            PropertyValuesHolder.ofFloat(View.ALPHA, (0f), (0.1f))
        // Despite its name, radialAnim animates ivBg, taking it from 0 to 0.1 alpha over 1300 ms.
        val radialAnim = ObjectAnimator.ofPropertyValuesHolder(ivBg, bgFadeAnim)
        radialAnim.duration = 1300

        val radialFadeAnim =
            PropertyValuesHolder.ofFloat(View.ALPHA, (0f), (1f))
        // Despite its name, bgAnim fades ivRadialBg from 0 to 1; with an 800 ms delay and a 500 ms
        // duration it ends at 1300 ms, together with the movement animations.
        val bgAnim = ObjectAnimator.ofPropertyValuesHolder(ivRadialBg, radialFadeAnim)
        bgAnim.startDelay = 800
        bgAnim.duration = 500

        // Moves the radial background up by the same 220 px as the headset image, with the same
        // interpolator and duration, so the two stay aligned.
        val bgRadialAnim = ObjectAnimator.ofFloat(
            ivRadialBg,
            View.TRANSLATION_Y,
            -220f
        )
        bgRadialAnim.interpolator = cubicBezierGlass()
        bgRadialAnim.duration = 1300


        // Removes the connecting progress indicator before the headset image moves.
        val progressFadeAnim = PropertyValuesHolder.ofFloat(View.ALPHA, (1f), (0f))
        val fadeAnim = ObjectAnimator.ofPropertyValuesHolder(progressBar, progressFadeAnim)
        fadeAnim.duration = 1000

        // The TRANSLATION_Y offset is in pixels, so the distance moved on screen depends on
        // display density.
        val moveUpAnim = ObjectAnimator.ofFloat(
            ivHomeFromConnecting,
            View.TRANSLATION_Y,
            -220f
        )
        moveUpAnim.interpolator = cubicBezierGlass()
        moveUpAnim.duration = 1300

        val zephyrAnimScaleX = PropertyValuesHolder.ofFloat(View.SCALE_X, 0.7f, 1f)
        val zephyrAnimScaleY = PropertyValuesHolder.ofFloat(View.SCALE_Y, 0.7f, 1f)
        val zephyrAnimfadeAnim = PropertyValuesHolder.ofFloat(View.ALPHA, 0f, 1f)

        // These four animators start at the same moment; every one finishes at 1300 ms, counting
        // bgAnim's 800 ms delay.
        val specialHeadAnim = AnimatorSet()
        specialHeadAnim.playTogether(
            moveUpAnim,
            radialAnim,
            bgRadialAnim,
            bgAnim
        )


        // Sequential play puts the 1000 ms fade before the 1300 ms group, so the whole entry takes
        // about 2300 ms.
        val animationSet = AnimatorSet()
        animationSet.playSequentially(
            fadeAnim,
            specialHeadAnim
        )

        animationSet.start()
        // The listener is added after start(), but only onAnimationEnd does work, and that fires
        // at the end of the 2300 ms run.
        animationSet.addListener(object : Animator.AnimatorListener{
            override fun onAnimationRepeat(animation: Animator?) {

            }

            // Slides the app bar content in over 550 ms, then starts the list's layout animation;
            // the list is made visible in the same frame, so its items animate in rather than
            // popping up.
            override fun onAnimationEnd(animation: Animator?) {
                clAppBarContent.slideUp(550, 0)
                runLayoutAnimation(rvHomeOptions)
                rvHomeOptions.visibility = View.VISIBLE
            }

            override fun onAnimationCancel(animation: Animator?) {

            }

            override fun onAnimationStart(animation: Animator?) {

            }

        })
    }

    /**
     * Makes the view visible and fades it to full alpha, while a TranslateAnimation moves it from
     * a vertical offset derived from the screen height back to 0.
     */
    private fun View.slideUp(duration: Int = 500, startDelay: Int = 0) {
        visibility = ViewGroup.VISIBLE

        // Animate alpha
        animate().apply {
            // The alpha change uses a ViewPropertyAnimator, which changes the real property, while
            // the slide is a view animation that only moves what is drawn.
            alpha(1f)
            setDuration(duration.toLong())
        }

        // Slide up from bottom off screen
        val animate = TranslateAnimation(
            0f,
            0f,

            PixelUtil.pxToDp(context, resources.displayMetrics.heightPixels.toFloat())
            , 0f
        ).apply {
            this.duration = duration.toLong()
            // fillAfter keeps the final zero offset applied once the animation ends; startOffset
            // delays only the slide, not the fade.
            fillAfter = true
            this.startOffset = startDelay.toLong()
            interpolator = AccelerateDecelerateInterpolator()
        }
        // Logs the raw screen height next to the converted start offset.
        startAnimation(animate)
        Log.i("DashboardActivity", "heightPixel: ${resources.displayMetrics.heightPixels.toFloat()}   ${PixelUtil.pxToDp(context, resources.displayMetrics.heightPixels.toFloat())}")
    }


    /**
     * Created while the activity is constructed on the main thread, so it posts resetRunnable to
     * the main looper.
     */
    val resetHandler = Handler()
    // After more than 10 header taps, toggles between the staging and production environment
    val resetRunnable: Runnable = Runnable {
        // More than 10 means at least 11 taps inside the 5-second window; fewer taps only reset
        // the count.
        if (clicksCount > 10) {
            val context = this@DashboardActivity
            // Reads the current environment flag, defaulting to C.isStagingDefault when it was
            // never stored, and writes back its inverse.
            val staging = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("staging", C.isStagingDefault)
            val newStaging = !staging
            // apply() writes asynchronously, but the in-memory preferences show the new value at
            // once, so later reads in this process see it.
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("staging", newStaging).apply()
            if (newStaging)
                Toast.makeText(context, "Switching to STAGING", Toast.LENGTH_LONG).show()
            else
                Toast.makeText(context, "Switching to PROD", Toast.LENGTH_LONG).show()
            // The IO coroutine switches straight to Main, so gotoFamilySelection runs on the UI
            // thread after this runnable returns; it closes all connections and restarts at device
            // selection.
            GlobalScope.launch(Dispatchers.IO) {
                withContext(Dispatchers.Main) {
                    gotoFamilySelection()
                }
            }

            // Resetting in both branches means every tap window starts counting from zero.
            clicksCount = 0
        } else {
            clicksCount = 0
        }
    }

    /**
     * Undoes the registration and binding made in onCreate.
     */
    override fun onDestroy() {
        super.onDestroy()
        Log.e("activity", "dashboard ondestroy")
        unregisterReceiver(killDashboard)
        // Any exception thrown by unbindService is caught and ignored, so onDestroy always
        // completes.
        try {
            unbindService(serviceConnection)
        }
        catch (ex: Exception){

        }
    }

    /**
     * Shows the install button once a firmware image is ready: a null text keeps the button's
     * current label, a tap opens the caution dialog, and a long press shows getFirmwareInMemory()
     * in a toast.
     */
    fun showUpdaterButton(firmwareButtonText: String? = null, releaseNotes: String = "") {
        // The default null leaves whatever label the button already has.
        firmwareButtonText?.let {
            btFirmwareUpdate.text = it
        }
        btFirmwareUpdate.setSingleOnClickListener {
            showFirmwareInstallCaustion()
        }

        // Keeps the release notes available to the note icon's tap handler.
        ivFirmwareReleaseNote.tag = releaseNotes
        // Any exception from getFirmwareInMemory is swallowed; the listener always returns true,
        // so the long press is consumed and no click follows it.
        btFirmwareUpdate.setOnLongClickListener {
            try {
                Toast.makeText(
                    this,
                    firmwareUpdatePresenter.getFirmwareInMemory(),
                    Toast.LENGTH_LONG
                ).show()
            } catch (ex: Exception) {
            }
            true
        }
        // Must run before the visibility changes below so the Explode transition animates them.
        TransitionManager.beginDelayedTransition(clDashboard, Explode())
        llUpdater.visibility = View.VISIBLE
        clUploading.visibility = View.GONE
        btFirmwareUpdate.visibility = View.VISIBLE
        btFirmwareStartTransfer.visibility = View.GONE
        // Adds bottom padding to tvFilterChange so the visible updater bar does not cover it.
        tvFilterChange.setPadding(0, 0, 0, resources.getDimension(R.dimen._50dp).toInt())
        ivFirmwareReleaseNote.visibility = View.VISIBLE
    }

    /**
     * Asks the user to confirm a firmware install, naming the device in the message. Proceed opens
     * Dfuactivity; cancel leaves the updater panel visible.
     */
    private fun showFirmwareInstallCaustion() {

        // The device list must not be empty: first() throws NoSuchElementException on an empty
        // list.
        val deviceList = RazerDeviceManager.getInstance().audioDevices
        val deviceName = getString(deviceList.first().deviceNameResource)
        val cautionDesc = String.format(getString(R.string.caution_desc_hazel), deviceName)

        AlertDialog.newInstance(getString(R.string.caution), cautionDesc)
            .setNegativeText(getString(R.string.cancel)).setPositiveText(getString(R.string.proceed))
            .setNegativeTintColor(ContextCompat.getColor(this, R.color.ck_colorDavyGray))
            .setPositiveTintColor(ContextCompat.getColor(this, R.color.white))
            .setTitleTextColor(ContextCompat.getColor(this, R.color.white))
            .setPositiveTextColor(ContextCompat.getColor(this, R.color.ck_colorDarkBG))
            .setMessageTextColor(ContextCompat.getColor(this, R.color.white))
            .setBodyColor(ContextCompat.getColor(this, R.color.colorPersianRed))
            .apply {
                // Proceed starts the firmware-update screen; this activity stays in the back
                // stack.
                setOnPositiveClick(
                    onPositive = {
                        onInstallCautionPositiveClicked("")
                    }
                )
                // Cancel only restores the updater panel.
                setOnNegativeClick(
                    onNegative = {
                        onInstallCautionNegativeClicked("")
                    }
                )
            }
            .show(supportFragmentManager, "")
    }

    /**
     * Used as the caution dialog's cancel action on the forced-update path, where declining leaves
     * the dashboard entirely.
     */
    fun onInstallCautionNegativeClickedMandatory(text: String) {
        gotoFamilySelection()
    }

    /**
     * Closes all device connections, readies the device manager for a new device, opens device
     * selection with clearing flags, plays a slide transition and finishes this screen.
     */
    private fun gotoFamilySelection() {
        RazerDeviceManager.getInstance().closeAllConnections()
        RazerDeviceManager.getInstance().prepareForAddingNewDevice()

        val intent = Intent(this, DeviceSelectionActivity::class.java)

        // CLEAR_TOP and CLEAR_TASK are set so device selection does not sit on top of older
        // activities in the task.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT)
        this.startActivity(intent)
        // Must follow startActivity to replace the default transition.
        this.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right)
        finish()
    }

    /**
     * Keeps the updater panel on screen so the install button stays available after the user
     * cancels.
     */
    fun onInstallCautionNegativeClicked(text: String) {
        llUpdater.visibility = View.VISIBLE
    }

    /**
     * Opens the firmware transfer screen; onDisconnected checks Dfuactivity.started, so a
     * disconnect while it runs does not start a reconnect.
     */
    fun onInstallCautionPositiveClicked(text: String) {
       startActivity(Intent(this, Dfuactivity::class.java))
    }

    override fun onBatteryLow() {
    }

    /**
     * Writes progress to the bar and to the label, so 42 shows as "42%".
     */
    private fun setFirmwareProgress(progress: Int) {
        try {
            // Returns without updating while the connected primary device has a blocking firmware
            // adapter; if the check itself throws, the exception is ignored and the progress is
            // written anyway.
            if (RazerDeviceManager.getInstance().isConnected &&
                RazerDeviceManager.getInstance().primary.firmwareUpdateAdapter != null &&
                RazerDeviceManager.getInstance().primary.firmwareUpdateAdapter.isBlocking()
            ) {
                return
            }
        } catch (ex: Exception) {

        }

        // Expects a percentage from 0 to 100.
        pbUploading.progress = progress
        tvProgress.text = "$progress%"
    }

    private fun showFirmwareUpdateUI() {
        llUpdater.visibility = View.VISIBLE
        clUploading.visibility = View.VISIBLE
    }

    override fun onFirmwareUpdateAvailable() {
        showFirmwareUpdateUI()
    }

    /**
     * Only the button label depends on blockingType; both branches show the same install button
     * with the same release notes.
     */
    override fun onFirmwareReadyToInstall(
        blockingType: Boolean,
        releaseNotes: String
    ) {
        if (blockingType) {
            showUpdaterButton(
                getString(R.string.firmware_update_available),
                releaseNotes
            )
        } else {
            showUpdaterButton(getString(R.string.ready_to_install), releaseNotes)
        }

    }

    /**
     * Reveals the start-transfer button; a tap asks the firmware presenter to begin sending the
     * image to the device.
     */
    override fun onShowStartTransfer(releaseNotes: String) {
        ivFirmwareReleaseNote.visibility = View.VISIBLE
        ivFirmwareReleaseNote.tag = releaseNotes
        btFirmwareStartTransfer.visibility = View.VISIBLE
        btFirmwareStartTransfer.setSingleOnClickListener {
            firmwareUpdatePresenter.startTransfer()
        }
    }

    /**
     * percentage is a fraction from 0 to 1 and is scaled and truncated: 0.456 gives 45, and 0.999
     * gives 99, which does not yet switch to the install button.
     */
    override fun onProgress(percentage: Float, releaseNotes: String) {
        try {
            // Same blocking-adapter guard as setFirmwareProgress; here it returns before the panel
            // is shown at all.
            if (RazerDeviceManager.getInstance().isConnected &&
                RazerDeviceManager.getInstance().primary.firmwareUpdateAdapter != null &&
                RazerDeviceManager.getInstance().primary.firmwareUpdateAdapter.isBlocking()
            ) {
                return
            }
        } catch (ex: Exception) {

        }
        try {
            ivFirmwareReleaseNote.visibility = View.VISIBLE
            ivFirmwareReleaseNote.tag = releaseNotes
        } catch (ex: Exception) {

        }
        clUploading.visibility = View.VISIBLE
        btFirmwareStartTransfer.visibility = View.GONE
        // Scaling happens before truncation, so the bar moves in whole-percent steps.
        val progress = (percentage * 100).toInt()
        setFirmwareProgress(progress)
        // Only an exact 100 switches the panel to the ready-to-install button.
        if (progress == 100) {
            showUpdaterButton(getString(R.string.ready_to_install), releaseNotes)
        }
    }

    override fun onCorrupted() {

    }

    override fun timeOutClick() {

    }

    /**
     * Overwrites the notes the release-note icon will show; notes may be null.
     */
    override fun onReleaseNotes(notes: String?) {
        ivFirmwareReleaseNote.tag = notes
    }

    override fun onANCClick() {
    }

    /**
     * Hides every updater element and clears the list padding, so the options list uses the full
     * height.
     */
    override fun noFirmwareUpdate() {
        llUpdater.visibility = View.GONE
        clUploading.visibility = View.GONE
        btFirmwareUpdate.visibility = View.GONE
        btFirmwareStartTransfer.visibility = View.GONE
        rvHomeOptions.setPadding(0, 0, 0, 0)

        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        // The confirmation toast appears only when the staging flag is set; with the default it
        // falls back to C.isStagingDefault.
        if (prefs.getBoolean("staging", C.isStagingDefault)) {
            GlobalScope.launch(Dispatchers.IO) {
                withContext(Dispatchers.Main) {
                    Toast.makeText(this@DashboardActivity, "No firmware update", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    override fun onAutoPauseChange(enabled: Boolean) {
    }

    override fun onFirmwareSuccess() {

    }

    override fun onfirmwareUpdateError() {
    }

    override fun onFirmwareUpdateStart() {

    }

    override fun onGamingModeChange(enabled: Boolean) {

    }

    /**
     * Stores the selected setting in the view model and adds a switch row that starts on when the
     * setting's value is 1.
     */
    override fun onGamingModeReady(available: List<GamingModeSettings>, selectedSetting: GamingModeSettings) {
        // LiveData.value must be set on the main thread; this callback assigns it directly.
        model.gamingModeSettings.value = selectedSetting
        val ops = OptionItem(
            Features.GAMING_MODE,
            R.drawable.ic_gaming_mode,
            getString(R.string.game_mode_assign),
            getString(R.string.low_latency_transfers),
            0,
            showSwitch = true,
            isOn = (selectedSetting.value == 1)
        )
        adapter.addWithPriority(ops)
    }

    /**
     * Adds a range-booster switch row that starts on only when the selected setting's value is 1.
     */
    override fun onRangeBoosterReady(available: List<RangeBoosterSettings>, selectedSetting: RangeBoosterSettings) {
        val ops = OptionItem(
            Features.RANGE_BOOSTER,
            R.drawable.ic_range_booster,
            getString(R.string.range_booster),
            getString(R.string.increase_bluetooth_range),
            0,
            showSwitch = true,
            isOn = (selectedSetting.value == 1)
        )
        adapter.addWithPriority(ops)
    }

    override fun onGamingModeSelected() {
        Log.i("DashboardActivity", "onGamingModeSelected")
    }

    override fun onQuickConnectSelected() {

    }

    override fun languageChangeRedirected() {
    }
    private fun setUpToolbar() {
        // Set up the toolbar.
        setSupportActionBar(toolbar)
    }
    /**
     * The coroutine is dispatched on Main, so its body runs after onCreate returns, when the
     * layout is in place; the list starts empty and presenter callbacks fill it.
     */
    private fun setOptions() {
        layoutManger = CrashProofLinearLayout(this)
        // headSetAnimation starts before the adapter exists, and its end handler later calls
        // runLayoutAnimation on the list.
        GlobalScope.launch (Dispatchers.Main){
            headSetAnimation()
            val options: ArrayList<OptionItem> = ArrayList()
            // Already on Main, so this block runs without changing threads.
            withContext(Dispatchers.Main) {
                adapter = HomeOptionAdapter(options).apply {
                    setOnItemClick(this@DashboardActivity::optionClick)
                    setOnItemSwitch(this@DashboardActivity::switchToggle)
                    setOnDashboardItemAddedRemoved(this@DashboardActivity::onDashboardItemAddedRemoved)
                }
                rvHomeOptions.layoutManager = layoutManger
                rvHomeOptions.adapter = adapter
            }
        }
    }

    /**
     * Applies the bottom-up layout animation to the list; when it finishes, the updater panel and
     * filter text fade in over 400 ms and the settings menu is re-prepared.
     */
    private fun runLayoutAnimation(recyclerView: RecyclerView) {
        val controller: LayoutAnimationController =
            AnimationUtils.loadLayoutAnimation(getContext(), R.anim.layout_animation_from_bottom)
        recyclerView.setLayoutAnimation(controller)
        // notifyDataSetChanged forces a fresh layout pass, which the scheduled layout animation
        // needs in order to run.
        recyclerView.getAdapter()?.notifyDataSetChanged()
        recyclerView.scheduleLayoutAnimation()

        // The two fade end actions set the same flag; whichever finishes first enables the
        // settings item, and the second repeats the same result.
        recyclerView.setLayoutAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationEnd(animation: Animation?) {
                val alpha = llUpdater.animate()
                    .alpha(1.0f).setDuration(400)
                alpha.withEndAction {
                    animationEnd = true
                    invalidateOptionsMenu()
                }
                val alpha2 = tvFilterChange.animate()
                    .alpha(1.0f).setDuration(400)
                alpha2.withEndAction {
                    animationEnd = true
                    invalidateOptionsMenu()
                }
            }
            override fun onAnimationRepeat(animation: Animation?) {
            }
            override fun onAnimationStart(animation: Animation?) {
            }
        })
    }

    /**
     * Routes row switches by feature id: the fan switch turns the fan on or off, and the two
     * chroma switches toggle lighting for zone 1 or zone 5.
     */
    fun switchToggle(optionItem: OptionItem){
        if (optionItem.id == Features.FAN_SPEED){
            fanSettingsPresenter.setFanOnOFF(optionItem.isSwitchChecked)
        }
        val primary = RazerDeviceManager.getInstance().primary
        // Zone 1 is the zone shown as internal in onCurrentChromaSettings; zone 5 is the external
        // one.
        if (optionItem.id == Features.CHROMA_INTERNAL_1){
            val isOffEffect = primary.zoneEffect[1] is Offeffect
            chromaInternalPresenter.setOnOffChroma(optionItem.isSwitchChecked, 1)
        }
        // Uses zone 5, matching the external row built from zones[5].
        if (optionItem.id == Features.CHROMA_INTERNAL_2){
            val isOffEffect = primary.zoneEffect[5] is Offeffect
            chromaInternalPresenter.setOnOffChroma(optionItem.isSwitchChecked, 5)
        }
    }
    fun showFanOptions(){
        fanSettingsPresenter.showFanspeedOptions(supportFragmentManager)
    }
    /**
     * Row taps: fan and chroma rows open their pickers only while their switch is on, buy-filters
     * opens a web page, and any other feature does nothing.
     */
    fun optionClick(optionItem: OptionItem){
        when (optionItem.id) {
            // The fan picker opens 300 ms after the tap, on the main thread.
            Features.FAN_SPEED -> {
                    if (!optionItem.isSwitchChecked){
                        return
                    }
                    // The delay runs on the IO dispatcher and the picker is shown after switching
                    // back to Main.
                    GlobalScope.launch (Dispatchers.IO) {
                        delay(300)
                        withContext(Dispatchers.Main){
                            showFanOptions()
                        }
                    }
            }
            Features.CHROMA_INTERNAL_1 -> {
                if (!optionItem.isSwitchChecked){
                    return
                }
                GlobalScope.launch(Dispatchers.Main){
                    chromaInternalPresenter.showPickerChromPicker(this@DashboardActivity, 1)
                }
            }
            Features.CHROMA_INTERNAL_2 -> {
                if (!optionItem.isSwitchChecked){
                    return
                }
                GlobalScope.launch(Dispatchers.Main){
                    chromaInternalPresenter.showPickerChromPicker(this@DashboardActivity, 5)
                }
            }
            // Opens WebActivity with a fixed URL and a localized title passed as extras.
            Features.BUY_FILTERS -> {
                val intent = Intent(context, WebActivity::class.java)
                intent.putExtra(URL_STRING, "https://rzr.to/zephyr-filters")
                intent.putExtra(TITLE, getString(R.string.buy_filters))
                startActivity(intent)
            }
            else -> {
            }
        }
    }

    /**
     * The base class receives these presenters; rangeBoosterSettingsPresenter is not among them.
     */
    override fun getPresenters(): List<BasePresenter<out BaseView>> {
        return arrayListOf<BasePresenter<out BaseView>>(
            notificationAlertPresenter,
            chromaInternalPresenter,
            batteryPresenter,
            connectivityPresenster,
            firmwareUpdatePresenter,
            fanSettingsPresenter
        )
    }

    /**
     * Only the first battery value is used; an empty array or a missing view leaves the indicator
     * unchanged because the exception is caught.
     */
    override fun onBatteryCharging(batteries: IntArray) {
        try {
            ivBatteryCircle?.setBatteryCharging(batteries[0])
        } catch (ex: Exception) {
        }
    }

    /**
     * Same rule as onBatteryCharging: the first value only, and failures are ignored.
     */
    override fun onBatteryUpdate(batteries: IntArray) {
        try {
            ivBatteryCircle?.setBatteryLevel(batteries[0])
        } catch (ex: Exception) {
        }
    }

    /**
     * Records when the link dropped before handing over to the base class's reconnect flow.
     */
    override fun gotoReconnect() {
        model.setLastDisconnect(System.currentTimeMillis())
        reconnect()
    }

    /**
     * No reconnect starts when the base class marked the screen as killed, or while a firmware
     * transfer screen is running.
     */
    override fun onDisconnected(audioDevice: BluetoothDevice?) {
        if (!killed && !Dfuactivity.started) {
            gotoReconnect()
        }
    }

    override fun onPause() {
        super.onPause()
        // This drops a pending tap window, so taps made before leaving the screen never flip the
        // environment; the next tap opens a new window.
        resetHandler.removeCallbacks(resetRunnable)
        clicksCount = 0
    }

    private fun setScrollFlags(set: Boolean) {
        val params: AppBarLayout.LayoutParams =
            this.findViewById<ConstraintLayout>(R.id.appBarContent)
                .layoutParams as AppBarLayout.LayoutParams
        if (set) {
            params.scrollFlags = AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL
        } else {
            params.scrollFlags = AppBarLayout.LayoutParams.SCROLL_FLAG_NO_SCROLL
        }
        findViewById<ConstraintLayout>(R.id.appBarContent).layoutParams = params
    }

    /**
     * The settings item stays disabled, with its icon fully transparent (alpha 0), until
     * animationEnd; afterwards it is enabled at alpha 255.
     */
    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        val menu_setting = menu?.findItem(R.id.menu_settings)
        menu_setting?.isEnabled = animationEnd
        // Icon alpha ranges from 0 to 255; the same lookup as above is repeated here.
        menu?.findItem(R.id.menu_settings)?.icon?.alpha = if (animationEnd) {
            255
        } else {
            0
        }
        return super.onPrepareOptionsMenu(menu)
    }

    /**
     * Besides inflating the menu, this makes emptyView visible once the menu is created.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_settings, menu)
        findViewById<View>(R.id.emptyView).visibility = View.VISIBLE
        return true
    }

    /**
     * The settings item opens SettingsActivity; the event is still passed to super, whose result
     * is returned.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menu_settings) {
            startActivity(Intent(this, SettingsActivity::class.java))
        }
        return super.onOptionsItemSelected(item)
    }

    override fun getCurrentTheme(): Int {
        return getThemeId()
    }

    /**
     * Checks whether a rating prompt may be shown each time the screen returns to the foreground.
     */
    override fun onResume() {
        super.onResume()
        checkIfCanAskForRating()
    }

    override fun checkOnResume(): Boolean {
        return true
    }

    override fun isLanguageChange(): Boolean {
        return false
    }

    /**
     * With no hosts the row is a plain quick-settings entry; with hosts it becomes a smart-link
     * switch row that starts on for any non-zero value.
     */
    override fun onQuickSettingsReady(
        available: List<QUICKSettings>?,
        selectedSetting: QUICKSettings,
        quickConnectHost: List<QuickConnectHost>?,
        fromNotification: Boolean
    ) {
        // A null host list, rather than an empty one, chooses the row without a switch.
        if (quickConnectHost == null) {
            val ov = OptionItem(Features.QUICK_SETTINGS, R.drawable.ic_quick_connect, getString(R.string.quick_settings), getString(selectedSetting.resourceName))
            adapter.addWithPriority(ov)
        }
        else {
            val enabled = selectedSetting.value != 0
            // When the update came from a notification, the adapter's toggle suppression is
            // started before the row is added.
            if (fromNotification)
                adapter.ignoreToggleEventsFor500Sec()
            // An enabled value of 2 also shows the switch as on, since any value other than 0
            // counts.
            val ov = OptionItem(Features.SMART_LINK, R.drawable.ic_quick_connect, getString(R.string.smart_link), getString(selectedSetting.resourceName), showSwitch = true, isOn = enabled)
            adapter.addWithPriority(ov)
        }

    }

    override fun onQuickConnectHostSelected(selectedQuickConnectHost: QuickConnectHost) {
    }

    /**
     * Uses the same caution dialog as the install button.
     */
    override fun startDfu() {
        showFirmwareInstallCaustion()
    }

    override fun useFragmentManager(): FragmentManager {
        return supportFragmentManager
    }

    fun onDashboardItemAddedRemoved(size: Int) {
    }
    private fun showSmartLinkBottomSheetDialog() {
    }

    /**
     * Non-cancelable prompt: Update leads to the caution dialog, where cancelling also leaves for
     * device selection, and Cancel goes to device selection directly, so the dashboard cannot be
     * kept without installing.
     */
    override fun showForceUpdate(blocking: Boolean) {
        val dialog = AlertDialog.newInstance(
            getString(R.string.update_firmware),
            getString(R.string.a_firmware_update_for_your_device_is_aviable)
        )
        dialog.setNegativeText(getContext().getString(R.string.cancel))
            .setPositiveText(getContext().getString(R.string.update))
            .showNegativeButton(true)
            .setNegativeTintColor(ContextCompat.getColor(this, R.color.ck_colorDavyGray))
            .setPositiveTintColor(ContextCompat.getColor(this, R.color.colorAccent))
            .setTitleTextColor(ContextCompat.getColor(this, R.color.ck_colorDarkBG))
            .setPositiveTextColor(ContextCompat.getColor(this, R.color.ck_colorDarkBG))
            .setMessageTextColor(ContextCompat.getColor(this, R.color.ck_colorTaupeGray))
        // Prevents dismissal by the back key or an outside tap, so the user must choose one of the
        // two buttons.
        dialog.isCancelable = false
        // Same caution dialog as showFirmwareInstallCaustion, apart from its cancel action.
        dialog.setOnPositiveClick(
            onPositive = {
                val deviceList = RazerDeviceManager.getInstance().audioDevices
                val deviceName = getString(deviceList.first().deviceNameResource)
                val cautionDesc = String.format(getString(R.string.caution_desc_hazel), deviceName)
                AlertDialog.newInstance(getString(R.string.caution), cautionDesc)
                    .setNegativeText(getString(R.string.cancel)).setPositiveText(
                        getString(R.string.proceed)
                    )
                    .setNegativeTintColor(ContextCompat.getColor(this, R.color.ck_colorDavyGray))
                    .setPositiveTintColor(ContextCompat.getColor(this, R.color.white))
                    .setTitleTextColor(ContextCompat.getColor(this, R.color.white))
                    .setPositiveTextColor(ContextCompat.getColor(this, R.color.ck_colorDarkBG))
                    .setMessageTextColor(ContextCompat.getColor(this, R.color.white))
                    .setBodyColor(ContextCompat.getColor(this, R.color.colorPersianRed))
                    .apply {
                        setOnPositiveClick(
                            onPositive = {
                                onInstallCautionPositiveClicked("")
                            }
                        )
                        // Declining here leaves the dashboard, unlike the cancel action of the
                        // optional install dialog.
                        setOnNegativeClick(
                            onNegative = {
                                onInstallCautionNegativeClickedMandatory("")
                            }
                        )
                    }
                    .show(supportFragmentManager, "")
            }
        )
        // Going to device selection closes every connection before the dashboard finishes.
        dialog.setOnNegativeClick(
            onNegative = {
                gotoFamilySelection()
            }
        )
        // Shown with the tag "yesnow" in the support fragment manager.
        dialog.show(supportFragmentManager, "yesnow")
    }
    override fun onFailedToRecon() {}

    override fun onTutorialClick() {
    }

    /**
     * effect must not be null; the !! throws NullPointerException otherwise. The switch starts on
     * for every effect except Offeffect.
     */
    override fun onChromaSettingInternal(zoneNameResource: Int, effect: Effect?) {
        val ops = OptionItem(
            Features.CHROMA_INTERNAL_1,
            R.drawable.ic_dashboard_chroma,
            getString(zoneNameResource),
            getString(effect!!.effectResourceName),
            showSwitch = true,
            isOn = effect !is Offeffect,
            showArrow = false)
        adapter.addWithPriority(ops)
    }

    /**
     * Uses the CHROMA_INTERNAL_2 id, so toggling and tapping this row act on zone 5.
     */
    override fun onChromaSettingExternal(zoneNameResource: Int, effect: Effect) {
        val ops = OptionItem(
            Features.CHROMA_INTERNAL_2,
            R.drawable.ic_dashboard_chroma,
            getString(zoneNameResource),
            getString(effect.effectResourceName),
            showSwitch = true,
            isOn = effect !is Offeffect,
            showArrow = false)
        adapter.addWithPriority(ops)
    }


    /**
     * Adds the fan row, on for any speed value above 0, and always a buy-filters row next to it.
     */
    override fun onFanSettings(availableFanSettings: List<FanSpeedSettings>, currentfanSpeed: FanSpeedSettings) {
        val ops = OptionItem(
            Features.FAN_SPEED,
            R.drawable.ic_fan,
            getString(R.string.fan_speed),
            getString(currentfanSpeed.resourceName),
            showSwitch = true,
            isOn = currentfanSpeed.value > 0
        )
        adapter.addWithPriority(ops)

        // No switch and an empty subtitle; the recommented flag is passed to the adapter.
        val opsFilter= OptionItem(
            Features.BUY_FILTERS,
            R.drawable.ic_buy,
            getString(R.string.buy_filters),
            "",
            showSwitch = false,
            recommented = true
        )
        adapter.addWithPriority(opsFilter)
    }


    /**
     * Both zones[1] and zones[5] must be present: a missing key makes !! throw. Row titles come
     * from fixed string resources, so zoneNameResource is not read.
     */
    override fun onCurrentChromaSettings(
        zoneNameResource: List<Int>,
        zones: Map<Int, Effect>
    ) {
        Log.e("uxxxx", "chroma setting")
        var currentChromaSetting = zones[1]
        var ops = OptionItem(
            Features.CHROMA_INTERNAL_1,
            R.drawable.ic_dashboard_chroma,
            getString(R.string.zone_name_internal),
            getString(currentChromaSetting!!.effectResourceName),
            showSwitch = true,
            isOn = currentChromaSetting !is Offeffect,
            showArrow = false)
        adapter.addWithPriority(ops)

         // The var is reused for the second row, built from zone 5.
         currentChromaSetting = zones[5]
         ops = OptionItem(
            Features.CHROMA_INTERNAL_2,
            R.drawable.ic_dashboard_chroma,
            getString(R.string.zone_name_external),
            getString(currentChromaSetting!!.effectResourceName),
            showSwitch = true,
            isOn = currentChromaSetting !is Offeffect,
            showArrow = false)
        adapter.addWithPriority(ops)
    }

    override fun onQuickConnectHostsUpdate(hosts: List<QuickConnectHost>) {

    }

    /**
     * Presenters and dialogs obtain their Context from the activity itself.
     */
    override fun getContext(): Context {
        return this
    }
    // CHECK FOR UNSAVED DEVICES
    override fun sychronizedCheckForUnsavedSharedDevice(): Boolean {
        return true
    }
}
