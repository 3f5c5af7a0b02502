/*
 * Routes the launch by the stored "lang". With none stored, it opens LanguageActivity with back
 * disabled; otherwise it opens HomeActivity. It then finishes, so back never returns here.
 */
package com.welsabex.worldcusinerecipes

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * The launcher: a first start asks for the language, a returning user goes straight Home.
 */
class SplashActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val lang = getSharedPreferences("pref", MODE_PRIVATE).getString("lang", "")
        val intent = if (lang.isNullOrEmpty()) {
            Intent(this, LanguageActivity::class.java).putExtra("enableBackpress", "no")
        } else {
            Intent(this, HomeActivity::class.java)
        }
        startActivity(intent)
        finish()
    }
}
