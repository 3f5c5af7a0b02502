/*
 * Reports an image upload's outcome inside DetailActivity. It waits for the deferred response,
 * hides the progress bar in either case, and shows a confirmation dialog or an error toast.
 */
package com.welsabex.worldcusinerecipes

import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import kotlinx.coroutines.Deferred

internal suspend fun DetailActivity.showUploadResult(result: Deferred<Any?>) {
    // A null result prints as "null" and Unit as "kotlin.Unit", so both go to the toast.
    if (result.await().toString().contains("success")) {
        progressBar.visibility = View.GONE
        val dialogBuilder = AlertDialog.Builder(this)
        dialogBuilder.setTitle(getString(R.string.image_up_success))
        dialogBuilder.setMessage(getString(R.string.image_reviewed))
        dialogBuilder.setPositiveButton(getString(R.string.okay)) { dialog, _ ->
        }
        dialogBuilder.show()
    } else {
        progressBar.visibility = View.GONE
        Toast.makeText(this, getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show()
    }
}
