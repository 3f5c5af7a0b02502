/*
 * Drives the video screens and search against the stub server's data. It covers the videos grid
 * with its recommendation header and paging, the offline retry dialog, and the preview's bookmark,
 * share, report and originals behaviour. It also covers search results with their video header,
 * blocked recipes and ad slots. Each test launches an activity through AppTest and waits until the
 * network results land in the activity's lists. It then checks views, started intents, toasts,
 * preferences and the requests that StubServer recorded. openVideos and search are the shared ways
 * in, and lasagne holds the extras a preview is opened with.
 */
package com.welsabex.worldcusinerecipes

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.RadioGroup
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.welsabex.stubserver.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Videos, video preview, bookmarks and search. */
class VideosSearchTest : AppTest() {
    /**
     * These are the extras of one preview, spread with * into launch.
     * reportedVideoOrChannelIsBlockedWhenOpenedAgain swaps only storyurl, from id ...11 to ...12,
     * to open a second video of the same channel.
     */
    val lasagne = arrayOf("storyurl" to "https://www.youtube.com/watch?v=nnt3Rb8Xw11", "storyimgurl" to "https://recipes-cdn.example/images/videos/lasagne.jpg",
        "auther" to "Nonna's Table", "autherimg" to "https://recipes-cdn.example/images/channels/nonnas-table.png", "storytitle" to "Nonna's Sunday Lasagne")

    fun openVideos(): VideosActivity {
        val videos = launch(VideosActivity::class.java)
        // Entry 0 of itemVideoDataList backs the header row, and entry 1 is grid position 1 (see
        // the test below). So a size above 1 means real videos have arrived, not just the header.
        waitFor("the videos") { videos.itemVideoDataList.size > 1 && videos.recyclervideos.adapter != null }
        return videos
    }

    @Test
    fun videosShowTheRecommendedRowAboveTheGridAndOpenAPreview() {
        val videos = openVideos()
        val list = videos.recyclervideos.bindAll()
        val header = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals(View.VISIBLE, header.findViewById<View>(R.id.videorecommendCardview).visibility)
        val row = header.findViewById<RecyclerView>(R.id.videorecommendRecyclerview)
        assertEquals(4, row.adapter!!.itemCount)
        // 9 rows are the header plus one page of 8 from videosgrid.php, whose page size in
        // StubServer is 8.
        assertEquals(9, list.adapter!!.itemCount)

        // Position 1 is the first grid video, so the preview extras must equal
        // itemVideoDataList[1].
        list.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.videocard).performClick()
        val preview = nextStarted()!!
        assertEquals(VideoPreviewActivity::class.java.name, preview.component!!.className)
        assertEquals(videos.itemVideoDataList[1].storyurl, preview.getStringExtra("storyurl"))
        assertEquals(videos.itemVideoDataList[1].auther, preview.getStringExtra("auther"))

