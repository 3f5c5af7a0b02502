/*
 * Builds the home screen. onCreate picks a light or dark theme from the shared "pref" file, then
 * fills the screen at once from a cached copy of the category response, or shows a progress bar
 * until the network copy arrives. jsonProcess turns that response into banner fields and two home
 * lists, and showResult binds them to the banner cards, the recommendation row and the grid, then
 * starts the story request. jsonProcess2 and showResult2 read the story response into four lists
 * and wire the story circles, each of which opens a full-screen dialog paged by its own pointer
 * field. Banner taps may first show an interstitial ad, limited by a timestamp kept in the same
 * preferences.
 */
package com.welsabex.worldcusinerecipes

import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.os.Bundle
import android.provider.Settings
import android.util.TypedValue
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.core.text.HtmlCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.firebase.analytics.FirebaseAnalytics
import com.huawei.hms.ads.AdParam
import com.huawei.hms.ads.HwAds
import com.huawei.hms.ads.InterstitialAd
import java.net.MalformedURLException
import java.net.URL
import java.util.Calendar
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Parsed data lives in list fields shared by parsing, binding and the story dialogs. The dialog
 * view fields are reassigned each time a story dialog opens.
 */
class HomeActivity : AppCompatActivity() {

    lateinit var toolbar: Toolbar
    lateinit var settingsbtn: ImageView
    lateinit var searchbtn: ImageView

    /**
     * Made visible in onCreate only when no cached response exists for the category request.
     */
    lateinit var progressBar:ProgressBar

    /**
     * card0 shows the server's banner; card1 and card2 show fixed images built from the appname
     * resource.
     */
    private lateinit var card0:CardView
    private lateinit var image0:ImageView
    private lateinit var textview0:TextView
    private lateinit var card1:CardView
    private lateinit var image1:ImageView
    private lateinit var textview1:TextView
    private lateinit var card2:CardView
    private lateinit var image2:ImageView
    private lateinit var textview2:TextView

    private lateinit var recyclerhome: RecyclerView

    /**
     * story1 shows the user's profile photo. story2 to story5 open the kitchen, video, user photo
     * and user recipe stories, in that order.
     */
    lateinit var story1: ImageView
    lateinit var story2: ImageView
    lateinit var story3: ImageView
    lateinit var story4: ImageView
    lateinit var story5: ImageView

    /**
     * Views of the story dialog. Each story dialog reassigns them when it opens, so the preview
     * methods always write into the dialog that opened last.
     */
    lateinit var autherImageview: ImageView
    lateinit var authernameTextview: TextView
    lateinit var videoImgeview: ImageView
    lateinit var viewleft: View
    lateinit var viewright: View
    lateinit var videotitleTextview: TextView
    lateinit var watchvideoButton: Button
    lateinit var closebuttonImageview: ImageView
    lateinit var recommendheadingTextview: TextView
    lateinit var recommendmoreTextview: TextView
    lateinit var reciperecommendRecyclerview: RecyclerView
    lateinit var containerLinearlayout: LinearLayout

    // nav bar

    lateinit var navcard1: RelativeLayout
    lateinit var navcard2: RelativeLayout
    lateinit var navcard3: RelativeLayout
    lateinit var navcard4: RelativeLayout
    lateinit var navcard5: RelativeLayout

    /**
     * 1 when onCreate chose the dark theme, otherwise 0. It also picks the black or light
     * full-screen style for the story dialogs.
     */
    var themeflag: Int = 0

    /**
     * These list instances live as long as the activity. jsonProcess clears and refills the first
     * two, and the adapters made in showResult hold those same instances. jsonProcess2 only
     * appends to the four story lists.
     */
    var itemHomeDataList = ArrayList<ItemHomeData>()
    var itemHomePersonalList = ArrayList<ItemHomePersonal>()
    var itemHomeVideoFeedList = ArrayList<ItemHomeVideoFeed>()
    var itemHomeKitchenStoriesList = ArrayList<ItemHomeVideoFeed>()
    var itemHomeUserPhotosStoriesList = ArrayList<ItemHomePhotoFeed>()
    var itemHomeUserRecipesStoriesList = ArrayList<ItemHomeRecipeFeed>()

    private lateinit var gridLayoutManager: GridLayoutManager

    /**
     * Filled by jsonProcess from the first banner entry. bannertitle is also the page title that
     * card0 passes to GridActivity.
     */
    var bannerimgurl: String = ""
    var bannertitle: String = ""
    var bannertitleid: String = ""

    /**
     * Index of the story each dialog shows. The pointers outlive a dialog, and the arrows reset
     * them to 0 only when paging past either end. Closing with the close button keeps the index,
     * so the dialog reopens on the same story.
     */
    var videopreviewpointer = 0
    var kitchenstoriespreviewpointer = 0
    var photostoriespreviewpointer = 0
    var recipestoriespreviewpointer = 0

    /**
     * The initial 1 is replaced in onCreate and again in jsonProcess by the stored value, which
     * defaults to 0. A value of 0 makes jsonProcess insert ad placeholder entries.
     */
    var premiumuser: Int = 1

    lateinit var db: DatabaseHandler
    /**
     * Sent as the userid parameter of the category, story and recommendation requests.
     */
    lateinit var android_id: String
    var ratevar: Int = 1

    lateinit var lang:String
    lateinit var region:String
    lateinit var photourl:String
    var termsaccept: Int = 0

    var MY_REQUEST_CODE: Int = 111

    /**
     * Created and loaded in onCreate after HwAds.init. The banner card listeners check isLoaded
     * before they may show it.
     */
    var interstitialAd: InterstitialAd? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        //theme selection
        val sharedPreferences: SharedPreferences = getSharedPreferences("pref", MODE_PRIVATE)
        // theme_selection 0 follows the system night mode, 1 forces the light theme and 2 the dark
        // one. Any other value matches no branch, so themeflag stays 0 and no theme key is
        // written.
        var thememode: Int = sharedPreferences.getInt("theme_selection", 0)

