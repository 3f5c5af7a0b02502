/*
 * Shows the recipes written by the user whose address is stored under "email" in the "pref"
 * preferences. onCreate builds the myrecipes request with that address URL-encoded and passes it
 * to loadWithOfflineStore. That call hands the cached or downloaded JSON to showResult, which
 * fills itemMyRecipesGridDataList and attaches the grid adapter.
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

/**
 * The recipes that the signed-in user (pref "email") wrote.
 */
class MyRecipesGridActivity : AppCompatActivity() {
    lateinit var db: DatabaseHandler
    lateinit var gridlist: RecyclerView
    var itemMyRecipesGridDataList = ArrayList<ItemMyRecipesGridData>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        applyThemeSelection()
        setContentView(R.layout.activity_grid)
        setUpToolbar(getString(R.string.my_recipes))
        db = DatabaseHandler(this)
        gridlist = findViewById(R.id.gridlist)
        gridlist.layoutManager = GridLayoutManager(this, resources.getInteger(R.integer.grid_screen_size_finder))
        // With no stored address this is the empty string, so the request goes out with an empty
        // email parameter.
        val email = getSharedPreferences("pref", MODE_PRIVATE).getString("email", "").toString()
        val url = commoncodesUrl("myrecipes.php?email=" + URLEncoder.encode(email, "UTF-8"))
        // showNewer keeps its default of false, so showResult runs at most once per screen: with
        // the cached copy when there is one, otherwise with the network copy. That is why the list
        // is appended to and never cleared.
        loadWithOfflineStore(db, url, "data", findViewById<ProgressBar>(R.id.progressBar)) { showResult(it) }
    }

    fun showResult(data: String) {
        try {
            val array = JSONObject(data).get("data") as JSONArray
            // The range stops one short of the end, so the last array element is never added: an
            // array of 4 yields indices 0, 1 and 2.
            for (i in 0 until array.length() - 1) {
                val item = array.get(i) as JSONObject
                itemMyRecipesGridDataList.add(
                    ItemMyRecipesGridData(item.get("id") as String, item.get("recipename") as String, item.get("imgurl") as String)
                )
            }
        } catch (e: Exception) {
        }
        // The adapter is set even when parsing failed, so a bad response shows whatever items were
        // added before the exception, possibly none.
        gridlist.adapter = RecyclerMyRecipesGridAdapter(this, this, itemMyRecipesGridDataList)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }
}
