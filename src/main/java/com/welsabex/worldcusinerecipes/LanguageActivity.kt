/*
 * Lists the languages from two parallel string arrays and saves the one tapped. A choice writes
 * "lang" and the device's country to "pref" with commit. It then clears the task and starts
 * HomeActivity, so the app restarts in the new language with no back stack.
 */
package com.welsabex.worldcusinerecipes

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import java.util.Locale

/**
 * The language choice. A choice stores "lang" and the device's "region", then starts Home afresh.
 * Back only works when the screen was opened with enableBackpress "yes" (from Settings).
 */
class LanguageActivity : AppCompatActivity() {
    var enableBackpress = "no"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        applyThemeSelection()
        setContentView(R.layout.activity_language)
        enableBackpress = intent.getStringExtra("enableBackpress") ?: "no"
        setUpToolbar(getString(R.string.language))
        supportActionBar?.setDisplayHomeAsUpEnabled(enableBackpress == "yes")

        val names = resources.getStringArray(R.array.language_names)
        val codes = resources.getStringArray(R.array.language_codes)
        val languagesLinearlayout = findViewById<LinearLayout>(R.id.languagesLinearlayout)
        // names and codes are paired by index. codes needs an entry for every name, or a tap on
        // that row throws.
        for (i in names.indices) {
            val row = LayoutInflater.from(this)
                .inflate(R.layout.item_language, languagesLinearlayout, false) as TextView
            row.text = names[i]
            row.setOnClickListener { chooseLanguage(codes[i]) }
            languagesLinearlayout.addView(row)
        }
    }

    fun chooseLanguage(code: String) {
        val editor = getSharedPreferences("pref", MODE_PRIVATE).edit()
        editor.putString("lang", code)
        editor.putString("region", Locale.getDefault().country)
        // commit writes synchronously, so HomeActivity reads the new values when it starts.
        editor.commit()
        // finishAffinity closes every activity of this task, so pressing back in the new Home
        // cannot return to old screens.
        finishAffinity()
        startActivity(Intent(this, HomeActivity::class.java))
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Without "yes", back does nothing, so the screen can only be left by choosing a language.
        if (enableBackpress == "yes") {
            super.onBackPressed()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home && enableBackpress == "yes") {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }
}
