/*
 * Builds an info screen whose title, five collapsible sections, optional images and follow-up
 * screen are all chosen by Intent extras. onCreate reads `mode` (falling back to `destination`)
 * once, and the local helpers prefix every lookup key with it, so a caller can send mode-specific
 * values beside shared ones. Each section binds its text and image through bindSection. Aufbau,
 * Wichtig and Anleitung also get a second image and extra text from their own blocks. setupToggle
 * then wires each header to show or hide its container, and the bottom buttons either launch the
 * activity named by `destination` or just close this screen.
 */
package com.example.spiratio

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.res.ResourcesCompat

/**
 * Holds no fields; all state lives in onCreate's locals, which the nested helpers and click
 * listeners capture.
 */
class InfoActivity : AppCompatActivity() {

    /**
     * setContentView must run before any findViewById below, and `mode` must be set before the
     * local helpers are declared, because every helper reads it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_info)

        // Titel (überschreibbar via Intent)
        findViewById<TextView>(R.id.title_text).apply {
            // A missing or blank `title` extra falls back to the string resource, so an empty
            // title is never shown.
            text = intent.getStringExtra("title")?.takeIf { it.isNotBlank() } ?: getString(R.string.info_title)
            // getIdentifier returns 0 when no font resource of that name exists, which selects the
            // system sans-serif-medium fallback below.
            val fontId = resources.getIdentifier("roboto_bold", "font", packageName)
            if (fontId != 0) {
                val typeface = ResourcesCompat.getFont(this@InfoActivity, fontId)
                if (typeface != null) {
                    // Setze Typeface und erzwinge Bold-Stil
                    setTypeface(typeface)
                    // The two-argument call replaces the one just before it and applies the bold
                    // style to the loaded font, even if the font file itself is not bold.
                    setTypeface(typeface, Typeface.BOLD)
                } else {
                    setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD))
                }
            } else {
                setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD))
            }
            // Schriftgröße 40sp
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 40f)
        }

        // Ziel-Aktivität
        val destination = intent.getStringExtra("destination") ?: ""
        // --- 1) Inhalte (Text + optionale Bilder) ------------------------------------------

        // Modus bestimmt, welche Intent-Extras (per Prefix) verwendet werden.
        // Bevorzugt 'mode'-Extra, fällt zurück auf 'destination' falls nicht gesetzt.
        val mode = intent.getStringExtra("mode") ?: destination

            /**
             * Liest einen String-Extra, bevorzugt mit Modus-Prefix (z.B. 'training_aufbau'),
             * fällt zurück auf den allgemeinen Schlüssel, sonst auf 'keine_angaben'.
             */
            fun getPrefixedString(key: String, fallbackKey: String): String {
                // Example: mode "training" and key "aufbau" give "training_aufbau"; with a blank
                // mode the unprefixed key is read, so it may equal fallbackKey.
                val prefixedKey = if (mode.isNotBlank()) "${mode}_$key" else key
                // Empty strings count as absent at both steps, so the result is never empty unless
                // the keine_angaben resource is; callers compare against that string to detect "no
                // content".
                return intent.getStringExtra(prefixedKey)?.takeIf { it.isNotEmpty() }
                    ?: intent.getStringExtra(fallbackKey)?.takeIf { it.isNotEmpty() }
                    ?: getString(R.string.keine_angaben)
            }

            // Hilfsfunktion: bevorzugt modus-spezifischen Integer-Extra, fällt sonst auf den allgemeinen Schlüssel zurück
            fun getPrefixedInt(key: String, fallbackKey: String, default: Int = 0): Int {
                val prefixedKey = if (mode.isNotBlank()) "${mode}_$key" else key
                // getIntExtra cannot tell a missing extra from one equal to `default`, so a value
                // explicitly set to the default also falls through to fallbackKey.
                val v = intent.getIntExtra(prefixedKey, default)
                if (v != default) return v
                // Returns the fallback value if it differs from `default`, otherwise `default`
                // itself.
                return intent.getIntExtra(fallbackKey, default).takeIf { it != default } ?: default
            }

            // Hilfsfunktion: bevorzugt modus-spezifische Bildgröße (Dp), fällt sonst auf den unpräfixierten Schlüssel oder Default 220 zurück
            fun getPrefixedSize(key: String, default: Int = 220): Int {
                val prefixedKey = if (mode.isNotBlank()) "${mode}_$key" else key
                // The inner getIntExtra is evaluated first and supplies the default for the outer
                // one, so the order is prefixed key, then unprefixed key, then `default`; a
                // prefixed value equal to the default is kept as is.
                return intent.getIntExtra(prefixedKey, intent.getIntExtra(key, default))
            }

