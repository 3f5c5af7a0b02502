/*
 * Shows a user-written recipe and decides where leaving goes. loadWithOfflineStore hands the
 * response to showResult, which fills the views directly from the first element of "data". Back
 * and the toolbar's home button both go through leave, so the two exits always behave alike.
 */
package com.welsabex.worldcusinerecipes

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import org.json.JSONArray
import org.json.JSONObject

/**
 * A recipe that a user wrote, loaded from the "url" extra: image, name, author, ingredients and
 * steps. Opened from the user's own grid (which closes itself, "frompage" unset), leaving returns
 * to that grid; opened from the home stories ("frompage" "home") it just closes.
 */
class MyRecipeDetailActivity : AppCompatActivity() {
    lateinit var db: DatabaseHandler
    lateinit var progressBar: ProgressBar
    /**
     * Null when the extra is absent, which leave reads as "opened from the user's own grid".
     */
    var frompage: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        applyThemeSelection()
        setContentView(R.layout.activity_my_recipe_detail)
        frompage = intent.getStringExtra("frompage")
        setUpToolbar(intent.getStringExtra("pageTitle") ?: "")
        db = DatabaseHandler(this)
        progressBar = findViewById(R.id.progressBar)
        loadWithOfflineStore(db, intent.getStringExtra("url").toString(), "data", progressBar) { showResult(it) }
    }

    fun showResult(data: String) {
        // A missing key or a wrong type throws, and the empty catch leaves the views filled so
        // far. For example, the name and images may be set while the steps stay empty.
        try {
            val item = (JSONObject(data).get("data") as JSONArray).get(0) as JSONObject
            val cleaner = HtmlContentCleaner()
            findViewById<TextView>(R.id.recipename).text = cleaner.htmlcontentclearer(item.get("name") as String)
            findViewById<TextView>(R.id.authername).text = cleaner.htmlcontentclearer(item.get("username") as String)
            Glide.with(this).load(item.get("imgurl") as String).centerCrop().into(findViewById<ImageView>(R.id.recipeimage))
            Glide.with(this).load(item.get("userphoto") as String).circleCrop().into(findViewById<ImageView>(R.id.autherimage))
            val ingredients = item.get("ingredients") as JSONArray
            // Stops one short of length(), so the last ingredient element is not shown. An empty
            // or one-element array gives empty text.
            findViewById<TextView>(R.id.ingredientsTextview).text =
                (0 until ingredients.length() - 1).joinToString("\n") { "• " + ingredients.getString(it) }
            val steps = item.get("steps") as JSONArray
            findViewById<TextView>(R.id.stepsTextview).text =
                (0 until steps.length() - 1).joinToString("\n\n") { "${it + 1}. " + steps.getString(it) }
        } catch (e: Exception) {
        }
    }

    fun leave() {
        // Only a null frompage reopens the grid. Any value, not just "home", simply closes.
        if (frompage == null) {
            startActivity(Intent(this, MyRecipesGridActivity::class.java))
        }
        finish()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        leave()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            leave()
            // Returning true keeps the default up handling from also running.
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
