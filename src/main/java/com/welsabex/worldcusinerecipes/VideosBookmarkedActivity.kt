/*
 * Shows the video bookmarks stored in the local database as a grid, with two hint texts shown when
 * there are none. onCreate picks a style from the saved "theme_selection" preference, or from the
 * system night mode when it is 0. It writes that style back under "theme" and applies it before
 * inflating the layout. It then wires the toolbar, the navigation cards and the grid layout.
 * onResume reloads the bookmarks with jsonProcess and rebuilds the adapter with showResult, so the
 * grid reflects bookmarks changed elsewhere when the user comes back.
 */
package com.welsabex.worldcusinerecipes

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.analytics.FirebaseAnalytics

class VideosBookmarkedActivity : AppCompatActivity() {
    lateinit var db: DatabaseHandler
    var itemVideoDataList: ArrayList<ItemVideoData> = ArrayList<ItemVideoData>()
    /**
     * Nothing in this class fills this list; it is passed to the adapter as its fourth argument.
     */
    var emptyitemVideoDataList: ArrayList<ItemVideoData> = ArrayList<ItemVideoData>()
    /**
     * 1 selects the dark style and 0 the light one; onCreate sets it before calling setTheme.
     */
    var themeflag = 0
    lateinit var recyclervideos: RecyclerView
    lateinit var toolbar: Toolbar
    lateinit var navcard1: RelativeLayout
    lateinit var navcard2: RelativeLayout
    lateinit var navcard3: RelativeLayout
    lateinit var navcard4: RelativeLayout
    lateinit var navcard5: RelativeLayout
    lateinit var videotabCardview: CardView
    lateinit var bookmarktabCardview: CardView
    private lateinit var adapter: RecyclerVideoAdapter
    private lateinit var gridLayoutManager: GridLayoutManager
    lateinit var tv1: TextView
    lateinit var tv2: TextView
    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        val pref = getSharedPreferences("pref", Context.MODE_PRIVATE)
        val themeSelection: Int = pref.getInt("theme_selection", 0) //0 : Default, 1: Light, 2: Dark
        pref.getInt("premiumuser", 0)

        val editor: SharedPreferences.Editor =
            getSharedPreferences("pref", Context.MODE_PRIVATE).edit()
        when (themeSelection) {
            // With selection 0 the system night bits decide: NIGHT_YES stores DarkTheme and sets
            // themeflag to 1, while NIGHT_NO or UNDEFINED store AppTheme. A selection outside 0 to
            // 2 writes nothing and leaves themeflag at 0, so the light style is used.
            0 -> when (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
                Configuration.UI_MODE_NIGHT_YES -> {
                    editor.putInt("theme", R.style.DarkTheme)
                    editor.commit()
                    themeflag = 1
                }
                Configuration.UI_MODE_NIGHT_NO -> {
                    editor.putInt("theme", R.style.AppTheme)
                    editor.commit()
                    themeflag = 0
                }
                Configuration.UI_MODE_NIGHT_UNDEFINED -> {
                    editor.putInt("theme", R.style.AppTheme)
                    editor.commit()
                    themeflag = 0
                }
            }
            1 -> {
                editor.putInt("theme", R.style.AppTheme)
                editor.commit()
                themeflag = 0
            }
            2 -> {
                editor.putInt("theme", R.style.DarkTheme)
                editor.commit()
                themeflag = 1
            }
        }

        // setTheme has to run before setContentView so the inflated views pick up the chosen
        // style's attributes.
        if (themeflag == 1)
            setTheme(R.style.DarkTheme)
        else
            setTheme(R.style.AppTheme)

        setContentView(R.layout.activity_videos_bookmarked)

        db = DatabaseHandler(this@VideosBookmarkedActivity)
        toolbar = findViewById<Toolbar>(R.id.toolbar)

        videotabCardview = findViewById<CardView>(R.id.videotabCardview)
        bookmarktabCardview = findViewById<CardView>(R.id.bookmarktabCarview)
        recyclervideos = findViewById<RecyclerView>(R.id.recyclervideos)
        tv1 = findViewById<TextView>(R.id.tv1)
        tv2 = findViewById<TextView>(R.id.tv2)


        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        navcard1 = findViewById<RelativeLayout>(R.id.navcard1)
        navcard2 = findViewById<RelativeLayout>(R.id.navcard2)
        navcard3 = findViewById<RelativeLayout>(R.id.navcard3)
        navcard4 = findViewById<RelativeLayout>(R.id.navcard4)
        navcard5 = findViewById<RelativeLayout>(R.id.navcard5)

        toolbar.title = getString(R.string.bookmarks)

        // Brings an existing HomeActivity to the front if there is one. finishAffinity then closes
        // this activity and the ones below it that share its affinity.
        navcard1.setOnClickListener {
            val intent = Intent(this, HomeActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            startActivity(intent)
            finishAffinity()
        }


        navcard2.setOnClickListener {
            startActivity(Intent(this, VideosActivity::class.java))
        }

        navcard3.setOnClickListener {
            startActivity(Intent(this, FavoritesActivity::class.java))
        }
        navcard4.setOnClickListener {
            startActivity(Intent(this, ShoppinglistActivity::class.java))
        }
        navcard5.setOnClickListener {
            startActivity(Intent(this, RecipeStoreActivity::class.java))
        }

        // The videos tab only closes this screen, returning to whatever activity started it.
        videotabCardview.setOnClickListener {
            finish()
        }

        // The column count comes from a resource integer, so resource qualifiers can give
        // different screen configurations different counts.
        gridLayoutManager = GridLayoutManager(
            this@VideosBookmarkedActivity,
            resources.getInteger(R.integer.grid_screen_size_finder)
        )
        recyclervideos.layoutManager = gridLayoutManager


        // Any analytics exception is caught and ignored, so a logging failure cannot stop the
        // screen from opening.
        try {
            val mFirebaseAnalytics: FirebaseAnalytics = FirebaseAnalytics.getInstance(this)
            val bundle: Bundle = Bundle()
            bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "VideosBookmarkedActivity")
            mFirebaseAnalytics.logEvent(getString(R.string.appname)+"_Videos_Bookmarked_Activity", bundle)
        } catch (e: Exception) {
        }

    }

    private fun jsonProcess() {
        // Replaces the list with a fresh query on each call. The two hint texts are visible only
        // when the query returns no bookmarks.
        itemVideoDataList = db.allVideoBookmarks
        if (itemVideoDataList.size > 0)
        {
            tv1.visibility = View.GONE
            tv2.visibility = View.GONE
        } else {
            tv1.visibility = View.VISIBLE
            tv2.visibility = View.VISIBLE
        }
    }

    fun showResult() {
        // Builds a new adapter on every call instead of updating the old one, so the grid always
        // shows the list jsonProcess just loaded.
        adapter = RecyclerVideoAdapter(this, this@VideosBookmarkedActivity, itemVideoDataList, emptyitemVideoDataList)
        recyclervideos.adapter = adapter
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        when (id) {
            // The toolbar's up arrow, enabled in onCreate, finishes this activity; the event is
            // still passed on to the superclass.
            android.R.id.home -> {
                finish()
            }
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        // Order matters: jsonProcess has to load itemVideoDataList before showResult hands it to
        // the adapter.
        jsonProcess()
        showResult()
    }
}
