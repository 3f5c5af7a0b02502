/*
 * Robolectric tests that drive the settings, language, account, my recipes, comments and privacy
 * screens by clicking their views. Each test then checks preferences, toasts, dialogs and the
 * intents that were started. Network calls reach StubServer, whose requests can be listed and
 * which can be set offline. fill, signUp and signIn script the sign-in dialog. launch, dialog,
 * toast, follow, nextStarted and waitFor come from AppTest.
 */
package com.welsabex.worldcusinerecipes

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.util.TypedValue
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.welsabex.stubserver.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Settings, language, account, my recipes, community and privacy. */
class AccountTest : AppTest() {

    @Test
    fun themeChoiceIsStoredAndHomeRestartsInIt() {
        // Dark runs first, so the second pass checks switching back to light. theme2 must store
        // theme_selection 2 and theme1 must store 1, the values applyThemeSelection maps to dark
        // and light.
        for ((row, style) in listOf(R.id.theme2 to R.style.DarkTheme, R.id.theme1 to R.style.AppTheme)) {
            val settings = launch(SettingsActivity::class.java)
            settings.themelin.performClick()
            dialog()!!.findViewById<TextView>(row).performClick()
            assertEquals(if (style == R.style.DarkTheme) 2 else 1, prefs.getInt("theme_selection", 0))
            assertEquals(string(R.string.theme_applied), toast())
            // Settings finishes itself and HomeActivity starts in the new theme; Home's
            // applyThemeSelection stores the resolved style under "theme".
            assertTrue(settings.isFinishing)
            val home = follow(HomeActivity::class.java)
            assertEquals(style, prefs.getInt("theme", 0))
            // This checks that the applied style defines secondarytext, the attribute
            // RecyclerVideoAdapter resolves for its header.
            assertTrue(home.theme.resolveAttribute(R.attr.secondarytext, TypedValue(), true))
        }
    }

    @Test
    fun settingsRowsOpenTheirScreensAndStoreTheTermsAnswer() {
        // A stored display name and photo make settings show the user as signed in.
        prefs.edit().putString("displayname", "Maya Cook").putString("photourl", "https://recipes-cdn.example/images/people/maya.jpg").commit()
        val settings = launch(SettingsActivity::class.java)
        assertEquals("Maya Cook", settings.signinTextview.text.toString())
        assertEquals(View.VISIBLE, settings.profileimg.visibility)

        settings.languages.performClick()
        // From settings, the language screen opens with enableBackpress "yes", unlike the "no"
        // that SplashActivity sends.
        assertEquals("yes", nextStarted()!!.getStringExtra("enableBackpress"))
        settings.accountLinearlayout.performClick()
        assertEquals(UserProfileActivity::class.java.name, nextStarted()!!.component!!.className)

        // Agree must store termsaccept 1 and disagree must store 2; the default 0 cannot pass
        // either check.
        for ((answer, stored) in listOf(R.id.agreeTextview to 1, R.id.disagreeTextview to 2)) {
            settings.terms.performClick()
            dialog()!!.findViewById<TextView>(answer).performClick()
            assertEquals(stored, prefs.getInt("termsaccept", 0))
        }

        settings.yt.performClick()
        assertEquals(Uri.parse("https://www.youtube.com/channel/EXAMPLE_CHANNEL_ID"), nextStarted()!!.data)
        val page = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/examplepage"))
        val browser = ResolveInfo()
        browser.activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" }
        // A resolver for the page's view intent is registered so the package manager has an
        // activity to offer. The test then expects that same page URI to be started.
        shadowOf(app.packageManager).addResolveInfoForIntent(page, browser)
        settings.fb.performClick()
        assertEquals(page.data, nextStarted()!!.data)
    }

    @Test
    fun languageBackIsRefusedOnFirstStartAndWorksFromSettings() {
        val first = launch(LanguageActivity::class.java, "enableBackpress" to "no")
        // The screen opened with "no" must ignore back and stay open, while the one opened with
        // "yes" finishes.
        @Suppress("DEPRECATION") first.onBackPressed()
        assertFalse(first.isFinishing)
        val fromSettings = launch(LanguageActivity::class.java, "enableBackpress" to "yes")
        @Suppress("DEPRECATION") fromSettings.onBackPressed()
        assertTrue(fromSettings.isFinishing)

        // Picking the first language row stores the first language code, and stores the default
        // locale's country as region, then opens Home.
        first.findViewById<LinearLayout>(R.id.languagesLinearlayout).getChildAt(0).performClick()
        assertEquals(app.resources.getStringArray(R.array.language_codes)[0], prefs.getString("lang", ""))
        assertEquals(java.util.Locale.getDefault().country, prefs.getString("region", ""))
        assertEquals(HomeActivity::class.java.name, nextStarted()!!.component!!.className)
    }

    /**
     * Types each pair's text into the field with that id in the current dialog, clicks the given
     * button, then lets queued work run.
     */
    fun fill(dialogId: Int, vararg fields: Pair<Int, String>) {
        val dialog = dialog()!!
        fields.forEach { dialog.findViewById<EditText>(it.first).setText(it.second) }
        dialog.findViewById<View>(dialogId).performClick()
        idle()
    }

