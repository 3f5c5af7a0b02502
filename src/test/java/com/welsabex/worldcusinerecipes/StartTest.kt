/*
 * Runs the app's first start and its Home screen against the stub server, using helpers inherited
 * from AppTest. The first test clears the preferences, lets the splash screen lead to the language
 * list and taps its second row. It then checks that this row's code is saved as "lang" and is sent
 * on the categories request. The second test opens Home directly and checks that the served
 * categories, banner and recommended recipes appear as text.
 */
package com.welsabex.worldcusinerecipes

import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.welsabex.stubserver.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The start and Home's categories from the stub server. */
class StartTest : AppTest() {

    @Test
    fun firstStartAsksForLanguageThenOpensHomeInIt() {
        // An empty preference store holds no "lang", which is the state this test treats as a
        // first start.
        prefs.edit().clear().commit()
        launch(SplashActivity::class.java)
        val language = follow(LanguageActivity::class.java)
        assertEquals("no", language.intent.getStringExtra("enableBackpress"))

        val rows = language.findViewById<LinearLayout>(R.id.languagesLinearlayout)
        rows.getChildAt(1).performClick()
        // Row 1 is compared with entry 1 of language_codes, so the language rows must follow that
        // array's order.
        val code = app.resources.getStringArray(R.array.language_codes)[1]
        assertEquals(code, prefs.getString("lang", ""))

        val home = follow(HomeActivity::class.java)
        val categories = home.findViewById<RecyclerView>(R.id.recyclerhome)
        waitFor("categories") { (categories.adapter?.itemCount ?: 0) > 0 }
        // The code is matched between "&lang=" and "&", so it must be a whole parameter: "en" does
        // not match a request carrying "&lang=eng&".
        assertTrue(StubServer.requests().any { it.contains("newcategories5.php") && it.contains("&lang=$code&") })
    }

    @Test
    fun homeShowsCategoriesBannerAndRecommendationsFromServer() {
        val home = launch(HomeActivity::class.java)
        val categories = home.findViewById<RecyclerView>(R.id.recyclerhome)
        waitFor("categories") { (categories.adapter?.itemCount ?: 0) > 0 }
        categories.bindAll()
        home.findViewById<RecyclerView>(R.id.reciperecommendRecyclerview).bindAll()

        val shown = texts(home)
        // These come from one newcategories5.php answer: category titles under "data", the banner
        // title under "banner", and the recommended recipes' names under "personaldata".
        assertTrue(shown.containsAll(listOf("Italian Kitchen", "Indian Curries", "French Bistro")))
        assertTrue(shown.contains("Taste of Summer"))
        assertTrue(shown.containsAll(listOf("Margherita Pizza", "Butter Chicken")))
    }
}
