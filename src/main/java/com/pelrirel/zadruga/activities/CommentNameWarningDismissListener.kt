/*
 * Dismisses the snackbar it was built with when its action is tapped; used for the comment name
 * warning.
 */
package com.pelrirel.zadruga.activities

import android.view.View

import com.google.android.material.snackbar.Snackbar

class CommentNameWarningDismissListener(private val snackbar: Snackbar) : View.OnClickListener {
    override fun onClick(view: View) {
        snackbar.dismiss()
    }
}
