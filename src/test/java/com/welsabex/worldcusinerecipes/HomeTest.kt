/*
 * Checks the home screen against the stub server's category feed. It covers the category list and
 * its ad slot markers, reuse of the cached response kept by DatabaseHandler, the retry dialog when
 * nothing is cached, banner cards and interstitial timing, recommendations, and the story rings
 * with their dialog. openHome waits until the categories are filled and the second story ring is
 * shown, so each test starts from a loaded screen. Navigation is checked by reading the intent the
 * screen started, not by running the target screen, except where follow is used.
 */
package com.welsabex.worldcusinerecipes

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.welsabex.stubserver.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Home, its banner cards, recommendations and stories. */
class HomeTest : AppTest() {
    /**
     * This is the key under which the home response is cached. It embeds the device id, language
     * and region set in AppTest.startServer, so changing any of those changes the key.
     */
    val homeUrl = "https://recipes-api.example/hbrecipes/commoncodes/newcategories5.php?userid=testdevice" +
            "&appname=WorldCuisine&lang=en&region=US&catname=world&appvideos=recipevideos"

    fun openHome(): HomeActivity {
        val home = launch(HomeActivity::class.java)
        // Categories alone are not enough, because tests click the story rings; the wait also
        // requires story2 to be on screen.
        waitFor("categories") { home.itemHomeDataList.isNotEmpty() && home.findViewById<View>(R.id.story2).isShown }
        return home
    }

