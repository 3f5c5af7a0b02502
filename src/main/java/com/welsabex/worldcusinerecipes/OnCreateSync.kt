/*
 * Awaits a fetch result and, when its text contains a "data" key, shows the content and checks it
 * against the offline store, keyed by the URL string. With nothing stored, the text is parsed,
 * shown and saved; a stored copy that differs is replaced and a toast is shown, without parsing
 * again. Without "data" and with nothing stored, a dialog offers a retry that restarts
 * HomeActivity.
 */
package com.welsabex.worldcusinerecipes

import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.widget.Toast
import kotlinx.coroutines.Deferred

suspend fun syncOnCreate(activity: HomeActivity, result: Deferred<Any?>, urlString: String) {
    // A Unit or null result becomes text without "data", so it takes the error branch.
    if (result.await().toString().contains("\"data\"")) {
        activity.progressBar.visibility = View.GONE
        activity.containerLinearlayout.visibility = View.VISIBLE
        val responseCount = activity.db.responseCountOfflinestore(urlString)
        if (responseCount > 0) {
            if (activity.db.getResponseOfflinestore(urlString) == result.await().toString()) {

            } else {
                activity.db.updateResponseOfflinestore(urlString, result.await().toString())
                Toast.makeText(activity, activity.getString(R.string.new_content), Toast.LENGTH_SHORT).show()
            }
        } else if (responseCount == 0) {
            activity.jsonProcess(result.await().toString())
            activity.showResult()
            activity.db.addOfflinestore(urlString, result.await().toString())
        }
    } else {
        // Nothing cached yet: offer to restart the screen
        if (activity.db.responseCountOfflinestore(urlString) == 0) {
            val alertDialog = AlertDialog.Builder(activity)
            alertDialog.setMessage(activity.getString(R.string.connection_error))
            alertDialog.setPositiveButton(activity.getString(R.string.retry)) { _, _ ->
                activity.finish();
                val i = Intent(activity, HomeActivity::class.java);
                activity.startActivity(i)
            }
            alertDialog.show()
        }
    }
}
