/*
 * When run, starts RetroActivity from the given MainActivity. The bridge posts it to the UI
 * thread, and launch failures are swallowed.
 */
package com.brivezo

import android.content.Intent

class MainActivityJsBridgeRetroRunnable(private val activity: MainActivity) : Runnable {



    override fun run() {

        try {

            activity.startActivity(

                Intent(activity, RetroActivity::class.java)

            )

        } catch (e: Throwable) {

        }



    }

}
