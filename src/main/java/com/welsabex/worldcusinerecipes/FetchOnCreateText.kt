package com.welsabex.worldcusinerecipes

import java.io.IOException
import java.net.URL

// Returns the page text, Unit when reading fails, or null without a URL.
suspend fun fetchOnCreateText(url: URL?): Any? {
    if (url != null) {
        return try {
            // Blocking read. Only IOException is caught; other exceptions still propagate.
            url.readText()
        } catch (e: IOException) {
        }
    }
    return null
}
