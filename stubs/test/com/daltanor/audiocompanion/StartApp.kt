package com.daltanor.audiocompanion

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.preference.PreferenceManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.daltanor.audiocompanion.manager.RazerDeviceManager
import com.daltanor.audiocompanion.model.devices.Hazel
import com.daltanor.audiocompanion.presenters.SplashPresenter
import com.daltanor.audiocompanion.standin.StandInMask
import com.daltanor.audiocompanion.ui.device_selection.DeviceSelectionActivity
import com.daltanor.audiocompanion.ui.scan_connect_pair.ScanPairActivity
import com.daltanor.audiocompanion.utils.C
import com.tallavik.android.ui.activity.ActivityForceUpdate
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * The start harness: the host's part of running the app (a phone and its user) under
 * Robolectric. It turns Bluetooth and location on, grants the permissions, lets the stand-in mask
 * advertise, launches the launcher activity, follows every activity the app starts, and for each
 * screen prints its class and visible texts and writes a PNG under target/start/<run>/.
 * It taps only where a run shows a flow: the hazel row in device selection, "Get started" after
 * pairing, and the update button of the forced-update screen.
 *
 * mvn -B -q test -Dtest=StartApp -Dstart.run=first|next|update; the output is also in
 * target/start/<run>/screens.txt.
 *   first:  start -> splash -> device selection -> hazel -> scan finds the mask -> connect -> dashboard
 *   next:   the first run, then the app is started again with that mask stored -> reconnect -> dashboard
 *   update: the minimum app version setting is above the running one -> the update screen
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
class StartApp {

    private val run = System.getProperty("start.run", "first")
    private val outDir = File("target/start/$run").apply { deleteRecursively(); mkdirs() }
    private val log = StringBuilder()
    private var shot = 0
    private var quiet = false

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        host(app)
        when (run) {
            "next" -> {
                quiet = true
                launch(app)
                quiet = false
                // a new process: the application starts its device manager over from the stored devices
                RazerDeviceManager.init(app)
                launch(app)
            }
            "update" -> {
                PreferenceManager.getDefaultSharedPreferences(app).edit()
                    .putLong(SplashPresenter.KEY_MIN_APP_VERSION, Long.MAX_VALUE).commit()
                launch(app)
            }
            else -> launch(app)
        }
        File(outDir, "screens.txt").writeText(log.toString())
        println(log)
    }

    /** The phone: Bluetooth and location on, permissions granted, the stand-in mask advertising. */
    private fun host(app: android.app.Application) {
        shadowOf(app).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.POST_NOTIFICATIONS
        )
        val adapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        shadowOf(adapter).setEnabled(true)
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setLocationEnabled(true)
        StandInMask.install()
    }

    /** Starts the launcher activity and follows the activities the app starts. */
    private fun launch(app: android.app.Application) {
        say("== start: launcher")
        var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
            ?: Intent(Intent.ACTION_MAIN).setClassName(app, "com.daltanor.audiocompanion.ui.splash.SplashActivity")
        val started = mutableListOf<ActivityController<Activity>>()
        while (intent != null && started.size < 12) {
            val component = intent.component
            if (component == null) {
                say("-> opens ${intent.action} ${intent.data}")
                break
            }
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(component.className) as Class<Activity>
            // a screen that routes on and finishes while resuming (the splash) is not made visible
            val controller = Robolectric.buildActivity(type, intent).create().start().postCreate(null).resume()
            if (!controller.get().isFinishing) controller.visible()
            started += controller
            val activity = controller.get()
            val shown = show(activity)
            intent = settle(activity)
            if (intent == null && texts(layOut(activity)) != shown) show(activity)
            if (intent == null && tap(activity)) intent = settle(activity)
        }
        // the user leaves: every screen is closed and nothing started meanwhile is opened
        started.reversed().forEach { runCatching { it.pause().stop().destroy() } }
        idle()
        while (shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity != null) Unit
    }

    /** Runs the main looper until the activity starts another one or its screen stays the same for 3 s (4 s of its clock). */
    private fun settle(activity: Activity): Intent? {
        var last = ""
        var stableSince = System.currentTimeMillis()
        var stableSinceUptime = SystemClock.uptimeMillis()
        val deadline = System.currentTimeMillis() + 60_000
        while (System.currentTimeMillis() < deadline) {
            idle()
            val next = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
            if (next != null) return next
            val now = texts(layOut(activity)).joinToString("|")
            if (now != last) {
                last = now
                stableSince = System.currentTimeMillis()
                stableSinceUptime = SystemClock.uptimeMillis()
            } else if (System.currentTimeMillis() - stableSince > 3000 &&
                // the screen's own animations (the dashboard's intro: 2.3 s) run on the looper's clock
                SystemClock.uptimeMillis() - stableSinceUptime > 4000 &&
                RazerDeviceManager.getInstance()?.isConnecting() != true) {
                break
            }
            Thread.sleep(100)
        }
        return null
    }

    /** The user's steps of the runs' flows; false when this screen takes none. */
    private fun tap(activity: Activity): Boolean {
        val view: View = when (activity) {
            is DeviceSelectionActivity -> {
                val list = activity.findViewById<RecyclerView>(R.id.rvDevices)
                val row = C.supportedDevices.indexOfFirst { it.javaClass == Hazel::class.java }
                list.findViewHolderForAdapterPosition(row)?.itemView ?: return false
            }
            is ScanPairActivity -> {
                if (activity.getScanViewModelScanning().prevScanValue != 2) return false
                activity.findViewById(R.id.btSearch)
            }
            is ActivityForceUpdate -> activity.findViewById(R.id.btForceUpdate)
            else -> return false
        }
        say("   tap: ${texts(view).joinToString(" ").ifEmpty { view.javaClass.simpleName }}")
        view.performClick()
        return true
    }

    /** Prints the screen's class and visible texts, writes its PNG; returns the texts. */
    private fun show(activity: Activity): List<String> {
        val root = layOut(activity)
        val texts = texts(root)
        if (quiet) return texts
        say("-- ${activity.javaClass.name}")
        texts.forEach { say("   $it") }
        if (root.width > 0 && root.height > 0) {
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            endViewAnimations(root)
            root.draw(Canvas(bitmap))
            val file = File(outDir, "%02d-%s.png".format(++shot, activity.javaClass.simpleName))
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            say("   png: ${file.path}")
        }
        return texts
    }

    /** A view animation (rows sliding in) moves on only as a display draws it: the picture shows where it ends. */
    private fun endViewAnimations(view: View) {
        view.clearAnimation()
        if (view is ViewGroup) {
            view.layoutAnimation = null
            (0 until view.childCount).forEach { endViewAnimations(view.getChildAt(it)) }
        }
    }

    /** Lays the screen out at the display's size, as the phone's next frame would (lists make their rows then). */
    private fun layOut(activity: Activity): View {
        val root = activity.window.decorView
        val metrics = activity.resources.displayMetrics
        root.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, metrics.widthPixels, metrics.heightPixels)
        return root
    }

    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.trim()?.takeIf { it.isNotEmpty() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Runs the main looper's due work; simulated time moves on with the real time slept. */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    private fun say(line: String) {
        if (!quiet) log.append(line).append('\n')
    }
}
