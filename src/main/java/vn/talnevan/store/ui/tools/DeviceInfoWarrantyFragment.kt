/*
 * Shows the device's details and the warranty status for one lookup key, and offers activation
 * when no warranty is found. runLookup asks the shop page first and turns to WarrantyApi only when
 * the page answers with neither an HTML result nor NoMatch. A found result goes through onFound
 * into WarrantyResultCache and then to showResult, while a miss goes to onNotFound, which clears
 * the cached entry and shows the activation QR block. currentLookupQuery is the shared state: it
 * is set when the view is created, replaced from the lookup dialog, and used to prefill the
 * activation form and the web page. onSubmitClicked does nothing until showActivationFormDialog
 * has loaded FormMeta into activationMeta, and onFound, showResult, onNotFound and onError return
 * early once binding is null.
 */
package vn.talnevan.store.ui.tools

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import java.util.Date
import vn.talnevan.store.R
import vn.talnevan.store.api.LoadResult
import vn.talnevan.store.api.WarrantyActivationApi
import vn.talnevan.store.api.WarrantyApi
import vn.talnevan.store.api.WarrantySiteApi
import vn.talnevan.store.databinding.DialogWarrantyActivationFormBinding
import vn.talnevan.store.databinding.DialogWarrantyLookupInputBinding
import vn.talnevan.store.databinding.FragmentDeviceInfoWarrantyBinding
import vn.talnevan.store.ui.WarrantyWebLookupActivity
import vn.talnevan.store.util.DeviceInfoReader
import vn.talnevan.store.util.InstallUnknownSourcesUi
import vn.talnevan.store.util.QrBitmap
import vn.talnevan.store.util.WarrantyBrowseHelper
import vn.talnevan.store.util.WarrantyDateText
import vn.talnevan.store.util.WarrantyFormPrefs
import vn.talnevan.store.util.WarrantyResultCache
import vn.talnevan.store.util.WarrantyResultCache.CachedDisplay
import vn.talnevan.store.util.WarrantyResultDisplayFormatter

/**
 * Device info plus the warranty lookup (shop page first, REST when the page can't answer), its
 * cached result, and the activation path (QR of the activation page, in-app form, web page).
 */
class DeviceInfoWarrantyFragment : Fragment() {

    /**
     * Set in onCreateView and set to null in onDestroyView. Methods copy it into a local and
     * return when it is null, because lookup callbacks can arrive after the view is gone.
     */
    private var binding: FragmentDeviceInfoWarrantyBinding? = null

    /** Serial, IMEI or phone the lookup sends. */
    var currentLookupQuery: String = ""

