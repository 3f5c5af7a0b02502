/*
 * Shows the user's saved favorite recipes in a grid, with a light or dark theme chosen from stored
 * preferences before the layout is inflated. onCreate settles the theme, records the chosen style
 * in the "pref" store, wires the toolbar and bottom navigation cards, and sets up the grid layout
 * manager. It then either requests a native ad or hides the ad frame for premium users. The grid
 * is filled by loadContent from onResume, so favorites are reread from DatabaseHandler each time
 * the screen returns to the foreground. A screen event is also logged to Firebase Analytics.
 */
package com.welsabex.worldcusinerecipes

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.analytics.FirebaseAnalytics
import com.huawei.hms.ads.AdListener
import com.huawei.hms.ads.AdParam
import com.huawei.hms.ads.nativead.NativeAd
import com.huawei.hms.ads.nativead.NativeAdLoader
import com.huawei.hms.ads.nativead.NativeView

class FavoritesActivity : AppCompatActivity() {
    lateinit var db : DatabaseHandler
    lateinit var adapter: RecyclerGridAdapter
    lateinit var navcard1: RelativeLayout
    lateinit var navcard2: RelativeLayout
    lateinit var navcard3: RelativeLayout
    lateinit var navcard4: RelativeLayout
    lateinit var navcard5: RelativeLayout

    lateinit var toolbar: Toolbar
    lateinit var tv1: TextView
    lateinit var tv2: TextView
    /**
     * 1 means the dark style was applied, 0 the light one; onCreate's theme switch decides it
     * before setTheme reads it.
     */
    var themeflag=0
    lateinit var favoritelist:RecyclerView
    private lateinit var gridLayoutManager: GridLayoutManager


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val prefs = getSharedPreferences("pref", MODE_PRIVATE)
        // 0 follows the system night mode, 1 forces light and 2 forces dark; any other value
        // matches no branch, so themeflag stays 0 and the light theme is used.
        val theme = prefs.getInt("theme_selection", 0)
        // Any nonzero value is treated as premium, which hides the ad frame and skips ad loading.
        val premiumuser=prefs.getInt("premiumuser",0)
        val editor = getSharedPreferences("pref", MODE_PRIVATE).edit()
        when (theme) {
            0 -> {
                // Keeps only the night bits of uiMode; for example UI_MODE_NIGHT_YES picks
                // DarkTheme and themeflag 1, while UNDEFINED is treated the same as NO.
                val currentNightMode = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
                when (currentNightMode) {
                    Configuration.UI_MODE_NIGHT_UNDEFINED, Configuration.UI_MODE_NIGHT_NO -> {
                        // commit writes synchronously, so the stored style id is saved before this
                        // method continues.
                        editor.putInt("theme", R.style.AppTheme).commit()
                        themeflag=0
                    }
                    Configuration.UI_MODE_NIGHT_YES->{
                        editor.putInt("theme", R.style.DarkTheme).commit()
                        themeflag=1
                    }
                }
            }
            1 -> {
                editor.putInt("theme", R.style.AppTheme).commit()
                themeflag=0
            }
            2 -> {
                editor.putInt("theme", R.style.DarkTheme).commit()
                themeflag=1
            }
        }

        // setTheme has to run before setContentView, or the inflated views would not pick up the
        // chosen theme's attributes.
        if (themeflag==1){
            setTheme(R.style.DarkTheme)
        }else{
            setTheme(R.style.AppTheme)
        }
        setContentView(R.layout.activity_favorites)
        db = DatabaseHandler(this)


        toolbar = findViewById<Toolbar>(R.id.toolbar)

        setSupportActionBar(toolbar)

        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setTitle(getString(R.string.favourites))

        tv1= findViewById(R.id.tv1)
        tv2= findViewById(R.id.tv2)

        navcard1 = findViewById(R.id.navcard1)
        navcard2 = findViewById(R.id.navcard2)
        navcard3 = findViewById(R.id.navcard3)
        navcard4 = findViewById(R.id.navcard4)
        navcard5 = findViewById(R.id.navcard5)

