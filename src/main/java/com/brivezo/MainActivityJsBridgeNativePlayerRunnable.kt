/*
 * When run, starts NativePlayerActivity with the given stream URL in the "url" extra.
 * MainActivity's bridge posts it to the UI thread, and any launch failure is swallowed.
 */
package com.brivezo

import android.content.Intent

internal class MainActivityJsBridgeNativePlayerRunnable(private val activity: MainActivity,

                                                        private val url: String) : Runnable {

    override fun run() {

        try {

            activity.startActivity(

                Intent(

                    activity,

                    NativePlayerActivity::class.java

                ).apply {

                    putExtra("url", url)

                })

        } catch (e: Throwable) {

        }

    }

}
