/*
 * Plays a recipe video passed in through the intent and surrounds it with per-video actions:
 * bookmarking, sharing, reporting or blocking, and a subscribe link. onCreate picks the theme and
 * reads the intent extras. If the video or its author is blocked, it sends the user to
 * HomeActivity and finishes; otherwise it starts the embedded player. onResume then clears the
 * list and calls contentLoader. contentLoader wires the bookmark, share and subscribe buttons and,
 * for any author but one fixed name, fills a grid of videos from a single JSON feed. That feed is
 * shown from the offline store when cached, while loadFromServer fetches it on a background thread
 * and posts the result back to the main thread.
 */
package com.welsabex.worldcusinerecipes

import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.google.firebase.analytics.FirebaseAnalytics
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.YouTubePlayerCallback
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView

import java.io.IOException
import java.net.MalformedURLException
import java.net.URL
import java.util.ArrayList
import java.util.concurrent.Executors

import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds the intent data in fields so the listeners set up later in contentLoader can still read
 * them after onCreate returns.
 */
class VideoPreviewActivity : AppCompatActivity() {
    /**
     * 1 when onCreate chose the dark style, 0 otherwise; it only decides which style setTheme
     * applies.
     */
    var themeflag = 0
    lateinit var db: DatabaseHandler
    /**
     * Videos parsed from the feed; onResume clears it before contentLoader refills it, so each
     * resume starts from an empty list.
     */
    var itemVideoDataList: ArrayList<ItemVideoData> = ArrayList()
    var itemRecommendVideoDataList: ArrayList<ItemVideoData> = ArrayList()
    private lateinit var adapter: RecyclerVideoAdapter

    private lateinit var gridLayoutManager: GridLayoutManager

    lateinit var channelname: TextView
    lateinit var argAutherimg: String
    lateinit var argAuther: String
    /**
     * The storyurl extra exactly as received; the block lists and sharing use this form.
     */
    lateinit var youtubeurl: String
    /**
     * The part of youtubeurl after its last '=', used as the video id for the player and the
     * bookmark table.
     */
    lateinit var storyurl: String
    lateinit var argStoryimgurl: String
    lateinit var argStorytitle: String
    lateinit var storytitleTextView: TextView
    lateinit var recyclervideos: RecyclerView
    lateinit var foodbookoriginalsheading: TextView
    lateinit var parentLayout: View
    lateinit var toolbar: Toolbar
    lateinit var channelimg: ImageView
    lateinit var storybookmark: ImageView
    lateinit var storyshare: ImageView
    lateinit var report: ImageView
    lateinit var subscribe: ImageView


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // theme_selection 0 follows the system night mode, 1 forces the light style and 2 the dark
        // style, and the choice is saved under "theme". Any other value leaves themeflag at 0, so
        // the light style applies.
        val preferences = getSharedPreferences("pref", MODE_PRIVATE)
        val themeselection = preferences.getInt("theme_selection",0)
        val premiumselection = preferences.getInt("premiumuser",0)

        val edit = preferences.edit()
        when(themeselection){
            0->when (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
                Configuration.UI_MODE_NIGHT_YES -> {
                    edit.putInt("theme", R.style.DarkTheme)
                    edit.commit()
                    themeflag = 1
                }
                Configuration.UI_MODE_NIGHT_NO -> {
                    edit.putInt("theme", R.style.AppTheme)
                    edit.commit()
                    themeflag = 0
                }
                Configuration.UI_MODE_NIGHT_UNDEFINED->{
                    edit.putInt("theme", R.style.AppTheme)
                    edit.commit()
                    themeflag = 0
                }
            }
            1->{
                edit.putInt("theme", R.style.AppTheme)
                edit.commit()
                themeflag = 0
            }
            2->{
                edit.putInt("theme", R.style.DarkTheme)
                edit.commit()
                themeflag = 1
            }
        }

        // setTheme has to run before setContentView, or the inflated views would not take the
        // chosen style.
        if (themeflag == 1) {
            setTheme(R.style.DarkTheme)
        }else{
            setTheme(R.style.AppTheme)
        }
        setContentView(R.layout.activity_video_preview)

