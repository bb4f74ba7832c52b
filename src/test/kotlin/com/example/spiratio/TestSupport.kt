package com.example.spiratio

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.location.LocationManager
import android.os.Looper
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

fun app() = RuntimeEnvironment.getApplication()

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** The phone as the BLE screens need it: permissions granted, Bluetooth and location on. */
fun phoneReadyForBle() {
    shadowOf(app()).grantPermissions(
        Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION
    )
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
    val lm = app().getSystemService(Context.LOCATION_SERVICE) as LocationManager
    shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
}

fun Activity.text(id: Int): String = findViewById<TextView>(id).text.toString()

fun Activity.nextStarted() = shadowOf(this).nextStartedActivity
