/*
 * Lists the chosen store items using the same item_kitchen_store card and ItemKitchenStoreHolder
 * as the main store grid, with no heading rows. A tap hands the row's current position to
 * RecipeStoreActivity.itemremoveClicklistener.
 */
package com.welsabex.worldcusinerecipes

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide

/**
 * The chosen kitchen store items in the bottom bar; a tap removes one.
 */
class RecyclerKitchenStoreChoosenAdapter(
    val activity: Activity,
    val context: Context,
    val list: ArrayList<ItemKitchenStoreData>
) : RecyclerView.Adapter<RecyclerKitchenStoreAdapter.ItemKitchenStoreHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerKitchenStoreAdapter.ItemKitchenStoreHolder {
        return RecyclerKitchenStoreAdapter.ItemKitchenStoreHolder(LayoutInflater.from(parent.context)
            .inflate(R.layout.item_kitchen_store, parent, false))
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: RecyclerKitchenStoreAdapter.ItemKitchenStoreHolder, position: Int) {
        holder.name.text = HtmlContentCleaner().htmlcontentclearer(list[position].langing.toString())
        Glide.with(activity).load(list[position].imgurl).centerCrop().into(holder.image)
        // As in the store grid, the position is read when the row is tapped, and the host activity
        // must be RecipeStoreActivity or the cast throws.
        holder.storeitem.setOnClickListener {
            (activity as RecipeStoreActivity).itemremoveClicklistener(holder.adapterPosition)
        }
    }
}
