/*
 * Exercises the category grid, recipe detail, favourites and shopping list storage against the
 * stub server. openGrid launches the Italian grid with optional extras, and openDetail launches a
 * recipe by id; each waits until data has arrived. Grid checks cover ad slot markers, paging on
 * scroll, sorting and blocked recipes. Detail checks cover the title taken from the data, the
 * favourite toggle as seen from FavoritesActivity, and adding ingredients to DatabaseHandler only
 * once. A recipe id the server does not know must end in the retry dialog.
 */
package com.welsabex.worldcusinerecipes

import android.app.AlertDialog
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.welsabex.stubserver.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Category grids, recipe detail and favourites. */
class RecipesTest : AppTest() {
    val italian = "https://recipe-server.example/hbrecipes/categorygrid.php?category=italian&lang=en&region=US"
    /**
     * The url ends in an open id parameter, so openDetail appends the recipe id.
     */
    val detailUrl = "https://recipes.example/hbrecipes/commoncodes/searchdetails4.php?lang=en&id="

    fun openGrid(vararg extras: Pair<String, String>): GridActivity {
        // The caller's extras are put after the defaults, so an extra with the same key replaces
        // the default value.
        val grid = launch(GridActivity::class.java, "url" to italian, "pageTitle" to "Italian Kitchen", *extras)
        waitFor("the first page") { grid.recipeList.isNotEmpty() }
        return grid
    }

    fun openDetail(id: String, pageTitle: String = ""): DetailActivity {
        val detail = launch(DetailActivity::class.java, "url" to detailUrl + id, "id" to id, "lang" to "en", "pageTitle" to pageTitle)
        waitFor("the recipe") { detail.recipe != null }
        return detail
    }

    @Test
    fun gridShowsACategoryWithAdSlotsAndATapOpensTheRecipe() {
        val grid = openGrid()
        assertEquals("Italian Kitchen", grid.findViewById<Toolbar>(R.id.toolbar).title)
        // recipeList holds only the eight recipes, while itemGridDataList also holds a "-" ad
        // marker at index 4.
        assertEquals(8, grid.recipeList.size)
        assertEquals("-", grid.itemGridDataList[4].id)

        // Stamping the tracker keeps an interstitial from being due, so the row click starts the
        // detail at once.
        prefs.edit().putLong("adintervaltracker", System.currentTimeMillis()).commit()
        val list = grid.findViewById<RecyclerView>(R.id.gridlist).bindAll()
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val detail = nextStarted()!!
        assertEquals(DetailActivity::class.java.name, detail.component!!.className)
        assertEquals("1001", detail.getStringExtra("id"))
        assertEquals("Margherita Pizza", detail.getStringExtra("pageTitle"))
    }

    @Test
    fun scrollingLoadsTheNextPageUnlessPagingIsOff() {
        val unpaged = openGrid("paging" to "no")
        // With paging off, scrolling to the end must send no page request. The sleep and idle
        // leave time for one to appear if it were sent.
        unpaged.findViewById<RecyclerView>(R.id.gridlist).scrollBy(0, 5000)
        Thread.sleep(300)
        idle()
        assertFalse(StubServer.requests().any { it.contains("&page=") })

        val grid = openGrid()
        grid.findViewById<RecyclerView>(R.id.gridlist).scrollBy(0, 5000)
        // Scrolling the paged grid must request page 1 with the same parameters and add one
        // recipe. Across both pages, markers are then expected at list indices 4 and 8.
        waitFor("page 1") { grid.recipeList.size == 9 }
        assertTrue(StubServer.requests().contains("/hbrecipes/categorygrid.php?category=italian&lang=en&region=US&page=1"))
        assertEquals(listOf(4, 8), grid.itemGridDataList.indices.filter { grid.itemGridDataList[it].id == "-" })
    }

