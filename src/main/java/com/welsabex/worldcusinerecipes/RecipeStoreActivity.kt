/*
 * Shows a grid of ingredients in five sections, lets the user pick up to five of them into a
 * horizontal tray, and opens GridActivity with a search URL built from the picks. The ingredient
 * JSON comes from a cached row in DatabaseHandler when one exists, otherwise from a background
 * fetch on Dispatchers.IO. A fresh fetch rewrites the cache only when its text differs.
 * jsonProcess fills itemKitchenStoreDataList and the per-section counters, and showResult must run
 * after it because the grid's span lookup and its adapter read those counters.
 * itemaddClicklistener and itemremoveClicklistener take positions and edit
 * choosenitemKitchenStoreDataList, while onCreate also sets up the native ad for non-premium users
 * and logs an analytics event.
 */
package com.welsabex.worldcusinerecipes

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.analytics.FirebaseAnalytics
import com.huawei.hms.ads.AdListener
import com.huawei.hms.ads.AdParam
import com.huawei.hms.ads.nativead.NativeAd
import com.huawei.hms.ads.nativead.NativeAdLoader
import com.huawei.hms.ads.nativead.NativeView
import java.io.IOException
import java.net.MalformedURLException
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class RecipeStoreActivity : AppCompatActivity(){
    /**
     * 1 means onCreate applies the dark theme and 0 the light one; it is only set inside the theme
     * selection block.
     */
    var themeflag: Int = 0
    lateinit var db: DatabaseHandler
    lateinit var toolbar: Toolbar
    lateinit var list: RecyclerView
    lateinit var bottomlist: RecyclerView
    lateinit var progressBar: ProgressBar
    lateinit var bottomReyclerviewholder: LinearLayout
    lateinit var find_recipe: ImageView
    lateinit var lang: String
    lateinit var region: String

    /**
     * Item counts per section, not counting each section's header row; jsonProcess increments them
     * and showResult uses them to locate header positions, so they must match the list contents.
     */
    var veglen = 0
    var fruitslen = 0
    var non_veglen = 0
    var otherlen = 0
    var preferencelen = 0

    private lateinit var gridLayoutManager: GridLayoutManager
    private lateinit var linearLayoutManager: LinearLayoutManager
    /**
     * Full grid contents: five header rows, each holding the placeholder text "title", each
     * followed by that section's items.
     */
    var itemKitchenStoreDataList = ArrayList<ItemKitchenStoreData>()
    /**
     * Ingredients the user picked, capped at five by itemaddClicklistener; their ing values become
     * the search query.
     */
    var choosenitemKitchenStoreDataList = ArrayList<ItemKitchenStoreData>()
    lateinit var navcard1: RelativeLayout
    lateinit var navcard2: RelativeLayout
    lateinit var navcard3: RelativeLayout
    lateinit var navcard4: RelativeLayout
    lateinit var navcard5: RelativeLayout
    lateinit var choosenadapter: RecyclerKitchenStoreChoosenAdapter



    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val sharedPref: SharedPreferences = getSharedPreferences("pref", MODE_PRIVATE)
        // theme_selection 0 follows the system night mode, 1 forces light and 2 forces dark; any
        // other value writes nothing and leaves themeflag at 0, so the light theme is used.
        val selectedTheme = sharedPref.getInt("theme_selection", 0)
        val premiumUser = sharedPref.getInt("premiumuser", 0)
        lang = sharedPref.getString("lang", "").toString()
        region = sharedPref.getString("region", "").toString()
        // Each branch uses commit(), which writes synchronously before the theme is applied below.
        val editor: SharedPreferences.Editor = getSharedPreferences("pref", MODE_PRIVATE).edit()

        when (selectedTheme) {
            0 -> {
                when (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
                    Configuration.UI_MODE_NIGHT_NO -> {
                        editor.putInt("theme", R.style.AppTheme)
                        editor.commit()
                        themeflag = 0
                    }
                    Configuration.UI_MODE_NIGHT_YES -> {
                        editor.putInt("theme", R.style.DarkTheme)
                        editor.commit()
                        themeflag = 1
                    }
                    Configuration.UI_MODE_NIGHT_UNDEFINED -> {
                        editor.putInt("theme", R.style.AppTheme)
                        editor.commit()
                        themeflag = 0
                    }
                }

            }
            1 -> {
                editor.putInt("theme", R.style.AppTheme)
                editor.commit()
                themeflag = 0

            }
            2 -> {
                editor.putInt("theme", R.style.DarkTheme)
                editor.commit()
                themeflag = 1

            }
        }

        // setTheme has to run before setContentView, otherwise the inflated views would not pick
        // up the chosen theme.
        if (themeflag == 1) {
            setTheme(R.style.DarkTheme)
        } else {
            setTheme(R.style.AppTheme)
        }


        setContentView(R.layout.activity_recipe_store)


        db = DatabaseHandler(this@RecipeStoreActivity)

        toolbar = findViewById(R.id.toolbar)
        progressBar = findViewById(R.id.progressBar)
        list = findViewById(R.id.list)
        bottomlist = findViewById(R.id.bottomlist)
        bottomReyclerviewholder = findViewById(R.id.bottomReyclerviewholder)
        find_recipe = findViewById(R.id.find_recipe)

        setSupportActionBar(toolbar)
        toolbar.title = getString(R.string.kitchen_store)




        setSupportActionBar(toolbar)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        navcard1 = findViewById(R.id.navcard1)
        navcard2 = findViewById(R.id.navcard2)
        navcard3 = findViewById(R.id.navcard3)
        navcard4 = findViewById(R.id.navcard4)
        navcard5 = findViewById(R.id.navcard5)

        // The home card brings HomeActivity to the front, and finishAffinity also closes this
        // activity and the ones below it in the same task with the same affinity.
        navcard1.setOnClickListener {


            val intent = Intent(this@RecipeStoreActivity, HomeActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            startActivity(intent)
            finishAffinity()
        }

        navcard2.setOnClickListener {

            startActivity(Intent(this@RecipeStoreActivity, VideosActivity::class.java))
        }
        navcard3.setOnClickListener {

            startActivity(Intent(this@RecipeStoreActivity, FavoritesActivity::class.java))
        }
        navcard4.setOnClickListener {

            startActivity(Intent(this@RecipeStoreActivity, ShoppinglistActivity::class.java))
        }


        // The same string is both the fetch address and the cache key in DatabaseHandler, so each
        // lang value gets its own cached row.
        val urlString = "https://recipes.example/forms/recipefinder.php?lang=$lang"

        // A cached response is shown at once without the spinner. The network fetch below still
        // runs, but it only refreshes the stored copy, so new data appears on a later visit.
        if (db.responseCountOfflinestore(urlString) > 0) {
            progressBar.visibility = View.GONE
            jsonProcess(db.getResponseOfflinestore(urlString))
            showResult()
        } else {
            progressBar.visibility = View.VISIBLE
        }

        // A malformed URL yields null, and the fetch below then produces null instead of throwing.
        val url: URL? = try {
            URL(urlString)
        } catch (ex: MalformedURLException) {
            null
        }

        // The fetch runs on the IO dispatcher inside lifecycleScope, so it is cancelled when the
        // activity is destroyed; an IOException makes the block produce Unit instead of text.
        val apiResult = lifecycleScope.async(Dispatchers.IO) {
            try {
                url?.readText(Charsets.UTF_8)
            } catch (e: IOException) {}
        }

        lifecycleScope.launch(Dispatchers.Main) {
            // A payload counts as valid only if its text contains the quoted key "vegetables"; a
            // null url or a caught IOException stringify to text without that key and fall to the
            // dialog branch.
            if (apiResult.await().toString().contains("\"vegetables\"")) {
                progressBar.visibility = View.GONE

                // The count is read again here rather than reusing the value from before the
                // fetch.
                val responseCount = db.responseCountOfflinestore(urlString)
                if (responseCount <= 0) {
                    //it mean this is the first time API fetch operation
                    if (responseCount == 0) {
                        // First fetch with no cached row: show the data, then store it so the next
                        // launch takes the cached path.
                        jsonProcess(apiResult.await().toString())
                        showResult()
                        db.addOfflinestore(urlString, apiResult.await().toString())
                    }

                } else {
                    //Api data received and ready to update.
                    val savedJson = db.getResponseOfflinestore(urlString)
                    //apiResult.await().toString() -> gives the updated data, only after call check
                    if (apiResult.await().toString() != savedJson) {
                        // The list already on screen is left as is; only the stored copy is
                        // replaced when the text changed.
                        db.updateResponseOfflinestore(urlString, apiResult.await().toString())
                    }
                }

            } else {
                // The error dialog appears only when nothing is cached; with a cached row the user
                // silently keeps the cached list.
                if (db.responseCountOfflinestore(urlString) == 0) {
                    val builder = AlertDialog.Builder(this@RecipeStoreActivity)

                    builder.setMessage(getString(R.string.connection_error))
                    val retry = getString(R.string.retry)
                    // Retry closes this screen and starts HomeActivity instead of fetching again
                    // here.
                    builder.setPositiveButton(retry) { dialogInterface, which ->
                        finish()
                        startActivity(
                            Intent(
                                this@RecipeStoreActivity,
                                HomeActivity::class.java
                            )
                        )
                    }

                    builder.show()
                }
            }
        }




        val nativeAdtoShow = findViewById<FrameLayout>(R.id.ad_frame)

        // A premiumuser value other than 0 means no ad is requested and the frame is hidden.
        if (premiumUser == 0) {

            val adLoader: NativeAdLoader = NativeAdLoader.Builder(
                this, getString(R.string.huawei_native_ad_unit_id)
            )
                .setNativeAdLoadedListener { nativeAd ->
                    // Call this method when an ad is successfully loaded.
                    nativeAdtoShow.visibility = View.VISIBLE


                    // The view is inflated with a null parent and added to the frame after
                    // clearing any earlier child, so a second loaded ad replaces the first.
                    val adView = layoutInflater.inflate(R.layout.nativead_detail_h, null) as NativeView
                    // Fill the ad view with the loaded ad.
                    initNativeAdView(nativeAd, adView)
                    // Clear existing content (if any) from the frame.
                    nativeAdtoShow.removeAllViews()
                    // Add NativeView to the frame.
                    nativeAdtoShow.addView(adView)
                }
                .setAdListener(object : AdListener() {
                    // A failed load leaves the frame as it is; this code sets the frame to VISIBLE
                    // only in the loaded callback.
                    override fun onAdFailed(errorCode: Int) {
                        // Called when an ad fails to be loaded.

                    }
                })
                .build()
            // Call loadAd() to send an ad request.
            adLoader.loadAd(AdParam.Builder().build())

        }else{
            nativeAdtoShow.visibility = View.GONE
        }





        // Analytics exceptions are swallowed, so they cannot stop the screen from opening.
        try {
            //Obtain the FirebaseAnalytics instance.
            val firebaseAnalytics = FirebaseAnalytics.getInstance(this)
            val bundle = Bundle()

            bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "RecipeStoreActivity")

            firebaseAnalytics.logEvent(getString(R.string.appname)+"_Recipe_Store_Activity", bundle)

        }catch (e:Exception){}


    }

    /**
     * Parses the five arrays in a fixed order (vegetables, fruits, non-veg, other, preference) and
     * adds a header row before each one, matching the header positions that showResult computes.
     * It appends to the existing list and counters without clearing them. A missing key or wrong
     * type throws and is swallowed, leaving the list and counters as far as parsing got.
     */
    fun jsonProcess(jsonResult: String) {
        try {
            val jsonObj = JSONObject(jsonResult)

            // All five arrays are read before the first row is added, so a missing section stops
            // parsing with the list unchanged.
            val vegetables = jsonObj["vegetables"] as JSONArray
            val fruits = jsonObj["fruits"] as JSONArray
            val non_veg = jsonObj["non-veg"] as JSONArray
            val other = jsonObj["other"] as JSONArray
            val preference = jsonObj["preference"] as JSONArray

            itemKitchenStoreDataList.add(ItemKitchenStoreData("title", "title", "title"))

            for (i in 0 until vegetables.length() - 1) {
                val items = vegetables[i] as JSONObject

                val ing = items["ing"] as String
                val langing = items["langing"] as String
                val imgurl = items["imgurl"] as String
                veglen++

                itemKitchenStoreDataList.add(
                    ItemKitchenStoreData(
                        ing, langing, imgurl
                    )
                )
            }

            itemKitchenStoreDataList.add(ItemKitchenStoreData("title", "title", "title"))

            for (i in 0 until fruits.length() - 1) {
                val items = fruits[i] as JSONObject

                val ing = items["ing"] as String
                val langing = items["langing"] as String
                val imgurl = items["imgurl"] as String
                fruitslen++

                itemKitchenStoreDataList.add(
                    ItemKitchenStoreData(
                        ing, langing, imgurl
                    )
                )
            }

            itemKitchenStoreDataList.add(ItemKitchenStoreData("title", "title", "title"))

            for (i in 0 until non_veg.length() - 1) {
                val items = non_veg[i] as JSONObject

                val ing = items["ing"] as String
                val langing = items["langing"] as String
                val imgurl = items["imgurl"] as String
                non_veglen++

                itemKitchenStoreDataList.add(
                    ItemKitchenStoreData(
                        ing, langing, imgurl
                    )
                )
            }

            itemKitchenStoreDataList.add(ItemKitchenStoreData("title", "title", "title"))

            for (i in 0 until other.length() - 1) {
                val items = other[i] as JSONObject

                val ing = items["ing"] as String
                val langing = items["langing"] as String
                val imgurl = items["imgurl"] as String
                otherlen++

                itemKitchenStoreDataList.add(
                    ItemKitchenStoreData(
                        ing, langing, imgurl
                    )
                )
            }

            itemKitchenStoreDataList.add(ItemKitchenStoreData("title", "title", "title"))

            for (i in 0 until preference.length() - 1) {
                val items = preference[i] as JSONObject

                val ing = items["ing"] as String
                val langing = items["langing"] as String
                val imgurl = items["imgurl"] as String
                preferencelen++

                itemKitchenStoreDataList.add(
                    ItemKitchenStoreData(
                        ing, langing, imgurl
                    )
                )
            }



        } catch (e: Exception) {}
    }

    private fun showResult() {

        // The resource integer picks the column count, for example 2 gives 4 columns, 3 gives 6
        // and 5 gives 8.
        val gridNumber: Int = resources.getInteger(R.integer.grid_screen_size_finder)
        val spanCount = when {
            gridNumber <= 2 -> 4
            gridNumber <= 4 -> 6
            else -> 8
        }

        gridLayoutManager = GridLayoutManager(this@RecipeStoreActivity, spanCount)
        // Section titles span the full row.
        gridLayoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            // Header rows fill a whole row and items take one column. Each header comes after all
            // earlier headers and items: with veglen 3 and fruitslen 2, headers sit at 0, 4 (1+3)
            // and 7 (2+3+2), vegetables at 1 to 3 and fruits at 5 and 6.
            override fun getSpanSize(position: Int): Int {
                return when (position) {
                    0 -> spanCount
                    1 + veglen -> spanCount
                    2 + veglen + fruitslen -> spanCount
                    3 + veglen + fruitslen + non_veglen -> spanCount
                    4 + veglen + fruitslen + non_veglen + otherlen -> spanCount
                    else -> 1
                }
            }


        }
        list.layoutManager = gridLayoutManager
        val adapter = RecyclerKitchenStoreAdapter(
            this@RecipeStoreActivity,
            this@RecipeStoreActivity,
            itemKitchenStoreDataList,
            veglen,
            fruitslen,
            non_veglen,
            otherlen,
            preferencelen,
        )
        list.adapter = adapter

        linearLayoutManager = LinearLayoutManager(this@RecipeStoreActivity)
        linearLayoutManager.orientation = LinearLayoutManager.HORIZONTAL
        bottomlist.layoutManager = linearLayoutManager
        choosenadapter = RecyclerKitchenStoreChoosenAdapter(
            this@RecipeStoreActivity,
            this@RecipeStoreActivity,
            choosenitemKitchenStoreDataList
        )
        bottomlist.adapter = choosenadapter

        // Each chosen ing is followed by a pipe, so picks a and b give "a|b|"; this goes into the
        // obj query parameter together with lang and region.
        find_recipe.setOnClickListener {
            var recipes = ""
            for (i in 0 until choosenitemKitchenStoreDataList.size) {
                recipes += "${choosenitemKitchenStoreDataList[i].ing}|"
            }

            val urlString =
                "https://recipes.example/" + getString(R.string.hbrecipes2) + "/commoncodes/fridgeprocess2.php?obj=$recipes&lang=$lang&region=$region"
            val intent_search = Intent(this@RecipeStoreActivity, GridActivity::class.java)
            intent_search.putExtra(
                "url",
                urlString
            )
            intent_search.putExtra("pageTitle", getString(R.string.kitchen_store))
            intent_search.putExtra("sortable", "no")

            startActivity(intent_search)
        }
    }

    /**
     * Copies the tapped grid row into the chosen list unless it is already there (matched by ing)
     * or five are already chosen, and shows a toast in either rejected case. position indexes
     * itemKitchenStoreDataList, header rows included. The tray and find button are made visible
     * before the checks, so they appear even when the add is rejected. Example: with five chosen,
     * any tap shows cannot_add_more and the list stays the same.
     */
    @SuppressLint("SetTextI18n")
    fun itemaddClicklistener(position: Int) {
        var duplicate = false
        bottomReyclerviewholder.visibility = View.VISIBLE
        find_recipe.visibility = View.VISIBLE

        if (choosenitemKitchenStoreDataList.size < 5) {
            for (i in 0 until choosenitemKitchenStoreDataList.size) {
                if (choosenitemKitchenStoreDataList[i].ing == itemKitchenStoreDataList[position].ing) {
                    duplicate = true;
                    Toast.makeText(
                        this@RecipeStoreActivity,
                        getString(R.string.already_added),
                        Toast.LENGTH_SHORT
                    ).show()
                    break
                }

            }
        } else {
            // duplicate also serves as the rejection flag for the full-list case.
            duplicate = true;
            Toast.makeText(
                this@RecipeStoreActivity,
                getString(R.string.cannot_add_more),
                Toast.LENGTH_SHORT
            ).show()
        }

        if (!duplicate) {
            // A new ItemKitchenStoreData is built from the row's fields instead of adding the
            // grid's own object.
            choosenitemKitchenStoreDataList.add(
                ItemKitchenStoreData(
                    itemKitchenStoreDataList[position].ing.toString(),
                    itemKitchenStoreDataList[position].langing.toString(),
                    itemKitchenStoreDataList[position].imgurl.toString()
                )
            )

            choosenadapter.notifyDataSetChanged()
        }


    }

    /**
     * Removes the chosen entry at position, an index into the chosen list, then hides the tray and
     * find button once that list is empty. A position outside the list makes removeAt throw.
     */
    @SuppressLint("SetTextI18n")
    fun itemremoveClicklistener(position: Int) {
        choosenitemKitchenStoreDataList.removeAt(position)
        choosenadapter.notifyDataSetChanged()

        if (choosenitemKitchenStoreDataList.isEmpty()) {
            bottomReyclerviewholder.visibility = View.GONE
            find_recipe.visibility = View.GONE
        }
    }

    /**
     * The up arrow only finishes this activity, returning to whatever is below it in the back
     * stack, and the result of super is still returned.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // handle arrow click here
        if (item.itemId == android.R.id.home) {
            finish() // close this activity and return to preview activity (if there is any)
        }
        return super.onOptionsItemSelected(item)
    }


    /**
     * Fills the inflated NativeView's title, media, source and call-to-action views from the
     * loaded ad, then registers the ad with setNativeAd last. nativeAd is asserted non-null, so a
     * null ad throws here. The source and call-to-action views become INVISIBLE rather than GONE
     * when the ad lacks them, so they keep their space in the layout.
     */
    private fun initNativeAdView(nativeAd: NativeAd?, adView: NativeView) {
        // Register a native ad title view.
        adView.titleView = adView.findViewById(R.id.ad_title)
        (adView.titleView as TextView).text = nativeAd!!.title

        // Register an image view.
        adView.mediaView = adView.findViewById(R.id.ad_media)

        val mediaContent = nativeAd.mediaContent
        if (mediaContent != null && adView.mediaView != null) {
            adView.mediaView.mediaContent = mediaContent
        }

        // Set the title text again.
        (adView.titleView as TextView).setText(nativeAd.title)

        // Set the media content.
        adView.mediaView.setMediaContent(nativeAd.mediaContent)

        // Show the ad flag.
        adView.findViewById<TextView>(R.id.ad_flag).visibility = View.VISIBLE

        // Register a source view.
        adView.adSourceView = adView.findViewById(R.id.ad_source)

        // Register a call to action button.
        adView.callToActionView = adView.findViewById(R.id.ad_call_to_action)

        // Show the ad source and call-to-action text when present.
        if (null != nativeAd.adSource) {
            (adView.adSourceView as TextView).text = nativeAd.adSource
        }
        adView.adSourceView.visibility =
            if (null != nativeAd.adSource) View.VISIBLE else View.INVISIBLE
        if (null != nativeAd.callToAction) {
            (adView.callToActionView as Button).text = nativeAd.callToAction
        }
        adView.callToActionView.visibility =
            if (null != nativeAd.callToAction) View.VISIBLE else View.INVISIBLE

        // Associate a native ad object with a native view.
        adView.setNativeAd(nativeAd)
    }
}
