package com.daltanor.commonbluetooth.base

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * Hands the activity's lifecycle on to its presenters. Subclasses assign the presenters that
 * getPresenters() returns before calling super.onCreate, which reads the list once.
 */
abstract class BaseActivity : AppCompatActivity() {

    /** Set once the activity is destroyed; no reconnect or navigation starts after that. */
    var killed = false

    private var presenterList: List<BasePresenter<out BaseView>> = emptyList()

    abstract fun getPresenters(): List<BasePresenter<out BaseView>>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        presenterList = getPresenters()
        presenterList.forEach { it.onInit(intent) }
        if (savedInstanceState == null) {
            presenterList.forEach { it.optionalOnCreate(intent) }
        }
    }

    override fun onResume() {
        super.onResume()
        presenterList.forEach { it.onResume() }
    }

    override fun onPause() {
        presenterList.forEach { it.onPause() }
        super.onPause()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        presenterList.forEach { it.onActivityResult(requestCode, resultCode, data) }
    }

    override fun onDestroy() {
        killed = true
        presenterList.forEach { it.onDestroy() }
        super.onDestroy()
    }
}
