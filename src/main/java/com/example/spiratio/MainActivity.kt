package com.example.spiratio

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity

/**
 * Startbildschirm: Messung, Training und Entblähen öffnen zuerst ihren Info-Bildschirm.
 */
class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        findViewById<Button>(R.id.btn_measure).setOnClickListener {
            openInfo("measurement", "Messung", R.string.messung_wichtig, R.string.anleitung_messung, R.drawable.aufbau_messung_training)
        }
        findViewById<Button>(R.id.btn_training).setOnClickListener {
            openInfo("training", getString(R.string.training_title), R.string.training_text, R.string.anleitung_training, R.drawable.aufbau_messung_training)
        }
        findViewById<Button>(R.id.btn_deflate).setOnClickListener {
            openInfo("deflate", "Entblähen", R.string.entblähen_text, R.string.anleitung_entblähen, R.drawable.aufbau_entblaehen)
        }
        findViewById<Button>(R.id.btn_history).setOnClickListener {
            startActivity(Intent(this, HistoryActivity::class.java))
        }
        findViewById<View>(R.id.aero_card).setOnClickListener {
            startActivity(Intent(this, AeroInfoActivity::class.java))
        }
    }

    // Übergibt InfoActivity Texte und Bilder unter ihren allgemeinen (unpräfixierten) Schlüsseln
    private fun openInfo(destination: String, title: String, wichtigText: Int, anleitungText: Int, aufbauImage: Int) {
        val intent = Intent(this, InfoActivity::class.java)
            .putExtra("destination", destination)
            .putExtra("title", title)
            .putExtra("message", getString(wichtigText))
            .putExtra("message_image_res", R.drawable.verbindung_geraet)
            .putExtra("aufbau_image_res", aufbauImage)
            .putExtra("aufbau_image2_res", R.drawable.teile)
            .putExtra("position_image_res", R.drawable.position)
            .putExtra("history", getString(anleitungText))
            .putExtra("aero", getString(R.string.aero_text))
            .putExtra("aero_image_res", R.drawable.aero_startinfo)
        startActivity(intent)
    }
}
