/*
 * Shows server-sent popups as dialogs built from an inflated layout, one at a time. showSequence
 * drops popups with nothing to show. showSequenceStep then shows the popup at an index and passes
 * a callback that shows the next one once the user closes the current dialog. show picks one image
 * URL, fills the title, message and an optional promoted-app row, and wires the close and
 * navigation handlers. A local flag, shared by the navigation helper and the dismiss listener,
 * keeps a dismiss caused by opening app detail from calling the callback, so the sequence stops
 * there.
 */
package vn.talnevan.store.util

import android.content.Intent
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import com.bumptech.glide.Glide
import vn.talnevan.store.R
import vn.talnevan.store.api.StoreApi
import vn.talnevan.store.ui.AppDetailActivity

/**
 * Thông báo từ server: ảnh + tiêu đề + nội dung; nút Đóng.
 * Có [StoreApi.StorePopupPromotedApp]: ảnh lấy ưu tiên [coverUrl], không thì [iconUrl] (bỏ imageUrl hộp nếu trống).
 */
object StorePopupDialog {

    /** Lọc bỏ popup không có nội dung; hiển thị lần lượt — xong cái trước mới sang cái sau. */
    fun showSequence(activity: FragmentActivity, popups: List<StoreApi.StorePopupData>) {
        // The filter keeps the given order, so popups appear in the order the list holds them.
        val list = popups.filter(::isRenderable)
        // If nothing survives the filter, no dialog is shown and no step starts.
        if (list.isEmpty()) return
        showSequenceStep(list, activity, 0)
    }

    private fun showSequenceStep(
        list: List<StoreApi.StorePopupData>,
        activity: FragmentActivity,
        index: Int,
    ) {
        // Ends the chain after the last popup: with three popups, the callback after index 2 calls
        // with 3 and returns here.
        if (index >= list.size) return
        // A step can run long after the previous dialog opened, so the next popup is shown only
        // while the activity is still alive.
        if (activity.isFinishing || activity.isDestroyed) return
        // The chain advances through the close callback rather than a loop: the next step runs
        // only when the dismiss listener in show fires without navigation.
        show(activity, list[index]) {
            showSequenceStep(list, activity, index + 1)
        }
    }

    fun show(activity: FragmentActivity, popup: StoreApi.StorePopupData, onUserClosed: (() -> Unit)? = null) {
        // show is public and can be called without the filter; such a popup returns before any
        // dialog exists, so onUserClosed is never called.
        if (!isRenderable(popup)) return

        val title = popup.title?.trim().orEmpty()
        val message = popup.message?.trim().orEmpty()
        val imageUrl = popup.imageUrl?.trim().orEmpty()
        val promo = popup.promotedApp
        val promoCover = promo?.coverUrl?.trim().orEmpty()
        val promoIcon = promo?.iconUrl?.trim().orEmpty()

        // Image priority is the popup's imageUrl, then the promoted app's cover, then its icon.
        // For example, a blank imageUrl with both cover and icon set picks the cover. All values
        // were trimmed, so whitespace-only URLs count as empty.
        val effectiveImage = if (imageUrl.isNotEmpty()) imageUrl
        else when {
            promoCover.isNotEmpty() -> promoCover
            promoIcon.isNotEmpty() -> promoIcon
            else -> ""
        }

        val inflater = activity.layoutInflater
        // The parent is null because the AlertDialog supplies the container through setView.
        val content = inflater.inflate(R.layout.dialog_store_popup, null)
        val imagePopup = content.findViewById<ImageView>(R.id.popup_image)
        val titleView = content.findViewById<TextView>(R.id.popup_title)
        val messageView = content.findViewById<TextView>(R.id.popup_message)
        val popupPromoRow = content.findViewById<LinearLayout>(R.id.popup_promo_row)
        val popupAppIcon = content.findViewById<ImageView>(R.id.popup_app_icon)
        val popupAppName = content.findViewById<TextView>(R.id.popup_app_name)
        val closeButton = content.findViewById<Button>(R.id.popup_btn_close)
        val popupInstallBar = content.findViewById<Button>(R.id.popup_btn_install_bar)

        // The title view is visible in both branches; only the source of its text differs.
        if (title.isNotEmpty()) {
            titleView.visibility = View.VISIBLE
            titleView.text = title
        } else {
            // Không có title từ API: dùng tiêu đề mặc định
            titleView.visibility = View.VISIBLE
            titleView.text = activity.getString(R.string.popup_default_title)
        }

        if (message.isNotEmpty()) {
            messageView.visibility = View.VISIBLE
            messageView.text = message
        } else {
            // GONE so that an empty message takes no space.
            messageView.visibility = View.GONE
        }

        if (effectiveImage.isNotEmpty()) {
            imagePopup.visibility = View.VISIBLE
            Glide.with(activity)
                .load(effectiveImage)
                .apply(GlideCmsImages.optionsMax1080p)
                .centerCrop()
                .placeholder(R.color.tool_card_bg)
                .error(R.color.tool_card_bg)
                .into(imagePopup)
        } else {
            // Clears any Glide request tied to the view and then its drawable. INVISIBLE keeps the
            // image's space in the layout, unlike the GONE used for the message.
            Glide.with(activity).clear(imagePopup)
            imagePopup.setImageDrawable(null)
            imagePopup.visibility = View.INVISIBLE
        }

        val dialog = AlertDialog.Builder(activity, R.style.Theme_TalnevanStore_AppCompat_Dialog)
            .setView(content)
            .create()

        /** Đã mở app detail — không gọi [onUserClosed] khi dialog đóng do điều hướng. */
        var navigatedToDetail = false

        // Runs on every dismissal, including the Close button and openAppDetailFromPopup, so the
        // flag decides whether the caller's callback runs.
        dialog.setOnDismissListener {
            if (!navigatedToDetail) onUserClosed?.invoke()
        }

        fun openAppDetailFromPopup(app: StoreApi.StorePopupPromotedApp) {
            // Once the activity is finishing, neither the dismiss nor the detail launch happens.
            if (activity.isFinishing) return
            // Set before dismiss so that the dismiss listener reads true.
            navigatedToDetail = true
            dialog.dismiss()
            val intent = Intent(activity, AppDetailActivity::class.java).apply {
                putExtra(AppDetailActivity.EXTRA_APP_KEY, app.lookupKey())
                putExtra(AppDetailActivity.EXTRA_APP_ID, app.id)
                putExtra(AppDetailActivity.EXTRA_APP_NAME, app.name)
            }
            NavAnimations.startAppDetail(activity, intent)
        }

        /** Bình thường: nút Đóng ở giữa; có app: Đóng sát trái, mọi thứ còn lại bấm được = cài app */
        val closeLp = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        ).apply {
            // With a promoted app, Close sits at the start edge and leaves the rest of the bar to
            // the install button; without one, Close is centred.
            gravity = if (promo != null) {
                Gravity.CENTER_VERTICAL or Gravity.START
            } else {
                Gravity.CENTER
            }
        }
        closeButton.layoutParams = closeLp
        closeButton.setOnClickListener {
            if (!activity.isFinishing) dialog.dismiss()
        }

