package com.welsabex.worldcusinerecipes

/**
 * A user photo story: the recipe it shows, the photo and who took it.
 */
data class ItemHomePhotoFeed(var recipeid: String?, var imageurl: String?, var username: String?, var userphoto: String?)
