/*
 * Lists the photos the signed-in user uploaded, fetched by their stored email, with one card per
 * photo. Each card opens DetailActivity for that photo's recipe with an empty pageTitle, so that
 * screen titles itself with the recipe name.
 */
package com.welsabex.worldcusinerecipes

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/**
 * The recipe photos that the signed-in user uploaded; a tap opens the photo's recipe.
 */
class MyRecipeImagesActivity : AppCompatActivity() {
    lateinit var db: DatabaseHandler
    lateinit var imagesLinearlayout: LinearLayout
    lateinit var lang: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        applyThemeSelection()
        setContentView(R.layout.activity_my_recipe_images)
        setUpToolbar(getString(R.string.my_images))
        db = DatabaseHandler(this)
        imagesLinearlayout = findViewById(R.id.imagesLinearlayout)
        val prefs = getSharedPreferences("pref", MODE_PRIVATE)
        lang = prefs.getString("lang", "").toString()
        // The email is URL-encoded so that characters such as + or @ survive the query. An absent
        // email sends an empty value.
        val url = commoncodesUrl("myrecipeimages.php?email=" + URLEncoder.encode(prefs.getString("email", "").toString(), "UTF-8"))
        loadWithOfflineStore(db, url, "data", findViewById<ProgressBar>(R.id.progressBar)) { showResult(it) }
    }

    fun showResult(data: String) {
        try {
            val array = JSONObject(data).get("data") as JSONArray
            // The final array element is left out, as in the other parsers. A bad item throws and
            // ends the loop, keeping the cards already added.
            for (i in 0 until array.length() - 1) {
                val item = array.get(i) as JSONObject
                // Read into a local val, so each card's click listener keeps its own recipe id.
                val recipeid = item.get("recipeid") as String
                val card = LayoutInflater.from(this).inflate(R.layout.item_recipe_image, imagesLinearlayout, false)
                card.findViewById<TextView>(R.id.recipename).text =
                    HtmlContentCleaner().htmlcontentclearer(item.get("recipename") as String)
                Glide.with(this).load(item.get("imageurl") as String).centerCrop().into(card.findViewById<ImageView>(R.id.image))
                card.setOnClickListener {
                    val intent = Intent(this, DetailActivity::class.java)
                    // lang is the "pref" value read once in onCreate, and it is empty when none
                    // was saved.
                    intent.putExtra("url", commoncodesUrl("searchdetails4.php?id=" + recipeid + "&lang=" + lang))
                    intent.putExtra("id", recipeid)
                    intent.putExtra("lang", lang)
                    intent.putExtra("pageTitle", "")
                    startActivity(intent)
                }
                imagesLinearlayout.addView(card)
            }
        } catch (e: Exception) {
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }
}
