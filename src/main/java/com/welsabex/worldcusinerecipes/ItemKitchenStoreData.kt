package com.welsabex.worldcusinerecipes

/**
 * A kitchen store item: its key, its shown name and image. The key "title" marks a section heading row.
 */
data class ItemKitchenStoreData(var ing: String?, var langing: String?, var imgurl: String?)
