/*
 * Shows a screen whose content is the activity_aero_info layout, set when the activity is created,
 * with no further behavior.
 */
package com.example.spiratio

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

class AeroInfoActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_aero_info)
    }
}