        // Here the default is 0, unlike the field's initial 1, so a missing key counts as not
        // premium.
        premiumuser = sharedPreferences.getInt("premiumuser", 0)
        lang = sharedPreferences.getString("lang","").toString()
        region = sharedPreferences.getString("region","").toString()
        photourl = sharedPreferences.getString("photourl","").toString()
        termsaccept = sharedPreferences.getInt("termsaccept", 0)
        ratevar = sharedPreferences.getInt("ratevar",1)

        var notification_count: Int = sharedPreferences.getInt("notification",2)

        // Each branch stores the chosen style id under the theme key and sets themeflag to match.
        // commit writes to disk before it returns.
        val editor = getSharedPreferences("pref", MODE_PRIVATE).edit()
        when (thememode) {
            0 -> {
                // follow the system night mode
                val currentNightMode = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
                // Both UI_MODE_NIGHT_UNDEFINED and UI_MODE_NIGHT_NO give the light theme. Only
                // UI_MODE_NIGHT_YES gives the dark one.
                when (currentNightMode) {
                    Configuration.UI_MODE_NIGHT_UNDEFINED -> {
                        editor.putInt("theme", R.style.AppTheme)
                        editor.commit()
                        themeflag = 0
                    }
                    Configuration.UI_MODE_NIGHT_YES -> {
                        editor.putInt("theme", R.style.DarkTheme)
                        editor.commit()
                        themeflag = 1
                    }
                    Configuration.UI_MODE_NIGHT_NO -> {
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

        // The ads SDK is initialised before the InterstitialAd below is created and loaded.
        HwAds.init(this)

        // setTheme has to come before setContentView, because a theme only applies to views
        // inflated after it is set.
        if (themeflag == 1) {
            setTheme(R.style.DarkTheme)
        } else {
            setTheme(R.style.AppTheme)
        }

        setContentView(R.layout.activity_home)

        // The ad unit id must be set before loadInterstitialAd, which loads with a default
        // AdParam.
        interstitialAd = InterstitialAd(this)
        interstitialAd!!.setAdId(getString(R.string.huawei_full_ad_unit_id))
        loadInterstitialAd()

        toolbar = findViewById(R.id.toolbar)
        settingsbtn = findViewById(R.id.settingsbtn)
        searchbtn = findViewById(R.id.searchbtn)

        setSupportActionBar(toolbar)

        progressBar = findViewById(R.id.progressBar)
        card0 = findViewById(R.id.card0)
        image0 = findViewById(R.id.image0)
        textview0 = findViewById(R.id.textview0)
        card1 = findViewById(R.id.card1)
        image1 = findViewById(R.id.image1)
        textview1 = findViewById(R.id.textview1)
        card2 = findViewById(R.id.card2)
        image2 = findViewById(R.id.image2)
        textview2 = findViewById(R.id.textview2)

        recyclerhome = findViewById(R.id.recyclerhome)
        story1 = findViewById(R.id.story1)
        story2 = findViewById(R.id.story2)
        story3 = findViewById(R.id.story3)
        story4 = findViewById(R.id.story4)
        story5 = findViewById(R.id.story5)
        recommendheadingTextview = findViewById(R.id.recommendheadingTextview)
        recommendmoreTextview = findViewById(R.id.recommendmoreTextview)
        reciperecommendRecyclerview = findViewById(R.id.reciperecommendRecyclerview)
        containerLinearlayout = findViewById(R.id.containerLinearlayout)

        // navcard1 gets no click listener here. The other four cards each start their own
        // activity.
        navcard1 = findViewById(R.id.navcard1)
        navcard2 = findViewById(R.id.navcard2)
        navcard3 = findViewById(R.id.navcard3)
        navcard4 = findViewById(R.id.navcard4)
        navcard5 = findViewById(R.id.navcard5)

        navcard2.setOnClickListener {
            val i = Intent(this, VideosActivity::class.java)
            startActivity(i)
        }
        navcard3.setOnClickListener {
            val i = Intent(this, FavoritesActivity::class.java)
            startActivity(i)
        }
        navcard4.setOnClickListener {
            val i = Intent(this, ShoppinglistActivity::class.java)
            startActivity(i)
        }
        navcard5.setOnClickListener {
            val i = Intent(this, RecipeStoreActivity::class.java)
            startActivity(i)
        }
        // Cached responses are looked up by the full request string. Any change in lang, region or
        // the string resources therefore reads and writes a different cache entry.
        db = DatabaseHandler(this)
        android_id = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)

        // Category request built from string resources, the device id and the stored lang and
        // region. This exact string is also the key for the offline cache below and is handed on
        // to syncOnCreate.
        var urlarg: String = "https://recipes-api.example/" + getString(R.string.hbrecipes2) + "/commoncodes/newcategories5.php?userid=" + android_id + "&appname=" + getString(R.string.appname) + "&lang=" + lang + "&region=" + region + "&catname=" + getString(R.string.catname) + "&appvideos=" + getString(R.string.appvideos)

        // show the cached response first, if there is one
        if (db.responseCountOfflinestore(urlarg)>0){
            // With a cached copy the screen is filled before the network call starts. showResult
            // also starts the story request from here.
            jsonProcess(db.getResponseOfflinestore(urlarg))
            showResult()
        }
        else{
            // Without a cache, only the progress bar shows and the content container stays hidden.
            progressBar.visibility = View.VISIBLE
            containerLinearlayout.visibility = View.GONE
        }

        // A malformed URL leaves urlstring null, which fetches nothing, the same as a network
        // failure.
        var urlstring: URL? =null;
        try {
            urlstring= URL(urlarg);
        } catch (e: MalformedURLException) {
        }

        // Runs on the IO dispatcher inside lifecycleScope, so it is cancelled when the activity is
        // destroyed. syncOnCreate then shows a first response, stores a newer one, or offers a
        // retry when the fetch failed with nothing cached.
        val result = lifecycleScope.async(Dispatchers.IO) { fetchOnCreateText(urlstring) }
        lifecycleScope.launch(Dispatchers.Main) { syncOnCreate(this@HomeActivity, result, urlarg) }

        settingsbtn.setOnClickListener {
            val i = Intent(this, SettingsActivity::class.java)
            startActivity(i)
        }

        searchbtn.setOnClickListener {
            val i = Intent(this, SearchActivity::class.java)
            startActivity(i)
        }

        // A stored photo URL becomes story1's image. An empty value, or the server's default image
        // URL, falls back to the bundled profile icon.
        if (photourl!=null) {
            if (photourl!="" && photourl !="https://recipes-api.example/images/default.jpg") {
                Glide.with(this).load(photourl).circleCrop().into(story1)
            }
            else{
                Glide.with(this).load(R.drawable.ic_profile).circleCrop().into(story1)
            }
        }

        // Analytics errors are caught and ignored, so they cannot stop the screen from opening.
        // The event name is the appname resource followed by _Home_Activity.
        try {
            val mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)

            val bundle = Bundle()
            bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "HomeActivity")
            mFirebaseAnalytics?.logEvent(getString(R.string.appname)+"_Home_Activity", bundle)
        } catch (e: Exception) {
        }

    }


