package com.welsabex.worldcusinerecipes

/**
 * A user recipe story: recipe id and name, its author and the recipe photo.
 */
data class ItemHomeRecipeFeed(var id: String?, var name: String?, var username: String?, var userphoto: String?, var imageurl: String?)
