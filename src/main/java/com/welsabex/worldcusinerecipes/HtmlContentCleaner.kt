/*
 * Converts HTML-bearing server text into the plain strings shown by the recipe and comment
 * screens.
 */
package com.welsabex.worldcusinerecipes

import androidx.core.text.HtmlCompat

/**
 * Turns server text that may hold HTML into plain text for display.
 */
class HtmlContentCleaner {
    /** The text with its tags removed and its entities decoded, trimmed. */
    fun htmlcontentclearer(content: String): String {
        // Legacy mode separates block elements with blank lines; trim removes those at the ends.
        return HtmlCompat.fromHtml(content, HtmlCompat.FROM_HTML_MODE_LEGACY).toString().trim()
    }
}
