package com.welsabex.worldcusinerecipes

/**
 * A recipe that the signed-in user wrote.
 */
data class ItemMyRecipesGridData(var id: String?, var recipename: String?, var imgurl: String?)
