/*
 * Drives an on-screen number pad inside a given layout, used in place of the system keyboard. The
 * constructor finds the keyboard view, its container and a back layer, loads ck_number_pad and
 * routes key events to this listener. showCustomKeyboard binds an EditText as the target, hides
 * the system input method and highlights a matching label. onKey then edits that EditText at the
 * cursor until hideCustomKeyboard hides all three views. onKey requires showCustomKeyboard to have
 * bound an EditText first.
 */
package com.dorlaren.view.custom

import android.content.Context
import android.inputmethodservice.Keyboard
import android.inputmethodservice.KeyboardView
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.dorlaren.R
import timber.log.Timber
import java.util.Locale

/**
 * view must contain keyboardView, keyboardLayout and keyboardBackLayer; the colour labels are
 * looked up in it as well.
 */
class KeyboardV4(private val activity: FragmentActivity, val view: View) :
    KeyboardView.OnKeyboardActionListener {
    /**
     * Runs on the done key, before the keyboard hides.
     */
    var enterListener: (() -> Unit)? = null
    private var mKeyboardView: KeyBoardView
    private var mLayout: View
    private var keyboardBackLayer: View
    private var inputConnection: InputConnection? = null
    private var editText: EditText? = null
    /**
     * The label currently highlighted for the bound colour field.
     */
    var selectedTextView: TextView? = null

    init {
        // Look up the keyboard views from the layout
        mKeyboardView = view.findViewById<View>(R.id.keyboardView) as KeyBoardView
        mLayout = view.findViewById(R.id.keyboardLayout)
        // tapping the back layer hides the keyboard
        keyboardBackLayer = view.findViewById(R.id.keyboardBackLayer)
        val keyboard = Keyboard(activity, R.xml.ck_number_pad)
        // Attach the KeyboardView instance to keyboard xml representation
        mKeyboardView.keyboard = keyboard
        // no key preview popup on key press
        mKeyboardView.isPreviewEnabled = false
        // Set the Keyboard Action Listener
        mKeyboardView.setOnKeyboardActionListener(this)
        keyboardBackLayer.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                hideCustomKeyboard()
            }
        })
    }

    override fun onKey(primaryCode: Int, keyCodes: IntArray?) {
        // This will retrieve the EditText on which the keyboard works
        val editable = editText!!.text
        // Both delete and insert act at selectionStart. A selected range is not replaced.
        val start: Int = editText!!.selectionStart
        Timber.e("primaryCode $primaryCode")
        when (primaryCode) {
            Keyboard.KEYCODE_DONE -> {
                enterListener?.invoke()
                hideCustomKeyboard()
            }

            Keyboard.KEYCODE_DELETE -> {
                /*Remove character*/
                if (editable != null && start > 0)
                    // At the start of the text there is nothing before the cursor, so delete does
                    // nothing.
                    editable.delete(start - 1, start)
            }

            else -> {
                /*Appending the character*/
                editable.insert(start, primaryCode.toChar().toString().uppercase(Locale.ROOT))
            }
        }
    }

    override fun onPress(primaryCode: Int) {
    }

    override fun onRelease(primaryCode: Int) {
    }

    override fun onText(text: CharSequence?) {
    }

    override fun swipeLeft() {
    }

    override fun swipeRight() {
    }

    override fun swipeDown() {
    }

    override fun swipeUp() {
    }

    /**
     * editText stays bound after hiding, so a later show with a non-EditText view targets the same
     * field again.
     */
    fun hideCustomKeyboard() {
        mKeyboardView.visibility = View.GONE
        mKeyboardView.isEnabled = false
        editText?.isSelected = false
        keyboardBackLayer.visibility = View.GONE
        mLayout.visibility = View.GONE
    }

    /**
     * If v is not an EditText, the previous target is kept and only the visibility changes.
     */
    fun showCustomKeyboard(v: View) {
        // The old field loses its highlight before a new one is chosen.
        editText?.isSelected = false
        if (v is EditText) {
            editText = v
            setInputConnection(editText!!.onCreateInputConnection(EditorInfo()))
            editText?.isSelected = true
            // Moves the cursor to the end so that typed characters append.
            editText?.setSelection(editText?.text?.length ?: 0)

            val imm =
                activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // Hides the system soft keyboard so only this pad is on screen.
            imm.hideSoftInputFromWindow(editText?.windowToken, 0)


            // For etHexTextK, no label is highlighted, but selectedTextView still refers to the
            // previous label.
            selectedTextView?.isSelected = false
            when (editText?.id) {
                R.id.etColorRK -> {
                    selectedTextView = view.findViewById(R.id.tvColorRK)
                    selectedTextView?.isSelected = true
                }
                R.id.etColorGK -> {
                    selectedTextView = view.findViewById(R.id.tvColorGK)
                    selectedTextView?.isSelected = true
                }
                R.id.etColorBK -> {
                    selectedTextView = view.findViewById(R.id.tvColorBK)
                    selectedTextView?.isSelected = true
                }
                R.id.etHexTextK -> {
                    selectedTextView?.isSelected = false
                }
            }
        }

        mLayout.visibility = View.VISIBLE
        mKeyboardView.visibility = View.VISIBLE
        keyboardBackLayer.visibility = View.VISIBLE
        mKeyboardView.isEnabled = true
    }

    /**
     * Only the container's visibility is checked.
     */
    val isShowing: Boolean
        get() = mLayout.visibility == View.VISIBLE

    private fun setInputConnection(ic: InputConnection) {
        this.inputConnection = ic
    }
}
