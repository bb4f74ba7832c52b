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
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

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

/** Lets Robolectric's MediaPlayer load the app's raw sounds, a minute long each; returns the players created from now on. */
fun soundPlayers(): List<ShadowMediaPlayer> {
    for (id in listOf(R.raw.applause, R.raw.sprung, R.raw.klettern)) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://${app().packageName}/$id"), ShadowMediaPlayer.MediaInfo(60_000, 0))
    }
    val players = mutableListOf<ShadowMediaPlayer>()
    ShadowMediaPlayer.setCreateListener { _, shadow -> players += shadow }
    return players
}

fun List<ShadowMediaPlayer>.playing(sound: Int) = any { it.sourceResId == sound && it.state == ShadowMediaPlayer.State.STARTED }
