/*
 * Binds a recipe grid to a RecyclerView, where each list entry becomes either a recipe card or a
 * native ad slot depending on its id. Preferences read once when the adapter is built supply the
 * language, a blocked-recipe list and a saved timestamp used to space out full-screen ads. One
 * interstitial ad starts loading at construction. Tapping a card may show that ad first, but every
 * path ends in itemclick, which opens the detail screen. Ad rows start a new native ad load each
 * time they are bound and fill their view through initNativeAdView when an ad arrives.
 */
package com.welsabex.worldcusinerecipes

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.huawei.hms.ads.AdListener
import com.huawei.hms.ads.AdParam
import com.huawei.hms.ads.InterstitialAd
import com.huawei.hms.ads.nativead.NativeAd
import com.huawei.hms.ads.nativead.NativeAdLoader
import com.huawei.hms.ads.nativead.NativeView
import java.util.Calendar
import kotlin.math.absoluteValue

class RecyclerGridAdapter(val activity: Activity, val context: Context, val list:ArrayList<ItemGridData>):
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * These preference values are read only when the adapter is created, so later changes to them
     * do not reach an adapter that already exists.
     */
    var prefs:SharedPreferences = activity.getSharedPreferences("pref", Context.MODE_PRIVATE)
    var lang:String? = prefs.getString("lang", "")
    val termsaccept = prefs.getInt("termsaccept", 0)
    val premiumuser = prefs.getInt("premiumuser", 0)
    /**
     * Holds ids wrapped in commas, for example ",3,12,40,", so that onBindViewHolder can match a
     * whole id with a plain substring check.
     */
    var blockedListRecipe: String? = prefs.getString("blockedListRecipe", "")
    var interstitialAd: InterstitialAd? = null
    companion object{
        const val VIEW_TYPE_ITEM = 0
        const val VIEW_TYPE_AD = 1
    }

    /**
     * Creates the interstitial and starts loading it straight away, so it may already be loaded by
     * the time the user first taps a card.
     */
    init {
        interstitialAd = InterstitialAd(activity)
        interstitialAd!!.adId = activity.getString(R.string.huawei_full_ad_unit_id)
        loadInterstitialAd()
    }

    /**
     * The view type comes from getItemViewType: entries marked as ads get the ad layout and all
     * other entries get the recipe card layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = if(viewType == VIEW_TYPE_ITEM){

        val view: View = LayoutInflater.from(parent.context).inflate(R.layout.item_grid, parent, false)
        ItemGridHolder(view)
    }else{
        val view: View = LayoutInflater.from(parent.context).inflate(R.layout.item_grid_ad_h, parent, false)
        ItemGridAdHolder(view)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    /**
     * An id of exactly "-" marks a position as an ad slot, and any other id counts as a recipe.
     */
    override fun getItemViewType(position: Int): Int {
        if(list[position].id == "-"){
            return VIEW_TYPE_AD
        }else{
            return VIEW_TYPE_ITEM
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val viewType = getItemViewType(position)
        when (viewType){
            VIEW_TYPE_ITEM ->{
               (holder as ItemGridHolder)
                // Wrapping the id in commas stops partial matches. With the stored list
                // ",3,12,40,", id 12 matches and its card is hidden, but id 1 does not match ",1,"
                // and stays visible.
                if(blockedListRecipe!!.contains(","+list.get(position).id+",")){
                    holder.griditemcard.visibility = View.GONE
                }else{
                    holder.griditemcard.visibility = View.VISIBLE
                }
                holder.recipename.text = HtmlContentCleaner().htmlcontentclearer(list.get(position).recipename.toString())
                // The calorie text is the stored value followed by a localized label. A null
                // calories value would show as "null".
                holder.gridcalorie.text = list[position].calories + " " + context.getString(R.string.calories)
                holder.gridduration.text = list[position].duration?.trim()

                holder.gridfavorites.text = list[position].favcount

                Glide.with(activity)
                    .load(list.get(position).imgurl)
                    .centerCrop()
                    .into(holder.image)

                holder.griditemcard.setOnClickListener {

                    // When the interstitial is not loaded, the tap skips the ad and opens the
                    // recipe directly.
                    if (interstitialAd != null && interstitialAd!!.isLoaded) {
                        val oldTime = prefs.getLong("adintervaltracker", 0L)
                        val currenttime = Calendar.getInstance().timeInMillis
                        // The absolute difference is the time since the last ad, in milliseconds.
                        // Stored 1,000,000 and current 1,060,000 give 60,000, which is above
                        // 50,000, so the ad is shown. A gap of 30,000 opens the recipe straight
                        // away.
                        val diff = (oldTime - currenttime).absoluteValue
                        if (diff > 50000) {
                            // The time is saved before the ad is shown, so taps during the next 50
                            // seconds skip the ad.
                            val edit = prefs.edit()
                            edit.putLong("adintervaltracker", currenttime)
                            edit.commit()
                            interstitialAd?.show(activity)
                            // Whether the ad closes or fails, this listener continues to the
                            // recipe for the tapped position.
                            interstitialAd?.adListener = object : AdListener() {
                                override fun onAdFailed(errorCode: Int) {
                                    itemclick(position)
                                }

                                override fun onAdClosed() {
                                    itemclick(position)


                                }
                            }
                        }else{
                            itemclick(position)
                        }
                    }else{
                        itemclick(position)
                    }



                }
            }

            VIEW_TYPE_AD -> {
                (holder as ItemGridAdHolder)
                // Each bind of an ad row builds its own loader and requests a new native ad for
                // that row's view.
                var adId = activity.getString(R.string.huawei_native_ad_unit_id)

                val builder = NativeAdLoader.Builder(activity, adId)
                builder.setNativeAdLoadedListener { ad -> initNativeAdView(ad, holder.native_video_view) }
                    .setAdListener(object : AdListener() {
                        // A failed native load does nothing, so the slot keeps its inflated layout
                        // with no ad content.
                        override fun onAdFailed(errorCode: Int) {
                        }
                    })

                val adLoader = builder.build()

                adLoader.loadAd(AdParam.Builder().build())

            }
        }
    }

    class ItemGridHolder(view: View) : RecyclerView.ViewHolder(view){
        val image: ImageView = view.findViewById(R.id.image)
        val recipename: TextView = view.findViewById(R.id.recipename)
        val gridcalorie: TextView = view.findViewById(R.id.gridcalorie)
        val gridduration: TextView = view.findViewById(R.id.gridduration)
        val gridfavorites: TextView = view.findViewById(R.id.gridfavorites)
        val griditemcard: CardView = view.findViewById(R.id.griditemcard)
    }

    class ItemGridAdHolder(view: View) : RecyclerView.ViewHolder(view){
        val native_video_view: NativeView = view.findViewById(R.id.native_video_view)
    }
    /**
     * Links the title, media, source and call-to-action views inside the NativeView to the ad's
     * data. A field the ad does not provide is made invisible rather than gone, so the layout
     * keeps its space.
     */
    private fun initNativeAdView(nativeAd: NativeAd?, nativeView: NativeView) {
        nativeView.titleView = nativeView.findViewById(R.id.ad_title)
        (nativeView.titleView as TextView).text = nativeAd!!.title
        nativeView.mediaView = nativeView.findViewById(R.id.ad_media)

        val mediaContent = nativeAd.mediaContent
        if (mediaContent != null) {
            nativeView.mediaView?.setMediaContent(mediaContent)
        }

        (nativeView.titleView as TextView).setText(nativeAd.getTitle())
        nativeView.mediaView.setMediaContent(nativeAd.getMediaContent())

        val flag =
            nativeView.findViewById<TextView>(R.id.ad_flag)
        flag.visibility = View.VISIBLE

        // Obtain and check the ad source in an ad.
        nativeView.adSourceView = nativeView.findViewById(R.id.ad_source)
        nativeView.callToActionView = nativeView.findViewById(R.id.ad_call_to_action)

        if (nativeAd.getAdSource() != null) {
            (nativeView.adSourceView as TextView).text = nativeAd.getAdSource()
        }
        nativeView.adSourceView.visibility =
            if (nativeAd.getAdSource() != null) View.VISIBLE else View.INVISIBLE

        if (nativeAd.getCallToAction() != null) {
            (nativeView.callToActionView as Button).text = nativeAd.getCallToAction()
        }
        nativeView.callToActionView.visibility =
            if (nativeAd.getCallToAction() != null) View.VISIBLE else View.INVISIBLE

        // Attaching the ad last lets it see the child views that were registered above.
        nativeView.setNativeAd(nativeAd)
    }

    /**
     * Starts loading with default request parameters. isLoaded becomes true only once the load
     * completes.
     */
    private fun loadInterstitialAd() {
        val adParam: AdParam = AdParam.Builder().build()

        interstitialAd!!.loadAd(adParam)

    }
    /**
     * Opens DetailActivity for the given position, passing the page URL built from a string
     * resource, the item id and the stored language, along with the id, language and HTML-cleaned
     * recipe name as extras.
     */
    public fun itemclick(position: Int){
        var pageTitle = HtmlContentCleaner().htmlcontentclearer(list.get(position).recipename.toString())
        var url = "https://recipes.example/"+activity.getString(R.string.hbrecipes2)+
                "/commoncodes/searchdetails4.php?id=" + list.get(position).id + "&lang=" + lang
        val intent = Intent(activity, DetailActivity::class.java)
        intent.putExtra("url", url)
        intent.putExtra("id", list.get(position).id)
        intent.putExtra("lang", lang)
        intent.putExtra("pageTitle", pageTitle)
        activity.startActivity(intent)

    }

}
