/*
 * Applies the result of a warranty activation submit to the dialog that sent it. The loading state
 * is cleared first on every result. An Err result shows a generic failure message. An Ok result
 * with Success dismisses the dialog, stores the serial and runs a new lookup, while Failure shows
 * the server's message in the form.
 */
package vn.talnevan.store.ui.tools

import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import vn.talnevan.store.R
import vn.talnevan.store.api.LoadResult
import vn.talnevan.store.api.WarrantyActivationApi
import vn.talnevan.store.util.WarrantyFormPrefs

internal class ActivationSubmitResultHandler(
    private val fragment: DeviceInfoWarrantyFragment,
    private val dialog: AlertDialog,
    private val serial: String,
    private val progress: ProgressBar,
    private val btnSubmit: Button,
    private val btnCancel: Button,
    private val tvError: TextView
) : (LoadResult<WarrantyActivationApi.SubmitOutcome>) -> Unit {
    override fun invoke(res: LoadResult<WarrantyActivationApi.SubmitOutcome>) {
        // Results can arrive after the fragment is detached, when getString and requireContext
        // would throw, so nothing is touched then.
        if (!fragment.isAdded) return
        // Loading is cleared before branching so the buttons come back for error, failure and
        // success alike.
        DeviceInfoWarrantyFragment.setActivationFormLoading(progress, btnSubmit, btnCancel, false)
        if (res is LoadResult.Err) {
            DeviceInfoWarrantyFragment.setActivationFormError(
                tvError,
                fragment.getString(R.string.info_warranty_activation_submit_failed)
            )
            return
        }
        // Any other LoadResult variant is ignored, with the form left out of its loading state.
        if (res !is LoadResult.Ok) return
        when (val o = res.value) {
            WarrantyActivationApi.SubmitOutcome.Success -> {
                fragment.showLookupToast(R.string.info_warranty_activation_submit_ok)
                dialog.dismiss()
                // The serial becomes the current lookup query and is saved to the form prefs
                // before the lookup runs again.
                fragment.currentLookupQuery = serial
                WarrantyFormPrefs.save(fragment.requireContext(), serial)
                fragment.runLookup()
            }

            is WarrantyActivationApi.SubmitOutcome.Failure -> {
                // Unlike the Err case, this shows the message carried by the outcome and not a
                // string resource.
                DeviceInfoWarrantyFragment.setActivationFormError(tvError, o.message)
            }
        }
    }
}