        if (promo != null) {
            popupPromoRow.visibility = View.VISIBLE
            popupInstallBar.visibility = View.VISIBLE
            popupAppName.text = promo.name
            if (promoIcon.isNotEmpty()) {
                Glide.with(activity)
                    .load(promoIcon)
                    .apply(GlideCmsImages.optionsMax1080p)
                    .fitCenter()
                    .placeholder(R.drawable.default_app_icon)
                    .into(popupAppIcon)
            } else {
                popupAppIcon.setImageResource(R.drawable.default_app_icon)
            }
            // The row and the install bar open the same detail screen, so either tap ends the
            // sequence through the navigation flag.
            popupPromoRow.setOnClickListener { openAppDetailFromPopup(promo) }
            popupInstallBar.setOnClickListener { openAppDetailFromPopup(promo) }
        } else {
            popupPromoRow.visibility = View.GONE
            popupInstallBar.visibility = View.GONE
        }

        // The window is sized only after show, because the dialog's window layout is applied at
        // that point.
        dialog.show()
        dialog.window?.apply {
            setGravity(Gravity.CENTER)
            // Đo sau show: rộng 65% màn hình (tối thiểu 240dp), cao theo nội dung
            decorView.post {
                if (activity.isFinishing) return@post
                val dm = activity.resources.displayMetrics
                val minW = (240 * dm.density).toInt().coerceAtLeast(1)
                // Example: at 1080 px wide with density 3, minW is 720 and 65% is 702, so targetW
                // is raised to 720. At 1440 px wide, 936 is used. The upper bound caps the width
                // at the screen width.
                val targetW = (dm.widthPixels * 0.65f).toInt().coerceIn(minW, dm.widthPixels)
                setLayout(targetW, ViewGroup.LayoutParams.WRAP_CONTENT)
            }
        }
    }

    private fun isRenderable(popup: StoreApi.StorePopupData): Boolean {
        val title = popup.title?.trim().orEmpty()
        val message = popup.message?.trim().orEmpty()
        val imageUrl = popup.imageUrl?.trim().orEmpty()
        val promo = popup.promotedApp
        val promoCover = promo?.coverUrl?.trim().orEmpty()
        val promoIcon = promo?.iconUrl?.trim().orEmpty()
        val hasImage =
            imageUrl.isNotEmpty() || promoCover.isNotEmpty() || promoIcon.isNotEmpty()
        // A popup passes if it has any text or image source, a positive id, or a promoted app even
        // without URLs. For example, id 5 with all fields blank passes and shows only the default
        // title.
        return title.isNotEmpty() || message.isNotEmpty() || hasImage || popup.id > 0 || promo != null
    }
}
