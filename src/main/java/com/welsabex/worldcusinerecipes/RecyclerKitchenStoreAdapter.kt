/*
 * Binds one flat list that mixes heading rows and item rows, told apart by ing == "title". A
 * heading row carries no text of its own, so the five section lengths passed in are what locate
 * each heading. Item rows show the cleaned langing text and an image loaded by Glide. A tap
 * reports the row's position to RecipeStoreActivity.
 */
package com.welsabex.worldcusinerecipes

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide

/**
 * The kitchen store grid: a heading row before each section (vegetables, fruits, non-veg, other,
 * preference, in the order RecipeStoreActivity.jsonProcess adds them) and the items, which are
 * added to the chosen bar when tapped.
 */
class RecyclerKitchenStoreAdapter(
    val activity: Activity,
    val context: Context,
    val list: ArrayList<ItemKitchenStoreData>,
    val veglen: Int,
    val fruitslen: Int,
    val non_veglen: Int,
    val otherlen: Int,
    val preferencelen: Int
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        const val VIEW_TYPE_ITEM = 0
        const val VIEW_TYPE_TITLE = 1
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == VIEW_TYPE_TITLE) {
            ItemTitleHolder(inflater.inflate(R.layout.item_kitchen_store_title, parent, false))
        } else {
            ItemKitchenStoreHolder(inflater.inflate(R.layout.item_kitchen_store, parent, false))
        }
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun getItemViewType(position: Int): Int {
        return if (list[position].ing == "title") VIEW_TYPE_TITLE else VIEW_TYPE_ITEM
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ItemTitleHolder) {
            // Each heading sits after the items of the sections before it.
            holder.heading.text = context.getString(
                when {
                    // Each bound is the index of the next heading, because the k-th heading sits
                    // after k earlier headings and the items of the earlier sections. With veglen
                    // 3 and fruitslen 2, headings fall at 0, 4 and 7. Position 4 fails 4 < 4 but
                    // passes 4 < 7, so it reads fruits. Any heading at or past the last bound
                    // reads preference.
                    position < 1 + veglen -> R.string.vegetables
                    position < 2 + veglen + fruitslen -> R.string.fruits
                    position < 3 + veglen + fruitslen + non_veglen -> R.string.non_veg
                    position < 4 + veglen + fruitslen + non_veglen + otherlen -> R.string.other
                    else -> R.string.preference
                }
            )
        } else {
            // Any non-title row is an item row, because getItemViewType only yields these two
            // types.
            holder as ItemKitchenStoreHolder
            holder.name.text = HtmlContentCleaner().htmlcontentclearer(list[position].langing.toString())
            Glide.with(activity).load(list[position].imgurl).centerCrop().into(holder.image)
            // adapterPosition is read when the row is tapped, not captured at bind time, so the
            // position stays right after rows move. The cast requires the adapter to be hosted by
            // RecipeStoreActivity and throws ClassCastException otherwise.
            holder.storeitem.setOnClickListener {
                (activity as RecipeStoreActivity).itemaddClicklistener(holder.adapterPosition)
            }
        }
    }

    class ItemTitleHolder(view: View) : RecyclerView.ViewHolder(view) {
        val heading: TextView = view.findViewById(R.id.heading)
    }

    class ItemKitchenStoreHolder(view: View) : RecyclerView.ViewHolder(view) {
        val storeitem: LinearLayout = view.findViewById(R.id.storeitem)
        val image: ImageView = view.findViewById(R.id.image)
        val name: TextView = view.findViewById(R.id.name)
    }
}
