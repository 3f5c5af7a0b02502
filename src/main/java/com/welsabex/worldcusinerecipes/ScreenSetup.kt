/*
 * Gathers the steps the screens share: applying the stored theme, setting up the toolbar, building
 * server URLs and loading a URL through a database-backed cache. loadWithOfflineStore is the hub
 * of these. It reads the cache through DatabaseHandler, fetches with readUrl on the IO dispatcher,
 * and returns the text on the main thread to the caller's show callback.
 */
package com.welsabex.worldcusinerecipes

import android.app.AlertDialog
import android.content.res.Configuration
import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope
import java.io.IOException
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

/**
 * The theme block of every screen: theme_selection 0 follows the system night mode, 1 forces
 * light and 2 forces dark; the resolved style is stored under "theme" and set before
 * setContentView. Returns the theme flag, 1 for dark.
 */
fun AppCompatActivity.applyThemeSelection(): Int {
    val prefs = getSharedPreferences("pref", AppCompatActivity.MODE_PRIVATE)
    val night = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
    // For example, theme_selection 0 while the system is in night mode gives flag 1 and DarkTheme.
    // Any value other than 0 and 2, including 1, gives the light AppTheme.
    val themeflag = when (prefs.getInt("theme_selection", 0)) {
        0 -> if (night == Configuration.UI_MODE_NIGHT_YES) 1 else 0
        2 -> 1
        else -> 0
    }
    val style = if (themeflag == 1) R.style.DarkTheme else R.style.AppTheme
    // commit writes synchronously, so the stored style is already in place when this returns.
    prefs.edit().putInt("theme", style).commit()
    setTheme(style)
    return themeflag
}

/**
 * Makes R.id.toolbar the action bar, with the given title and an up arrow. The title is set first,
 * so that the activity's own title does not replace it.
 */
fun AppCompatActivity.setUpToolbar(title: String): Toolbar {
    val toolbar = findViewById<Toolbar>(R.id.toolbar)
    toolbar.title = title
    setSupportActionBar(toolbar)
    supportActionBar?.setDisplayHomeAsUpEnabled(true)
    return toolbar
}

/** The URL of a page of the recipe server's commoncodes folder, e.g. "comments.php?frompage=x". */
fun AppCompatActivity.commoncodesUrl(page: String): String {
    // The page is appended as given, so callers must URL-encode their parameters first, as the
    // screens do with URLEncoder.
    return "https://recipes-api.example/" + getString(R.string.hbrecipes2) + "/commoncodes/" + page
}

/** The text at urlarg, or null when the request fails. */
fun readUrl(urlarg: String): String? {
    return try {
        // This blocks until the whole body is read, so it must run off the main thread. A
        // malformed address throws MalformedURLException, which is an IOException, and so also
        // yields null; other exception types propagate.
        URL(urlarg).readText()
    } catch (e: IOException) {
        null
    }
}

/**
 * Loads urlarg the way the app's screens do. A cached copy is shown at once; the network copy is
 * then shown and stored when nothing was cached, or only stored when it differs (and shown too
 * with showNewer, for lists that change often). A response that
 * lacks jsonKey counts as a failure: with nothing cached it ends in the retry dialog, which
 * restarts the screen.
 */
fun AppCompatActivity.loadWithOfflineStore(
    db: DatabaseHandler,
    urlarg: String,
    jsonKey: String,
    progressBar: ProgressBar,
    showNewer: Boolean = false,
    show: (String) -> Unit
) {
    if (db.responseCountOfflinestore(urlarg) > 0) {
        progressBar.visibility = View.GONE
        show(db.getResponseOfflinestore(urlarg))
    } else {
        progressBar.visibility = View.VISIBLE
    }
    // Both coroutines belong to lifecycleScope, so the fetch and the screen update are cancelled
    // when the activity is destroyed.
    val result = lifecycleScope.async(Dispatchers.IO) { readUrl(urlarg) }
    lifecycleScope.launch(Dispatchers.Main) {
        val response = result.await()
        progressBar.visibility = View.GONE
        // This is a plain substring test: jsonKey "data" passes any text containing "data" in
        // quotes, whether as a key or as a value.
        if (response != null && response.contains("\"$jsonKey\"")) {
            // The cache is checked again here rather than reusing the first count. An unchanged
            // response is neither stored nor shown.
            if (db.responseCountOfflinestore(urlarg) == 0) {
                show(response)
                db.addOfflinestore(urlarg, response)
            } else if (db.getResponseOfflinestore(urlarg) != response) {
                db.updateResponseOfflinestore(urlarg, response)
                if (showNewer) show(response)
            }
        } else if (db.responseCountOfflinestore(urlarg) == 0) {
            val builder = AlertDialog.Builder(this@loadWithOfflineStore)
            builder.setMessage(getString(R.string.connection_error))
            // Retry finishes the screen and starts it again with its own intent, so the extras
            // come back and the whole load reruns.
            builder.setPositiveButton(getString(R.string.retry)) { _, _ ->
                finish()
                startActivity(intent)
            }
            builder.show()
        }
    }
}