    /**
     * Parses the category response into the banner fields, itemHomeDataList and
     * itemHomePersonalList. Both lists are cleared first, and any exception ends parsing silently.
     * A bad response can therefore leave the lists empty or partly filled, while banner fields not
     * yet reached keep their older values.
     */
    fun jsonProcess(data: String?) {
        try{
            itemHomeDataList.clear()
            itemHomePersonalList.clear()
            // The string is parsed once for each key. data, banner and personaldata must all be
            // arrays, and banner needs at least one entry, or the catch ends the method.
            val obj = JSONObject(data).get("data") as JSONArray
            val obj1 = JSONObject(data).get("banner") as JSONArray
            val obj2 = JSONObject(data).get("personaldata") as JSONArray

            val bannerobj = obj1.get(0) as JSONObject

            // swap the image extension for the webp variant
            bannerimgurl = bannerobj.get("img") as String
            // Drops the last four characters and appends 1.webp, so .../dish.jpg becomes
            // .../dish1.webp. This relies on a three-letter extension with its dot. An img shorter
            // than four characters throws, and the catch ends parsing.
            bannerimgurl = bannerimgurl.substring(0,bannerimgurl.length-4)+"1.webp"

            bannertitleid = bannerobj.get("idstring") as String
            bannertitle = bannerobj.get("title") as String

            // The loop reads indices 0 to length minus 2, so the last array element is never
            // added. An array of 0 or 1 elements adds nothing.
            for (i in 0 until obj.length() - 1) {
                val tempitemobj = obj.get(i) as JSONObject
                val source = tempitemobj.get("source") as String
                val qsource = tempitemobj.get("qsource") as String
                val lang = tempitemobj.get("lang") as String
                itemHomeDataList.add(ItemHomeData(source, qsource, lang))
            }


            // Re-read from preferences on every parse, so the placeholder decision uses the value
            // stored at that moment, not the one from onCreate.
            premiumuser = getSharedPreferences("pref", MODE_PRIVATE).getInt(
                "premiumuser",
                0
            )
            // insert ad placeholders for non-premium users
            if(premiumuser==0){
                // indices is fixed at the original size, while each insertion shifts later items
                // by one. With 10 items, a placeholder goes in at 4 (size 11), then at 8 (size
                // 12), so positions 4 and 8 hold placeholders with original items 4 to 6 between
                // them. Index 0 is excluded by i>3.
                for (i in itemHomeDataList.indices) {
                    if (i>3&&i % 4 == 0) {
                        val itemHomeData =
                            ItemHomeData("-", "-", "-")

                        itemHomeDataList.add(
                            i,
                            itemHomeData
                        )
                    }
                }
            }


            // Same bound as the data loop: the last personaldata entry is not read. Every entry
            // needs all four string keys.
            for (i in 0 until obj2.length() - 1) {
                val tempitemobj2 = obj2.get(i) as JSONObject

                val source = tempitemobj2.get("source") as String
                val qsource = tempitemobj2.get("qsource") as String
                val lang = tempitemobj2.get("lang") as String
                val duration = tempitemobj2.get("duration") as String

                itemHomePersonalList.add(
                    ItemHomePersonal(
                        source,
                        qsource,
                        lang,
                        duration
                    )
                )
            }
        }
        catch (e:Exception){

        }

    }

