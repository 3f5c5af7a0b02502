package com.welsabex.worldcusinerecipes

/**
 * One shopping list: the recipe id it was added from ("1" for the personal list) and its title.
 */
data class ItemShoppinglistTitleData(var id: String?, var title: String?)
