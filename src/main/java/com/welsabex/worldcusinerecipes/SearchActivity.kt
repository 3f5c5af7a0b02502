/*
 * Runs a recipe search typed by the user and shows the results. search builds the searchrecipes
 * request and passes it to loadWithOfflineStore, whose callback is showResult. showResult parses
 * videos and recipes, adds ad slots for non-premium users, and inserts a full-width "top" row at
 * index 0. It then hands both lists to RecyclerSearchAdapter.
 */
package com.welsabex.worldcusinerecipes

import android.os.Bundle
import android.view.MenuItem
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.analytics.FirebaseAnalytics
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/**
 * Searches recipes and videos. The results show the matching videos in a header row ("top"), then
 * the recipes, with ad slots for non-premium users. An empty query sends no request.
 */
class SearchActivity : AppCompatActivity() {
    lateinit var db: DatabaseHandler
    lateinit var searchEdittext: EditText
    lateinit var searchlist: RecyclerView
    lateinit var progressBar: ProgressBar
    var videoslist = ArrayList<ItemVideoData>()
    var recipeslist = ArrayList<ItemGridData>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        applyThemeSelection()
        setContentView(R.layout.activity_search)
        setUpToolbar(getString(R.string.search))
        db = DatabaseHandler(this)
        progressBar = findViewById(R.id.progressBar)
        searchEdittext = findViewById(R.id.searchEdittext)
        searchlist = findViewById(R.id.searchlist)

        val span = resources.getInteger(R.integer.grid_screen_size_finder)
        val gridLayoutManager = GridLayoutManager(this, span)
        // The lookup reads the recipeslist field on each call, so it follows the list showResult
        // last assigned, which is the list the adapter holds. The "top" row spans all columns and
        // every other row takes one.
        gridLayoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                return if (recipeslist[position].id == "top") span else 1
            }
        }
        searchlist.layoutManager = gridLayoutManager

        searchEdittext.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                // The text is trimmed, so a query of only spaces is refused as empty.
                search(searchEdittext.text.toString().trim())
            }
            // Returning true consumes every editor action, not only search.
            true
        }
        findViewById<ImageView>(R.id.searchbtn).setOnClickListener {
            search(searchEdittext.text.toString().trim())
        }

        // Analytics failures are caught and ignored, so they cannot stop the screen from opening.
        try {
            val bundle = Bundle()
            bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "SearchActivity")
            FirebaseAnalytics.getInstance(this).logEvent(getString(R.string.appname) + "_Search_Activity", bundle)
        } catch (e: Exception) {
        }
    }

    fun search(query: String) {
        if (query.isEmpty()) {
            Toast.makeText(this, getString(R.string.enter_search), Toast.LENGTH_SHORT).show()
            return
        }
        val lang = getSharedPreferences("pref", MODE_PRIVATE).getString("lang", "")
        // Only the query is URL-encoded; lang is appended exactly as stored.
        val url = commoncodesUrl("searchrecipes.php?search=" + URLEncoder.encode(query, "UTF-8") + "&lang=" + lang)
        // Each query has its own cache entry, since the URL is the key. A cached query shows at
        // once and is not redrawn when the server copy later changes.
        loadWithOfflineStore(db, url, "recipes", progressBar) { showResult(query, it) }
    }

    fun showResult(query: String, data: String) {
        // Fresh lists are made on each call, so a second search replaces the earlier results
        // instead of adding to them.
        videoslist = ArrayList()
        recipeslist = ArrayList()
        try {
            // Both arrays share one try, so a response whose videos fail to parse also leaves
            // recipes empty. parseVideoItems also drops the last video element.
            parseVideoItems(JSONObject(data).get("videos") as JSONArray, videoslist)
            parseGridItems(JSONObject(data).get("recipes") as JSONArray, recipeslist)
        } catch (e: Exception) {
        }
        if (getSharedPreferences("pref", MODE_PRIVATE).getInt("premiumuser", 0) == 0) {
            // Ad slots are placed before the "top" row is inserted, so their positions are counted
            // among the recipes alone.
            placeAdSlots(recipeslist)
        }
        recipeslist.add(0, ItemGridData("top", "", "", "", "", ""))
        searchlist.adapter = RecyclerSearchAdapter(this, this, query, videoslist, recipeslist)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }
}
