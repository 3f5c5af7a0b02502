/*
 * Runs the shopping list screen. onCreate reads preferences to choose a light or dark style, saves
 * that style under "theme", and applies it. It then inflates the layout and wires up the toolbar,
 * the navigation cards and the floating add button. Ingredient titles come from DatabaseHandler
 * through loadshoppinglist, which runs again after the add dialog stores an entry, so the list
 * refreshes in place. When premiumuser is 0, a Huawei native ad loads into ad_frame and
 * initNativeAdView fills it; otherwise the frame is hidden.
 */
package com.welsabex.worldcusinerecipes

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.google.firebase.analytics.FirebaseAnalytics
import com.huawei.hms.ads.AdListener
import com.huawei.hms.ads.AdParam
import com.huawei.hms.ads.nativead.MediaView
import com.huawei.hms.ads.nativead.NativeAd
import com.huawei.hms.ads.nativead.NativeAdLoader
import com.huawei.hms.ads.nativead.NativeView

class ShoppinglistActivity : AppCompatActivity() {
    private lateinit var gridLayoutManager: StaggeredGridLayoutManager
    lateinit var shoppinglist: RecyclerView
    lateinit var toolbar: Toolbar
    lateinit var db : DatabaseHandler
    lateinit var shoppinglistButtonFloat: ImageView
    lateinit var navcard1: RelativeLayout
    lateinit var navcard2: RelativeLayout
    lateinit var navcard3: RelativeLayout
    lateinit var navcard4: RelativeLayout
    lateinit var navcard5: RelativeLayout
    lateinit var tv1: TextView
    lateinit var tv2: TextView
    /**
     * 1 means the dark style was chosen and 0 the light one; the when block in onCreate sets it
     * before setTheme reads it.
     */
    var themeflag = 0
    /**
     * The initial 1 is always overwritten in onCreate by the stored value, which defaults to 0
     * when the key is absent, so the ad branch runs unless the preference says otherwise.
     */
    var premiumuser = 1
    var termsaccept = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val sharedPreferences = getSharedPreferences("pref", Context.MODE_PRIVATE)
        val themeSelection = sharedPreferences.getInt("theme_selection", 0)
        premiumuser = sharedPreferences.getInt("premiumuser", 0)
        termsaccept = sharedPreferences.getInt("termsaccept",0)
        val editor = getSharedPreferences("pref", MODE_PRIVATE).edit()
        // A theme_selection of 0 follows the system night mode, 1 forces light and 2 forces dark.
        // Any other value matches no branch: themeflag keeps 0, the light style is applied, and
        // nothing is written under "theme".
        when (themeSelection) {
            0 -> when (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
                Configuration.UI_MODE_NIGHT_YES -> {
                    editor.putInt("theme", R.style.DarkTheme)
                    // commit writes synchronously, so the "theme" value is in place when
                    // addIngredienttoPersonalShoppinglist reads it to style its dialog.
                    editor.commit()
                    themeflag = 1 }
                Configuration.UI_MODE_NIGHT_NO, Configuration.UI_MODE_NIGHT_UNDEFINED -> {
                    editor.putInt("theme", R.style.AppTheme)
                    editor.commit()
                    themeflag = 0 } }
            1 -> {
                editor.putInt("theme", R.style.AppTheme)
                editor.commit()
                themeflag = 0 }
            2 -> {
                editor.putInt("theme", R.style.DarkTheme)
                editor.commit()
                themeflag = 1 } }
        // setTheme has to run before setContentView below, or the inflated views would not take
        // the chosen style.
        if(themeflag==1){
            setTheme(R.style.DarkTheme)
        } else {
            setTheme(R.style.AppTheme)
        }
        setContentView(R.layout.activity_shoppinglist)
        db = DatabaseHandler(this)
        // Set toolbar for this screen
        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        toolbar.title = getString(R.string.shopping_list)
        shoppinglist= findViewById(R.id.shoppinglist)
        tv1 = findViewById(R.id.tv1)
        tv2 = findViewById(R.id.tv2)
        shoppinglistButtonFloat = findViewById(R.id.shoppinglistButtonFloat)
        navcard1 = findViewById(R.id.navcard1)
        navcard2 = findViewById(R.id.navcard2)
        navcard3 = findViewById(R.id.navcard3)
        navcard4 = findViewById(R.id.navcard4)
        navcard5 = findViewById(R.id.navcard5)
        // Home is brought to the front, then finishAffinity closes this activity and those below
        // it in the task that share its affinity.
        navcard1.setOnClickListener {
            val intent = Intent(this, HomeActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            this.startActivity(intent)
            this.finishAffinity()
        }
        navcard2.setOnClickListener {
            val intent = Intent(this, VideosActivity::class.java)
            startActivity(intent)
        }
        navcard3.setOnClickListener {
            val intent = Intent(this, FavoritesActivity::class.java)
            startActivity(intent)
        }
        // navcard4 is looked up but gets no click listener here.
        navcard5.setOnClickListener {
            val intent = Intent(this, RecipeStoreActivity::class.java)
            startActivity(intent)
        }
        setSupportActionBar(toolbar)
        if (getSupportActionBar() != null) {
            (getSupportActionBar())!!.setDisplayHomeAsUpEnabled(true)
        }
        shoppinglistButtonFloat.setOnClickListener {
            addIngredienttoPersonalShoppinglist()
        }
        // The column count comes from an integer resource, so it can differ by screen
        // configuration.
        gridLayoutManager = StaggeredGridLayoutManager(resources.getInteger(R.integer.home_screen_size_finder), StaggeredGridLayoutManager.VERTICAL)
        shoppinglist.setLayoutManager(gridLayoutManager)
        // Needs db and the layout manager set first, since it queries the database and attaches
        // the adapter to this RecyclerView.
        loadshoppinglist()
        val adFrame = findViewById<FrameLayout>(R.id.ad_frame)
        // The ad loads asynchronously. The loaded callback shows the frame, inflates
        // nativead_detail_h and replaces any earlier child. onAdFailed is empty, so on failure the
        // frame keeps the visibility from its layout.
        if(premiumuser==0){
            val huaweiadloader = NativeAdLoader.Builder(this, getString(R.string.huawei_native_ad_unit_id))
                .setNativeAdLoadedListener { nativeAd ->
                    adFrame.visibility = View.VISIBLE
                    val adView = layoutInflater.inflate(R.layout.nativead_detail_h, null) as NativeView
                    initNativeAdView(nativeAd, adView)
                    adFrame.removeAllViews()
                    adFrame.addView(adView)
                }.setAdListener(object : AdListener() {
                    override fun onAdFailed(errorCode: Int) {
                    }
                }).build()
        huaweiadloader.loadAd(AdParam.Builder().build())
        } else {
            adFrame.visibility = View.GONE
        }
        try {
            val firebaseAnalytics = FirebaseAnalytics.getInstance(this)
            val bundle = Bundle()
            bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "ShoppinglistActivity")
            firebaseAnalytics.logEvent(getString(R.string.appname)+"_Shoppinglist_Activity", bundle)
        } catch (e: Exception) {
        }
    }
    /**
     * With an empty result, tv1 and tv2 stay as laid out and no adapter is attached. A non-empty
     * result hides them and sets a new adapter on each call, replacing the previous one.
     */
    fun loadshoppinglist(){
        val array: ArrayList<ItemShoppinglistTitleData> = db.getIngredientTitles()
        if(array.size>0){
            tv1.visibility = View.GONE
            tv2.visibility = View.GONE
            // The activity is passed twice, once as the context and once as the second argument.
            val recyclerShoppinglistAdapter = RecyclerShoppinglistAdapter(this, this, array)
            shoppinglist.adapter = recyclerShoppinglistAdapter
        }
    }

    /**
     * The dialog style follows the "theme" value saved in onCreate and falls back to AppTheme when
     * it is missing.
     */
    fun addIngredienttoPersonalShoppinglist() {
        val inflater = LayoutInflater.from(this)
        val subView = inflater.inflate(R.layout.dialogbox_ingredient, null)
        val editText = subView.findViewById<EditText>(R.id.ingredient)
        val alertDialog: AlertDialog.Builder
        /** Setting Alert Dialog Template according to App Theme **/
        val sharedPreferences1 = getSharedPreferences("pref", Context.MODE_PRIVATE)
        val savedTheme = sharedPreferences1.getInt("theme", R.style.AppTheme)
        if (savedTheme == R.style.DarkTheme) {
            alertDialog = AlertDialog.Builder(ContextThemeWrapper(this, R.style.MyAlertDialogThemeblack))
        } else {
            alertDialog = AlertDialog.Builder(ContextThemeWrapper(this, R.style.MyAlertDialogThemewhite))
        }
        alertDialog.setView(subView)
        alertDialog.setTitle(getString(R.string.add_ing))
        alertDialog.setPositiveButton(R.string.add
        ) { dialog, which ->
            val ingredient = editText.text.toString()
            // Only text that differs from the empty string is stored, so whitespace-only input
            // still passes. The entry goes under id "1" and the personal_shopping_list title, then
            // the list reloads.
            if (ingredient != "") {
                db.addIngredient("1",getString(R.string.personal_shopping_list), ingredient)
                loadshoppinglist()
            }
        }
        alertDialog.show()
    }
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar Up arrow finishes this screen, and the superclass result is still returned.
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }
    /**Start Importing Native Ads from Huawei Ad Id **/
    private fun initNativeAdView(nativeAd: NativeAd, adView: NativeView) {
        // Registers each asset view with the NativeView, fills it from the ad, and calls
        // setNativeAd last, once every view is bound.
        val adTitle = adView.findViewById<View>(R.id.ad_title)
        adView.titleView = adTitle
        (adTitle as TextView).text = nativeAd.title
        val nativeVideoView = adView.findViewById<MediaView>(R.id.ad_media)
        adView.mediaView = nativeVideoView
        // Media is assigned here only when non-null, and assigned again without a check a few
        // lines below.
        var mediaContent = nativeAd.mediaContent
        mediaContent?.let {
            nativeVideoView.mediaContent = mediaContent
        }
        adTitle.text = nativeAd.title
        adView.mediaView.mediaContent = nativeAd.mediaContent
        val adFlag = adView.findViewById<TextView>(R.id.ad_flag)
        adFlag.visibility = View.VISIBLE
        val adSource = adView.findViewById<View>(R.id.ad_source)
        adView.adSourceView = adSource
        val adCallToAction = adView.findViewById<View>(R.id.ad_call_to_action)
        adView.callToActionView = adCallToAction
        // Source and call-to-action text are set only when the ad supplies them. INVISIBLE rather
        // than GONE keeps their space in the layout when they are missing.
        if (nativeAd.getAdSource() != null) {
            (adView.adSourceView as TextView).text = nativeAd.getAdSource()
        }
        adView.getAdSourceView().setVisibility(if (nativeAd.getAdSource() != null) View.VISIBLE else View.INVISIBLE)
        if (nativeAd.getCallToAction() != null) {
            (adView.getCallToActionView() as Button).setText(nativeAd.getCallToAction())
        }
        adView.getCallToActionView().setVisibility(if (nativeAd.getCallToAction() == null) View.INVISIBLE else View.VISIBLE)
        // Binding the ad after the views are registered lets the SDK link clicks and impressions
        // to those views.
        adView.setNativeAd(nativeAd)
    }
}
