/*
 * A shared dialog button listener whose click cancels the dialog it belongs to.
 */
package com.welvavio.exercise

import android.content.DialogInterface

internal class CancelClickListener private constructor(): DialogInterface.OnClickListener {
    companion object {
        val instance = CancelClickListener()
    }
    override fun onClick(di: DialogInterface, i: Int) {
        di.cancel()
    }
}
