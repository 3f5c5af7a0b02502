/*
 * Runs a video search for the query in the "search" extra, which also becomes the toolbar title.
 * The request goes straight to the video server rather than through commoncodesUrl.
 * loadWithOfflineStore passes the JSON to a callback that parses it with parseVideoItems into
 * itemVideoDataList and sets a RecyclerVideoAdapter.
 */
package com.welsabex.worldcusinerecipes

import android.os.Bundle
import android.view.MenuItem
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/** Adds the videos of an array to into, without the array's last element. */
fun parseVideoItems(data: JSONArray, into: ArrayList<ItemVideoData>) {
    // For example, a 5-element array adds indices 0 to 3. Each field is cast to String, so a
    // missing key or a non-string value throws and stops the loop, keeping the items already
    // added.
    for (i in 0 until data.length() - 1) {
        val item = data.get(i) as JSONObject
        into.add(
            ItemVideoData(
                item.get("storyurl") as String, item.get("storyimgurl") as String, item.get("storytitle") as String,
                item.get("storydesc") as String, item.get("auther") as String, item.get("autherimg") as String
            )
        )
    }
}

/**
 * The videos matching the "search" extra, in a grid of video cards.
 */
class VideoSearchActivity : AppCompatActivity() {
    lateinit var db: DatabaseHandler
    lateinit var recyclervideos: RecyclerView
    var itemVideoDataList = ArrayList<ItemVideoData>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        applyThemeSelection()
        setContentView(R.layout.activity_video_search)
        val search = intent.getStringExtra("search").toString()
        setUpToolbar(search)
        db = DatabaseHandler(this)
        recyclervideos = findViewById(R.id.recyclervideos)
        recyclervideos.layoutManager = GridLayoutManager(this, resources.getInteger(R.integer.grid_screen_size_finder))
        val lang = getSharedPreferences("pref", MODE_PRIVATE).getString("lang", "")
        val url = "https://videoapi.example/recipesvideos/videosearch.php?search=" +
                URLEncoder.encode(search, "UTF-8") + "&lang=" + lang
        // With showNewer false the callback runs at most once, so appending to the field without
        // clearing it never duplicates rows.
        loadWithOfflineStore(db, url, "data", findViewById<ProgressBar>(R.id.progressBar)) {
            try {
                parseVideoItems(JSONObject(it).get("data") as JSONArray, itemVideoDataList)
            } catch (e: Exception) {
            }
            // An empty recommended list is passed and no "-" row is added, so this grid never has
            // a header.
            recyclervideos.adapter = RecyclerVideoAdapter(this, this, itemVideoDataList, ArrayList())
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }
}