    /** Form data scraped from the activation page, read when the form is submitted. */
    private var activationMeta: WarrantyActivationApi.FormMeta? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val b = FragmentDeviceInfoWarrantyBinding.inflate(inflater, container, false)
        binding = b
        return b.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val b = binding ?: return
        val ctx = requireContext()
        // These four info lines are filled once here, and nothing else in this class changes them.
        b.infoWarrantyValueDevice.text = getString(R.string.info_warranty_label_device, DeviceInfoReader.deviceDisplayName())
        b.infoWarrantyValueAndroid.text = getString(R.string.info_warranty_label_android, DeviceInfoReader.androidVersionLabel())
        b.infoWarrantyValueBuildNumber.text = getString(R.string.info_warranty_label_build_number, DeviceInfoReader.buildNumberLabel())
        b.infoWarrantyValueKernel.text = getString(R.string.info_warranty_label_kernel, DeviceInfoReader.kernelVersionLabel())
        b.infoWarrantyBtnActivated.setOnClickListener { showLookupDialog() }
        b.infoWarrantyBtnWeb.setOnClickListener { openWebPage() }
        // The activation block is visible only after a miss. openWebPage also reads its visibility
        // to decide which page to open.
        b.infoWarrantyActivationBlock.setOnClickListener { showActivationFormDialog() }
        // The saved query, else the device's serial/IMEI: the same key the home health card checks.
        currentLookupQuery = WarrantyBrowseHelper.lookupKeysForCacheCheck(ctx).firstOrNull().orEmpty()
        // Any cached result for the key is shown at once, so the screen has content while
        // runLookup, started next, refreshes the entry through onFound or drops it through
        // onNotFound.
        WarrantyResultCache.get(ctx, currentLookupQuery)?.let { showResult(it) }
        runLookup()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    /**
     * Starts a lookup for currentLookupQuery and sends the answer to onFound, onNotFound or
     * onError. The progress bar shown here is hidden by whichever of those runs, and the previous
     * error text is hidden first. The query is trimmed once, and the same string keys the cache in
     * onFound and onNotFound.
     */
    fun runLookup() {
        val b = binding ?: return
        val query = currentLookupQuery.trim()
        b.infoWarrantyProgress.visibility = View.VISIBLE
        b.infoWarrantyError.visibility = View.GONE
        // A site outcome of Html or NoMatch is final. An Err, a non-Ok result or any other outcome
        // falls through to the REST lookup, so a failing site is never reported as an error on its
        // own.
        WarrantySiteApi.lookup(query, WarrantySiteApi.DEFAULT_WARRANTY_PAGE) { res ->
            when (val outcome = (res as? LoadResult.Ok)?.value) {
                is WarrantySiteApi.Outcome.Html -> onFound(query, CachedDisplay.AsHtml(outcome.raw))
                WarrantySiteApi.Outcome.NoMatch -> onNotFound(query)
                else -> WarrantyApi.lookup(serial = query) { rest ->
                    val record = (rest as? LoadResult.Ok)?.value
                    when {
                        // Err is checked first, so only a REST failure reaches onError, where
                        // isNetworkFailure picks the message. An Ok with a null value counts as
                        // not found.
                        rest is LoadResult.Err -> onError(rest.isNetworkFailure)
                        record != null -> onFound(query, CachedDisplay.AsRecord(record))
                        else -> onNotFound(query)
                    }
                }
            }
        }
    }

    /**
     * Shows a short toast from a string resource. requireContext throws if the fragment is not
     * attached, so it fits UI handlers such as the dialog button.
     */
    fun showLookupToast(resId: Int) {
        Toast.makeText(requireContext(), resId, Toast.LENGTH_SHORT).show()
    }

    /**
     * Stores the result under the query before showing it, so the next onViewCreated can display
     * it straight away. The binding check stops a late callback from writing the cache or touching
     * views after onDestroyView.
     */
    private fun onFound(query: String, display: CachedDisplay) {
        if (binding == null) return
        when (display) {
            is CachedDisplay.AsHtml -> WarrantyResultCache.putHtml(requireContext(), query, display.html)
            is CachedDisplay.AsRecord -> WarrantyResultCache.putRecord(requireContext(), query, display.record)
        }
        showResult(display)
    }

    /**
     * Turns either form of result into one text body for WarrantyResultDisplayFormatter. It also
     * hides the activation block, so a hit after an earlier miss removes the QR and sends
     * openWebPage back to the lookup page.
     */
    private fun showResult(display: CachedDisplay) {
        val b = binding ?: return
        val raw = when (display) {
            is CachedDisplay.AsHtml -> display.html
            is CachedDisplay.AsRecord -> recordText(display.record)
        }
        b.infoWarrantyProgress.visibility = View.GONE
        b.infoWarrantyActivationBlock.visibility = View.GONE
        b.infoWarrantyResultText.text = WarrantyResultDisplayFormatter.formatResultBody(requireContext(), raw)
        b.infoWarrantyResultBlock.visibility = View.VISIBLE
    }