        parentLayout = findViewById<View>(android.R.id.content)
        db = DatabaseHandler(this)
        toolbar = findViewById(R.id.toolbar)
        channelimg= findViewById(R.id.channelimg)
        channelname = findViewById(R.id.channelname)
        storybookmark = findViewById(R.id.storybookmark)
        storyshare = findViewById(R.id.storyshare)
        report = findViewById(R.id.report)
        storytitleTextView = findViewById(R.id.storytitle)
        recyclervideos = findViewById(R.id.recyclervideos)
        foodbookoriginalsheading = findViewById(R.id.foodbookoriginalsheading)
        subscribe = findViewById(R.id.subscribe)


        // getStringExtra gives null for a missing extra, and toString turns that into the text
        // "null", so these fields are never null.
        youtubeurl = intent.getStringExtra("storyurl").toString()
        storyurl = youtubeurl.substring(youtubeurl.lastIndexOf("=") + 1)
        argStoryimgurl = intent.getStringExtra("storyimgurl").toString()
        argAuther = intent.getStringExtra("auther").toString()
        argAutherimg = intent.getStringExtra("autherimg").toString()
        argStorytitle = intent.getStringExtra("storytitle").toString()

        // Each block list is one string of entries wrapped in bars, for example "|url1|url2|", so
        // an entry is matched by searching for it between bars.
        val blocklistvideos = preferences.getString("blockedListVideo", "")
        val blocklistchanels = preferences.getString("blockedListChannel", "")

        // A match on either the video or its author shows a notice, opens HomeActivity, and
        // finishAffinity closes this task's activities.
        if (blocklistvideos!!.contains("|$youtubeurl|") || blocklistchanels!!.contains("|$argAuther|")) {
            Toast.makeText(this, getString(R.string.blocked_content), Toast.LENGTH_SHORT).show()

            var intent = Intent(this, HomeActivity::class.java)
            startActivity(intent)
            finishAffinity()
        }