    /**
     * Binds the banner cards, the recommendation row and the home grid to the current fields and
     * lists, then starts the story request. It runs once per onCreate, on the cached copy or on
     * the first network response, and creates new adapters.
     */
    public fun  showResult() {

        // image0 uses the webp banner URL from jsonProcess. image1 and image2 load fixed paths
        // ending in 2.webp and 3.webp after the appname resource.
        Glide.with(this).load(bannerimgurl).centerCrop().into(image0)
        textview0.text = bannertitle
        Glide.with(this).load("https://recipes-cdn.example/topimages/"+getString(R.string.appname)+"2.webp").centerCrop().into(image1)
        textview1.text =  getString(R.string.banner2)

        Glide.with(this).load("https://recipes-cdn.example/topimages/"+getString(R.string.appname)+"3.webp").centerCrop().into(image2)
        textview2.text = getString(R.string.today_special)

        card0.setOnClickListener(View.OnClickListener {

            // The ad path runs only when the ad has loaded and more than 50000 ms have passed
            // since the stored time. Otherwise card0 opens at once. Because of abs, a stored time
            // more than 50 s in the future also passes. A stored 0, meaning no ad was ever
            // recorded, always passes.
            if (interstitialAd != null && interstitialAd!!.isLoaded) {

                val currentTime = Calendar.getInstance().timeInMillis
                val lastTime =
                    getSharedPreferences("pref", MODE_PRIVATE).getLong("adintervaltracker", 0)
                if (abs(lastTime - currentTime) > 50000) {          // show the ad at most once every 50 secs

                    // The time is written with commit before show. A second tap within 50 s
                    // therefore goes straight to card0 whether or not the ad appeared.
                    val editor = getSharedPreferences("pref", MODE_PRIVATE).edit()
                    editor.putLong("adintervaltracker", currentTime)
                    editor.commit()

                    if (interstitialAd != null) {
                        interstitialAd!!.show(this)
                    }

                    if (interstitialAd == null) return@OnClickListener
                    // The listener is attached after show and receives the activity. This branch
                    // does not call card0 itself.
                    interstitialAd!!.setAdListener(ShowResultCardZeroListener(this@HomeActivity))

                } else {
                    card0()
                }
            } else {
                card0()
            }

        })

        card1.setOnClickListener(View.OnClickListener {
            // Same gate as card0, with the same adintervaltracker key, so an ad from either card
            // holds off ads on both cards for 50 s.
            if (interstitialAd != null && interstitialAd!!.isLoaded) {

                val currentTime = Calendar.getInstance().timeInMillis
                val lastTime =
                    getSharedPreferences("pref", MODE_PRIVATE).getLong("adintervaltracker", 0)
                if (abs(lastTime - currentTime) > 50000) {          // show the ad at most once every 50 secs

                    val editor = getSharedPreferences("pref", MODE_PRIVATE).edit()
                    editor.putLong("adintervaltracker", currentTime)
                    editor.commit()

                    if (interstitialAd != null) {
                        interstitialAd!!.show(this)
                    }

                    if (interstitialAd == null) return@OnClickListener
                    interstitialAd!!.setAdListener(ShowResultCardOneListener(this@HomeActivity))

                } else {
                    card1()
                }
            } else {
                card1()
            }
        })

        // Any exception in this block is swallowed. That can leave the recommendation row unbound,
        // while the home grid below is still set up.
        try{
            val typedValue = TypedValue()
            // secondarytext is resolved against the current theme, so the subtitle colour follows
            // the light or dark choice. typedValue.data holds that colour as an int, which is
            // written straight into the font tag.
            this.theme.resolveAttribute(R.attr.secondarytext, typedValue, true)
            val colorhex = typedValue.data
            recommendheadingTextview.text = HtmlCompat.fromHtml(getString(R.string.recommended_title) + "<br><font color='"+colorhex+"'><small>"+getString(R.string.recommended_subtitle) +"</small></font>",
                HtmlCompat.FROM_HTML_MODE_LEGACY)
            val recommendlayoutmanager = LinearLayoutManager(this)
            recommendlayoutmanager.orientation = LinearLayoutManager.HORIZONTAL
            reciperecommendRecyclerview.layoutManager = recommendlayoutmanager
            // The adapter gets the same itemHomePersonalList instance that jsonProcess clears and
            // refills.
            val recyclerRecipeRecommendAdapter = RecyclerRecipeRecommendAdapter(this@HomeActivity, this@HomeActivity, itemHomePersonalList)
            reciperecommendRecyclerview.adapter = recyclerRecipeRecommendAdapter

            recommendmoreTextview.setOnClickListener {
                // The full recommendation list for this device, lang and region, opened in
                // GridActivity with sortable set to no.
                var urlarg2 =
                    "https://recipes-api.example/hbrecipesvideos/recommendgrid3.php?userid=" + android_id + "&lang=" +lang + "&region=" +region
                val intent: Intent = Intent(this, GridActivity::class.java)

                // To pass any data to next activity
                intent.putExtra("url", urlarg2)
                intent.putExtra("pageTitle", getString(R.string.recommended_title))
                intent.putExtra("sortable", "no")

                // start your next activity
                startActivity(intent)
            }
        }
        catch (e:Exception){

        }

        //home screen covers//
        gridLayoutManager = GridLayoutManager(this, resources.getInteger(R.integer.home_screen_size_finder)) //GridLayoutManager(Context context, int spanCount)
        // The span count comes from an integer resource, so it can differ with the device
        // configuration.
        recyclerhome.layoutManager = gridLayoutManager
        // A new adapter is created on every showResult call and bound to the shared
        // itemHomeDataList.
        val recyclerHomeAdapter = RecyclerHomeAdapter(this@HomeActivity, this@HomeActivity, itemHomeDataList )
        recyclerhome.adapter = recyclerHomeAdapter
        //home screen covers//

        story1.setOnClickListener{
            story1()
        }

        try {
            // The story request is started here, after the home data is bound. A failure to build
            // the string is caught so that it cannot undo the binding above.
            loadStoriesFromServer("https://recipes-api.example/" + getString(R.string.hbrecipes2) + "/commoncodes/storyviewdata.php?userid=" + android_id + "&appname=" + getString(R.string.appname) + "&lang=" + lang + "&region=" + region + "&catname=" + getString(R.string.catname) + "&appvideos="+getString(R.string.appvideos))
        }
        catch (e:Exception){

        }

    }


