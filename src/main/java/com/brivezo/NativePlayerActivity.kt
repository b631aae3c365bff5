/*
 * Shows one VideoView filling a black FrameLayout, keeps the screen on, and plays the URI from the
 * intent's "url" extra.
 */
package com.brivezo

import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.VideoView
import androidx.activity.ComponentActivity

/**
 * Plays the HLS stream handed to Spark.openNativePlayer (extra "url") full screen, starting once prepared.
 */
class NativePlayerActivity : ComponentActivity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

    val video = VideoView(this)
    setContentView(FrameLayout(this).apply {
      setBackgroundColor(Color.BLACK)
      addView(video, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER))
    })
    // Playback starts from the prepared callback rather than right after setVideoURI. A missing
    // "url" extra is parsed as an empty string through orEmpty().
    video.setOnPreparedListener { video.start() }
    video.setVideoURI(Uri.parse(intent?.getStringExtra("url").orEmpty()))
  }
}
