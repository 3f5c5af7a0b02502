package com.welsabex.worldcusinerecipes

import java.io.IOException
import java.net.URL

// Returns the response text, null without a URL, or Unit when the request fails.
internal suspend fun readUploadResult(url: URL?): Any? {
    return try {
        url?.readText(Charsets.UTF_8)
    } catch (e: IOException) {
        // Unit stands for failure. Its text never contains "success".
        Unit
    }
}
