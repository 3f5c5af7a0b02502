/*
 * Shows a paged, optionally sortable grid of recipes, with ad slots for non-premium users. Each
 * page's response goes through jsonProcess into recipeList, which holds every loaded recipe.
 * showResult copies recipeList into itemGridDataList, the list the adapter renders, inserting "-"
 * slots on the way. The scroll listener requests further pages, guarded by loading and
 * lastpageempty. Sorting reorders recipeList and then rebuilds the shown list.
 */
package com.welsabex.worldcusinerecipes

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.analytics.FirebaseAnalytics
import org.json.JSONArray
import org.json.JSONObject

/** A recipe of the server's JSON, as a grid card. */
fun gridItem(item: JSONObject): ItemGridData {
    // Every field must be a JSON string. A missing key or another type throws, and the callers
    // catch it.
    return ItemGridData(
        item.get("id") as String, item.get("recipename") as String, item.get("calories") as String,
        item.get("duration") as String, item.get("favcount") as String, item.get("imgurl") as String
    )
}

/**
 * Adds the recipes of a "data" array to into, without the array's last element, like every
 * parser of the app.
 */
fun parseGridItems(data: JSONArray, into: ArrayList<ItemGridData>) {
    for (i in 0 until data.length() - 1) {
        into.add(gridItem(data.get(i) as JSONObject))
    }
}

/** Puts "-" ad slots into a recipe list as HomeActivity.jsonProcess places them. */
fun placeAdSlots(list: ArrayList<ItemGridData>) {
    // list.indices is fixed before the loop while the insertions grow the list. For 10 recipes, i
    // = 4 and i = 8 insert, giving slots at positions 4 and 8 with three recipes between them, and
    // no slot past the original last index.
    for (i in list.indices) {
        if (i > 3 && i % 4 == 0) {
            list.add(i, ItemGridData("-", "-", "-", "-", "-", "-"))
        }
    }
}

/**
 * A grid of recipes loaded from the "url" extra, titled "pageTitle". Further pages load on scroll
 * unless "paging" is "no"; "sortable" "yes" adds a menu that sorts the loaded recipes.
 */
class GridActivity : AppCompatActivity() {
    lateinit var db: DatabaseHandler
    lateinit var progressBar: ProgressBar
    lateinit var gridlist: RecyclerView
    lateinit var adapter: RecyclerGridAdapter
    private lateinit var gridLayoutManager: GridLayoutManager
    var recipeList = ArrayList<ItemGridData>()
    /**
     * The adapter holds this exact list, so it is cleared and refilled rather than replaced.
     */
    var itemGridDataList = ArrayList<ItemGridData>()
    var url = ""
    var sortable = "no"
    var paging = "yes"
    /**
     * Page 0 is the first request, made with the bare url. Each later page requests url plus
     * "&page=n".
     */
    var pageno = 0
    var loading = false
    var lastpageempty = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        applyThemeSelection()
        setContentView(R.layout.activity_grid)
        url = intent.getStringExtra("url").toString()
        sortable = intent.getStringExtra("sortable") ?: "no"
        paging = intent.getStringExtra("paging") ?: "yes"
        setUpToolbar(intent.getStringExtra("pageTitle") ?: "")

        db = DatabaseHandler(this)
        progressBar = findViewById(R.id.progressBar)
        gridlist = findViewById(R.id.gridlist)
        gridLayoutManager = GridLayoutManager(this, resources.getInteger(R.integer.grid_screen_size_finder))
        gridlist.layoutManager = gridLayoutManager
        adapter = RecyclerGridAdapter(this, this, itemGridDataList)
        gridlist.adapter = adapter

        loadWithOfflineStore(db, url, "data", progressBar) { jsonProcess(it) }

        if (paging != "no") {
            gridlist.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    val lastVisibleItem = gridLayoutManager.findLastVisibleItemPosition()
                    // The next page is asked for 4 items before the end, one page at a time.
                    if (!loading && !lastpageempty && gridLayoutManager.itemCount <= lastVisibleItem + 4) {
                        // Set before the request, so further scroll events do nothing until
                        // jsonProcess clears it.
                        loading = true
                        pageno++
                        loadWithOfflineStore(db, "$url&page=$pageno", "data", progressBar) { jsonProcess(it) }
                    }
                }
            })
        }

        try {
            val bundle = Bundle()
            bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "GridActivity")
            FirebaseAnalytics.getInstance(this).logEvent(getString(R.string.appname) + "_Grid_Activity", bundle)
        } catch (e: Exception) {
        }
    }

    /** Adds the recipes of one page and shows the grid again. */
    fun jsonProcess(data: String) {
        val before = recipeList.size
        try {
            parseGridItems(JSONObject(data).get("data") as JSONArray, recipeList)
        } catch (e: Exception) {
        }
        // A page that adds no recipe, including one that fails to parse, stops all further paging.
        lastpageempty = recipeList.size == before
        showResult()
        loading = false
    }

    /** Rebuilds the shown list from the recipes, with ad slots for non-premium users. */
    fun showResult() {
        itemGridDataList.clear()
        itemGridDataList.addAll(recipeList)
        // A premiumuser value other than 0 skips the ad slots; the default 0 shows them.
        if (getSharedPreferences("pref", MODE_PRIVATE).getInt("premiumuser", 0) == 0) {
            placeAdSlots(itemGridDataList)
        }
        adapter.notifyDataSetChanged()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        if (sortable == "yes") {
            menuInflater.inflate(R.menu.grid_sort, menu)
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Values such as "30 min" or "1,250" sort by their number.
        val number = { value: String? -> value.orEmpty().filter { it.isDigit() }.toIntOrNull() ?: 0 }
        when (item.itemId) {
            android.R.id.home -> finish()
            // Sorting changes recipeList in place, and showResult then re-adds the ad slots.
            // Digits are joined, so "1h 30m" counts as 130. Text with no digits, or too long for
            // an Int, counts as 0.
            R.id.sort_favourites -> recipeList.sortByDescending { number(it.favcount) }
            // Favourites sort highest first, while calories and duration sort lowest first. sortBy
            // is stable, so equal values keep their loaded order.
            R.id.sort_calories -> recipeList.sortBy { number(it.calories) }
            R.id.sort_duration -> recipeList.sortBy { number(it.duration) }
            else -> return super.onOptionsItemSelected(item)
        }
        showResult()
        return true
    }
}
