package com.brivezo

import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.widget.TextView
import androidx.activity.ComponentActivity

/**
 * Stand-in for the Retro screen that Spark.openRetro() opens: nothing in the app says what it holds
 * beyond its name, so it shows the word "Retro" full screen; Back returns to the web app.
 */
class RetroActivity : ComponentActivity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(TextView(this).apply {
      text = "Retro"
      textSize = 48f
      gravity = Gravity.CENTER
      setTextColor(Color.WHITE)
      setBackgroundColor(Color.BLACK)
    })
  }
}