    /**
     * The sign-up form is reached from the sign-in dialog through dontHaveAccount. again defaults
     * to password, so only an explicit value makes the two differ.
     */
    fun signUp(profile: UserProfileActivity, name: String, email: String, password: String, again: String = password) {
        profile.emailSignin.performClick()
        dialog()!!.findViewById<View>(R.id.dontHaveAccount).performClick()
        fill(R.id.sign_up_button, R.id.username to name, R.id.useremail to email, R.id.userpass1 to password, R.id.userpass2 to again)
    }

    fun signIn(profile: UserProfileActivity, email: String, password: String) {
        profile.emailSignin.performClick()
        fill(R.id.sign_in_button, R.id.usersigninemail to email, R.id.usersigninpass to password)
    }

    @Test
    fun signUpRefusesBadInputThenSendsTheVerificationMail() {
        val profile = launch(UserProfileActivity::class.java)
        // Each row breaks one rule in turn: empty name, address without @, five-letter password,
        // then a mismatched repeat. Each must give its own toast on the same screen.
        val refusals = listOf(
            arrayOf("", "ana@mail.example", "secret123", "secret123") to R.string.fill_the_fields,
            arrayOf("Ana", "ana-mail", "secret123", "secret123") to R.string.enter_valid_email,
            arrayOf("Ana", "ana@mail.example", "short", "short") to R.string.weak_password,
            arrayOf("Ana", "ana@mail.example", "secret123", "secret124") to R.string.passwords_not_match)
        for ((input, message) in refusals) {
            signUp(profile, input[0], input[1], input[2], input[3])
            assertEquals(string(message), toast())
        }
        signUp(profile, "Ana", "ana@mail.example", "secret123")
        val mail = dialog() as AlertDialog
        // A valid sign-up shows a dialog naming the address, and the email sign-in button stays
        // visible.
        assertTrue(shadowOf(mail).message.toString().contains("ana@mail.example"))
        assertEquals(View.VISIBLE, profile.emailSignin.visibility)

        // A second sign-up with the same address but a different password is refused as already
        // registered.
        signUp(profile, "Ana", "ana@mail.example", "other1234")
        assertEquals(string(R.string.already_registered), toast())
    }

    @Test
    fun signInRefusesWrongPasswordAndUnknownAccountThenSignsInResetsAndSignsOut() {
        val profile = launch(UserProfileActivity::class.java)
        signUp(profile, "Ben", "ben@mail.example", "secret123")
        // The account exists from the sign-up above, so a wrong password and an unknown address
        // must give different toasts.
        signIn(profile, "ben@mail.example", "wrongpass1")
        assertEquals(string(R.string.incorrect_password), toast())
        signIn(profile, "nobody@mail.example", "secret123")
        assertEquals(string(R.string.account_not_found), toast())

        signIn(profile, "ben@mail.example", "secret123")
        assertEquals("Ben", profile.title_text.text.toString())
        assertEquals("ben@mail.example", prefs.getString("email", ""))
        assertEquals(View.VISIBLE, profile.sign_out_button.visibility)

        profile.sign_out_button.performClick()
        // The default "x" makes this pass only if sign-out stores an empty display name rather
        // than removing the key.
        assertEquals("", prefs.getString("displayname", "x"))
        profile.emailSignin.performClick()
        dialog()!!.findViewById<EditText>(R.id.usersigninemail).setText("ben@mail.example")
        // The reset uses the address typed into the sign-in dialog.
        dialog()!!.findViewById<View>(R.id.forgotPassword).performClick()
        idle()
        assertEquals(string(R.string.password_reset_mail_sent), toast())
    }

    @Test
    fun signedOutUsersAreAskedToSignInForTheirPages() {
        val profile = launch(UserProfileActivity::class.java)
        // Upload, community and recipe images each require a signed-in user, and none of them
        // starts a screen.
        for (page in listOf(profile.uploadrecipe, profile.communitybtn, profile.recipeimages)) {
            page.performClick()
            assertEquals(string(R.string.please_sign_in), toast())
        }
        assertEquals(null, nextStarted())
    }

