/*
 * Lists recommended recipes with a title, duration and thumbnail, hiding rows whose id appears in
 * a blocked list from shared preferences. The language and the blocked list are read once when the
 * adapter is constructed, so each bind checks against that snapshot. Tapping a visible row opens
 * DetailActivity with a search-detail URL built from the recipe id and the stored language, and
 * the same values are passed as extras.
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
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

import java.util.ArrayList

class RecyclerRecipeRecommendAdapter(
    val activity: Activity,
    val context: Context,
    val list: ArrayList<ItemHomePersonal>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    val prefs: SharedPreferences = activity.getSharedPreferences("pref", Context.MODE_PRIVATE)
    /**
     * An absent key yields an empty string, which then goes into the URL as an empty lang
     * parameter.
     */
    val lang = prefs.getString("lang", "")
    /**
     * Expected to hold comma-wrapped ids; an empty value hides nothing.
     */
    var blockedListRecipe = prefs.getString("blockedListRecipe", "")

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ItemRecipeRecommendHolder(LayoutInflater.from(parent.context)
            .inflate(R.layout.item_recipe_recommend, parent, false))
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val itemholder = holder as ItemRecipeRecommendHolder

        // Wrapping the id in commas prevents partial matches: with ",5,12," id 12 is hidden but id
        // 1 or 123 is not.
        if (blockedListRecipe!!.contains("," + list[position].pid + ",")){
            // If the data is in my blockedListRecipe then disable / make it invisible
            itemholder.reciperecommendLinearlayout.visibility = View.GONE
        } else {
            // Resetting to VISIBLE is needed because holders are recycled; without it, a view
            // hidden for a blocked row would stay hidden when reused for an allowed one.
            itemholder.reciperecommendLinearlayout.visibility = View.VISIBLE
        }

        val htmlcontentclearer = HtmlContentCleaner()
        val title = htmlcontentclearer.htmlcontentclearer(list[position].ptitle.toString())
        // Only the duration is trimmed before cleaning; the title is cleaned as it stands.
        val duration = htmlcontentclearer.htmlcontentclearer(list[position].pduration.toString().trim())

        itemholder.recipetitle.text = title
        itemholder.recipeduration.text = duration

        Glide.with(activity).load(list[position].pimgurl).centerCrop().into(itemholder.thumbnailImageview)

        // Uses the bind-time position and the lang captured at construction; pageTitle is passed
        // empty, while the my-recipes adapter passes the cleaned name.
        itemholder.reciperecommendLinearlayout.setOnClickListener {
            val url = "https://recipe-host.example/" + context.getString(R.string.hbrecipes2) + "/commoncodes/searchdetails4.php?id=" + list[position].pid + "&lang=" + lang
            val intent = Intent(activity, DetailActivity::class.java)
            intent.putExtra("url", url)
            intent.putExtra("id", list[position].pid)
            intent.putExtra("lang", lang)
            intent.putExtra("pageTitle", "")
            // Started from context rather than activity, and unlike the my-recipes adapter the
            // current activity is not finished.
            context.startActivity(intent)
        }
    }

    /**
     * Caches the row's container, thumbnail and text views; the container is both what gets hidden
     * and what receives clicks.
     */
    class ItemRecipeRecommendHolder(view: View) : RecyclerView.ViewHolder(view) {
        val reciperecommendLinearlayout: LinearLayout = view.findViewById(R.id.reciperecommendLinearlayout)
        val thumbnailImageview: ImageView = view.findViewById(R.id.thumbnailImageview)
        val recipetitle: TextView = view.findViewById(R.id.recipetitle)
        val recipeduration: TextView = view.findViewById(R.id.recipeduration)
    }
}
