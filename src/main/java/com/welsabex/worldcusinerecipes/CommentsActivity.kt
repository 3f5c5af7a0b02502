/*
 * Shows the comment thread of one page and lets the signed-in user post to it. onCreate reads the
 * page key, wires the send button and asks loadWithOfflineStore for the thread. Its callback hands
 * the response to showResult, which rebuilds the list from scratch. postComment sends the new
 * comment on an IO coroutine. Only when the reply contains "success" does it add the comment at
 * the top, locally and without reloading, above the rows that came from the server.
 */
package com.welsabex.worldcusinerecipes

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * The comments of a page (extra "frompage", e.g. "community"), and a field to post one as the
 * signed-in user.
 */
class CommentsActivity : AppCompatActivity() {
    lateinit var db: DatabaseHandler
    lateinit var commentsLinearlayout: LinearLayout
    lateinit var commentEdittext: EditText
    lateinit var progressBar: ProgressBar
    lateinit var frompage: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        applyThemeSelection()
        setContentView(R.layout.activity_comments)
        setUpToolbar(getString(R.string.community))
        db = DatabaseHandler(this)
        // A missing extra becomes the text "null" through toString, and that text then goes into
        // both request URLs.
        frompage = intent.getStringExtra("frompage").toString()
        commentsLinearlayout = findViewById(R.id.commentsLinearlayout)
        commentEdittext = findViewById(R.id.commentEdittext)
        progressBar = findViewById(R.id.progressBar)
        findViewById<ImageView>(R.id.sendcomment).setOnClickListener { postComment() }
        loadWithOfflineStore(db, commoncodesUrl("comments.php?frompage=" + frompage), "data", progressBar, true) { showResult(it) }
    }

    fun showResult(data: String) {
        // Clearing first means each call shows exactly one copy of the thread, including any
        // comment posted locally before it.
        commentsLinearlayout.removeAllViews()
        try {
            val array = JSONObject(data).get("data") as JSONArray
            // The loop stops at length() - 1, so the array's final element is never shown. An
            // empty or one-element array adds nothing.
            for (i in 0 until array.length() - 1) {
                val item = array.get(i) as JSONObject
                // Index -1 appends, so server order runs top to bottom. A missing field or a
                // non-string value throws, and the empty catch leaves the rows added so far on
                // screen.
                addComment(item.get("name") as String, item.get("photourl") as String, item.get("comment") as String, -1)
            }
        } catch (e: Exception) {
        }
    }

    /** Shows one comment at index (-1: at the end). */
    fun addComment(name: String, photourl: String, comment: String, index: Int) {
        val row = LayoutInflater.from(this).inflate(R.layout.item_comment, commentsLinearlayout, false)
        val cleaner = HtmlContentCleaner()
        row.findViewById<TextView>(R.id.commentname).text = cleaner.htmlcontentclearer(name)
        row.findViewById<TextView>(R.id.commenttext).text = cleaner.htmlcontentclearer(comment)
        Glide.with(this).load(photourl).circleCrop().into(row.findViewById<ImageView>(R.id.commentphoto))
        commentsLinearlayout.addView(row, index)
    }

    fun postComment() {
        val comment = commentEdittext.text.toString().trim()
        if (comment.isEmpty()) {
            Toast.makeText(this, getString(R.string.empty_comment), Toast.LENGTH_SHORT).show()
            return
        }
        val prefs = getSharedPreferences("pref", MODE_PRIVATE)
        val name = prefs.getString("displayname", "").toString()
        val photourl = prefs.getString("photourl", "").toString()
        // Each user-supplied value is URL-encoded as UTF-8 so that spaces, & and = in a comment
        // cannot break the query. For example, "salt & pepper" becomes "salt+%26+pepper".
        val url = commoncodesUrl("postcomment.php?frompage=" + frompage) +
                "&email=" + URLEncoder.encode(prefs.getString("email", "").toString(), "UTF-8") +
                "&name=" + URLEncoder.encode(name, "UTF-8") +
                "&photourl=" + URLEncoder.encode(photourl, "UTF-8") +
                "&comment=" + URLEncoder.encode(comment, "UTF-8")
        progressBar.visibility = View.VISIBLE
        // async on Dispatchers.IO keeps the network read off the main thread. launch on Main then
        // awaits it and updates the views. Both are cancelled with lifecycleScope when the
        // activity is destroyed.
        val result = lifecycleScope.async(Dispatchers.IO) { readUrl(url) }
        lifecycleScope.launch(Dispatchers.Main) {
            progressBar.visibility = View.GONE
            // Success is any reply whose text contains "success". Every other reply shows the
            // generic error and leaves the typed text in place for another try.
            if (result.await().toString().contains("success")) {
                commentEdittext.setText("")
                addComment(name, photourl, comment, 0)
            } else {
                Toast.makeText(this@CommentsActivity, getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }
}
