package com.welsabex.worldcusinerecipes

/**
 * A recommended recipe in the home row: image, recipe id, title and cooking time.
 */
data class ItemHomePersonal(var pimgurl: String?, var pid: String?, var ptitle: String?, var pduration: String?)
