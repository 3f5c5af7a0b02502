/*
 * Shows a grid of recipe videos built from JSON feeds, reading each feed from a local offline
 * store first and then refreshing it over the network. Each response is cached in DatabaseHandler
 * under its full request URL, so a stored copy renders at once and the network result only
 * refreshes the store. The startup order is fixed: the recommendation feed goes through
 * jsonProcess with type 1, which calls loadkitchenStories, which loads the main feed and builds
 * the adapter in showResult. Later pages are appended by a scroll listener through showResult2.
 * The two item lists and the loading and pageno fields are shared across these steps.
 */
package com.welsabex.worldcusinerecipes

import android.app.AlertDialog
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.analytics.FirebaseAnalytics
import java.io.IOException
import java.net.MalformedURLException
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Builds the theme, the navigation and the video grid. It also owns the lists that
 * RecyclerVideoAdapter reads from.
 */
class VideosActivity : AppCompatActivity() {

    lateinit var toolbar: Toolbar
    lateinit var videotabCardview: CardView
    lateinit var bookmarktabCardview: CardView
    lateinit var recyclervideos: RecyclerView
    lateinit var db : DatabaseHandler
    lateinit var progressBar: ProgressBar
    lateinit var navcard1: RelativeLayout
    lateinit var navcard2: RelativeLayout
    lateinit var navcard3: RelativeLayout
    lateinit var navcard4: RelativeLayout
    lateinit var navcard5: RelativeLayout
    lateinit var lang: String
    /**
     * Holds 1 for the dark theme and 0 for the light one. It is set from the saved preference
     * before any view is inflated.
     */
    var themeflag = 0

    override  fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val sharedPref: SharedPreferences = getSharedPreferences("pref", MODE_PRIVATE)
        val themeSelection = sharedPref.getInt("theme_selection", 0)
        val premiumuser = sharedPref.getInt("premiumuser", 0)
        lang = sharedPref.getString("lang", "").toString()
        val editor1 = sharedPref.edit()

        // A selection of 0 follows the system night mode, 1 forces light and 2 forces dark. The
        // chosen style is written to the "theme" key with commit, which writes synchronously. Any
        // other selection leaves themeflag at 0, and nothing is written.
        if (themeSelection == 0) {
            when (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
                Configuration.UI_MODE_NIGHT_UNDEFINED, Configuration.UI_MODE_NIGHT_NO -> {
                    editor1.putInt("theme", R.style.AppTheme)
                    editor1.commit()
                    themeflag = 0
                }
                Configuration.UI_MODE_NIGHT_YES -> {
                    editor1.putInt("theme", R.style.DarkTheme)
                    editor1.commit()
                    themeflag = 1
                }
            }
        } else if (themeSelection == 1) {
            editor1.putInt("theme", R.style.AppTheme)
            editor1.commit()
            themeflag = 0
        } else if (themeSelection == 2) {
            editor1.putInt("theme", R.style.DarkTheme)
            editor1.commit()
            themeflag = 1
        }
        // setTheme must run before setContentView, or the inflated views keep the default theme.
        if (themeflag == 1) {
            setTheme(R.style.DarkTheme)
        } else if (themeflag == 0) {
            setTheme(R.style.AppTheme)
        }

