/*
 * Logs each broadcast this receiver gets, with the intent action, and then logs whether the
 * application reports itself in the foreground or the background; it changes no state.
 */
package com.daltanor.audiocompanion.recievers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.daltanor.audiocompanion.AudioApplication

class AccountModifyReceiver : BroadcastReceiver(){

    init {
        println("")
    }

    override fun onReceive(context: Context, intent: Intent) {

        Log.e("audioshare", "modified"+intent.action)
        if(AudioApplication.isAppOnForeGround()){
            Log.e("audioshare", "app in foreground")
        }else{
            Log.e("audioshare", "app in background")
        }

    }

}
