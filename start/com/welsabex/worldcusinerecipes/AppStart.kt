/*
 * Builds each screen from the intent the previous screen started. settle() polls the main looper
 * and lays out the window until the shown texts stop changing with no progress bar showing, and
 * collect() walks the view tree for texts and busy state. Each settled screen is printed and drawn
 * to a PNG. The loop ends at the first screen that starts no other, or after ten screens. The stub
 * server and a device id are set up before the first screen, since any screen may fetch data.
 */
package com.welsabex.worldcusinerecipes

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import com.welsabex.stubserver.StubServer
import java.io.File
import java.util.Locale
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (see README): runs the app under Robolectric as a user starts it. It starts
 * the stub server, launches SplashActivity, follows each screen that is started, waits for the
 * network results, and prints each screen's class and visible texts, writing a PNG of each screen
 * to target/screens/. With -Dstart.lang=<code> the user is a returning one with that language.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h860dp")
class AppStart {

    @Test
    fun start() {
        StubServer.start()
        val app = RuntimeEnvironment.getApplication()
        // A device always has an id; Robolectric's starts empty.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "5f3a9c1e7b2d4860")
        val lang = System.getProperty("start.lang", "")
        // Only with start.lang set are "lang" and "region" saved. Without it the preferences stay
        // empty and the run is a first start.
        if (lang.isNotEmpty()) {
            app.getSharedPreferences("pref", Context.MODE_PRIVATE).edit()
                .putString("lang", lang).putString("region", Locale.getDefault().country).commit()
        }
        val screens = File(System.getProperty("user.dir"), "target/screens")
        screens.mkdirs()
        var intent: Intent? = Intent(app, SplashActivity::class.java)
        var count = 0
        // The cap of ten screens ends the run even if screens keep starting one another.
        while (intent != null && count < 10) {
            count++
            @Suppress("UNCHECKED_CAST")
            val screen = Class.forName(intent.component!!.className) as Class<Activity>
            // setup() takes the activity through create, start, resume and visible, so its window
            // can be laid out and drawn.
            val activity = Robolectric.buildActivity(screen, intent).setup().get()
            val texts = settle(activity)
            println("=== screen $count: ${screen.simpleName}")
            texts.forEach { println("  $it") }
            val root = activity.window.decorView
            // A window never laid out has width or height 0, and createBitmap throws on a zero
            // size, so such a screen gets no picture.
            if (root.width > 0 && root.height > 0) {
                val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
                root.draw(Canvas(bitmap))
                // For example, the first screen is saved as "1-SplashActivity.png".
                val file = File(screens, "$count-${screen.simpleName}.png")
                file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("  (picture: $file)")
            }
            // This is null when the screen started nothing, which ends the loop.
            intent = shadowOf(app).nextStartedActivity
        }
    }

    /** Lets the network results and images arrive: until the texts stay the same for a second. */
    private fun settle(activity: Activity): List<String> {
        var last = emptyList<String>()
        var stableSince = System.currentTimeMillis()
        // The 15-second deadline caps screens whose texts never settle; the texts last seen are
        // still returned.
        val deadline = System.currentTimeMillis() + 15000
        while (System.currentTimeMillis() < deadline) {
            // Runs the tasks posted to the main looper, such as results handed over from network
            // threads.
            shadowOf(Looper.getMainLooper()).idle()
            val root = activity.window.decorView
            // Measuring and laying out at the window's own size gives views added by the results a
            // size, so they can be shown and drawn.
            root.measure(
                View.MeasureSpec.makeMeasureSpec(root.width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.height, View.MeasureSpec.EXACTLY)
            )
            root.layout(root.left, root.top, root.right, root.bottom)
            val texts = ArrayList<String>()
            val busy = collect(root, texts)
            // Lists compare by content, so only a change in the texts or their order restarts the
            // one-second count.
            if (texts != last) {
                last = texts
                stableSince = System.currentTimeMillis()
            } else if (!busy && System.currentTimeMillis() - stableSince > 1000) {
                break
            }
            // Sleeping in real time lets the background requests to the stub server finish.
            Thread.sleep(100)
        }
        return last
    }

    /** Adds the shown texts under view; true while a progress bar shows. */
    private fun collect(view: View, texts: MutableList<String>): Boolean {
        // isShown is false if this view or any ancestor is not visible, so hidden subtrees add no
        // texts and no busy state.
        if (!view.isShown) return false
        var busy = view is ProgressBar
        if (view is TextView && view.text.isNotBlank()) {
            // Newlines become " | ", so each text prints on one line.
            texts.add(view.text.toString().replace("\n", " | "))
        }
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                // collect is called before "|| busy", so it runs for every child. With the
                // operands swapped, the first busy child would skip its siblings' texts.
                busy = collect(view.getChildAt(i), texts) || busy
            }
        }
        return busy
    }
}