    /** Signs a new account up and in, deletes it with its data and waits for the restart. */
    fun signUpAndDeleteWithData(): UserProfileActivity {
        val profile = launch(UserProfileActivity::class.java)
        signUp(profile, "Maya Cook", "cook@recipes.example", "secret123")
        signIn(profile, "cook@recipes.example", "secret123")
        // The negative button is the one that deletes the account together with its data. The
        // helper then waits until the profile screen finishes.
        profile.deleteAccount.performClick()
        (dialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        waitFor("the restart") { profile.isFinishing }
        return profile
    }

    @Test
    fun deleteWithDataAsksTheServerEmptiesTheAppAndRestartsIt() {
        // An ingredient is stored first so that emptying the database can be checked afterwards.
        DatabaseHandler(app).addIngredient("1", "Personal", "Milk")
        val profile = signUpAndDeleteWithData()
        assertEquals(string(R.string.account_deleted), toast())
        // The @ of the address is sent percent-encoded as %40.
        assertTrue(StubServer.requests().contains("/hbrecipes/commoncodes/deletealluserdata.php?email=cook%40recipes.example"))
        // lang is cleared and SplashActivity is started, so the next start goes back to choosing a
        // language.
        assertEquals("", prefs.getString("lang", ""))
        assertTrue(DatabaseHandler(app).getIngredientTitles().isEmpty())
        assertEquals(SplashActivity::class.java.name, nextStarted()!!.component!!.className)
        // Signing in again must fail, showing that the account is gone from the server as well.
        signIn(profile, "cook@recipes.example", "secret123")
        assertEquals(string(R.string.account_not_found), toast())
    }

    @Test
    fun deleteWithDataReportsAServerThatCannotBeReached() {
        // With the server offline, the profile screen still finishes, and the toast reports the
        // failure.
        StubServer.setOffline(true)
        signUpAndDeleteWithData()
        assertEquals(string(R.string.something_went_wrong), toast())
    }

    /**
     * Writes the signed-in state straight into prefs, skipping the dialogs; MyRecipesGridActivity
     * reads its email from here.
     */
    fun signInAs(email: String) {
        prefs.edit().putString("email", email).putString("displayname", "Maya Cook")
            .putString("photourl", "https://recipes-cdn.example/images/people/maya.jpg").commit()
    }

    @Test
    fun myRecipesOpenTheChosenRecipe() {
        signInAs("cook@recipes.example")
        prefs.edit().putLong("adintervaltracker", System.currentTimeMillis()).commit()
        val grid = launch(MyRecipesGridActivity::class.java)
        // Waits until showResult has filled the list from the response.
        waitFor("the recipes") { grid.itemMyRecipesGridDataList.isNotEmpty() }
        assertEquals(listOf("u201", "u202", "u203"), grid.itemMyRecipesGridDataList.map { it.id })
        // bindAll makes sure a holder exists for position 1, the second recipe, whose card is then
        // clicked.
        grid.gridlist.bindAll().findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.griditemcard).performClick()
        val detail = follow(MyRecipeDetailActivity::class.java)
        // The detail screen counts as loaded once its steps text is filled.
        waitFor("the recipe") { detail.findViewById<TextView>(R.id.stepsTextview).text.isNotEmpty() }
        assertTrue(texts(detail).containsAll(listOf("Smoky Lentil Stew", "Maya Cook")))
    }

    @Test
    fun myImagesOpenTheirRecipes() {
        signInAs("cook@recipes.example")
        val images = launch(MyRecipeImagesActivity::class.java)
        waitFor("the photos") { images.imagesLinearlayout.childCount == 3 }
        // The second of three photos must open DetailActivity with its recipe id.
        images.imagesLinearlayout.getChildAt(1).performClick()
        val detail = nextStarted()!!
        assertEquals(DetailActivity::class.java.name, detail.component!!.className)
        assertEquals("1010", detail.getStringExtra("id"))
    }

    @Test
    fun commentsListThePageAndPostAsTheSignedInUser() {
        signInAs("cook@recipes.example")
        val comments = launch(CommentsActivity::class.java, "frompage" to "community")
        waitFor("the comments") { comments.commentsLinearlayout.childCount == 4 }
        comments.findViewById<View>(R.id.sendcomment).performClick()
        // An empty comment is refused with a toast and adds no row.
        assertEquals(string(R.string.empty_comment), toast())
        assertEquals(4, comments.commentsLinearlayout.childCount)

        comments.commentEdittext.setText("The stew needs more smoke!")
        comments.findViewById<View>(R.id.sendcomment).performClick()
        waitFor("the new comment") { comments.commentsLinearlayout.childCount == 5 }
        // The new comment is the first child and shows the poster's display name and text. A fresh
        // screen then shows 5 comments, so the post reached the server.
        assertEquals(listOf("Maya Cook", "The stew needs more smoke!"), texts(comments.commentsLinearlayout.getChildAt(0)))
        val reopened = launch(CommentsActivity::class.java, "frompage" to "community")
        waitFor("the comments") { reopened.commentsLinearlayout.childCount == 5 }
    }

    @Test
    fun privacyPolicyShowsThePolicyAndOpensItsPage() {
        // PrivacyPolicy is a fragment, so it is attached to a bare FragmentActivity for the test.
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, PrivacyPolicy()).commitNow()
        assertTrue(host.findViewById<TextView>(R.id.privacy).text.startsWith("Privacy Policy"))
        // The web button must open the policy page as a view intent.
        host.findViewById<View>(R.id.privacyweb).performClick()
        val page = nextStarted()!!
        assertEquals(Intent.ACTION_VIEW, page.action)
        assertEquals(Uri.parse("http://privacy-site.example/privacy.php"), page.data)
    }
}
