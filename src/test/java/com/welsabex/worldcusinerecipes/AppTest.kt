/*
 * Supplies the shared Robolectric setup and helpers that every screen test here extends. Before
 * each test, startServer starts and resets the stub server, signs out of Firebase auth, sets the
 * device's Android id and stores an English language and US region. As a result, screens build the
 * same request parameters and cache keys on every run. Tests open screens with launch, read what
 * the app started with nextStarted or follow, and pump the main looper with idle or waitFor until
 * results from background threads arrive. bindAll and texts let assertions reach rows and visible
 * text without a real display.
 */
package com.welsabex.worldcusinerecipes

import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.auth.FirebaseAuth
import com.welsabex.stubserver.StubServer
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * What every test of the app shares: the stub server, a device id, a returning English user,
 * starting screens as the app starts them, and waiting for network results.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * Reopens the "pref" file on each access; tests write to it with commit, so a value is on disk
     * before the next launched screen reads it.
     */
    val prefs: SharedPreferences get() = app.getSharedPreferences("pref", Context.MODE_PRIVATE)

    @Before
    fun startServer() {
        StubServer.start()
        StubServer.reset()
        FirebaseAuth.getInstance().signOut()
        // This id is the userid the home tests expect in request URLs and in the cache key.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "testdevice")
        // Uses commit rather than apply so the write finishes before any screen is launched.
        prefs.edit().putString("lang", "en").putString("region", "US").commit()
    }

    fun <T : Activity> launch(screen: Class<T>, vararg extras: Pair<String, String>): T {
        val intent = Intent(app, screen)
        extras.forEach { intent.putExtra(it.first, it.second) }
        // setup takes the activity through create, start, resume and visible, so the returned
        // screen has inflated its views and begun its first loads.
        return Robolectric.buildActivity(screen, intent).setup().get()
    }

    /** Starts the screen that the app started last, with its intent; fails when there is none. */
    fun <T : Activity> follow(screen: Class<T>): T {
        // Reading the intent removes it from the shadow's queue, so each started intent can be
        // read only once.
        val intent = nextStarted() ?: throw AssertionError("no screen was started")
        if (intent.component?.className != screen.name) fail("started ${intent.component?.className}, not ${screen.name}")
        return Robolectric.buildActivity(screen, intent).setup().get()
    }

    fun nextStarted(): Intent? = shadowOf(app).nextStartedActivity

    /**
     * Runs only tasks already posted to the main looper; it does not wait for background threads,
     * which is why waitFor repeats it.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until check holds (network results arrive on IO threads). */
    fun waitFor(what: String, check: () -> Boolean) {
        // Sets a 10 second limit, polling every 20 ms; that is at most about 500 checks before the
        // test fails with the given description.
        val deadline = System.currentTimeMillis() + 10000
        while (true) {
            idle()
            if (check()) return
            if (System.currentTimeMillis() > deadline) fail("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    fun toast(): String? = ShadowToast.getTextOfLatestToast()

    fun dialog(): Dialog? = ShadowDialog.getLatestDialog()

    fun string(id: Int): String = app.getString(id)

    /** Lays the list out tall enough to bind every row. */
    fun RecyclerView.bindAll(): RecyclerView {
        // A fixed 1080 by 20000 pixel size makes the layout manager create a view holder for every
        // row that fits. This lets findViewHolderForAdapterPosition return non-null for rows a
        // phone screen would not show.
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 20000)
        return this
    }

    /** The texts shown under view. */
    fun texts(view: View): List<String> {
        // A hidden or gone view drops its whole subtree, even children that are marked visible.
        // Text is collected depth-first, parent before children.
        if (view.visibility != View.VISIBLE) return emptyList()
        val texts = ArrayList<String>()
        if (view is TextView && view.text.isNotBlank()) texts.add(view.text.toString())
        if (view is ViewGroup) (0 until view.childCount).forEach { texts.addAll(texts(view.getChildAt(it))) }
        return texts
    }

    fun texts(activity: Activity): List<String> = texts(activity.window.decorView)
}