    /**
     * Appends the four story arrays to their lists without clearing them, so each call adds to
     * what earlier calls left. The arrays are read in order, and an exception stops at that point
     * while keeping the items already added.
     */
    fun jsonProcess2(data: String?) {

        try{
            val obj = JSONObject(data).get("videofeed") as JSONArray
            val obj2 = JSONObject(data).get("kitchenstories") as JSONArray
            val obj3 = JSONObject(data).get("userphotos") as JSONArray
            val obj4 = JSONObject(data).get("userrecipes") as JSONArray

            // 0..length-2 skips the last element of each array, as in jsonProcess. An empty or
            // one-element array adds nothing.
            for (i in 0..obj.length() - 2) {
                val videofeeditemobj = obj[i] as JSONObject

                val storyurl = videofeeditemobj.get("storyurl") as String
                val storyimgurl = videofeeditemobj.get("storyimgurl") as String
                val storytitle = videofeeditemobj.get("storytitle") as String
                val storydesc = videofeeditemobj.get("storydesc") as String
                val auther = videofeeditemobj.get("auther") as String
                val autherimg = videofeeditemobj.get("autherimg") as String

                itemHomeVideoFeedList.add(ItemHomeVideoFeed(storyurl,storyimgurl, storytitle, storydesc, auther, autherimg ))
            }

            for (i in 0..obj2.length() - 2) {
                val videofeeditemobj = obj2[i] as JSONObject

                val storyurl = videofeeditemobj.get("storyurl") as String
                val storyimgurl = videofeeditemobj.get("storyimgurl") as String
                val storytitle = videofeeditemobj.get("storytitle") as String
                val storydesc = videofeeditemobj.get("storydesc") as String
                val auther = videofeeditemobj.get("auther") as String
                val autherimg = videofeeditemobj.get("autherimg") as String

                itemHomeKitchenStoriesList.add(ItemHomeVideoFeed(storyurl,storyimgurl, storytitle, storydesc, auther, autherimg ))
            }

            for (i in 0..obj3.length() - 2) {
                val videofeeditemobj = obj3[i] as JSONObject

                val recipeid = videofeeditemobj.get("recipeid") as String
                val imageurl = videofeeditemobj.get("imageurl") as String
                val username = videofeeditemobj.get("username") as String
                val userphoto = videofeeditemobj.get("userphoto") as String

                itemHomeUserPhotosStoriesList.add(ItemHomePhotoFeed(recipeid,imageurl, username, userphoto))
            }

            for (i in 0..obj4.length() - 2) {
                val videofeeditemobj = obj4[i] as JSONObject

                val id = videofeeditemobj.get("id") as String
                val name = videofeeditemobj.get("name") as String
                val username = videofeeditemobj.get("username") as String
                // The photourl key of a recipe entry fills the userphoto field.
                val userphoto = videofeeditemobj.get("photourl") as String
                val imageurl = videofeeditemobj.get("imageurl") as String


                itemHomeUserRecipesStoriesList.add(ItemHomeRecipeFeed(id,name, username, userphoto, imageurl))
            }
        }
        catch (e:Exception){

        }


    }

