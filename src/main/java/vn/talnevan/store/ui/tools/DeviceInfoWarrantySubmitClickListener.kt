package vn.talnevan.store.ui.tools

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog

/**
 * Holds the dialog's views and passes them, plus the clicked view, to
 * DeviceInfoWarrantyFragment.onSubmitClicked, so the submit logic has no captured lambda state.
 */
class DeviceInfoWarrantySubmitClickListener(
    val fragment: DeviceInfoWarrantyFragment,
    val input1: EditText,
    val input2: EditText,
    val input3: EditText,
    val input4: EditText,
    val spinner1: Spinner,
    val spinner2: Spinner,
    val statusView: TextView,
    val progressBar: ProgressBar,
    val button1: Button,
    val button2: Button,
    val dialog: AlertDialog
) : View.OnClickListener {
    override fun onClick(v: View) {
        DeviceInfoWarrantyFragment.onSubmitClicked(
            fragment,
            input1,
            input2,
            input3,
            input4,
            spinner1,
            spinner2,
            statusView,
            progressBar,
            button1,
            button2,
            dialog,
            v
        )
    }
}