    @Test
    fun sortableGridSortsTheLoadedRecipes() {
        val grid = openGrid("sortable" to "yes")
        val menu = grid.findViewById<Toolbar>(R.id.toolbar).menu
        // Sorting by calories must put recipes in ascending order, and sorting by favourites in
        // descending order. The marker stays at index 4, so sorting moves recipes and leaves
        // marker positions alone.
        grid.onOptionsItemSelected(menu.findItem(R.id.sort_calories))
        val calories = grid.recipeList.map { it.calories!!.toInt() }
        assertEquals(calories.sorted(), calories)
        grid.onOptionsItemSelected(menu.findItem(R.id.sort_favourites))
        val favourites = grid.recipeList.map { it.favcount!!.toInt() }
        assertEquals(favourites.sortedDescending(), favourites)
        assertEquals("-", grid.itemGridDataList[4].id)

        // A grid opened without the sortable extra has no sort item in its menu.
        assertNull(openGrid().findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.sort_calories))
    }

    @Test
    fun blockedRecipesAreHiddenAndPremiumUsersGetNoAdSlots() {
        // The blocked list is comma-delimited. Recipe 1002, at position 1, must keep its row but
        // have its card set to gone, while premium status removes all ad markers.
        prefs.edit().putString("blockedListRecipe", ",1002,").putInt("premiumuser", 1).commit()
        val grid = openGrid()
        assertFalse(grid.itemGridDataList.any { it.id == "-" })
        val list = grid.findViewById<RecyclerView>(R.id.gridlist).bindAll()
        val card = { i: Int -> list.findViewHolderForAdapterPosition(i)!!.itemView.findViewById<View>(R.id.griditemcard) }
        assertEquals(View.GONE, card(1).visibility)
        assertEquals(View.VISIBLE, card(0).visibility)
    }

    @Test
    fun detailShowsTheRecipeNamedFromItsData() {
        // The pageTitle extra is empty, so the toolbar title must come from the loaded recipe.
        val detail = openDetail("1010")
        assertEquals("Butter Chicken", detail.findViewById<Toolbar>(R.id.toolbar).title)
        assertTrue(texts(detail).containsAll(listOf("Butter Chicken", "50 min")))
        assertTrue(detail.ingredients.size > 3)
        assertTrue(detail.stepsTextview.text.startsWith("1. "))
    }

    @Test
    fun favouriteToggleListsTheRecipeInFavouritesUntilToggledOff() {
        val favourites = launch(FavoritesActivity::class.java)
        // tv1 is the empty-state text, shown while no favourites are stored.
        assertEquals(View.VISIBLE, favourites.tv1.visibility)

        val detail = openDetail("1010", "Butter Chicken")
        detail.favoriteImageview.performClick()
        assertEquals(string(R.string.added_favourite), toast())
        assertEquals(R.drawable.faverg, shadowOf(detail.favoriteImageview.drawable).createdFromResId)
        openDetail("1004").favoriteImageview.performClick()

        val list = launch(FavoritesActivity::class.java)
        assertEquals(View.GONE, list.tv1.visibility)
        // Favourites must be listed in the order they were added, and tapping the first row opens
        // that recipe's detail.
        assertEquals(listOf("1010", "1004"), list.adapter.list.map { it.id })
        list.favoritelist.bindAll().findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        idle()
        assertEquals("1010", nextStarted()!!.getStringExtra("id"))

        // Tapping the first detail's heart again removes 1010 from the database and leaves 1004.
        detail.favoriteImageview.performClick()
        assertEquals(listOf("1004"), DatabaseHandler(app).allFavoriteRecipes.map { it.id })
    }

    @Test
    fun favouritesNativeAdShowsForNonPremiumUsersOnly() {
        val favourites = launch(FavoritesActivity::class.java)
        idle()
        assertEquals(View.VISIBLE, favourites.findViewById<FrameLayout>(R.id.ad_frame).visibility)

        prefs.edit().putInt("premiumuser", 1).commit()
        val premium = launch(FavoritesActivity::class.java)
        idle()
        assertEquals(View.GONE, premium.findViewById<FrameLayout>(R.id.ad_frame).visibility)
    }

    @Test
    fun addToShoppingListStoresTheIngredientsUnderTheRecipeOnce() {
        val detail = openDetail("1010")
        detail.addshoppinglistButton.performClick()
        assertEquals(string(R.string.added_shopping_list), toast())
        // Ingredients are stored under both the recipe id and its title. The second tap must be
        // refused with a toast and add no rows.
        val stored = DatabaseHandler(app).getIngredients("1010", "Butter Chicken")
        assertEquals(detail.ingredients, stored)
        detail.addshoppinglistButton.performClick()
        assertEquals(string(R.string.already_added), toast())
        assertEquals(stored.size, DatabaseHandler(app).getIngredients("1010", "Butter Chicken").size)
    }

    @Test
    fun unknownRecipeEndsInTheRetryDialog() {
        // Id 9999 is one the server does not know. The detail must show the connection error
        // dialog and keep recipe null.
        val detail = launch(DetailActivity::class.java, "url" to detailUrl + "9999", "id" to "9999", "pageTitle" to "")
        waitFor("the retry dialog") { dialog() != null }
        assertEquals(string(R.string.connection_error), shadowOf(dialog() as AlertDialog).message)
        assertNull(detail.recipe)
    }
}
