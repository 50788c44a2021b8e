/*
 * Inflates the rationale layout and wires two buttons: one hands the privacy page under BASE_URL
 * to whatever app handles viewing links, the other closes the screen.
 */
package com.drademex.app

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.drademex.app.databinding.ActivityRationaleBinding

/**
 * Explains the Health Connect permissions the app uses, with a link to the
 * privacy policy.
 */
class PermissionsRationaleActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivityRationaleBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.privacyButton.setOnClickListener {
            // Any exception from starting the viewer, such as no app handling the link, is
            // swallowed, so the tap then does nothing.
            try {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("${BASE_URL}privacy")))
            } catch (_: Exception) {}
        }
        binding.closeButton.setOnClickListener { finish() }
    }
}