    /**
     * Builds one line per field in a fixed order and joins the lines with newlines; a null or
     * blank field produces no line. warrantyUntil is used before warrantyEnd. Example: a record
     * with only productName and serial set gives two lines, product first and then serial.
     */
    private fun recordText(r: WarrantyApi.WarrantyRecord): String {
        // The value is trimmed only after the blank test, so "  A " prints as "A". A date that
        // formats to blank is dropped like any other field.
        fun line(resId: Int, value: String?) = value?.takeIf { it.isNotBlank() }?.let { getString(resId, it.trim()) }
        return listOfNotNull(
            line(R.string.info_warranty_result_product, r.productName),
            line(R.string.info_warranty_result_model, r.model),
            line(R.string.info_warranty_result_serial, r.serial),
            line(R.string.info_warranty_result_activated, r.activatedAt?.let { WarrantyDateText.formatDisplay(it) }),
            line(
                R.string.info_warranty_result_warranty_until,
                (r.warrantyUntil ?: r.warrantyEnd)?.let { WarrantyDateText.formatDisplay(it) },
            ),
            line(R.string.info_warranty_result_note, r.note),
        ).joinToString("\n")
    }

    /**
     * Drops any cached result for the query so a stale hit is not shown next time. It then shows
     * the not-found text together with the activation prompt, the URL and a QR code of that URL
     * sized by tech_support_qr_size.
     */
    private fun onNotFound(query: String) {
        val b = binding ?: return
        WarrantyResultCache.clear(requireContext(), query)
        val url = WarrantyActivationApi.DEFAULT_ACTIVATION_URL
        b.infoWarrantyProgress.visibility = View.GONE
        b.infoWarrantyResultText.setText(R.string.info_warranty_not_found)
        b.infoWarrantyResultBlock.visibility = View.VISIBLE
        b.infoWarrantyActivationUrlText.text =
            getString(R.string.info_warranty_activation_prompt) + "\n" + getString(R.string.info_warranty_activation_url, url)
        b.infoWarrantyQr.setImageBitmap(QrBitmap.encodeOrNull(url, resources.getDimensionPixelSize(R.dimen.tech_support_qr_size)))
        b.infoWarrantyActivationBlock.visibility = View.VISIBLE
    }

    /**
     * Leaves the result block and any cached result unchanged; it only hides the progress bar and
     * shows the network or generic error picked by the flag.
     */
    private fun onError(network: Boolean) {
        val b = binding ?: return
        b.infoWarrantyProgress.visibility = View.GONE
        b.infoWarrantyError.setText(if (network) R.string.info_warranty_error_network else R.string.info_warranty_error_generic)
        b.infoWarrantyError.visibility = View.VISIBLE
    }

    /**
     * Prefills the input from WarrantyFormPrefs. An empty entry only shows a toast and keeps the
     * dialog open. A non-empty entry is saved, becomes currentLookupQuery, closes the dialog and
     * starts a new lookup.
     */
    private fun showLookupDialog() {
        val ctx = requireContext()
        val db = DialogWarrantyLookupInputBinding.inflate(layoutInflater)
        WarrantyFormPrefs.loadInto(ctx, db.warrantyLookupDialogInput)
        val dialog = AlertDialog.Builder(ctx, R.style.Theme_TalnevanStore_AppCompat_Dialog).setView(db.root).create()
        db.warrantyLookupDialogBtnClose.setOnClickListener { dialog.dismiss() }
        db.warrantyLookupDialogBtnLookup.setOnClickListener {
            val q = db.warrantyLookupDialogInput.text.toString().trim()
            if (q.isEmpty()) {
                showLookupToast(R.string.info_warranty_need_identifier)
                return@setOnClickListener
            }
            WarrantyFormPrefs.save(ctx, q)
            currentLookupQuery = q
            dialog.dismiss()
            runLookup()
        }
        dialog.show()
        InstallUnknownSourcesUi.applyWideToolDialogWindow(requireActivity(), dialog)
    }

