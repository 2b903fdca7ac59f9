/*
 * Collects a feedback or support message for one product that the user picks from a single-choice
 * list, then returns a flag to the caller. onCreate merges the two product arrays into the list,
 * and productIds keeps each device id at the same position as its shown name. The send button maps
 * the checked position back to an id through productIds.
 */
package com.tallavik.android.ui.activity

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.daltanor.audiocompanion.R
import org.json.JSONArray

/**
 * Feedback / customer-support form. Extras: "deviceId" (String, "0" for none), "products" and
 * "knownProducts" (JSON arrays of {device_id, device_name, edition_name}), "isCustomerSupport",
 * "showList", "key_show_theme". Lists the known products, then the other products, with the
 * device of "deviceId" chosen; sending returns RESULT_OK with "isCSFeedbackSent" = true.
 */
class CuxPrimerCSFeedbackActivity : AppCompatActivity() {

    private val productIds = ArrayList<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cux_feedback)
        val isCS = intent.getBooleanExtra("isCustomerSupport", false)
        findViewById<TextView>(R.id.tvCuxTitle).text =
            getString(if (isCS) R.string.customer_support else R.string.feedback)

        val names = ArrayList<String>()
        // Known products go first, so when a device id repeats, the known entry's name and
        // position win.
        for (json in listOf(intent.getStringExtra("knownProducts"), intent.getStringExtra("products"))) {
            // A missing extra counts as an empty array.
            val array = JSONArray(json ?: "[]")
            for (i in 0 until array.length()) {
                val product = array.getJSONObject(i)
                val id = product.optString("device_id")
                // optString gives "" for a missing device_id, so only the first product without an
                // id is listed.
                if (productIds.contains(id)) continue
                productIds.add(id)
                // trim drops the trailing space when edition_name is empty; for example,
                // device_name "A" with no edition is listed as "A".
                names.add((product.optString("device_name") + " " + product.optString("edition_name")).trim())
            }
        }
        val list = findViewById<ListView>(R.id.lvCuxProducts)
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_single_choice, names)
        // indexOf gives -1 when deviceId is missing or is not among the ids, and then no row is
        // checked.
        val chosen = productIds.indexOf(intent.getStringExtra("deviceId"))
        if (chosen >= 0) list.setItemChecked(chosen, true)
        if (!intent.getBooleanExtra("showList", true)) list.visibility = android.view.View.GONE

        findViewById<Button>(R.id.btCuxSend).setOnClickListener {
            val message = findViewById<EditText>(R.id.etCuxMessage).text.toString()
            val position = list.checkedItemPosition
            // A blank message or no checked row makes the tap do nothing.
            if (message.isBlank() || position < 0) return@setOnClickListener
            Log.i("CuxPrimerCSFeedback", "feedback for ${productIds[position]}: $message")
            setResult(RESULT_OK, Intent().putExtra("isCSFeedbackSent", true))
            finish()
        }
    }
}
