/*
 * Tests the shopping list, the kitchen store and the bottom navigation bar. Shopping list entries
 * are added through the floating button's dialog and read back as card text. openStore waits for
 * the store adapter to fill, and tapItem locates an item by name, scrolls to it and taps it.
 * Chosen items, up to five and without duplicates, drive a recipe search whose intent then opens a
 * grid. The navigation test launches every screen pair and checks which screen each card starts.
 */
package com.welsabex.worldcusinerecipes

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.welsabex.stubserver.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The shopping list and kitchen store screens and the bottom navigation. */
class ShoppingStoreTest : AppTest() {

    /**
     * The floating button opens an AlertDialog with one text field; the positive button submits
     * it, and idle runs the updates it posts.
     */
    fun addIngredient(screen: ShoppinglistActivity, text: String) {
        screen.shoppinglistButtonFloat.performClick()
        val dialog = dialog() as AlertDialog
        dialog.findViewById<EditText>(R.id.ingredient).setText(text)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    @Test
    fun shoppingListShowsOneCardPerListAndAddsToThePersonalOne() {
        val empty = launch(ShoppinglistActivity::class.java)
        assertEquals(View.VISIBLE, empty.tv1.visibility)
        // Submitting empty text must store nothing.
        addIngredient(empty, "")
        assertEquals(0, DatabaseHandler(app).getIngredientTitles().size)

        val db = DatabaseHandler(app)
        // These rows go in under a recipe id and title, so they form a recipe card. Text typed
        // into the dialog goes to the personal list instead.
        db.addIngredient("1010", "Butter Chicken", "500 g chicken")
        db.addIngredient("1010", "Butter Chicken", "2 onions")
        val screen = launch(ShoppinglistActivity::class.java)
        addIngredient(screen, "Milk")
        addIngredient(screen, "Eggs")

        assertEquals(View.GONE, screen.tv1.visibility)
        val shown = texts(screen.shoppinglist.bindAll())
        // Each card is expected to show its title followed by its items as bullets joined by
        // newlines. The recipe card comes first and the personal list last.
        assertEquals(listOf("Butter Chicken", "• 500 g chicken\n• 2 onions", string(R.string.personal_shopping_list), "• Milk\n• Eggs"), shown)
    }

    fun openStore(): RecipeStoreActivity {
        val store = launch(RecipeStoreActivity::class.java)
        // The adapter can still be null before data arrives, so a missing adapter counts as zero
        // items.
        waitFor("the store items") { (store.list.adapter?.itemCount ?: 0) > 0 }
        return store
    }

    fun tapItem(store: RecipeStoreActivity, ing: String) {
        // The item must exist in the loaded list; otherwise no view holder is found and the !!
        // fails the test.
        val position = store.itemKitchenStoreDataList.indexOfFirst { it.ing == ing }
        store.list.scrollToPosition(position)
        store.list.bindAll().findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    }

    @Test
    fun storeShowsFiveHeadedSectionsAndFindsRecipesWithEveryChosenItem() {
        val store = openStore()
        val shown = texts(store.list.bindAll())
        assertTrue(shown.containsAll(listOf("Vegetables", "Fruits", "Meat and fish", "Other", "Your choices")))
        val layout = store.list.layoutManager as GridLayoutManager
        // Heading rows are the entries whose ing is "title"; each must span every column of the
        // grid.
        val headings = store.itemKitchenStoreDataList.indices.filter { store.itemKitchenStoreDataList[it].ing == "title" }
        assertEquals(5, headings.size)
        headings.forEach { assertEquals(layout.spanCount, layout.spanSizeLookup.getSpanSize(it)) }

        tapItem(store, "tomato")
        tapItem(store, "onion")
        assertEquals(View.VISIBLE, store.bottomReyclerviewholder.visibility)
        assertEquals(listOf("tomato", "onion"), store.choosenitemKitchenStoreDataList.map { it.ing })

        store.find_recipe.performClick()
        val search = nextStarted()!!
        // The search intent must carry the chosen names in tap order, each followed by a vertical
        // bar, together with language and region.
        assertTrue(search.getStringExtra("url")!!.contains("/fridgeprocess2.php?obj=tomato|onion|&lang=en&region=US"))
        // The intent was already taken from the queue by nextStarted, so the grid is built from it
        // directly rather than through follow.
        val grid = Robolectric.buildActivity(GridActivity::class.java, search).setup().get()
        waitFor("the found recipes") { grid.recipeList.isNotEmpty() }
        assertEquals(listOf("1002", "1003", "1007", "1010", "1011", "1013", "1014", "1015"), grid.recipeList.map { it.id })
    }

    @Test
    fun duplicatesAndASixthItemAreRefusedAndChosenItemsRemoveOnTap() {
        val store = openStore()
        // With five items chosen, even a duplicate is refused with the "cannot add more" toast, so
        // the limit is checked before duplicates.
        listOf("tomato", "onion", "garlic", "rice", "chicken").forEach { tapItem(store, it) }
        tapItem(store, "tomato")
        assertEquals(string(R.string.cannot_add_more), toast())
        // Removing the fifth item frees a slot, after which tomato is refused only because it is
        // already chosen.
        store.itemremoveClicklistener(4)
        tapItem(store, "tomato")
        assertEquals(string(R.string.already_added), toast())
        assertEquals(listOf("tomato", "onion", "garlic", "rice"), store.choosenitemKitchenStoreDataList.map { it.ing })

        // Tapping the first chosen item four times empties the bottom list, and the bottom list's
        // holder must then be hidden.
        repeat(4) { store.bottomlist.bindAll().findViewHolderForAdapterPosition(0)!!.itemView.performClick() }
        assertTrue(store.choosenitemKitchenStoreDataList.isEmpty())
        assertEquals(View.GONE, store.bottomReyclerviewholder.visibility)
    }

    @Test
    fun storeServesItsCachedCopyOfflineAndOffersRetryWithoutOne() {
        StubServer.setOffline(true)
        launch(RecipeStoreActivity::class.java)
        waitFor("the retry dialog") { dialog() != null }
        assertEquals(string(R.string.connection_error), shadowOf(dialog() as AlertDialog).message)

        StubServer.setOffline(false)
        openStore()
        StubServer.setOffline(true)
        val offline = launch(RecipeStoreActivity::class.java)
        // After one successful load, an offline launch must show the cached headings during setup,
        // with no waiting.
        assertEquals(5, offline.itemKitchenStoreDataList.count { it.ing == "title" })
    }

    @Test
    fun bottomNavigationOpensTheNamedScreens() {
        val screens = listOf(HomeActivity::class.java, VideosActivity::class.java, FavoritesActivity::class.java,
            ShoppinglistActivity::class.java, RecipeStoreActivity::class.java)
        val cards = listOf(R.id.navcard1, R.id.navcard2, R.id.navcard3, R.id.navcard4, R.id.navcard5)
        // Every screen is tried with every card except its own. The bookmarked videos screen has
        // no card of its own, so all five are tried from it.
        for (from in screens + VideosBookmarkedActivity::class.java) {
            for (i in cards.indices) {
                if (screens[i] == from) continue
                val screen: Activity = launch(from)
                screen.findViewById<View>(cards[i]).performClick()
                val started = nextStarted()!!
                assertEquals("${from.simpleName} card ${i + 1}", screens[i].name, started.component!!.className)
                if (i == 0) {
                    // The home card must bring an existing home to the front and finish the screen
                    // it was tapped from.
                    assertTrue(started.flags and Intent.FLAG_ACTIVITY_REORDER_TO_FRONT != 0)
                    assertTrue(screen.isFinishing)
                }
            }
        }
    }
}