        videos.bookmarktabCardview.performClick()
        assertEquals(VideosBookmarkedActivity::class.java.name, nextStarted()!!.component!!.className)
    }

    @Test
    fun aRecommendationMissingAFieldStillLetsTheGridLoad() {
        // This seeds the offline store under the videofeed URL with an item that has only
        // storyurl. The trailing {} is the extra last element the app's parsers skip, as
        // StubServer adds to every array. The test passes if openVideos still sees the grid load.
        DatabaseHandler(app).addOfflinestore("https://videoapi.example/recipes12/commoncodes/videofeed.php?lang=en&appvideos=recipevideos",
            "{\"data\":[{\"storyurl\":\"https://www.youtube.com/watch?v=nnt3Rb8Xw11\"},{}]}")
        openVideos()
    }

    @Test
    fun scrollingLoadsTheNextPageOfVideos() {
        val videos = openVideos()
        // Scrolling 5000 px passes the end of page 0, which makes the screen request page=1.
        videos.recyclervideos.scrollBy(0, 5000)
        // 13 = 1 header + 8 videos of page 0 + 4 of page 1, so the served data holds 12 videos.
        waitFor("page 1") { videos.itemVideoDataList.size == 13 }
        assertTrue(StubServer.requests().contains("/recipesvideos/videosgrid.php?lang=en&page=1"))
    }

    @Test
    fun videosOfflineWithNothingCachedOfferRetry() {
        // From here every request gets 503. With nothing cached, the screen has no data and must
        // offer the retry dialog.
        StubServer.setOffline(true)
        launch(VideosActivity::class.java)
        waitFor("the retry dialog") { dialog() != null }
        // This dialog is the platform AlertDialog, while the report dialog below is the AppCompat
        // one, so each cast matches what that screen builds.
        assertEquals(string(R.string.connection_error), shadowOf(dialog() as android.app.AlertDialog).message)
    }

    @Test
    fun previewShowsTheVideoAndTogglesItsBookmark() {
        val empty = launch(VideosBookmarkedActivity::class.java)
        // With no bookmarks yet, the empty-state text tv1 is shown.
        assertEquals(View.VISIBLE, empty.tv1.visibility)
        empty.videotabCardview.performClick()
        // The video tab finishes this screen instead of starting a new one.
        assertTrue(empty.isFinishing)

        val preview = launch(VideoPreviewActivity::class.java, *lasagne)
        assertTrue(texts(preview).containsAll(listOf("Nonna's Table", "Nonna's Sunday Lasagne")))
        preview.storybookmark.performClick()
        assertEquals(string(R.string.video_bookmarked), toast())
        // The icon switches to faverg once the video is bookmarked.
        assertEquals(R.drawable.faverg, shadowOf(preview.storybookmark.drawable).createdFromResId)

        val bookmarks = launch(VideosBookmarkedActivity::class.java)
        assertEquals(View.GONE, bookmarks.tv1.visibility)
        assertEquals(listOf("Nonna's Sunday Lasagne"), bookmarks.itemVideoDataList.map { it.storytitle })
        bookmarks.recyclervideos.bindAll().findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.videocard).performClick()
        // The bookmark reopens the preview with only the video id, "nnt3Rb8Xw11", not the full
        // watch URL passed in lasagne.
        assertEquals("nnt3Rb8Xw11", nextStarted()!!.getStringExtra("storyurl"))

        // A second click on the same preview removes the bookmark, which leaves the database with
        // no video bookmarks.
        preview.storybookmark.performClick()
        assertEquals(string(R.string.removed_bookmark), toast())
        assertTrue(DatabaseHandler(app).allVideoBookmarks.isEmpty())
    }

    @Test
    fun shareSendsTheWatchUrl() {
        launch(VideoPreviewActivity::class.java, *lasagne).storyshare.performClick()
        val chooser = nextStarted()!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The one-argument getParcelableExtra is deprecated from API 33, so the warning is
        // suppressed.
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // endsWith is used because the shared text may carry words before the URL.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("https://www.youtube.com/watch?v=nnt3Rb8Xw11"))
    }

    @Test
    fun reportedVideoOrChannelIsBlockedWhenOpenedAgain() {
        val preview = launch(VideoPreviewActivity::class.java, *lasagne)
        preview.report.performClick()
        val report = dialog() as AlertDialog
        // radio1 is the choice that blocks the channel. After it, the preference holds the channel
        // name between bars.
        report.findViewById<RadioGroup>(R.id.radioGroup1)!!.check(R.id.radio1)
        report.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // This runs the work posted by the positive button before anything is checked.
        idle()
        assertEquals("|Nonna's Table|", prefs.getString("blockedListChannel", ""))
        assertEquals(HomeActivity::class.java.name, nextStarted()!!.component!!.className)
        assertTrue(preview.isFinishing)

        // This keeps the same channel but uses another video id, ...12. It is refused because the
        // channel, not the video, was blocked.
        val other = lasagne.map { if (it.first == "storyurl") it.first to "https://www.youtube.com/watch?v=nnt3Rb8Xw12" else it }
        val again = launch(VideoPreviewActivity::class.java, *other.toTypedArray())
        assertEquals(string(R.string.blocked_content), toast())
        assertTrue(again.isFinishing)
    }

    @Test
    fun originalsChannelGetsSubscribeOthersTheOriginalsGrid() {
        // The preview opens for a channel other than the originals one. It hides subscribe and
        // fills its grid from foodbookoriginals.php, whose videos are all by "Food Book
        // Originals".
        val other = launch(VideoPreviewActivity::class.java, *lasagne)
        waitFor("the originals grid") { other.itemVideoDataList.isNotEmpty() }
        assertEquals(View.GONE, other.subscribe.visibility)
        assertTrue(other.itemVideoDataList.all { it.auther == "Food Book Originals" })

        // This opens the originals channel itself, where subscribe shows and the grid hides. Empty
        // image extras are enough here.
        val originals = launch(VideoPreviewActivity::class.java, "storyurl" to "https://www.youtube.com/watch?v=fbo7Kq2Lm01",
            "auther" to "Food Book Originals", "storytitle" to "Perfect Pizza Dough at Home", "autherimg" to "", "storyimgurl" to "")
        assertEquals(View.VISIBLE, originals.subscribe.visibility)
        assertEquals(View.GONE, originals.recyclervideos.visibility)
        originals.subscribe.performClick()
        assertEquals(Intent.ACTION_VIEW, nextStarted()!!.action)
    }

    /**
     * Types the query, presses search and waits until the results list has an adapter.
     */
    fun search(query: String): SearchActivity {
        val search = launch(SearchActivity::class.java)
        search.searchEdittext.setText(query)
        search.findViewById<View>(R.id.searchbtn).performClick()
        waitFor("the results") { search.searchlist.adapter != null }
        return search
    }

    @Test
    fun searchShowsMatchingRecipesUnderTheVideosAndMoreOpensTheVideoSearch() {
        // The current time is stored as adintervaltracker before searching, and the expected list
        // below has no "-" slot.
        prefs.edit().putLong("adintervaltracker", System.currentTimeMillis()).commit()
        val search = search("chicken")
        // Entry "top" backs the header row. The recipes follow in the served order, being those
        // whose name holds "chicken", case-insensitively.
        assertEquals(listOf("top", "1003", "1010", "1013", "1017"), search.recipeslist.map { it.id })
        val list = search.searchlist.bindAll()
        val header = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals(View.VISIBLE, header.findViewById<View>(R.id.videorecommendCardview).visibility)

        // Position 2 is recipeslist entry 2, recipe 1010, whose id the detail screen must receive.
        list.findViewHolderForAdapterPosition(2)!!.itemView.findViewById<View>(R.id.griditemcard).performClick()
        assertEquals("1010", nextStarted()!!.getStringExtra("id"))

        header.findViewById<View>(R.id.recommendmoreTextview).performClick()
        val more = nextStarted()!!
        assertEquals("chicken", more.getStringExtra("search"))
        // nextStarted only records the intent, so VideoSearchActivity is built from it here.
        // videosearch.php keeps only the titles that contain "chicken".
        val videos = Robolectric.buildActivity(VideoSearchActivity::class.java, more).setup().get()
        waitFor("the videos") { videos.itemVideoDataList.isNotEmpty() }
        assertEquals(listOf("Butter Chicken in 30 Minutes"), videos.itemVideoDataList.map { it.storytitle })
    }

    @Test
    fun searchHidesTheVideoHeaderWithoutVideosAndBlockedRecipesAndPlacesAdSlots() {
        // Blocked recipe ids are stored between commas. Recipe 1018 stays in recipeslist, but its
        // card must be hidden.
        prefs.edit().putString("blockedListRecipe", ",1018,").commit()
        val soup = search("soup")
        assertEquals(listOf("top", "1007", "1018", "1020"), soup.recipeslist.map { it.id })
        val list = soup.searchlist.bindAll()
        // No video title contains "soup", so the video header card is hidden.
        assertEquals(View.GONE, list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.videorecommendCardview).visibility)
        // Position 2 is entry "1018", the blocked recipe, so its card is GONE.
        assertEquals(View.GONE, list.findViewHolderForAdapterPosition(2)!!.itemView.findViewById<View>(R.id.griditemcard).visibility)

        // For the broad query "a", the expected layout is "top", four recipes, then an ad slot "-"
        // at index 5.
        assertEquals("-", search("a").recipeslist[5].id)
    }

    @Test
    fun emptyQuerySendsNoRequest() {
        val search = launch(SearchActivity::class.java)
        // Requests are cleared after launch, so only what the button press sends is checked.
        StubServer.clearRequests()
        search.findViewById<View>(R.id.searchbtn).performClick()
        assertEquals(string(R.string.enter_search), toast())
        // The pause gives any background request time to reach the stub server, so one sent late
        // would still be seen.
        Thread.sleep(200)
        assertFalse(StubServer.requests().any { it.contains("searchrecipes.php") })
    }
}