            // Fills one section's text and main image. Example with mode "training", key "aufbau":
            // text comes from training_aufbau or aufbau; image from training_aufbau_image_res or
            // aufbau_image_res, else `default`; max height from training_aufbau_image_size_dp,
            // then aufbau_image_size_dp, then imageSizeDefault.
            fun bindSection(
                key: String,
                fallbackKey: String,
                textId: Int,
                imageId: Int,
                resSuffix: String = "image_res",
                sizeSuffix: String = "image_size_dp",
                default: Int = 0,
                imageSizeDefault: Int = 220
            ) {
                val tv = findViewById<TextView>(textId)
                val iv = findViewById<ImageView>(imageId)

                // Text holen: prefixed (z.B. training_aufbau) oder über den Fallback-Schlüssel
                tv.text = getPrefixedString(key, fallbackKey)

                // Bildressource: zuerst modus-spezifisch (z.B. 'training_aufbau_image_res'), dann Fallback-Schlüssel
                val imgResKey = "${key}_$resSuffix"
                // Both keys carry the suffix, so for "wichtig" with fallback "message" the image
                // falls back to message_image_res.
                val imgResIntent = getPrefixedInt(imgResKey, "${fallbackKey}_$resSuffix", 0)
                // ohne Bild im Intent wird die übergebene Default-Ressource verwendet
                val imgRes = if (imgResIntent != 0) imgResIntent else default

                // Image-Size (dp)
                val imgSize = getPrefixedSize("${key}_$sizeSuffix", imageSizeDefault)

                // A resource id of 0 from both the extras and `default` means no image; the view
                // is hidden and made unclickable.
                if (imgRes != 0) {
                    iv.setImageResource(imgRes)
                    iv.visibility = View.VISIBLE
                    // Behalte Seitenverhältnis und skaliere proportional auf Bildschirmbreite
                    iv.adjustViewBounds = true
                    iv.scaleType = ImageView.ScaleType.FIT_CENTER
                    // Ensure ImageView width matches parent, height wraps to keep aspect ratio
                    iv.layoutParams = (iv.layoutParams ?: ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )).apply {
                        width = ViewGroup.LayoutParams.MATCH_PARENT
                        height = ViewGroup.LayoutParams.WRAP_CONTENT
                    }
                    // Cap maximum height to provided imgSize to avoid excessively tall images
                    val maxHeightPx = dpToPx(imgSize)
                    // With adjustViewBounds set, maxHeight caps the height, and FIT_CENTER shrinks
                    // the image inside that box. Example: 220 dp at density 2.0 gives a 440 px
                    // cap.
                    iv.maxHeight = maxHeightPx
                    // Klick öffnet große Vorschau (aktuelles Bild)
                    iv.setOnClickListener {
                        // Any exception thrown while starting the preview is caught and ignored,
                        // so the tap then has no visible effect.
                        try {
                            // This local `intent` shadows the activity's own intent only inside
                            // the click handler.
                            val intent = Intent(this@InfoActivity, ImagePreviewActivity::class.java)
                            // The listener captures the resolved imgRes, so the preview always
                            // shows the same image this section displays.
                            intent.putExtra("image_res", imgRes)
                            startActivity(intent)
                        } catch (_: Exception) {
                            // fail silently
                        }
                    }
                } else {
                    iv.visibility = View.GONE
                    // The listener is removed so a hidden view holds no click action.
                    iv.setOnClickListener(null)
                }
            }

        // Sektionen initial befüllen (Texte und Bilder)
        // 'Wichtig' — hat ein eigenes zusätzliches Bild
        // Prefer modus-spezifische Überschreibungen für message image (z.B. training_message_image_res)
        val messageImageResPrefixed = getPrefixedInt("message_image_res", "message_image_res", 0)
        // This size is only a default; sections still prefer their own wichtig_/position_ size
        // keys over it.
        val messageImageSize = getPrefixedSize("message_image_size_dp", 220)
        bindSection("wichtig", "message", R.id.info_message, R.id.info_message_image,
            imageSizeDefault = messageImageSize)
        bindSection("aufbau", "aufbau", R.id.info_aufbau, R.id.info_aufbau_image)
        // Position: benutze modus-spezifisches message image (z.B. training_message_image_res)
        bindSection("position", "position", R.id.info_position, R.id.info_position_image,
            default = messageImageResPrefixed, imageSizeDefault = messageImageSize)
        // The Anleitung section reads its text and image keys under "anleitung" but falls back to
        // the "history" keys and the history views.
        bindSection("anleitung", "history", R.id.info_history, R.id.info_history_image)
        bindSection("aero", "aero", R.id.info_aero, R.id.info_aero_image)

        // Zusätzliche Bildanzeige in Aufbau: aufbau_image2_res / _size_dp
        run {
            // Second Aufbau image follows the same prefixed-then-plain key order; 0 hides the
            // view.
            val aufbauImg2Res = getPrefixedInt("aufbau_image2_res", "aufbau_image2_res", 0)
            val aufbauImg2Size = getPrefixedSize("aufbau_image2_size_dp", 220)
            // The shared fallback string doubles as a "nothing supplied" marker; an extra whose
            // text equals that string is hidden too.
            val aufbauExtra = getPrefixedString("aufbau_extra", "aufbau_extra")
            val iv2 = findViewById<ImageView>(R.id.info_aufbau_image2)
            val tv = findViewById<TextView>(R.id.info_aufbau_extra)
            if (aufbauImg2Res != 0) {
                iv2.setImageResource(aufbauImg2Res)
                iv2.visibility = View.VISIBLE
                // skaliere proportional zur Bildschirmbreite
                iv2.adjustViewBounds = true
                iv2.scaleType = ImageView.ScaleType.FIT_CENTER
                iv2.layoutParams = (iv2.layoutParams ?: ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)).apply {
                    width = ViewGroup.LayoutParams.MATCH_PARENT
                    height = ViewGroup.LayoutParams.WRAP_CONTENT
                }
                // Caps this image's height separately, defaulting to 220 dp when neither size key
                // is set.
                iv2.maxHeight = dpToPx(aufbauImg2Size)
                iv2.setOnClickListener {
                    try {
                        val i = Intent(this@InfoActivity, ImagePreviewActivity::class.java)
                        i.putExtra("image_res", aufbauImg2Res)
                        startActivity(i)
                    } catch (_: Exception) {}
                }
            } else {
                iv2.visibility = View.GONE
                iv2.setOnClickListener(null)
            }
            // Shown only when real content was found; otherwise the view is removed from layout
            // with GONE.
            if (aufbauExtra != getString(R.string.keine_angaben)) {
                tv.text = aufbauExtra
                tv.visibility = View.VISIBLE
            } else {
                tv.visibility = View.GONE
            }
        }

        // Zusätzliche Bildanzeige in Wichtig: message_image2_res / _size_dp
        run {
            // The second Wichtig image uses message_* keys, not wichtig_* keys, unlike the main
            // Wichtig image.
            val msgImg2Res = getPrefixedInt("message_image2_res", "message_image2_res", 0)
            val msgImg2Size = getPrefixedSize("message_image2_size_dp", 220)
            val msgExtra = getPrefixedString("message_extra", "message_extra")
            val iv2 = findViewById<ImageView>(R.id.info_message_image2)
            val tv = findViewById<TextView>(R.id.info_message_extra)
            if (msgImg2Res != 0) {
                iv2.setImageResource(msgImg2Res)
                iv2.visibility = View.VISIBLE
                // skaliere proportional zur Bildschirmbreite
                iv2.adjustViewBounds = true
                iv2.scaleType = ImageView.ScaleType.FIT_CENTER
                iv2.layoutParams = (iv2.layoutParams ?: ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)).apply {
                    width = ViewGroup.LayoutParams.MATCH_PARENT
                    height = ViewGroup.LayoutParams.WRAP_CONTENT
                }
                iv2.maxHeight = dpToPx(msgImg2Size)
                iv2.setOnClickListener {
                    try {
                        val i = Intent(this@InfoActivity, ImagePreviewActivity::class.java)
                        i.putExtra("image_res", msgImg2Res)
                        startActivity(i)
                    } catch (_: Exception) {}
                }
            } else {
                iv2.visibility = View.GONE
                iv2.setOnClickListener(null)
            }
            // Same sentinel comparison as in the Aufbau block decides whether the extra message
            // text is shown.
            if (msgExtra != getString(R.string.keine_angaben)) {
                tv.text = msgExtra
                tv.visibility = View.VISIBLE
            } else {
                tv.visibility = View.GONE
            }
        }

            // Zusätzliche Bildanzeige in Anleitung(history): history_image2_res / _size_dp
            run {
                // The second Anleitung image and its extra text are read from history_* keys.
                val histImg2Res = getPrefixedInt("history_image2_res", "history_image2_res", 0)
                val histImg2Size = getPrefixedSize("history_image2_size_dp", 220)
                val histExtra = getPrefixedString("history_extra", "history_extra")
                val iv2 = findViewById<ImageView>(R.id.info_history_image2)
                val tv = findViewById<TextView>(R.id.info_history_extra)
                if (histImg2Res != 0) {
                    iv2.setImageResource(histImg2Res)
                    iv2.visibility = View.VISIBLE
                    iv2.adjustViewBounds = true
                    iv2.scaleType = ImageView.ScaleType.FIT_CENTER
                    iv2.layoutParams = (iv2.layoutParams ?: ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)).apply {
                        width = ViewGroup.LayoutParams.MATCH_PARENT
                        height = ViewGroup.LayoutParams.WRAP_CONTENT
                    }
                    iv2.maxHeight = dpToPx(histImg2Size)
                    iv2.setOnClickListener {
                        try {
                            val i = Intent(this@InfoActivity, ImagePreviewActivity::class.java)
                            i.putExtra("image_res", histImg2Res)
                            startActivity(i)
                        } catch (_: Exception) {}
                    }
                } else {
                    iv2.visibility = View.GONE
                    iv2.setOnClickListener(null)
                }
                // Hidden whenever lookup ended at the keine_angaben string.
                if (histExtra != getString(R.string.keine_angaben)) {
                    tv.text = histExtra
                    tv.visibility = View.VISIBLE
                } else {
                    tv.visibility = View.GONE
                }
            }

        // --- 2) Vertikale Toggles (Akkordeon) ----------------------------------------------

        /** Hilfsfunktion: macht einen Abschnitt auf-/zuklappbar. */
        fun setupToggle(headerId: Int, containerId: Int, chevronId: Int) {
            // All three views must exist as these types in activity_info, or findViewById fails
            // when the activity is created.
            val header = findViewById<LinearLayout>(headerId)
            val container = findViewById<LinearLayout>(containerId)
            val chevron = findViewById<ImageView>(chevronId)

            // The container's current visibility is the only state, so whether a section starts
            // open is set by the layout XML.
            header.setOnClickListener {
                if (container.visibility == View.VISIBLE) {
                    container.visibility = View.GONE
                    // Rotates to absolute angles, so repeated taps switch between 0° and 180°
                    // instead of accumulating turns.
                    chevron.animate().rotation(0f).setDuration(200).start()
                } else {
                    container.visibility = View.VISIBLE
                    chevron.animate().rotation(180f).setDuration(200).start()
                }
            }
        }

        // Toggles für alle Hauptabschnitte aktivieren
        setupToggle(R.id.info_message_header, R.id.info_message_container, R.id.info_message_chevron)
        // Each header toggles only its own container; opening one section leaves the others as
        // they are.
        setupToggle(R.id.info_aufbau_header, R.id.info_aufbau_container, R.id.info_aufbau_chevron)
        setupToggle(R.id.info_position_header, R.id.info_position_container, R.id.info_position_chevron)
        setupToggle(R.id.info_history_header, R.id.info_history_container, R.id.info_history_chevron)
        setupToggle(R.id.info_aero_header, R.id.info_aero_container, R.id.info_aero_chevron)

        // --- 3) Navigation unten ------------------------------------------------------------

        // "Weiter" startet die Zielaktivität basierend auf dem übergebenen 'destination'
        findViewById<Button>(R.id.btn_continue).setOnClickListener {
            // An unknown or empty destination starts nothing, so the button then simply closes
            // this screen.
            when (destination) {
                "measurement" -> startActivity(Intent(this, MeasurementActivity::class.java))
                "training"    -> startActivity(Intent(this, TrainingActivity::class.java))
                "deflate"     -> startActivity(Intent(this, DeflateActivity::class.java))
            }
            // Finishing removes this screen from the back stack, so Back from the started activity
            // skips the info page.
            finish()
        }

        // "Zurück"
        findViewById<Button>(R.id.btn_back).setOnClickListener {
            // Closes without starting any activity, returning to whichever screen launched this
            // one.
            finish() // zurück zum vorherigen Bildschirm
        }
    }    // ENDE onCreate
    // Helfer: dp -> px
    private fun dpToPx(dp: Int): Int = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), resources.displayMetrics).toInt()
}
