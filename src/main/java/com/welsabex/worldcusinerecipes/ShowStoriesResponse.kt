/*
 * Hands a kitchen stories response to HomeActivity, parsing it with jsonProcess2 and redrawing
 * with showResult2, but only when the expected key is present.
 */
package com.welsabex.worldcusinerecipes

import kotlinx.coroutines.Deferred

suspend fun showStoriesResponse(activity: HomeActivity, result: Deferred<Any?>) {
    // A failed fetch stringifies as "kotlin.Unit" or "null", which lacks this key.
    if (result.await().toString().contains("\"kitchenstories\"")) {
        activity.jsonProcess2(result.await().toString())
        activity.showResult2()
    }
}
