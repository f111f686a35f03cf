/*
 * Wraps an AlertDialog as a no-argument function that dismisses it.
 */
package vn.talnevan.store.ui

import androidx.appcompat.app.AlertDialog

internal class DismissDialogAction(private val dialog: AlertDialog) : () -> Unit {
    override operator fun invoke() = dialog.dismiss()
}
