/*
 * Shows the bundled license text on a scrolling screen and fits the layout around the system bars.
 * onCreate loads the asset into the text view, then sets a placeholder strip to the status bar's
 * height. A window-insets listener on the scroll view then pads it by the system-bar insets, minus
 * that strip's height.
 */
package com.obdetix.tracerec

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

class LicenseScreen : AppCompatActivity() {
    private lateinit var appSettings: GlobalProperties

    override fun onCreate(savedInstanceState: Bundle?) {
        appSettings = GlobalProperties(this.baseContext)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.license)
        val licenseText = findViewById<TextView>(R.id.licensetext)
        val inputStream = applicationContext.assets.open("license.txt")
        // The buffer is sized from available() and filled by a single read, then decoded with the
        // platform default charset.
        val buffer = ByteArray(inputStream.available())
        inputStream.read(buffer)
        licenseText.text = String(buffer)
        inputStream.close()
        var statusBarHeight = 0
        // If the platform has no such dimension the id is 0, so the strip and the later
        // subtraction both stay 0.
        val resourceId =
            resources.getIdentifier("status_bar_height", "dimen", "android")
        if (resourceId > 0) {
            statusBarHeight = resources.getDimensionPixelSize(resourceId)
        }
        val statusBarView = findViewById<LinearLayout>(R.id.statusbar)
        val statusBarParams = statusBarView.layoutParams as LinearLayout.LayoutParams
        statusBarParams.height = statusBarHeight
        statusBarView.layoutParams = statusBarParams
        ViewCompat.setOnApplyWindowInsetsListener(
            findViewById(R.id.mainscroll)
        ) { v: View, insets: WindowInsetsCompat ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // The top inset is reduced by the strip's height because the strip already fills that
            // space; for example, a top inset of 63 and a strip of 63 give a top padding of 0.
            v.setPadding(systemBars.left, systemBars.top - statusBarHeight, systemBars.right, systemBars.bottom)
            // Returning CONSUMED stops these insets from being passed on to child views.
            WindowInsetsCompat.CONSUMED
        }
    }
}