        setContentView(R.layout.activity_videos)
        db = DatabaseHandler(this)
        toolbar = findViewById(R.id.toolbar)
        videotabCardview = findViewById(R.id.videotabCardview)
        bookmarktabCardview = findViewById(R.id.bookmarktabCarview)
        recyclervideos = findViewById(R.id.recyclervideos)
        progressBar = findViewById(R.id.progressBar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true);
        toolbar.setTitle(getString(R.string.videos))
        navcard1 = findViewById(R.id.navcard1)
        navcard2 = findViewById(R.id.navcard2)
        navcard3 = findViewById(R.id.navcard3)
        navcard4 = findViewById(R.id.navcard4)
        navcard5 = findViewById(R.id.navcard5)
        navcard1.setOnClickListener {
            val intent = Intent(this@VideosActivity, HomeActivity::class.java)
            // REORDER_TO_FRONT reuses an existing HomeActivity, and finishAffinity then closes
            // this activity and the others in its task below it.
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent)
            finishAffinity()
        }

        navcard3.setOnClickListener {
            val intent = Intent(this@VideosActivity, FavoritesActivity::class.java)
            startActivity(intent)
        }
        navcard4.setOnClickListener {
            val intent = Intent(this@VideosActivity, ShoppinglistActivity::class.java)
            startActivity(intent)
        }
        navcard5.setOnClickListener {
            val intent = Intent(this@VideosActivity, RecipeStoreActivity::class.java)
            startActivity(intent)
        }
        bookmarktabCardview.setOnClickListener {
            val intent = Intent(this@VideosActivity, VideosBookmarkedActivity::class.java)
            startActivity(intent)
        }
        val videourl = "https://videoapi.example/recipes12/commoncodes/videofeed.php?lang=" + lang + "&appvideos="+getString(R.string.appvideos)
        // If the recommendation feed is already cached, it is parsed right away with type 1. That
        // parse also starts the main grid, so the screen fills without waiting for the network.
        val countvideourl = db.responseCountOfflinestore(videourl)
        if(countvideourl>0){
            progressBar.visibility = View.GONE
            val cont = db.getResponseOfflinestore(videourl)
            jsonProcess(cont, 1)
        }else{
            progressBar.visibility = View.VISIBLE
        }

        // Always runs, even when a cached copy exists. If there is no cache, this call is what
        // parses the feed and starts the grid.
        loadRecommendsFromServer(videourl)

        // Any analytics failure is swallowed, so it cannot stop the screen from opening.
        try {
            val firebaseAnalytics = FirebaseAnalytics.getInstance(this)
            val bundle = Bundle()
            bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "VideosActivity")
            firebaseAnalytics.logEvent(getString(R.string.appname)+"_Videos_Home_Activity", bundle)
        } catch (e: Exception) {
        }
    }

    /**
     * Fetches the recommendation feed on the IO dispatcher and handles the result on Main. A bad
     * URL leaves url null and a failed read is caught, so the awaited value's text then lacks
     * "data" and falls to the error branch.
     */
    private fun loadRecommendsFromServer(urlarg: String) {
        var url: URL ?= null
        try {
            url = URL(urlarg)

        }
        catch (e: MalformedURLException) {
        }
        var result = lifecycleScope.async(Dispatchers.IO) {
            try {
                url?.readText()
            } catch (e: IOException) {
            }
        }
        lifecycleScope.launch(Dispatchers.Main) {
            // A response is accepted only if its text contains the quoted key "data".
            if (result.await().toString().contains("\"data\"")) {
                progressBar.visibility = View.GONE
                val countcategories = db.responseCountOfflinestore(urlarg)
                // When a cached copy exists, it was already parsed in onCreate. A different server
                // response only replaces the stored copy and is not shown until the next launch,
                // which keeps loadkitchenStories to one run.
                if(countcategories>0){
                    val cont = db.getResponseOfflinestore(urlarg)
                    if(result.await().toString() != cont){
                        db.updateResponseOfflinestore(urlarg,result.await().toString())
                    }
                }else if(countcategories==0){
                    jsonProcess(result.await().toString(), 1)
                    db.addOfflinestore(urlarg,result.await().toString())
                }

            } else {
                // The error dialog appears only when nothing is cached. Retry finishes this
                // activity and starts a fresh one, which repeats the whole load.
                val countcategories = db.responseCountOfflinestore(urlarg)
                if (countcategories == 0) {
                    val builder2: AlertDialog.Builder =
                        AlertDialog.Builder(this@VideosActivity)
                    builder2.setMessage(getString(R.string.connection_error))
                    builder2.setPositiveButton(
                        getString(R.string.retry)
                    ) { dialog, which ->
                        this@VideosActivity.finish()
                        startActivity(
                            Intent(
                                this@VideosActivity,
                                VideosActivity::class.java
                            )
                        )

                    }
                    builder2.show()
                }
            }
        }
    }
    /**
     * Assigned in loadkitchenStories. The scroll listener reads it, so paging depends on that
     * method having run.
     */
    private lateinit var gridLayoutManager : GridLayoutManager

    private lateinit var adapter: RecyclerVideoAdapter
    /**
     * Main grid items, appended in page order. Index 0 is the "-" placeholder added before any
     * real item.
     */
    var itemVideoDataList = ArrayList<ItemVideoData>()
    /**
     * Recommendation items parsed with type 1. They are passed to the adapter alongside the main
     * list.
     */
    var itemRecommendVideoDataList = ArrayList<ItemVideoData>()
    /**
     * Sets up the grid and loads the first page of the main feed, then installs the paging
     * listener.
     */
    fun loadkitchenStories(){
        // The placeholder takes position 0, which the span lookup below widens to a full row.
        itemVideoDataList.add(ItemVideoData("-","-","-","-","-","-"))
        gridLayoutManager = GridLayoutManager(this, resources.getInteger(R.integer.grid_screen_size_finder))
        // Position 0 spans every column; other items take one. For example, with
        // grid_screen_size_finder set to 2, item 0 fills the row and later items sit two per row.
        gridLayoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                if (position == 0) {
                    return resources.getInteger(R.integer.grid_screen_size_finder)
                }
                return 1
            }
        }
        recyclervideos.layoutManager = gridLayoutManager
        // The first page has no page parameter. Scrolling then asks for page=1, page=2 and so on.
        val urlstring= "https://videoapi.example/recipesvideos/videosgrid.php?lang=" + lang
        val counturl = db.responseCountOfflinestore(urlstring)
        if(counturl > 0){
            progressBar.visibility = View.GONE
            val cont = db.getResponseOfflinestore(urlstring)
            jsonProcess(cont,0)
            showResult()
        }else{
            progressBar.visibility = View.VISIBLE
        }
        loadFromServer(urlstring,0)
        recyclervideos.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                totalItemCount = gridLayoutManager.itemCount
                lastVisibleItem =  gridLayoutManager.findLastVisibleItemPosition()
                // A new page is requested once the last visible position comes within
                // visibleThreshold of the item count. For example, with 20 items and position 16
                // visible, 20 <= 16 + 4 triggers it. The loading flag blocks repeats until
                // showResult2 clears it.
                if (!loading && totalItemCount <= lastVisibleItem + visibleThreshold) {
                    pageno = pageno+1
                    val urlstringpage= urlstring+"&page=" + pageno
                    loading = true
                    val counturl = db.responseCountOfflinestore(urlstringpage)
                    if(counturl > 0){
                        progressBar.visibility = View.GONE
                        val cont = db.getResponseOfflinestore(urlstringpage)
                        jsonProcess(cont,0)
                        // showResult2 expects the adapter to exist already, so showResult must
                        // have run for the first page.
                        showResult2()
                    }else{
                        progressBar.visibility = View.VISIBLE
                    }
                    // An extend value of 1 makes a fresh network result append through showResult2
                    // rather than rebuild the adapter.
                    loadFromServer(urlstringpage,1)
                }
            }
        })
    }

    var lastVisibleItem = 0
    /**
     * True from the moment a page is requested until showResult2 runs.
     */
    var loading:Boolean = false
    var visibleThreshold = 4
    var totalItemCount:Int = 0
    /**
     * The number of the last page requested. Page 0 is the base URL with no page parameter.
     */
    var pageno:Int = 0
    /**
     * Does the same cache-and-refresh work as loadRecommendsFromServer, but for main-feed pages.
     * The extend value picks how a newly parsed page is shown: 0 builds the adapter, anything else
     * notifies it of the change.
     */
    fun loadFromServer(urlarg: String, extend:Int) {
        var url: URL ?= null
        try {
            url = URL(urlarg)

        }
        catch (e: MalformedURLException) {
        }
        var result = lifecycleScope.async(Dispatchers.IO) {
            try {
                url?.readText()
            } catch (e: IOException) {
            }
        }
        lifecycleScope.launch(Dispatchers.Main) {
            if (result.await().toString().contains("\"data\"")) {
                progressBar.visibility = View.GONE
                val countcategories = db.responseCountOfflinestore(urlarg)
                // A page that is already cached was rendered by the caller, so a changed response
                // here is only stored.
                if(countcategories>0){
                    val cont = db.getResponseOfflinestore(urlarg)
                    if(result.await().toString() != cont){
                        db.updateResponseOfflinestore(urlarg,result.await().toString())
                    }
                }else if(countcategories==0){
                    jsonProcess(result.await().toString(),0)
                    if(extend==0) {
                        showResult()
                    }else{
                        showResult2()
                    }
                    // The response is stored after it is parsed and shown, so the next visit can
                    // render this URL from the cache.
                    db.addOfflinestore(urlarg,result.await().toString())
                }

            } else {
                val countcategories = db.responseCountOfflinestore(urlarg)
                if (countcategories == 0) {
                    val builder2: AlertDialog.Builder =
                        AlertDialog.Builder(this@VideosActivity)
                    builder2.setMessage(getString(R.string.connection_error))
                    builder2.setPositiveButton(
                        getString(R.string.retry)
                    ) { dialog, which ->
                        this@VideosActivity.finish()
                        startActivity(
                            Intent(
                                this@VideosActivity,
                                VideosActivity::class.java
                            )
                        )

                    }
                    builder2.show()
                }
            }
        }
    }

    /**
     * Parses the "data" array of a response into ItemVideoData entries and appends them to the
     * list chosen by type. Any parse exception ends the loop, but the items added before it stay
     * in the list.
     */
    fun jsonProcess(data: String?,type: Int) {
        try {
            val rootObject = JSONObject(data.toString())
            val dataArray = rootObject.get("data") as JSONArray
            // the last entry of the array is not read
            for (i in 0 until dataArray.length()-1) {
                val itemData = dataArray.get(i) as JSONObject
                // Each entry must have all six fields as strings. A missing or non-string field
                // throws, and the rest of the array is skipped.
                val storyurl = itemData.get("storyurl") as String
                val storyimgurl = itemData.get("storyimgurl") as String
                val storytitle = itemData.get("storytitle") as String
                val storydesc = itemData.get("storydesc") as String
                val auther = itemData.get("auther") as String
                val autherimg = itemData.get("autherimg") as String
                if(type==0){
                    itemVideoDataList.add(ItemVideoData(storyurl, storyimgurl,storytitle,storydesc,auther,autherimg));
                }else{
                    itemRecommendVideoDataList.add(ItemVideoData(storyurl, storyimgurl,storytitle,storydesc,auther,autherimg));
                }
            }
        } catch (e: Exception) {
        }
        // Recommendations are parsed first, and they trigger the main grid load, even when an
        // entry failed to parse; type 0 results must not, or each page would restart the grid.
        if(type==1){
            loadkitchenStories()
        }
    }

    /**
     * Creates a new adapter over the shared lists. The activity is passed twice, in both of the
     * adapter's first two parameters.
     */
    fun showResult() {
        adapter = RecyclerVideoAdapter(this@VideosActivity,this,itemVideoDataList,itemRecommendVideoDataList)
        recyclervideos.setAdapter(adapter)
    }

    /**
     * Refreshes the whole adapter after items are appended, then clears loading so the scroll
     * listener can request the next page.
     */
    fun showResult2() {
        adapter.notifyDataSetChanged()
        loading = false
    }
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The toolbar's up button closes this screen.
            android.R.id.home -> {
                finish()
                super.onOptionsItemSelected(item)
            }else -> super.onOptionsItemSelected(item)
        }
    }
}
