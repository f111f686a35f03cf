/*
 * Sends clicks on the warranty activation dialog's submit button to
 * DeviceInfoWarrantyFragment.onSubmitClicked. It passes along the fragment, the name, phone,
 * address and serial inputs, both spinners, the error text, the progress bar, the buttons and the
 * dialog it was built with, plus the clicked view. It keeps no state beyond those references.
 */
package vn.talnevan.store.ui.tools

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog

class DeviceInfoWarrantySubmitClickListener(
    val fragment: DeviceInfoWarrantyFragment,
    val inputName: EditText,
    val inputPhone: EditText,
    val inputAddress: EditText,
    val inputSerial: EditText,
    val spinnerProvince: Spinner,
    val spinnerProduct: Spinner,
    val tvError: TextView,
    val progressBar: ProgressBar,
    val btnSubmit: Button,
    val btnCancel: Button,
    val dialog: AlertDialog
) : View.OnClickListener {
    override fun onClick(v: View) {
        DeviceInfoWarrantyFragment.onSubmitClicked(
            fragment,
            inputName,
            inputPhone,
            inputAddress,
            inputSerial,
            spinnerProvince,
            spinnerProduct,
            tvError,
            progressBar,
            btnSubmit,
            btnCancel,
            dialog,
            v
        )
    }
}
