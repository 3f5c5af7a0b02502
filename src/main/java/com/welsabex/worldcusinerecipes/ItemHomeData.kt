package com.welsabex.worldcusinerecipes

/**
 * A home category: its image, its id ("-" marks an ad slot) and its shown title.
 */
data class ItemHomeData(var imgurl: String?, var titleid: String?, var title: String?)