        // REORDER_TO_FRONT brings an existing HomeActivity forward instead of creating a new one,
        // and finishAffinity then closes this screen together with the activities below it that
        // share its affinity.
        navcard1.setOnClickListener {
            val intent2=Intent(this, HomeActivity::class.java)
            intent2.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            startActivity(intent2)
            finishAffinity()
        }
        // These cards open their screens on top, so this activity stays on the back stack.
        navcard2.setOnClickListener {
            val intent2=Intent(this, VideosActivity::class.java)
            startActivity(intent2)
        }
        navcard4.setOnClickListener {
            val intent2=Intent(this, ShoppinglistActivity::class.java)
            startActivity(intent2)
        }
        navcard5.setOnClickListener {
            val intent2=Intent(this, RecipeStoreActivity::class.java)
            startActivity(intent2)
        }
        favoritelist = findViewById(R.id.favoritelist)
        // The column count comes from an integer resource, so resource qualifiers can give a
        // different count per screen configuration.
        gridLayoutManager = GridLayoutManager(this, resources.getInteger(R.integer.grid_screen_size_finder))
        val adContainerView = findViewById<FrameLayout>(R.id.ad_frame)
        favoritelist.layoutManager = gridLayoutManager
        if (premiumuser==0) {
            val adLoader: NativeAdLoader = NativeAdLoader.Builder(this, getString(R.string.huawei_native_ad_unit_id))
                    .setNativeAdLoadedListener { ad ->

                        val adView = layoutInflater.inflate(R.layout.nativead_detail_h, null) as NativeView
                        // The frame is made visible only once an ad has actually loaded.
                        adContainerView.visibility = View.VISIBLE
                        initNativeAdView(ad, adView)
                        // Clearing the frame first means a later loaded ad replaces the earlier
                        // view instead of stacking under it.
                        adContainerView.removeAllViews()

                        adContainerView.addView(adView)

                    }.setAdListener(object : AdListener() {
                        override fun onAdFailed(errorCode: Int) {
                            // Called when an ad fails to be loaded.
                        }
                    }).build()
            val adParam: AdParam = AdParam.Builder().build()
            adLoader.loadAd(adParam)

        }else{
            adContainerView.visibility = View.GONE
        }

        // Any exception from analytics is caught here so it cannot abort onCreate; the event name
        // is the app name string followed by "_Favorites_Activity".
        try {
            val firebaseAnalytics = FirebaseAnalytics.getInstance(this)
            val bundle = Bundle()
            bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "FavoritesActivity")
            firebaseAnalytics.logEvent(getString(R.string.appname)+"_Favorites_Activity", bundle)
        }catch (e:Exception){

        }

    }
    /**
     * Builds a new adapter on every call: if the favorites count is above zero, it shows every
     * favorite recipe and hides both empty-state texts; otherwise it shows the texts instead.
     */
    fun loadContent() {
            if (db.allFavoritesCount >0){
                tv1.visibility=View.GONE
                tv2.visibility=View.GONE
                val recipeData: ArrayList<ItemGridData> = db.allFavoriteRecipes
                adapter = RecyclerGridAdapter(this,this, recipeData)
                favoritelist.adapter = adapter
            }else{
                // An empty adapter replaces the previous one, so items from an earlier load
                // disappear when no favorites remain.
                adapter = RecyclerGridAdapter(this,this, ArrayList())
                favoritelist.adapter = adapter
                tv1.visibility=View.VISIBLE
                tv2.visibility=View.VISIBLE
            }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's up arrow closes this screen; the item is still passed to the superclass
        // afterwards.
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Reloading here makes favorites added or removed on other screens appear when the user comes
     * back.
     */
    override fun onResume() {
        super.onResume()
        loadContent()
    }

    /**
     * Registers the title, media, source and call-to-action views with the NativeView and fills
     * them from the ad. setNativeAd runs last, after every element view is registered.
     */
    private fun initNativeAdView(nativeAd: NativeAd, adView: NativeView) {
        // Register native ad view elements.
        adView.titleView = adView.findViewById(R.id.ad_title)
        (adView.titleView as TextView).text = nativeAd.title
        adView.mediaView = adView.findViewById(R.id.ad_media)
        val mediaContent = nativeAd.mediaContent
        if (mediaContent != null) {
            adView.mediaView?.setMediaContent(mediaContent)
        }
        (adView.titleView as TextView).text=nativeAd.title
        adView.mediaView.setMediaContent(nativeAd.mediaContent)
        // The ad label is always shown, whatever fields the ad carries.
        adView.findViewById<TextView>(R.id.ad_flag).visibility = View.VISIBLE
        // Call this method to set an ad source.
        adView.adSourceView = adView.findViewById(R.id.ad_source)
        adView.callToActionView = adView.findViewById(R.id.ad_call_to_action)
        if (nativeAd.adSource != null) {
            (adView.adSourceView as TextView).text=  nativeAd.adSource

        }
        // When the ad has no source, INVISIBLE is used rather than GONE, so the slot keeps its
        // space and the layout does not shift.
        adView.adSourceView.visibility =
            if (nativeAd.adSource != null) View.VISIBLE else View.INVISIBLE
        if (nativeAd.callToAction != null) {
            (adView.callToActionView as Button).text=  nativeAd.callToAction
        }
        adView.callToActionView.visibility =
            if (nativeAd.callToAction == null) View.INVISIBLE else View.VISIBLE
        // Call this method to register an ad object.
        adView.setNativeAd(nativeAd)
    }

}
