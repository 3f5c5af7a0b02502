/*
 * Shows the user's recipes as grid cards, each with a cleaned title and a center-cropped image
 * loaded by Glide. When the adapter is built, it reads shared preferences and starts loading one
 * interstitial ad, which the card click handler later checks. A tap shows that ad only when it is
 * loaded and the last shown ad is more than 50 seconds old. Otherwise the tap goes straight to
 * itemclick, which finishes the hosting activity and opens the recipe detail screen. The time of
 * the last shown ad is kept in the "pref" preferences under "adintervaltracker", so the interval
 * holds across adapter instances.
 */
package com.welsabex.worldcusinerecipes

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.huawei.hms.ads.AdListener
import com.huawei.hms.ads.AdParam
import com.huawei.hms.ads.InterstitialAd

import java.util.ArrayList
import java.util.Calendar
import kotlin.math.abs

class RecyclerMyRecipesGridAdapter(
    val activity: Activity,
    val context: Context,
    val list: ArrayList<ItemMyRecipesGridData>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * The same "pref" file also holds the ad interval timestamp that the click handler reads and
     * writes.
     */
    var prefs: SharedPreferences = activity.getSharedPreferences("pref", Context.MODE_PRIVATE)
    val termsaccept = prefs.getInt("termsaccept", 0)
    val premiumuser = prefs.getInt("premiumuser", 0)

    // interstitial ad
    var interstitialAd: InterstitialAd? = null

    /**
     * The ad is created and its load requested once, when the adapter is constructed; clicks only
     * read its loaded state.
     */
    init {
        interstitialAd = InterstitialAd(activity)
        interstitialAd!!.adId = activity.getString(R.string.huawei_full_ad_unit_id)
        loadInterstitialAd()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ItemMyRecipesGridHolder(LayoutInflater.from(parent.context)
            .inflate(R.layout.item_myrecipe_grid, parent, false))
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val itemholder = holder as ItemMyRecipesGridHolder

        val recipeNameHtmlCleaned = HtmlContentCleaner().htmlcontentclearer(list[position].recipename.toString())
        itemholder.recipename.text = recipeNameHtmlCleaned

        Glide.with(activity).load(list[position].imgurl).centerCrop().into(itemholder.image)

        // The listener captures the bind-time position, which itemclick uses to index list.
        itemholder.griditemcard.setOnClickListener {
            // Show the interstitial ad at most once every 50 seconds, then open the item
            if (interstitialAd != null) {
                if (interstitialAd!!.isLoaded) {
                    // The default 0 makes the first check pass, because the difference is then the
                    // whole current epoch time, far above 50000 ms.
                    val previousAdTime = prefs.getLong("adintervaltracker", 0L)
                    val currentAdTime = Calendar.getInstance().timeInMillis
                    // For example, a stored 1,000,000 and a current 1,030,000 give 30,000, which
                    // is not above 50,000, so the item opens at once; abs also counts a stored
                    // time later than now as a gap.
                    if (abs(previousAdTime - currentAdTime) > 50000L) {
                        // The timestamp is saved with commit before show is called, so a second
                        // tap within 50 seconds goes straight to the item.
                        prefs.edit().putLong("adintervaltracker", currentAdTime).commit()
                        interstitialAd?.show(activity)
                        // Both a failed ad and a closed ad lead to the same itemclick, so the user
                        // reaches the recipe whether or not the ad runs.
                        interstitialAd?.adListener = (object : AdListener() {
                            override fun onAdFailed(errorCode: Int) {
                                itemclick(position)
                            }


                            override fun onAdClosed() {
                                itemclick(position)
                            }
                        })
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

    /**
     * Builds the detail URL from the host, the hbrecipes2 string resource and the item id, then
     * finishes this activity and starts MyRecipeDetailActivity with the URL, id and cleaned title
     * as extras.
     */
    fun itemclick(position: Int){
        val recipeNameHtmlCleaned = HtmlContentCleaner().htmlcontentclearer(list[position].recipename.toString())
        val url = "https://recipe-host.example/" + context.getString(R.string.hbrecipes2) + "/commoncodes/myrecipedetail2.php?id=" + list[position].id
        activity.finish()
        val intent = Intent(activity, MyRecipeDetailActivity::class.java)
        intent.putExtra("url", url)
        intent.putExtra("id", list[position].id)
        intent.putExtra("pageTitle", recipeNameHtmlCleaned)
        activity.startActivity(intent)
    }

    // interstitial ad
    private fun loadInterstitialAd() {
        interstitialAd!!.loadAd(AdParam.Builder().build())
    }

    /**
     * Looks up the card, image and title views once for each inflated item_myrecipe_grid layout,
     * so binding reuses them.
     */
    class ItemMyRecipesGridHolder(view: View) : RecyclerView.ViewHolder(view) {
        val griditemcard: CardView = view.findViewById(R.id.griditemcard)
        val image: ImageView = view.findViewById(R.id.image)
        val recipename: TextView = view.findViewById(R.id.recipename)
    }
}
