/*
 * Shows each shopping list title with its ingredients. The ingredients are fetched from
 * DatabaseHandler on every bind rather than held in the list items.
 */
package com.welsabex.worldcusinerecipes

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/**
 * One card per shopping list: its title and its ingredients, read from the database.
 */
class RecyclerShoppinglistAdapter(
    val activity: Activity,
    val context: Context,
    val list: ArrayList<ItemShoppinglistTitleData>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * One handler serves the adapter's whole lifetime; it is created from the context passed in
     * and shared by all binds.
     */
    val db = DatabaseHandler(context)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ItemShoppinglistHolder(LayoutInflater.from(parent.context)
            .inflate(R.layout.item_shoppinglist, parent, false))
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val itemholder = holder as ItemShoppinglistHolder
        itemholder.listtitle.text = HtmlContentCleaner().htmlcontentclearer(list[position].title.toString())
        // Ingredients are looked up by both id and title, then joined one per line with a bullet.
        // For example, ["Milk", "Eggs"] shows as "• Milk" above "• Eggs", and an empty result
        // leaves the text empty.
        val ingredients = db.getIngredients(list[position].id.toString(), list[position].title.toString())
        itemholder.listingredients.text = ingredients.joinToString("\n") { "• $it" }
    }

    class ItemShoppinglistHolder(view: View) : RecyclerView.ViewHolder(view) {
        val listtitle: TextView = view.findViewById(R.id.listtitle)
        val listingredients: TextView = view.findViewById(R.id.listingredients)
    }
}