    @Test
    fun categoryTapOpensItsGrid() {
        val home = openHome()
        val categories = home.findViewById<RecyclerView>(R.id.recyclerhome).bindAll()
        // Position 1 is the second category, which the feed makes the Indian one. The click is on
        // its inner card, not on the row itself.
        categories.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.homeitemcard).performClick()
        idle()
        val grid = nextStarted()!!
        assertEquals(GridActivity::class.java.name, grid.component!!.className)
        assertEquals("https://recipe-server.example/hbrecipes/categorygrid.php?category=indian&lang=en&region=US", grid.getStringExtra("url"))
        assertEquals("Indian Curries", grid.getStringExtra("pageTitle"))
        // The grid receives "sortable" as "yes"; RecipesTest shows that this extra is what puts
        // the sort items in the grid's menu.
        assertEquals("yes", grid.getStringExtra("sortable"))
    }

    @Test
    fun adSlotsFollowEveryFourthCategoryForNonPremiumUsersOnly() {
        val ids = openHome().itemHomeDataList.map { it.titleid }
        // Six categories plus one "-" marker give seven entries, and the marker sits at index 4,
        // right after the fourth category.
        assertEquals(listOf("italian", "indian", "mexican", "japanese", "-", "thai", "french"), ids)

        // The second openHome launches a new screen, which reads the premium flag during setup and
        // therefore adds no marker.
        prefs.edit().putInt("premiumuser", 1).commit()
        assertFalse(openHome().itemHomeDataList.any { it.titleid == "-" })
    }

    @Test
    fun nextStartShowsTheCachedCopyWithoutTheNetwork() {
        openHome()
        // Going offline for the second launch proves the list comes from the cache. Its size is
        // checked straight after launch with no waitFor, so the list must be filled during setup.
        // The sleep and idle then give the failing fetch time to post a dialog, which must not
        // appear.
        StubServer.setOffline(true)
        val home = launch(HomeActivity::class.java)
        assertEquals(7, home.itemHomeDataList.size)
        Thread.sleep(300)
        idle()
        assertNull(dialog())
    }

    @Test
    fun cachedStartRequestsTheStoriesOnce() {
        openHome()
        // Clearing the log leaves only the second start's requests. Even with a cached copy shown
        // first, the story feed must be requested exactly once and the story list must hold no
        // duplicates.
        StubServer.clearRequests()
        val home = openHome()
        Thread.sleep(300)
        idle()
        assertEquals(1, StubServer.requests().count { it.contains("storyviewdata.php") })
        assertEquals(home.itemHomeKitchenStoriesList.distinct(), home.itemHomeKitchenStoriesList)
    }

    @Test
    fun aDifferentServerCopyIsStoredAndAnnounced() {
        // Seeds the cache under homeUrl with empty arrays, so the server's copy differs. The
        // screen is expected to announce new content with a toast and to overwrite the stored
        // copy.
        DatabaseHandler(app).addOfflinestore(homeUrl, "{\"data\":[],\"banner\":[],\"personaldata\":[]}")
        launch(HomeActivity::class.java)
        waitFor("the new content toast") { toast() == string(R.string.new_content) }
        assertTrue(DatabaseHandler(app).getResponseOfflinestore(homeUrl).contains("Italian Kitchen"))
    }

    @Test
    fun failedFetchWithNothingCachedOffersRetry() {
        StubServer.setOffline(true)
        val home = launch(HomeActivity::class.java)
        waitFor("the retry dialog") { dialog() != null }
        // The server is brought back online before Retry is pressed. The old screen must finish
        // and start a fresh HomeActivity, which follow checks by class name.
        val retry = dialog() as AlertDialog
        assertEquals(string(R.string.connection_error), shadowOf(retry).message)
        StubServer.setOffline(false)
        retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(home.isFinishing)
        follow(HomeActivity::class.java)
    }

    @Test
    fun bannerCardsOpenTheirGridsAtOnceWhenNoAdIsDue() {
        val home = openHome()
        // Stamping the ad interval tracker with the current time makes no interstitial due, so
        // each card click starts its grid at once.
        prefs.edit().putLong("adintervaltracker", System.currentTimeMillis()).commit()
        home.findViewById<View>(R.id.card0).performClick()
        val card0 = nextStarted()!!
        assertTrue(card0.getStringExtra("url")!!.contains("/commoncodes/notification.php?lang=en&region=US"))
        assertEquals("Taste of Summer", card0.getStringExtra("pageTitle"))

        home.findViewById<View>(R.id.card1).performClick()
        val card1 = nextStarted()!!
        assertTrue(card1.getStringExtra("url")!!.contains("/commoncodes/newarrivals2.php?lang=en&catname=world"))
        assertEquals("no", card1.getStringExtra("paging"))
    }

    @Test
    fun dueInterstitialShowsFirstAndThePageOpensWhenItCloses() {
        val home = openHome()
        // Fresh preferences leave the tracker unset, so an ad is due. The click must show it
        // instead of starting the grid, mark the ad used and stamp the tracker. The grid starts
        // only after idle lets the ad close.
        assertTrue(home.interstitialAd!!.isLoaded)
        home.findViewById<View>(R.id.card1).performClick()
        assertNull(nextStarted())
        assertFalse(home.interstitialAd!!.isLoaded)
        assertTrue(prefs.getLong("adintervaltracker", 0) > 0)
        idle()
        assertTrue(nextStarted()!!.getStringExtra("url")!!.contains("newarrivals2.php"))
    }

    @Test
    fun recommendationsOpenTheRecipeAndMoreOpensTheirGrid() {
        val home = openHome()
        val row = home.findViewById<RecyclerView>(R.id.reciperecommendRecyclerview).bindAll()
        // The first recommendation is recipe 1001; the detail intent must carry that id both as an
        // extra and in its url.
        row.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val detail = nextStarted()!!
        assertEquals(DetailActivity::class.java.name, detail.component!!.className)
        assertEquals("1001", detail.getStringExtra("id"))
        assertTrue(detail.getStringExtra("url")!!.endsWith("searchdetails4.php?id=1001&lang=en"))

        home.findViewById<View>(R.id.recommendmoreTextview).performClick()
        assertTrue(nextStarted()!!.getStringExtra("url")!!.contains("recommendgrid3.php?userid=testdevice"))
    }

    @Test
    fun storyArrowsStepAndPastTheLastMarkTheRingSeen() {
        // The story dialog's right arrow must change the title and the left arrow must restore it.
        // After that, the index is back at the first story.
        val home = openHome()
        home.findViewById<View>(R.id.story2).performClick()
        val story = dialog()!!
        val title = story.findViewById<TextView>(R.id.videotitleTextview)
        val first = title.text.toString()
        story.findViewById<View>(R.id.viewright).performClick()
        assertTrue(title.text.toString() != first)
        story.findViewById<View>(R.id.viewleft).performClick()
        assertEquals(first, title.text.toString())

        // Starting from the first story, size minus one clicks reach the last story and one more
        // steps past it. That closes the dialog, stores the first story's url as seen, and
        // switches the ring to the seen border.
        repeat(home.itemHomeKitchenStoriesList.size) { story.findViewById<View>(R.id.viewright).performClick() }
        assertFalse(story.isShowing)
        assertEquals(home.itemHomeKitchenStoriesList[0].storyurl, prefs.getString("kitchenstoryseen", ""))
        assertEquals(R.drawable.circle_border_seen, shadowOf(home.findViewById<View>(R.id.story2).background).createdFromResId)
    }

    @Test
    fun storiesOpenTheirScreens() {
        val home = openHome()
        // Each ring opens a dialog whose watch button leads to a different screen. Rings 3, 4 and
        // 5 lead to the video preview, a photo's recipe detail and a user recipe tagged as coming
        // from home. Ring 1 starts the profile screen directly, without a dialog.
        home.findViewById<View>(R.id.story3).performClick()
        dialog()!!.findViewById<Button>(R.id.watchvideoButton).performClick()
        val video = nextStarted()!!
        assertEquals(VideoPreviewActivity::class.java.name, video.component!!.className)
        assertEquals(home.itemHomeVideoFeedList[0].storyurl, video.getStringExtra("storyurl"))

        home.findViewById<View>(R.id.story4).performClick()
        dialog()!!.findViewById<Button>(R.id.watchvideoButton).performClick()
        val photo = nextStarted()!!
        assertEquals(DetailActivity::class.java.name, photo.component!!.className)
        assertEquals(home.itemHomeUserPhotosStoriesList[0].recipeid, photo.getStringExtra("id"))

        home.findViewById<View>(R.id.story5).performClick()
        dialog()!!.findViewById<Button>(R.id.watchvideoButton).performClick()
        val recipe = nextStarted()!!
        assertEquals(MyRecipeDetailActivity::class.java.name, recipe.component!!.className)
        assertEquals("home", recipe.getStringExtra("frompage"))

        home.findViewById<View>(R.id.story1).performClick()
        assertEquals(UserProfileActivity::class.java.name, nextStarted()!!.component!!.className)
    }
}