    /**
     * Wires story2 to story5 from the four story lists. Everything runs in one try. An empty list
     * throws at its [0] lookup, the catch ends the method, and the listeners and the VISIBLE
     * settings below are never reached.
     */
    fun showResult2(){
        try {

            // Removes encoded spaces from the app name for the image path, so Some%20App gives
            // SomeApp.
            val imagefoldername: String = getString(R.string.appname).replace("%20".toRegex(), "")

            Glide.with(this@HomeActivity)
                .load("https://recipes-cdn.example/images/stories/"+imagefoldername+"1.webp")
                .circleCrop()
                .into(story2)
            Glide.with(this@HomeActivity)
                .load("https://recipes-cdn.example/images/stories/"+imagefoldername+"2.webp")
                .circleCrop()
                .into(story3)
            Glide.with(this@HomeActivity)
                .load("https://recipes-cdn.example/images/stories/"+imagefoldername+"3.webp")
                .circleCrop()
                .into(story4)
            Glide.with(this@HomeActivity)
                .load("https://recipes-cdn.example/images/stories/"+imagefoldername+"4.webp")
                .circleCrop()
                .into(story5)

            // stories the user has already seen
            var sharedPreferences: SharedPreferences = getSharedPreferences(
                "pref",
                MODE_PRIVATE
            )
            // Each key holds the first item of a story set the user paged through: storyurl for
            // kitchen and video, imageurl for photos, id for recipes. A circle gets the seen
            // border only while the server still returns that same first item.
            var kitchenstoryseen: String = sharedPreferences.getString("kitchenstoryseen","").toString()
            var videofeedseen: String = sharedPreferences.getString("videofeedseen","").toString()
            var userphotosseen: String = sharedPreferences.getString("userphotosseen","").toString()
            var recipestoryseen: String = sharedPreferences.getString("recipestoryseen","").toString()

            if (kitchenstoryseen == itemHomeKitchenStoriesList[0].storyurl){
                story2.setBackgroundResource(R.drawable.circle_border_seen)
            }
            if (videofeedseen == itemHomeVideoFeedList[0].storyurl){
                story3.setBackgroundResource(R.drawable.circle_border_seen)
            }
            if (userphotosseen == itemHomeUserPhotosStoriesList[0].imageurl){
                story4.setBackgroundResource(R.drawable.circle_border_seen)
            }
            if (recipestoryseen == itemHomeUserRecipesStoriesList[0].id){
                story5.setBackgroundResource(R.drawable.circle_border_seen)
            }


            // kitchen stories
            story2.setOnClickListener {
                // The dialog style follows themeflag. requestWindowFeature has to come before
                // setContentView, because Android rejects window features requested after content
                // is set.
                val dialog: Dialog = if (themeflag==1)
                    Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
                // Creating dialog box
                else
                    Dialog(this, android.R.style.Theme_Light_NoTitleBar_Fullscreen)

                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

                dialog.setContentView(R.layout.dialogbox_story_preview)
                // From here the shared dialog view fields point into this kitchen dialog, and
                // kitchenstoryviewPreview writes into them.
                autherImageview = dialog.findViewById(R.id.autherImageview)
                authernameTextview = dialog.findViewById(R.id.authernameTextview)
                videoImgeview = dialog.findViewById(R.id.videoImgeview)
                viewleft = dialog.findViewById(R.id.viewleft)
                viewright = dialog.findViewById(R.id.viewright)
                videotitleTextview = dialog.findViewById(R.id.videotitleTextview)
                watchvideoButton = dialog.findViewById(R.id.watchvideoButton)
                closebuttonImageview = dialog.findViewById(R.id.closebuttonImageview)

                watchvideoButton.text = getString(R.string.watch_video)

                // arrow left//
                viewleft.setOnClickListener {

                    // Paging left past the first story resets the pointer and closes the dialog
                    // without marking the stories seen.
                    kitchenstoriespreviewpointer--
                    if(kitchenstoriespreviewpointer < 0){
                        kitchenstoriespreviewpointer = 0
                        dialog.dismiss()
                    }
                    else{
                        kitchenstoryviewPreview(kitchenstoriespreviewpointer)
                    }

                }

                // arrow right//
                viewright.setOnClickListener {
                    kitchenstoriespreviewpointer++
                    // past the last story: close and mark as seen
                    if(kitchenstoriespreviewpointer > itemHomeKitchenStoriesList.size-1){
                        kitchenstoriespreviewpointer = 0
                        dialog.dismiss()

                        val editor = getSharedPreferences("pref", MODE_PRIVATE).edit()
                        editor.putString("kitchenstoryseen", itemHomeKitchenStoriesList[0].storyurl )
                        editor.commit()
                        story2.setBackgroundResource(R.drawable.circle_border_seen)
                    }
                    else{
                        kitchenstoryviewPreview(kitchenstoriespreviewpointer)
                    }

                }

                //first call
                kitchenstoryviewPreview(kitchenstoriespreviewpointer)

                // Closing here leaves kitchenstoriespreviewpointer unchanged, so the next opening
                // starts on the same story.
                closebuttonImageview.setOnClickListener {
                    dialog.dismiss()
                }

                dialog.show()
            }


            // video feed stories
            story3.setOnClickListener {
                // Same dialog flow as story2, driven by videopreviewpointer and
                // itemHomeVideoFeedList.
                val dialog: Dialog = if (themeflag==1)
                    Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
                // Creating dialog box
                else
                    Dialog(this, android.R.style.Theme_Light_NoTitleBar_Fullscreen)

                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

                dialog.setContentView(R.layout.dialogbox_story_preview)
                autherImageview = dialog.findViewById(R.id.autherImageview)
                authernameTextview = dialog.findViewById(R.id.authernameTextview)
                videoImgeview = dialog.findViewById(R.id.videoImgeview)
                viewleft = dialog.findViewById(R.id.viewleft)
                viewright = dialog.findViewById(R.id.viewright)
                videotitleTextview = dialog.findViewById(R.id.videotitleTextview)
                watchvideoButton = dialog.findViewById(R.id.watchvideoButton)
                closebuttonImageview = dialog.findViewById(R.id.closebuttonImageview)

                watchvideoButton.text = getString(R.string.watch_video)

                // arrow left//
                viewleft.setOnClickListener {

                    videopreviewpointer--
                    if(videopreviewpointer < 0){
                        videopreviewpointer = 0
                        dialog.dismiss()
                    }
                    else{
                        storyviewPreview(videopreviewpointer)
                    }

                }

                // arrow right//
                viewright.setOnClickListener {
                    videopreviewpointer++
                    // past the last story: close and mark as seen
                    if(videopreviewpointer > itemHomeVideoFeedList.size-1){
                        videopreviewpointer = 0
                        dialog.dismiss()

                        val editor = getSharedPreferences("pref", MODE_PRIVATE).edit()
                        editor.putString("videofeedseen", itemHomeVideoFeedList[0].storyurl )
                        editor.commit()
                        story3.setBackgroundResource(R.drawable.circle_border_seen)
                    }
                    else{
                        storyviewPreview(videopreviewpointer)
                    }

                }

                //first call
                storyviewPreview(videopreviewpointer)

                closebuttonImageview.setOnClickListener {
                    dialog.dismiss()
                }

                dialog.show()
            }


            /////////////// user photo stories/////////////////////////////////////////////////////
            story4.setOnClickListener {
                story4()
            }


            ///////user recipes stories///////////////////////////////////////////////////////////////
            story5.setOnClickListener {
                story5()
            }

            // Only reached when every [0] lookup above succeeded, so the circles appear together
            // with their click handlers.
            story2.visibility = View.VISIBLE
            story3.visibility = View.VISIBLE
            story4.visibility = View.VISIBLE
            story5.visibility = View.VISIBLE

        }

        catch (e:Exception){
        }
    }

    /**
     * Opens GridActivity on the notification list for the stored lang and region, titled with the
     * banner title.
     */
    fun card0(){
        var urlarg2="https://recipes-api.example/" + getString(R.string.hbrecipes2) + "/commoncodes/notification.php?lang=" +lang + "&region=" + region

        val intent: Intent = Intent(this, GridActivity::class.java)
        // To pass any data to next activity
        intent.putExtra("url", urlarg2)
        intent.putExtra("pageTitle", bannertitle)
        intent.putExtra("sortable", "no")
        // start your next activity
        startActivity(intent)
    }

