/*
 * Dialog button listener whose empty handler takes no action when clicked.
 */
package com.pelrirel.zadruga.activities

import android.content.DialogInterface

object NoClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {

    }
}