    /**
     * Shows the form at once with the serial prefilled from the current query, then loads FormMeta
     * from the activation page while both buttons are disabled. activationMeta is reset first, so
     * a submit cannot use lists left from an earlier dialog. On failure, submit stays disabled and
     * an error is shown; on success, both spinners get the page's lists behind a hint row.
     */
    private fun showActivationFormDialog() {
        val ctx = requireContext()
        val fb = DialogWarrantyActivationFormBinding.inflate(layoutInflater)
        fb.activationInputSerial.setText(currentLookupQuery)
        val dialog = AlertDialog.Builder(ctx, R.style.Theme_TalnevanStore_AppCompat_Dialog)
            .setTitle(R.string.info_warranty_activation_form_title)
            .setView(fb.root)
            .create()
        fb.activationBtnCancel.setOnClickListener { dialog.dismiss() }
        fb.activationBtnSubmit.setOnClickListener(
            DeviceInfoWarrantySubmitClickListener(
                this,
                fb.activationInputName,
                fb.activationInputPhone,
                fb.activationInputAddress,
                fb.activationInputSerial,
                fb.activationSpinnerProvince,
                fb.activationSpinnerProduct,
                fb.activationErrorText,
                fb.activationProgress,
                fb.activationBtnSubmit,
                fb.activationBtnCancel,
                dialog,
            ),
        )
        dialog.show()
        InstallUnknownSourcesUi.applyWideToolDialogWindow(requireActivity(), dialog)
        activationMeta = null
        setActivationFormLoading(fb.activationProgress, fb.activationBtnSubmit, fb.activationBtnCancel, true)
        WarrantyActivationApi.fetchFormMeta(WarrantyActivationApi.DEFAULT_ACTIVATION_URL) { res ->
            if (!isAdded) return@fetchFormMeta
            // Loading ends before the result is checked, which enables both buttons again. Only
            // the failure branch then disables submit.
            setActivationFormLoading(fb.activationProgress, fb.activationBtnSubmit, fb.activationBtnCancel, false)
            if (res !is LoadResult.Ok) {
                fb.activationBtnSubmit.isEnabled = false
                setActivationFormError(fb.activationErrorText, getString(R.string.info_warranty_activation_load_failed))
                return@fetchFormMeta
            }
            // Stored before the adapters are set, so a later submit maps spinner positions onto
            // these same lists.
            activationMeta = res.value
            // The first row of each list is its hint, so position 0 means nothing picked.
            fb.activationSpinnerProvince.adapter =
                optionAdapter(R.string.info_warranty_activation_hint_province, res.value.provinces)
            fb.activationSpinnerProduct.adapter =
                optionAdapter(R.string.info_warranty_activation_hint_product, res.value.products)
        }
    }

    /**
     * Puts the hint string in front of the option labels, so adapter position n+1 holds
     * options[n], and onSubmitClicked subtracts 1 to match. Example: provinces [A, B] give rows
     * [hint, A, B], and picking row 2 selects B.
     */
    private fun optionAdapter(hintRes: Int, options: List<WarrantyActivationApi.Option>) =
        ArrayAdapter(requireContext(), R.layout.item_activation_spinner, listOf(getString(hintRes)) + options.map { it.label })
            .apply { setDropDownViewResource(R.layout.item_activation_spinner_dropdown) }

    /** Not registered yet: the activation page in activation mode; otherwise the lookup page filled with the query. */
    private fun openWebPage() {
        // The activation block's visibility is the not-registered signal here: onNotFound shows it
        // and showResult hides it.
        val b = binding ?: return
        val intent = Intent(requireContext(), WarrantyWebLookupActivity::class.java)
        if (b.infoWarrantyActivationBlock.visibility == View.VISIBLE) {
            intent.putExtra(WarrantyWebLookupActivity.EXTRA_PAGE_URL, WarrantyActivationApi.DEFAULT_ACTIVATION_URL)
            intent.putExtra(WarrantyWebLookupActivity.EXTRA_ACTIVATION_FLOW, true)
            intent.putExtra(WarrantyWebLookupActivity.EXTRA_ACTIVATION_SERIAL, currentLookupQuery)
        } else {
            intent.putExtra(WarrantyWebLookupActivity.EXTRA_PAGE_URL, WarrantySiteApi.DEFAULT_WARRANTY_PAGE)
            intent.putExtra(WarrantyWebLookupActivity.EXTRA_FILL_AND_SUBMIT, currentLookupQuery)
        }
        startActivity(intent)
    }