        toolbar.setTitle(argStorytitle)
        setSupportActionBar(toolbar)
        var actionBar = getSupportActionBar()
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
        }
        val youTubePlayerView = findViewById<YouTubePlayerView>(R.id.youtube_player_view)
        // Registering the player view as a lifecycle observer lets it follow this activity's
        // lifecycle.
        lifecycle.addObserver(youTubePlayerView)
        // The callback runs once the player is ready and starts the video id at 0 seconds.
        youTubePlayerView.getYouTubePlayerWhenReady(
            object : YouTubePlayerCallback {
                override fun onYouTubePlayer(youTubePlayer: YouTubePlayer) {
                    youTubePlayer.loadVideo(storyurl, 0f)
                }
            })

        // An empty avatar URL hides the channel image; Glide is still asked to load into it.
        if (argAutherimg == "") {
            channelimg.visibility =View.GONE
        }
        Glide.with(applicationContext)
            .load(argAutherimg)
            .centerCrop()
            .into(channelimg)
        // The author and the title pass through HtmlContentCleaner before they are shown.
        val cleaner = HtmlContentCleaner()

        channelname.text = cleaner.htmlcontentclearer(argAuther)
        storytitleTextView.text = cleaner.htmlcontentclearer(argStorytitle)

        // The report dialog offers its choices in radioGroup1, and the positive button acts on
        // whichever one is checked.
        report.setOnClickListener(View.OnClickListener {
            val builder = AlertDialog.Builder(this)
            val view = LayoutInflater.from(this)
                .inflate(R.layout.dialogbox_report_video, null)
            val radioGroup = view.findViewById<RadioGroup>(R.id.radioGroup1)
            builder.setView(view)
            builder.setTitle(getString(R.string.report))

            builder.setPositiveButton(getString(R.string.report)) { dialogInterface, which ->

                when (radioGroup.checkedRadioButtonId) {
                    // radio0 blocks only this video. The stored list, or "|" when there is none,
                    // gets youtubeurl plus a closing bar, so an empty list becomes "|url|" and a
                    // later report makes "|url|url2|".
                    R.id.radio0 -> {
                        val preferences = getSharedPreferences("pref", MODE_PRIVATE)
                        val blocklist = preferences.getString("blockedListVideo", "|") + youtubeurl + "|"
                        val editor = preferences.edit()
                        editor.putString("blockedListVideo", blocklist)
                        editor.commit()

                        var intent = Intent(this, HomeActivity::class.java)
                        startActivity(intent)
                        finishAffinity()
                    }
                    // radio1 blocks the video and also appends argAuther to the channel list in
                    // the same way, so onCreate refuses every later video by that author.
                    R.id.radio1 -> {
                        val preferences = getSharedPreferences("pref", MODE_PRIVATE)
                        val blocklist = preferences.getString("blockedListVideo", "|") + youtubeurl + "|"
                        val blocklist1 = preferences.getString("blockedListChannel", "|") + argAuther + "|"
                        val editor = preferences.edit()
                        editor.putString("blockedListVideo", blocklist)
                        editor.putString("blockedListChannel", blocklist1)
                        editor.commit()

                        var intent = Intent(this, HomeActivity::class.java)
                        startActivity(intent)
                        finishAffinity()
                    }
                    else -> {
                    }
                }


            }
            builder.show()
        })
        // Any exception from analytics is caught and ignored, so logging cannot stop onCreate.
        try {
            var mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)
            val params = Bundle()
            params.putString(FirebaseAnalytics.Param.SCREEN_CLASS,"VideoPreviewActivity")
            mFirebaseAnalytics.logEvent(getString(R.string.appname)+"_"+"Video_Preview_Activity",params)
        }catch (e:Exception){ }
    }
    /**
     * Runs on every onResume, so the listeners below are set again each time and the bookmark
     * state is re-read from the database.
     */
    fun contentLoader(){
        // The click listener captures countbookmarks and flips it between 0 and 1, so repeated
        // taps alternate between delete and add without querying the database again.
        var countbookmarks = db.getVideoBookmarksCount(storyurl)
        if (countbookmarks > 0) {
            storybookmark.setImageResource(R.drawable.faverg)
        } else {
            storybookmark.setImageResource(R.drawable.ic_bookmark_border_black_24dp)
        }
        storybookmark.setOnClickListener {

            if (countbookmarks > 0) {
                db.deleteVideoBookmark(storyurl)
                countbookmarks = 0
                storybookmark.setImageResource(R.drawable.ic_bookmark_border_black_24dp)
                Toast.makeText(this, getString(R.string.removed_bookmark), Toast.LENGTH_SHORT).show()
            } else {
                db.addVideoBookmark(storyurl, argStoryimgurl, argAuther, argAutherimg, argStorytitle,"")
                countbookmarks = 1
                storybookmark.setImageResource(R.drawable.faverg)
                Toast.makeText(this, getString(R.string.video_bookmarked), Toast.LENGTH_SHORT).show()
            }

        }


        storyshare.setOnClickListener {
            var intent: Intent
            // A bare id is shared as its watch URL; youtubeurl keeps the form that reports store.
            var shareurl = youtubeurl
            if(!shareurl.contains("youtube.com")){
                shareurl = "https://www.youtube.com/watch?v=" + shareurl
            }
            intent = Intent(Intent.ACTION_SEND)
            intent.type = "text/plain"


            intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.video_share) + shareurl)
            // createChooser makes the system show the app picker rather than reusing a default
            // share target.
            startActivity(Intent.createChooser(intent, getString(R.string.share_via)))

        }

        //Subscribe video
        subscribe.setOnClickListener(View.OnClickListener {
            // setPackage aims the intent at the YouTube app. If starting it throws, for example
            // because that app is absent, the same channel URL opens with no package set, so any
            // handler can take it.
            try {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data =
                    Uri.parse("https://www.youtube.com/channel/CHANNEL_ID_PLACEHOLDER")
                intent.setPackage("com.google.android.youtube")
                startActivity(intent)
            } catch (e: Exception) {
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://www.youtube.com/channel/CHANNEL_ID_PLACEHOLDER")
                    )
                )
            }
        })

        // Only the author named "Food Book Originals" gets the subscribe button; every other
        // author gets the grid of videos instead.
        if(argAuther == "Food Book Originals") {
            subscribe.visibility = View.VISIBLE
            recyclervideos.visibility = View.GONE
            foodbookoriginalsheading.visibility = View.GONE
        }
        else{
            subscribe.visibility = View.GONE
            recyclervideos.visibility = View.VISIBLE
            foodbookoriginalsheading.visibility = View.VISIBLE

            // A cached copy of the feed is parsed and shown first. The network fetch below then
            // runs whether or not a cache exists.
            if (db.responseCountOfflinestore("https://videos.example/recipevideos/foodbookoriginals.php") > 0) {
                jsonProcess(db.getResponseOfflinestore("https://videos.example/recipevideos/foodbookoriginals.php"))
                showResult()
            }
            var url = "https://videos.example/recipevideos/foodbookoriginals.php"
            loadFromServer(url)
        }
    }
    /**
     * Fetches urlarg on a one-thread executor and hands the text to the main thread through a
     * Handler, because the database calls and view updates in the post block run there.
     */
    private fun loadFromServer(urlarg: String) {
        var response = ""
        var url: URL? = null

        // A malformed URL leaves url null. The safe call then skips readText and response becomes
        // the text "null", which has no "data" key, so nothing changes.
        try {
            url = URL(urlarg)
        } catch (e: MalformedURLException) {
        }
        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())

        executor.execute {
            try {
                // An IOException leaves response as the empty string, which also fails the check
                // below.
                response = url?.readText().toString()

            } catch (e: IOException) {
            }
            handler.post {
                // Only text containing a "data" key is treated as a feed.
                if (response.contains("\"data\"")) {
                    // With a cache present, contentLoader has already shown the list, so a changed
                    // response only updates the cache and appears on a later load. With no cache,
                    // the response is parsed, shown and then stored. Either way the list is filled
                    // once per resume.
                    if (db.responseCountOfflinestore(urlarg) > 0) {
                        if (response != db.getResponseOfflinestore(urlarg)) {
                            db.updateResponseOfflinestore(urlarg, response)

                        }
                    } else if (db.responseCountOfflinestore(urlarg) == 0) {
                        jsonProcess(response)
                        showResult()
                        db.addOfflinestore(urlarg, response)
                    }
                }
            }

        }
        // The thread ends once the read above is done.
        executor.shutdown()
    }
    /**
     * Parses the feed's "data" array and appends an ItemVideoData per entry to itemVideoDataList.
     * A parse or cast error is caught and stops the loop, and the entries added before it stay in
     * the list.
     */
    fun jsonProcess(data: String) {
        try {

            val topobj = JSONObject(data)
            val jsonArray = topobj.get("data") as JSONArray
            for (i in 0..jsonArray.length() - 2) {
                val jsonObject = jsonArray.get(i) as JSONObject
                // declaring Json Objects and fetching data using keys from them
                val storyurl = jsonObject.get("storyurl") as String
                val storyimgurl = jsonObject.get("storyimgurl") as String
                val storytitle = jsonObject.get("storytitle") as String
                val storydesc = jsonObject.get("storydesc") as String
                val auther = jsonObject.get("auther") as String
                val autherimg = jsonObject.get("autherimg") as String
                itemVideoDataList.add(ItemVideoData(storyurl, storyimgurl, storytitle, storydesc,auther,autherimg))
            }
        } catch (e: Exception) {

        }
    }

    /**
     * Builds a new grid layout manager, with its column count taken from the
     * grid_screen_size_finder integer resource, and a new adapter over the current lists on every
     * call.
     */
    fun showResult()
    {
        gridLayoutManager = GridLayoutManager(this, resources.getInteger(R.integer.grid_screen_size_finder));
        recyclervideos.layoutManager = gridLayoutManager
        adapter = RecyclerVideoAdapter(this,this, itemVideoDataList,itemRecommendVideoDataList)
        recyclervideos.adapter = adapter

    }

    override fun onResume() {
        super.onResume()
        // Clearing first keeps this resume's parse from adding to the entries left by the previous
        // one.
        itemVideoDataList.clear()
        contentLoader()
    }


    /**
     * The toolbar's up arrow arrives as android.R.id.home and finishes this activity; every item
     * is still passed on to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {
            android.R.id.home -> {
                finish()
            }
        }
        return super.onOptionsItemSelected(item);
    }

}
