/*
 * Fills a search results list from recipeslist, where an entry with id "top" becomes a header row
 * with a horizontal strip of recommended videos, an entry with id "-" becomes a native ad row, and
 * every other entry becomes a recipe card. getItemViewType picks the row kind, onCreateViewHolder
 * inflates the matching layout, and onBindViewHolder fills it. Settings are read from the "pref"
 * preferences when the adapter is built. One interstitial ad starts loading in init, and a card
 * click may show it before itemclick opens the recipe detail screen.
 */
package com.welsabex.worldcusinerecipes

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.huawei.hms.ads.AdListener
import com.huawei.hms.ads.AdParam
import com.huawei.hms.ads.InterstitialAd
import com.huawei.hms.ads.nativead.NativeAd
import com.huawei.hms.ads.nativead.NativeAdLoader
import com.huawei.hms.ads.nativead.NativeView

import java.util.Calendar
import kotlin.math.abs

/**
 * recipeslist alone sets the row count and row kinds; videoslist only feeds the header's inner
 * list, and search is passed on when the header's "more" link is tapped.
 */
class RecyclerSearchAdapter(
    val activity: Activity,
    val context: Context,
    val search: String,
    val videoslist: ArrayList<ItemVideoData>,
    val recipeslist: ArrayList<ItemGridData>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Row kind codes returned by getItemViewType and matched in onCreateViewHolder and
     * onBindViewHolder.
     */
    companion object {
        const val VIEW_TYPE_ITEM = 0
        const val VIEW_TOP_ITEM = 1
        const val VIEW_AD_ITEM = 2
    }

    /**
     * These values are read once, when the adapter is built, so preference changes made later are
     * not seen by this instance.
     */
    var prefs: SharedPreferences = activity.getSharedPreferences("pref", Context.MODE_PRIVATE)
    var lang = prefs.getString("lang", "")
    val termsaccept = prefs.getInt("termsaccept", 0)
    val premiumuser = prefs.getInt("premiumuser", 0)
    /**
     * Comma-separated recipe ids; a card is hidden when ","+id+"," occurs in it, so the stored
     * text needs commas on both ends, e.g. ",12,40," hides ids 12 and 40.
     */
    var blockedListRecipe =prefs.getString("blockedListRecipe","")
    // Full-screen ad shown before opening a recipe
    var interstitialAd: InterstitialAd? = null

    /**
     * Views of one recipe card, looked up once per inflated row.
     */
    class ItemGridHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val griditemcard: CardView = itemView.findViewById(R.id.griditemcard)
        val image: ImageView = itemView.findViewById(R.id.image)
        val recipename: TextView = itemView.findViewById(R.id.recipename)
        val gridcalorie: TextView = itemView.findViewById(R.id.gridcalorie)
        val gridduration: TextView = itemView.findViewById(R.id.gridduration)
        val gridfavorites: TextView = itemView.findViewById(R.id.gridfavorites)

    }

    /**
     * Views of the header row: titles, the "more" link and the nested horizontal video list.
     */
    class ItemVideoRecommendHolder(itemView: View) : RecyclerView.ViewHolder(itemView){
        val headingsLinearlayout: LinearLayout = itemView.findViewById(R.id.headingsLinearlayout)
        val videorecommendRecyclerview: RecyclerView = itemView.findViewById(R.id.videorecommendRecyclerview)
        val recommendheadingTextview: TextView = itemView.findViewById(R.id.recommendheadingTextview)
        val recommendmoreTextview: TextView = itemView.findViewById(R.id.recommendmoreTextview)
        val bottomtitleTextview: TextView = itemView.findViewById(R.id.bottomtitleTextview)
        val videorecommendCardview: CardView = itemView.findViewById(R.id.videorecommendCardview)
    }

    /**
     * Holds the native ad container that initNativeAdView fills.
     */
    class ItemGridAdHolder(itemView: View) : RecyclerView.ViewHolder(itemView){
        val native_video_view: NativeView = itemView.findViewById(R.id.native_video_view)
    }



    /**
     * VIEW_TOP_ITEM has no case of its own and falls into else, which builds the header holder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        val layoutInflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            VIEW_TYPE_ITEM -> {
                ItemGridHolder(layoutInflater.inflate(R.layout.item_grid, parent, false))
            }
            VIEW_AD_ITEM -> {
                ItemGridAdHolder(
                    layoutInflater.inflate(
                        R.layout.item_grid_ad_h,
                        parent,
                        false
                    )
                )
            }
            else -> {
                ItemVideoRecommendHolder(
                    layoutInflater.inflate(
                        R.layout.item_video_recommend,
                        parent,
                        false
                    )
                )
            }
        }
    }

    /**
     * Marker entries ("top", "-") count as rows, while videos are not counted here.
     */
    override fun getItemCount(): Int {
        return recipeslist.size
    }

    /**
     * Row kind comes only from the entry's id, so any recipe id other than the two markers is
     * shown as a card.
     */
    override fun getItemViewType(position: Int): Int {
        return if (recipeslist[position].id.equals("top")) {
            VIEW_TOP_ITEM
        } else if (recipeslist[position].id.equals("-")) {
            VIEW_AD_ITEM
        } else {
            VIEW_TYPE_ITEM
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        when (getItemViewType(position)) {

            // Each bind builds a new loader and requests a fresh ad; the result arrives later
            // through the listener and is drawn into this holder's view.
            VIEW_AD_ITEM -> {

                val holderAdItem = holder as ItemGridAdHolder
                val builder = NativeAdLoader.Builder(activity, activity.getString(R.string.huawei_native_ad_unit_id))
                builder.setNativeAdLoadedListener { nativeAd ->
                    // Call the method to handle the loaded ad here
                    initNativeAdView(nativeAd, holderAdItem.native_video_view)
                }.setAdListener(object : AdListener() {
                    override fun onAdFailed(errorCode: Int) {
                    }
                })
                val adLoader = builder.build()
                adLoader.loadAd(AdParam.Builder().build())

            }
            VIEW_TOP_ITEM -> {
                val holderTopItem = holder as ItemVideoRecommendHolder

                // The video card is hidden when there are no videos to recommend.
                if (videoslist.size == 0) {
                    holderTopItem.videorecommendCardview.visibility = View.GONE
                } else {
                    holderTopItem.videorecommendCardview.visibility = View.VISIBLE
                }
                // With a single row in the list (for example only the header marker), the recipes
                // subtitle below the header is hidden.
                if (recipeslist.size == 1) {
                    holderTopItem.bottomtitleTextview.visibility = View.GONE
                } else {
                    holderTopItem.bottomtitleTextview.visibility = View.VISIBLE
                }
                // Resolves the theme's secondarytext attribute to a color int and writes it into a
                // font tag, so the heading shows a second, smaller line in that color.
                val typedValue = TypedValue()
                val theme = context.theme
                theme.resolveAttribute(R.attr.secondarytext, typedValue, true)
                val color: Int = typedValue.data
                holderTopItem.recommendheadingTextview
                    .setText(
                        HtmlCompat.fromHtml(
                            context.getString(R.string.recommended_title2)

                                    + "<br><font color=" + "'" + color.toString() + "'" + "><small>" + context.getString(R.string.popular_recipe_videos) + "</small></font>", HtmlCompat.FROM_HTML_MODE_LEGACY
                        )
                    )
                holderTopItem.bottomtitleTextview.text =
                    HtmlCompat.fromHtml("<u>" + context.getString(R.string.recipes) + "</u>", HtmlCompat.FROM_HTML_MODE_LEGACY)
                //LINEAR LAYOUT MANAGER
                val linearLayoutManager = LinearLayoutManager(activity)
                // A new horizontal manager and a new video adapter are attached on every bind of
                // the header.
                linearLayoutManager.orientation = LinearLayoutManager.HORIZONTAL
                //RECYCLER OBJECT
                holderTopItem.videorecommendRecyclerview.layoutManager = linearLayoutManager

                //HORIZONTAL RECYCLER VIEW
                val recyclerVideoHorizontalAdapter = RecyclerVideoHorizontalAdapter(activity, context, 1, videoslist)

                holderTopItem.videorecommendRecyclerview.adapter = recyclerVideoHorizontalAdapter

                //SEE TOP RECOMMENDED VIDEOS CLICK
                holderTopItem.recommendmoreTextview.setOnClickListener {
                    // The "more" link opens the video search screen with the same query used for
                    // this list.
                    val i = Intent(activity, VideoSearchActivity::class.java)
                    i.putExtra("search", search)
                    activity.startActivity(i)
                }
            }

            VIEW_TYPE_ITEM -> {
                val holderItem = holder as ItemGridHolder

                // A hidden card keeps its row, but its card view is set to GONE. The else branch
                // matters because holders are reused and may still carry GONE from an earlier row.
                if(blockedListRecipe!!.contains(","+recipeslist[position].id+",")){
                    holderItem.griditemcard.visibility=View.GONE
                }else{
                    holderItem.griditemcard.visibility=View.VISIBLE

                }
                // The name is passed through HtmlContentCleaner before display, and itemclick
                // cleans it the same way for the page title.
                val cleaner = HtmlContentCleaner()
                val recipeDecoded = cleaner.htmlcontentclearer(recipeslist[position].recipename.toString())

                holderItem.recipename.text = recipeDecoded
                // Shows the calorie value followed by the localized label, e.g. "350" becomes "350
                // calories".
                holderItem.gridcalorie.text =
                    (recipeslist[position].calories
                            + " "
                            + context.getString(R.string.calories))
                holderItem.gridduration.text =
                    recipeslist[position].duration?.trim()
                holderItem.gridfavorites.text = recipeslist[position].favcount

                // Glide loads the image URL, crops it to fill the view and ties the request to the
                // activity.
                Glide.with(activity)
                    .load(recipeslist[position].imgurl)
                    .centerCrop()
                    .into(holderItem.image)

                // The recipe opens at once unless the interstitial exists, has loaded and more
                // than 50000 ms have passed since the stored timestamp. Example: last shown at
                // 1,000,000 ms and a click at 1,030,000 ms gives 30000, so the recipe opens with
                // no ad.
                holderItem.griditemcard.setOnClickListener {
                    if (interstitialAd != null) {
                        if (interstitialAd!!.isLoaded()) {
                            // The default 0 makes the difference huge on the first click, so the
                            // first loaded ad is shown. abs also counts a clock that went
                            // backwards as elapsed time.
                            val lastTimeStamp = prefs.getLong("adintervaltracker", 0)
                            val calendar = Calendar.getInstance()
                            val millis = calendar.timeInMillis
                            val timeDiff = abs(lastTimeStamp - millis)
                            if (timeDiff > 50000) {
                                //SAVE TO PREF
                                val editor = prefs.edit()
                                // The time is written with commit, synchronously, before the ad
                                // shows, so a quick second click finds the new timestamp.
                                editor.putLong("adintervaltracker", millis)
                                editor.commit()
                                //SHOW AD
                                if (interstitialAd != null) {
                                    interstitialAd!!.show(activity)
                                }
                                if (interstitialAd != null) {
                                    // After the ad shows, the recipe opens once the ad is closed
                                    // or fails, so the user still reaches the recipe.
                                    interstitialAd!!.setAdListener(object : AdListener() {
                                        override fun onAdClosed() {
                                            itemclick(position)
                                        }

                                        override fun onAdFailed(errorCode: Int) {
                                            itemclick(position)
                                        }
                                    })
                                }
                            } else {
                                itemclick(position)
                            }
                        } else {
                            itemclick(position)
                        }
                    } else {
                        itemclick(position)
                    }
                }

            }
        }
    }

    /**
     * Registers each child view (title, media, source, call to action) with the NativeView and
     * fills it from the ad, and setNativeAd ties the ad to the view after those assignments.
     * Missing source or call to action text becomes INVISIBLE, which keeps its space in the
     * layout.
     */
    private fun initNativeAdView(nativeAd: NativeAd?, nativeView: NativeView) {
        nativeView.titleView = nativeView.findViewById(R.id.ad_title)
        (nativeView.titleView as TextView).text = nativeAd!!.title

        nativeView.mediaView = nativeView.findViewById(R.id.ad_media)

        nativeAd.mediaContent?.let { nativeView.mediaView?.setMediaContent(it) }
        (nativeView.titleView as TextView).text = nativeAd.title
        nativeView.mediaView.setMediaContent(nativeAd.mediaContent)

        nativeView.findViewById<TextView>(R.id.ad_flag).visibility = View.VISIBLE

        nativeView.adSourceView = nativeView.findViewById(R.id.ad_source)
        nativeView.callToActionView = nativeView.findViewById(R.id.ad_call_to_action)
        if (nativeAd.adSource != null) {
            (nativeView.adSourceView as TextView).text = nativeAd.adSource
        }
        nativeView.adSourceView
            .visibility = if (nativeAd.adSource != null) View.VISIBLE else View.INVISIBLE
        if (nativeAd.callToAction != null) {
            (nativeView.callToActionView as Button).text = nativeAd.callToAction
        }
        nativeView.callToActionView
            .visibility = if (nativeAd.callToAction != null) View.VISIBLE else View.INVISIBLE
        nativeView.setNativeAd(nativeAd)
    }

    //GRID ITEM CLICK
    fun itemclick(position: Int) {
        // Builds the detail address from a path segment in a string resource, the recipe id and
        // the stored language, and passes it with the id, language and cleaned name to
        // DetailActivity.
        val cleaner = HtmlContentCleaner()
        val recipeDecoded = cleaner.htmlcontentclearer(recipeslist[position].recipename.toString())
        val url =
            "https://recipeserver.example/"+activity.getString(R.string.hbrecipes2)+"/commoncodes/searchdetails4.php?id=" +
                    recipeslist[position].id + "&lang=" + lang
        val i = Intent(activity, DetailActivity::class.java)
        i.putExtra("url", url)
        i.putExtra("id", recipeslist[position].id)
        i.putExtra("lang", lang)
        i.putExtra("pageTitle",recipeDecoded)
        activity.startActivity(i)
    }
    /**
     * Starts an asynchronous load. interstitialAd must already be assigned, which init does just
     * before calling this.
     */
    private fun loadInterstitialAd() {
        val adParam = AdParam.Builder().build()
        interstitialAd!!.loadAd(adParam)
    }
    /**
     * Runs after the property initializers above, so the ad is created, given its unit id and
     * starts loading when the adapter is built, letting it be ready by the first card click.
     */
    init {
        interstitialAd = InterstitialAd(activity)
        interstitialAd!!.setAdId(activity.getString(R.string.huawei_full_ad_unit_id))
        loadInterstitialAd()
    }
}