    /**
     * Like card0, but lists new arrivals filtered by catname, is titled with banner2 and turns
     * paging off.
     */
    fun card1(){
        var urlarg2="https://recipes-api.example/" + getString(R.string.hbrecipes2) + "/commoncodes/newarrivals2.php?lang=" +lang + "&catname=" + getString(R.string.catname) + "&region=" + region

        val intent: Intent = Intent(this, GridActivity::class.java)

        // To pass any data to next activity
        intent.putExtra("url", urlarg2)
        intent.putExtra("pageTitle", getString(R.string.banner2))
        intent.putExtra("sortable", "no")
        intent.putExtra("paging", "no")

        // start your next activity
        startActivity(intent)
    }

    fun story1(){
        val i = Intent(this@HomeActivity, UserProfileActivity::class.java)
        startActivity(i)
    }

    /**
     * Photo stories have no title, so the title view is hidden and the button opens the recipe
     * instead of a video.
     */
    fun story4(){

        val dialog: Dialog = if (themeflag==1)
            Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        // Creating dialog box
        else
            Dialog(this, android.R.style.Theme_Light_NoTitleBar_Fullscreen)

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

        dialog.setContentView(R.layout.dialogbox_story_preview)
        autherImageview = dialog.findViewById(R.id.autherImageview)
        authernameTextview = dialog.findViewById(R.id.authernameTextview)
        videoImgeview = dialog.findViewById(R.id.videoImgeview)
        viewleft = dialog.findViewById(R.id.viewleft)
        viewright = dialog.findViewById(R.id.viewright)
        videotitleTextview = dialog.findViewById(R.id.videotitleTextview)
        watchvideoButton = dialog.findViewById(R.id.watchvideoButton)
        closebuttonImageview = dialog.findViewById(R.id.closebuttonImageview)

        videotitleTextview.visibility = View.GONE

        watchvideoButton.text = getString(R.string.view_recipe)

        // arrow left//
        viewleft.setOnClickListener {

            photostoriespreviewpointer--
            if(photostoriespreviewpointer < 0){
                photostoriespreviewpointer = 0
                dialog.dismiss()
            }
            else{
                photostoryviewPreview(photostoriespreviewpointer)
            }

        }

        // arrow right//
        viewright.setOnClickListener {
            photostoriespreviewpointer++
            // past the last story: close and mark as seen
            if(photostoriespreviewpointer > itemHomeUserPhotosStoriesList.size-1){
                photostoriespreviewpointer = 0
                dialog.dismiss()

                val editor = getSharedPreferences("pref", MODE_PRIVATE).edit()
                editor.putString("userphotosseen", itemHomeUserPhotosStoriesList[0].imageurl )
                editor.commit()
                story4.setBackgroundResource(R.drawable.circle_border_seen)
            }
            else{
                photostoryviewPreview(photostoriespreviewpointer)
            }

        }

        //first call
        photostoryviewPreview(photostoriespreviewpointer)

        closebuttonImageview.setOnClickListener {
            dialog.dismiss()
        }

        dialog.show()
    }

    /**
     * Same dialog flow for user recipes, driven by recipestoriespreviewpointer. The title view
     * stays visible and shows the recipe name.
     */
    fun story5(){

        val dialog: Dialog = if (themeflag==1)
            Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        // Creating dialog box
        else
            Dialog(this, android.R.style.Theme_Light_NoTitleBar_Fullscreen)

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

        dialog.setContentView(R.layout.dialogbox_story_preview)
        autherImageview = dialog.findViewById(R.id.autherImageview)
        authernameTextview = dialog.findViewById(R.id.authernameTextview)
        videoImgeview = dialog.findViewById(R.id.videoImgeview)
        viewleft = dialog.findViewById(R.id.viewleft)
        viewright = dialog.findViewById(R.id.viewright)
        videotitleTextview = dialog.findViewById(R.id.videotitleTextview)
        watchvideoButton = dialog.findViewById(R.id.watchvideoButton)
        closebuttonImageview = dialog.findViewById(R.id.closebuttonImageview)

        watchvideoButton.text = getString(R.string.view_recipe)

        // arrow left//
        viewleft.setOnClickListener {

            recipestoriespreviewpointer--
            if(recipestoriespreviewpointer < 0){
                recipestoriespreviewpointer = 0
                dialog.dismiss()
            }
            else{
                recipestoryviewPreview(recipestoriespreviewpointer)
            }

        }

        // arrow right//
        viewright.setOnClickListener {
            recipestoriespreviewpointer++
            // past the last story: close and mark as seen
            if(recipestoriespreviewpointer > itemHomeUserRecipesStoriesList.size-1){
                recipestoriespreviewpointer = 0
                dialog.dismiss()

                val editor = getSharedPreferences("pref", MODE_PRIVATE).edit()
                // The first recipe's id is the seen marker that showResult2 compares against.
                editor.putString("recipestoryseen", itemHomeUserRecipesStoriesList[0].id)
                editor.commit()
                story5.setBackgroundResource(R.drawable.circle_border_seen)
            }
            else{
                recipestoryviewPreview(recipestoriespreviewpointer)
            }

        }

        //first call
        recipestoryviewPreview(recipestoriespreviewpointer)

        closebuttonImageview.setOnClickListener {
            dialog.dismiss()
        }

        dialog.show()
    }



