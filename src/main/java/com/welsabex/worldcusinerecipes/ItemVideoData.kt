package com.welsabex.worldcusinerecipes

/**
 * A video or story: its watch URL, image, title, description, channel name and channel image.
 */
data class ItemVideoData(
    var storyurl: String?,
    var storyimgurl: String?,
    var storytitle: String?,
    var storydesc: String?,
    var auther: String?,
    var autherimg: String?
)

/** The home screen's story feeds hold the same fields as a video. */
typealias ItemHomeVideoFeed = ItemVideoData
