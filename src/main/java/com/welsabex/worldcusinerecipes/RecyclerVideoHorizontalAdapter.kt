/*
 * Fills a horizontal row of video cards by handing each bind to RecyclerVideoAdapter.bindVideo.
 * Titles, images and taps therefore behave exactly as in the grid.
 */
package com.welsabex.worldcusinerecipes

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * The video cards of a horizontal row (type 1: recommended videos); a tap opens the preview.
 */
class RecyclerVideoHorizontalAdapter(
    val activity: Activity,
    val context: Context,
    val type: Int,
    val list: ArrayList<ItemVideoData>
) : RecyclerView.Adapter<RecyclerVideoAdapter.ItemVideoHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerVideoAdapter.ItemVideoHolder {
        // item_video_horizontal is inflated into ItemVideoHolder, so that layout must define
        // videocard, videoimage, videotitle and videochannel, or the holder's non-null fields
        // fail.
        return RecyclerVideoAdapter.ItemVideoHolder(LayoutInflater.from(parent.context)
            .inflate(R.layout.item_video_horizontal, parent, false))
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: RecyclerVideoAdapter.ItemVideoHolder, position: Int) {
        RecyclerVideoAdapter.bindVideo(activity, holder, list[position])
    }
}
