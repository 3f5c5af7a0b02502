/*
 * Feeds a RecyclerView of home-screen categories: entries whose titleid is "-" become native ad
 * cards, and all others become image-and-title cards. Construction reads language, region and
 * flags from the "pref" preferences and starts loading one interstitial ad, which the adapter
 * reuses. Tapping a category may show that interstitial, throttled by a timestamp kept in the same
 * preferences. Every tap then reaches itemclick, which builds a category URL and opens
 * GridActivity; when the ad is shown, that call waits for the ad listener. Each ad row requests a
 * fresh native ad whenever it is bound and fills its view once the ad arrives.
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
import com.huawei.hms.ads.nativead.MediaView
import com.huawei.hms.ads.nativead.NativeAd
import com.huawei.hms.ads.nativead.NativeAdLoader
import com.huawei.hms.ads.nativead.NativeView

import java.util.ArrayList
import java.util.Calendar
import java.util.Locale
import kotlin.math.abs

class RecyclerHomeAdapter(
    val activity: Activity,
    val context: Context,
    val list :ArrayList<ItemHomeData>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * These values are read once in init, so later preference changes are not seen by an adapter
     * that already exists.
     */
    var prefs:SharedPreferences
    var lang:String?
    var region:String?
    val termsaccept:Int
    val premiumuser:Int
    var interstitialAd: InterstitialAd? = null


    /**
     * The InterstitialAd must be created and given its ad unit id before loadInterstitialAd runs,
     * because that method dereferences it with !!.
     */
    init {
        prefs = activity.getSharedPreferences("pref", Context.MODE_PRIVATE)
        lang = prefs.getString("lang", "")
        region = prefs.getString("region", "")
        termsaccept = prefs.getInt("termsaccept",0)
        premiumuser = prefs.getInt("premiumuser",0)

        interstitialAd = InterstitialAd(activity)
        interstitialAd!!.adId = activity.getString(R.string.huawei_full_ad_unit_id)
        loadInterstitialAd()
    }

    companion object {
        const val VIEW_TYPE_ITEM = 0
        const val VIEW_TYPE_AD = 1
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == VIEW_TYPE_ITEM){
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_home, parent, false)
            ItemHomeHolder(view)
        }else{
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_grid_ad_h, parent, false)
            ItemHomeAdHolder(view)
        }
    }

    override fun getItemCount(): Int {
        return list.size
    }

    // Items whose titleid is "-" are placeholders for native ads
    override fun getItemViewType(position: Int): Int {
        // A null titleid compares unequal to "-", so such an entry is treated as a normal item.
        return if(list[position].titleid.equals("-")){
            VIEW_TYPE_AD}
            else{VIEW_TYPE_ITEM}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Dispatching on the same view type that chose the holder in onCreateViewHolder keeps the
        // casts below consistent with the holder's real class.
        when(getItemViewType(position)){
            VIEW_TYPE_ITEM->{
                holder as ItemHomeHolder
                // A null title would reach the cleaner as the text "null", because toString is
                // called on a nullable value.
                val text = HtmlContentCleaner().htmlcontentclearer(list[position].title.toString())
                holder.homeitemtextview.text = text
                Glide.with(activity).load(list[position].imgurl).centerCrop().into(holder.homeitemimage)
                holder.homeitemcard.setOnClickListener {
                    if (interstitialAd != null && interstitialAd!!.isLoaded) {
                        // Show the interstitial at most once every 50 seconds
                        val lasttime = prefs.getLong("adintervaltracker", 0)
                        val currenttime = Calendar.getInstance().timeInMillis
                        // abs keeps the check working even if the stored time is later than now.
                        // Example: last 100000 and now 140000 give 40000, so no ad is shown; at
                        // 150001 the ad is shown. The default of 0 lets the first tap show an ad.
                        val timeDifference = abs(lasttime-currenttime)
                        if (timeDifference>50000L) {
                            val editor = prefs.edit()
                            editor.putLong("adintervaltracker", currenttime)
                            // commit writes synchronously, so the new timestamp is stored before
                            // the ad appears.
                            editor.commit()

                            interstitialAd?.show(activity)
                            // The listener is replaced on each tap that shows the ad, so it always
                            // opens the position that was tapped.
                            interstitialAd?.adListener = object : AdListener() {
                                override fun onAdFailed(errorCode: Int) {
                                    itemclick(position)
                                }

                                override fun onAdClosed() {
                                    // A shown ad is used up; the next one is requested for the next interval.
                                    loadInterstitialAd()
                                    itemclick(position)
                                }
                            }
                        } else {
                            itemclick(position)
                        }
                    }else{
                        itemclick(position)
                    }
                }

            }
            VIEW_TYPE_AD->{
                holder as ItemHomeAdHolder
                // A new loader runs on every bind, so scrolling an ad row off screen and back
                // requests another ad.
                val adLoader = NativeAdLoader.Builder(activity, activity.getString(R.string.huawei_native_ad_unit_id))
                    .setNativeAdLoadedListener{ nativeAd ->
                        this.initNativeAdView(nativeAd,holder.native_video_view)
                    }
                    .setAdListener(object : AdListener() {
                        // On failure the ad card keeps its inflated layout with no ad content.
                        override fun onAdFailed(errorCode: Int) {

                        }
                    })
                    .build()
                adLoader.loadAd(AdParam.Builder().build())
            }
        }
    }

    class ItemHomeHolder(itemView: View):RecyclerView.ViewHolder(itemView){
        val homeitemcard : CardView = itemView.findViewById(R.id.homeitemcard)
        val homeitemimage : ImageView = itemView.findViewById(R.id.homeitemimage)
        val homeitemtextview : TextView = itemView.findViewById(R.id.homeitemtextview)
    }

    class ItemHomeAdHolder(itemView: View):RecyclerView.ViewHolder(itemView){
        val native_video_view : NativeView = itemView.findViewById(R.id.native_video_view)
    }


    /**
     * Called from the native loader callback. The !! below means a null ad throws instead of
     * leaving the view empty.
     */
    private fun initNativeAdView(
        nativeAd: NativeAd?,
        nativeView: NativeView
    ) {
        nativeView.titleView = nativeView.findViewById(R.id.ad_title)
        (nativeView.titleView as TextView).text = nativeAd!!.title
        nativeView.mediaView = nativeView.findViewById<MediaView>(R.id.ad_media)
        val mediaContent = nativeAd.mediaContent
        if (mediaContent != null) {
            nativeView.mediaView?.setMediaContent(mediaContent)
        }
        (nativeView.titleView as TextView).text = nativeAd.title
        nativeView.mediaView.setMediaContent(nativeAd.mediaContent)
        nativeView.findViewById<TextView>(R.id.ad_flag).visibility = View.VISIBLE
        nativeView.adSourceView = nativeView.findViewById(R.id.ad_source)
        nativeView.callToActionView = nativeView.findViewById(R.id.ad_call_to_action)

        if (nativeAd.adSource != null) {
            (nativeView.adSourceView as TextView).text = nativeAd.adSource
        }
        // INVISIBLE keeps the view's layout space, so the card's shape does not change when the ad
        // has no source.
        nativeView.adSourceView.visibility = if (nativeAd.adSource == null) View.INVISIBLE else View.VISIBLE

        if (nativeAd.callToAction != null) {
            (nativeView.callToActionView as Button).text = nativeAd.callToAction
        }
        nativeView.callToActionView.visibility = if (nativeAd.callToAction == null) View.INVISIBLE else View.VISIBLE

        // The ad is attached last, after the title, media, source and call-to-action views have
        // been registered on the NativeView.
        nativeView.nativeAd = nativeAd
    }

    private fun loadInterstitialAd() {
        val adParam = AdParam.Builder().build()
        // Each loaded ad can be shown once, so this is also called again from onAdClosed.
        interstitialAd!!.loadAd(adParam)
    }

    fun itemclick(position:Int){
        var catname = list[position].titleid
        var regionval: String = region.toString()
        var langval: String = lang.toString()
        // Spaces become %20 and hyphens become %27; for example, "South-East Asia" becomes
        // "South%27East%20Asia". A null titleid stays null.
        var regionname = catname?.replace(" ","%20")
        regionname = regionname?.replace("-","%27")

        // String concatenation turns a null regionname into the text "null" in the query.
        var resulturl: String = "https://recipe-server.example/"+activity.getString(R.string.hbrecipes2)+"/"+activity.getString(R.string.gridfile)+"?category="+regionname+"&lang="+langval+"&region="+regionval


        val intent = Intent(activity, GridActivity::class.java)
        intent.putExtra("url", resulturl)
        // Only the first character is upper-cased, using the root locale so the result does not
        // depend on the device language.
        val pageTitle = list[position].title?.replaceFirstChar { it.uppercase(Locale.ROOT) }
        intent.putExtra("pageTitle", pageTitle)
        intent.putExtra("sortable","yes")
        activity.startActivity(intent)
    }
}