    /**
     * Shows video story i in the dialog views that the last opened dialog assigned. i must be a
     * valid index of itemHomeVideoFeedList. The button listener is replaced on each call and
     * captures i, so it always opens the story on screen.
     */
    fun storyviewPreview(i:Int){


        Glide.with(this).load(itemHomeVideoFeedList[i].autherimg).circleCrop().into(autherImageview)
        authernameTextview.text = itemHomeVideoFeedList[i].auther

        Glide.with(this).load(itemHomeVideoFeedList[i].storyimgurl).fitCenter().into(videoImgeview)
        videotitleTextview.text = itemHomeVideoFeedList[i].storytitle


        watchvideoButton.setOnClickListener {
            val i1 = Intent(this, VideoPreviewActivity::class.java)
            i1.putExtra("storyurl", itemHomeVideoFeedList[i].storyurl)
            i1.putExtra("storyimgurl", itemHomeVideoFeedList[i].storyimgurl)
            i1.putExtra("auther", itemHomeVideoFeedList[i].auther)
            i1.putExtra("autherimg", itemHomeVideoFeedList[i].autherimg)
            i1.putExtra("storytitle", itemHomeVideoFeedList[i].storytitle)
            startActivity(i1)
        }
    }

    /**
     * Same as storyviewPreview, but reads itemHomeKitchenStoriesList. The button also opens
     * VideoPreviewActivity with the same extras.
     */
    fun kitchenstoryviewPreview(i:Int){


        Glide.with(this).load(itemHomeKitchenStoriesList[i].autherimg).circleCrop().into(autherImageview)
        authernameTextview.text = itemHomeKitchenStoriesList[i].auther

        Glide.with(this).load(itemHomeKitchenStoriesList[i].storyimgurl).fitCenter().into(videoImgeview)
        videotitleTextview.text = itemHomeKitchenStoriesList[i].storytitle


        watchvideoButton.setOnClickListener {
            val i1 = Intent(this, VideoPreviewActivity::class.java)
            i1.putExtra("storyurl", itemHomeKitchenStoriesList[i].storyurl)
            i1.putExtra("storyimgurl", itemHomeKitchenStoriesList[i].storyimgurl)
            i1.putExtra("auther", itemHomeKitchenStoriesList[i].auther)
            i1.putExtra("autherimg", itemHomeKitchenStoriesList[i].autherimg)
            i1.putExtra("storytitle", itemHomeKitchenStoriesList[i].storytitle)
            startActivity(i1)
        }
    }

    /**
     * Shows photo story i with the uploader's photo and name. The button opens DetailActivity for
     * its recipeid in the stored lang, with an empty page title.
     */
    fun photostoryviewPreview(i:Int){


        Glide.with(this).load(itemHomeUserPhotosStoriesList[i].userphoto).circleCrop().into(autherImageview)
        authernameTextview.text = itemHomeUserPhotosStoriesList[i].username

        Glide.with(this).load(itemHomeUserPhotosStoriesList[i].imageurl).fitCenter().into(videoImgeview)


        watchvideoButton.setOnClickListener {
            var urlarg =
                "https://recipes-api.example/" + getString(R.string.hbrecipes2) + "/commoncodes/searchdetails4.php?id=" + itemHomeUserPhotosStoriesList[i].recipeid + "&lang=" +lang

            val intent: Intent = Intent(this, DetailActivity::class.java)

            // To pass any data to next activity
            intent.putExtra("url", urlarg)
            intent.putExtra("id", itemHomeUserPhotosStoriesList[i].recipeid)
            intent.putExtra("lang", lang)
            intent.putExtra("pageTitle", "")

            // start your next activity
            startActivity(intent)
        }
    }

    /**
     * Shows recipe story i with its name as the title. The button opens MyRecipeDetailActivity
     * with the recipe id and name, and frompage set to home.
     */
    fun recipestoryviewPreview(i:Int){


        Glide.with(this).load(itemHomeUserRecipesStoriesList[i].userphoto).circleCrop().into(autherImageview)
        authernameTextview.text = itemHomeUserRecipesStoriesList[i].username

        Glide.with(this).load(itemHomeUserRecipesStoriesList[i].imageurl).fitCenter().into(videoImgeview)
        videotitleTextview.text = itemHomeUserRecipesStoriesList[i].name


        watchvideoButton.setOnClickListener {
            var urlarg =
                "https://recipes-api.example/" + getString(R.string.hbrecipes2) + "/commoncodes/myrecipedetail2.php?id=" + itemHomeUserRecipesStoriesList[i].id

            val intent: Intent = Intent(this, MyRecipeDetailActivity::class.java)

            // To pass any data to next activity
            intent.putExtra("url", urlarg)
            intent.putExtra("id", itemHomeUserRecipesStoriesList[i].id )
            intent.putExtra("pageTitle", itemHomeUserRecipesStoriesList[i].name )
            intent.putExtra("frompage", "home" )

            // start your next activity
            startActivity(intent)
        }
    }




    /**
     * Same two-step pattern as onCreate: a malformed string leaves urlstring null, and
     * fetchStoriesText receives null. Both coroutines belong to lifecycleScope, so they are
     * cancelled when the activity is destroyed.
     */
    fun loadStoriesFromServer(urlarg:String){
        var urlstring: URL? =null;
        try {
            urlstring = URL(urlarg)
        } catch (e: MalformedURLException) {
        }

        // A failed request leaves the stories as they are: showStoriesResponse parses and shows
        // only a response that holds the story arrays.
        val result = lifecycleScope.async(Dispatchers.IO) { fetchStoriesText(urlstring) }
        lifecycleScope.launch(Dispatchers.Main) { showStoriesResponse(this@HomeActivity, result) }
    }

    /**
     * Requires interstitialAd to be set, which onCreate does just before calling this. It is
     * called once per onCreate.
     */
    private fun loadInterstitialAd() {
        val adRequest = AdParam.Builder().build()
        interstitialAd!!.loadAd(adRequest)
    }

    /**
     * Starts the intent and returns true. It returns false when no activity can handle the intent,
     * instead of letting ActivityNotFoundException propagate.
     */
    private fun MyStartActivity(aIntent: Intent):Boolean {
        var res = false
        try {
            startActivity(aIntent)
            res = true
        } catch (e: ActivityNotFoundException) {
        }
        return res
    }

}