    /**
     * These helpers take the dialog's views as parameters because the dialog binding is a local in
     * showActivationFormDialog, not a field like binding.
     */
    companion object {
        /**
         * Disables both buttons while loading and enables both when loading ends. A caller that
         * ends in failure must disable submit again itself.
         */
        fun setActivationFormLoading(progress: ProgressBar, btnSubmit: Button, btnCancel: Button, loading: Boolean) {
            progress.visibility = if (loading) View.VISIBLE else View.GONE
            btnSubmit.isEnabled = !loading
            btnCancel.isEnabled = !loading
        }

        /**
         * A blank message hides the error line, so passing an empty string clears the shown error.
         */
        fun setActivationFormError(tvError: TextView, message: String) {
            tvError.text = message
            tvError.visibility = if (message.isBlank()) View.GONE else View.VISIBLE
        }

        /** Checks the form, then submits it with the scraped form data; the result goes to [ActivationSubmitResultHandler]. */
        @Suppress("UNUSED_PARAMETER")
        fun onSubmitClicked(
            fragment: DeviceInfoWarrantyFragment,
            inputName: EditText,
            inputPhone: EditText,
            inputAddress: EditText,
            inputSerial: EditText,
            spinnerProvince: Spinner,
            spinnerProduct: Spinner,
            tvError: TextView,
            progress: ProgressBar,
            btnSubmit: Button,
            btnCancel: Button,
            dialog: AlertDialog,
            clicked: View,
        ) {
            // Does nothing until the form data has loaded, because spinner positions can only be
            // mapped through meta.
            val meta = fragment.activationMeta ?: return
            val name = inputName.text.toString().trim()
            val phone = inputPhone.text.toString().trim()
            val address = inputAddress.text.toString().trim()
            val serial = inputSerial.text.toString().trim()
            // All four text fields are required after trimming, so a field of only spaces counts
            // as empty.
            if (listOf(name, phone, address, serial).any { it.isEmpty() }) {
                setActivationFormError(tvError, fragment.getString(R.string.info_warranty_activation_required_fields))
                return
            }
            // Position 0 is the hint row, so 0 means nothing was picked. A negative position,
            // meaning no selection, is refused as well.
            if (spinnerProvince.selectedItemPosition <= 0 || spinnerProduct.selectedItemPosition <= 0) {
                setActivationFormError(tvError, fragment.getString(R.string.info_warranty_activation_pick_not_first_two))
                return
            }
            // Subtracts 1 to skip the hint row. Example: spinner position 3 maps to provinces[2].
            val province = meta.provinces[spinnerProvince.selectedItemPosition - 1]
            val product = meta.products[spinnerProduct.selectedItemPosition - 1]
            // The old error is cleared and the buttons are disabled here, and this method never
            // enables them again. That is why progress and both buttons are passed to the result
            // handler.
            setActivationFormError(tvError, "")
            setActivationFormLoading(progress, btnSubmit, btnCancel, true)
            // The province sends both its value and its label, and the product only its label. The
            // activation date is the current time in the web form's format.
            val form = WarrantyActivationApi.ActivationForm(
                fullName = name,
                tel = phone,
                address = address,
                provinceValue = province.value,
                provinceLabel = province.label,
                productLabel = product.label,
                serial = serial,
                dateActive = WarrantyDateText.formatWebSubmit(Date()),
            )
            // The serial sent is the one typed in the form, which can differ from
            // currentLookupQuery.
            WarrantyActivationApi.submit(
                WarrantyActivationApi.DEFAULT_ACTIVATION_URL,
                meta,
                form,
                ActivationSubmitResultHandler(fragment, dialog, serial, progress, btnSubmit, btnCancel, tvError),
            )
        }
    }
}
