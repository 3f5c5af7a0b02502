/*
 * Drives a grid of video cards plus an optional header row, chosen per position by
 * getItemViewType. The header reuses RecyclerSearchAdapter's recommendation holder and nests a
 * horizontal RecyclerVideoHorizontalAdapter over recommendedlist. The companion's bindVideo and
 * openVideo are shared with the horizontal adapter, so a card in either list fills and opens the
 * same way.
 */
package com.welsabex.worldcusinerecipes

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide

/**
 * Video cards in a grid. A row whose storyurl is "-" is the header: the recommended videos in a
 * horizontal row, hidden when there are none. A tap on a card opens the video's preview.
 */
class RecyclerVideoAdapter(
    val activity: Activity,
    val context: Context,
    val list: ArrayList<ItemVideoData>,
    val recommendedlist: ArrayList<ItemVideoData>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        const val VIEW_TYPE_ITEM = 0
        const val VIEW_TYPE_HEADER = 1

        /** Opens VideoPreviewActivity with the extras it reads. */
        fun openVideo(activity: Activity, video: ItemVideoData) {
            // storydesc is the one ItemVideoData field not passed on to the preview.
            val intent = Intent(activity, VideoPreviewActivity::class.java)
            intent.putExtra("storyurl", video.storyurl)
            intent.putExtra("storyimgurl", video.storyimgurl)
            intent.putExtra("auther", video.auther)
            intent.putExtra("autherimg", video.autherimg)
            intent.putExtra("storytitle", video.storytitle)
            activity.startActivity(intent)
        }

        /** Shows one video in a card of item_video. */
        fun bindVideo(activity: Activity, holder: ItemVideoHolder, video: ItemVideoData) {
            val cleaner = HtmlContentCleaner()
            holder.videotitle.text = cleaner.htmlcontentclearer(video.storytitle.toString())
            holder.videochannel.text = cleaner.htmlcontentclearer(video.auther.toString())
            Glide.with(activity).load(video.storyimgurl).centerCrop().into(holder.videoimage)
            // The listener captures the video object rather than a position, so a recycled holder
            // opens whichever video it was last bound to.
            holder.videocard.setOnClickListener { openVideo(activity, video) }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == VIEW_TYPE_HEADER) {
            RecyclerSearchAdapter.ItemVideoRecommendHolder(inflater.inflate(R.layout.item_video_recommend, parent, false))
        } else {
            ItemVideoHolder(inflater.inflate(R.layout.item_video, parent, false))
        }
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun getItemViewType(position: Int): Int {
        // The header takes a list position of its own, so it counts in getItemCount and shifts
        // every video row after it by one.
        return if (list[position].storyurl == "-") VIEW_TYPE_HEADER else VIEW_TYPE_ITEM
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is RecyclerSearchAdapter.ItemVideoRecommendHolder) {
            // With an empty recommendedlist the header row is still bound, but its card is gone
            // from the layout.
            holder.videorecommendCardview.visibility = if (recommendedlist.isEmpty()) View.GONE else View.VISIBLE
            // The shared holder's see-more text is never shown by this adapter.
            holder.recommendmoreTextview.visibility = View.GONE
            val typedValue = TypedValue()
            // The theme's secondarytext value is resolved so that the second heading line follows
            // the applied light or dark style. The two strings are then joined as HTML with a line
            // break and rendered by HtmlCompat in legacy mode.
            context.theme.resolveAttribute(R.attr.secondarytext, typedValue, true)
            holder.recommendheadingTextview.text = HtmlCompat.fromHtml(
                context.getString(R.string.recommended_title2) + "<br><font color='" + typedValue.data + "'><small>" +
                        context.getString(R.string.popular_recipe_videos) + "</small></font>",
                HtmlCompat.FROM_HTML_MODE_LEGACY
            )
            holder.bottomtitleTextview.text = context.getString(R.string.videos)
            // A new horizontal layout manager and adapter are created on every bind of the header,
            // replacing any left on a recycled holder.
            val layoutManager = LinearLayoutManager(activity)
            layoutManager.orientation = LinearLayoutManager.HORIZONTAL
            holder.videorecommendRecyclerview.layoutManager = layoutManager
            holder.videorecommendRecyclerview.adapter = RecyclerVideoHorizontalAdapter(activity, context, 1, recommendedlist)
        } else {
            // Every non-header holder is an ItemVideoHolder, the only other type
            // onCreateViewHolder creates.
            bindVideo(activity, holder as ItemVideoHolder, list[position])
        }
    }

    class ItemVideoHolder(view: View) : RecyclerView.ViewHolder(view) {
        val videocard: CardView = view.findViewById(R.id.videocard)
        val videoimage: ImageView = view.findViewById(R.id.videoimage)
        val videotitle: TextView = view.findViewById(R.id.videotitle)
        val videochannel: TextView = view.findViewById(R.id.videochannel)
    }
}
