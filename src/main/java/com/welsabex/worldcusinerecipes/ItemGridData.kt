package com.welsabex.worldcusinerecipes

/**
 * A recipe card of a grid. The id "-" marks an ad slot and "top" the search header row.
 */
data class ItemGridData(var id: String?, var recipename: String?, var calories: String?, var duration: String?, var favcount: String?, var imgurl: String?)
