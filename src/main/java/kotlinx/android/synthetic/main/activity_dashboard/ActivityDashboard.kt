/*
 * Gives every Activity a property for each view of the dashboard layout. Each property is a plain
 * getter that calls findViewById with the id of the same name. No view is cached, so every access
 * searches the view tree again.
 */
package kotlinx.android.synthetic.main.activity_dashboard

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.daltanor.audiocompanion.R
import com.daltanor.audiocompanion.customviews.BatteryLevelView

/**
 * The views of layout activity_dashboard by id, as the old Kotlin Android Extensions plugin gave
 * them (that plugin is in no current compiler): written by hand over findViewById.
 */
val Activity.ivHeader: View get() = findViewById(R.id.ivHeader)
val Activity.ivFirmwareReleaseNote: View get() = findViewById(R.id.ivFirmwareReleaseNote)
val Activity.ivHomeFromConnecting: View get() = findViewById(R.id.ivHomeFromConnecting)
val Activity.ivBg: View get() = findViewById(R.id.ivBg)
val Activity.ivRadialBg: View get() = findViewById(R.id.ivRadialBg)
val Activity.progressBar: View get() = findViewById(R.id.progressBar)
val Activity.clAppBarContent: View get() = findViewById(R.id.clAppBarContent)
/**
 * A view whose class differs from the declared type throws ClassCastException when the property is
 * read, not at compile time.
 */
val Activity.rvHomeOptions: RecyclerView get() = findViewById(R.id.rvHomeOptions)
val Activity.btFirmwareUpdate: TextView get() = findViewById(R.id.btFirmwareUpdate)
/**
 * The non-null declared types make an access fail when the current layout has no view with that
 * id.
 */
val Activity.clDashboard: ViewGroup get() = findViewById(R.id.clDashboard)
val Activity.llUpdater: View get() = findViewById(R.id.llUpdater)
val Activity.clUploading: View get() = findViewById(R.id.clUploading)
val Activity.btFirmwareStartTransfer: View get() = findViewById(R.id.btFirmwareStartTransfer)
val Activity.tvFilterChange: View get() = findViewById(R.id.tvFilterChange)
val Activity.pbUploading: ProgressBar get() = findViewById(R.id.pbUploading)
val Activity.tvProgress: TextView get() = findViewById(R.id.tvProgress)
val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)
/**
 * The only nullable property: on a layout without ivBatteryCircle it gives null instead of
 * failing.
 */
val Activity.ivBatteryCircle: BatteryLevelView? get() = findViewById(R.id.ivBatteryCircle)
