/*
 * Renders an app's description on a detail screen, either as one plain text block or as a run of
 * plain text views and focusable copy chips built from the segments of
 * DetailDescriptionCopyMarkup. Each chip opens a copy dialog when clicked, gains elevation while
 * focused, and asks the root ScrollView to centre the description card. The centring runs through
 * posted callbacks, so it happens after layout, and retries while the card has no height yet. On a
 * D-pad up or down press, a chip first centres the card and only lets focus move on a later press.
 * Each rebuild clears the dynamic children and then calls updateDetailFocusChain, and
 * descriptionFocusEntryId chooses where focus enters the block.
 */
package vn.talnevan.store.ui

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.Build
import android.text.Layout
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import kotlin.math.abs
import vn.talnevan.store.R
import vn.talnevan.store.databinding.ActivityAppDetailBinding
import vn.talnevan.store.util.DetailDescriptionCopyMarkup

class AppDetailActivity : AppCompatActivity() {

    /**
     * Read before assignment, this lateinit property throws UninitializedPropertyAccessException,
     * so every method below needs it to be set first.
     */
    internal lateinit var binding: ActivityAppDetailBinding

    // ── Description ───────────────────────────────────────────────────────────

    private fun bindDetailDescription(raw: String?) {
        // Null, empty or whitespace-only input falls back to the detail_no_description string, so
        // the text shown is never blank.
        val display = (raw?.trim()?.takeIf { it.isNotEmpty() } ?: getString(R.string.detail_no_description))
        val segs = DetailDescriptionCopyMarkup.parseSegments(display)
        val hasCopyChips = segs.any { it is DetailDescriptionCopyMarkup.Segment.Copy && it.text.isNotEmpty() }
        // The plain path is taken when there is no copy markup, or when there is markup but every
        // Copy segment is empty, which leaves nothing to turn into a chip.
        if (!DetailDescriptionCopyMarkup.containsCopyMarkup(display) || !hasCopyChips) {
            clearDynamicDescriptionChildren()
            binding.detailDescription.visibility = View.VISIBLE
            binding.detailDescription.isFocusable = false
            binding.detailDescription.isFocusableInTouchMode = false
            // With markup but no usable chip, the tags are stripped so raw markup never reaches
            // the user.
            binding.detailDescription.text = if (DetailDescriptionCopyMarkup.containsCopyMarkup(display)) {
                DetailDescriptionCopyMarkup.stripCopyTags(display)
            } else {
                display
            }
            updateDetailFocusChain()
            return
        }

        // The static description view is hidden, made unfocusable and emptied, so only the
        // generated children below show the text and take focus.
        binding.detailDescription.visibility = View.GONE
        binding.detailDescription.isFocusable = false
        binding.detailDescription.isFocusableInTouchMode = false
        binding.detailDescription.text = ""
        clearDynamicDescriptionChildren()

        val container = binding.detailDescriptionContainer
        val padH = resources.getDimensionPixelSize(R.dimen.detail_copy_chip_pad_h)
        val padV = resources.getDimensionPixelSize(R.dimen.detail_copy_chip_pad_v)
        val drawablePadPx = resources.getDimensionPixelSize(R.dimen.detail_copy_chip_drawable_pad)
        val iconPx = resources.getDimensionPixelSize(R.dimen.detail_copy_clip_icon_size)
        val minH = resources.getDimensionPixelSize(R.dimen.tv_min_focus_height)
        val marginTopPx = resources.getDimensionPixelSize(R.dimen.detail_copy_chip_margin_top)
        // For example, on a 1920 px wide display the first bound is 1075 px (1920 × 0.56 = 1075.2,
        // truncated). The smaller of that and the max-width dimen is then raised to at least the
        // minimum focus width.
        val maxChipW = minOf(
            (resources.displayMetrics.widthPixels * 0.56f).toInt(),
            resources.getDimensionPixelSize(R.dimen.detail_copy_chip_max_width),
        ).coerceAtLeast(resources.getDimensionPixelSize(R.dimen.tv_min_focus_width))
        val bodyTextPx = resources.getDimension(R.dimen.type_detail_body)
        val ctx: Context = this
        val teal = ContextCompat.getColor(ctx, R.color.primary)

        for (seg in segs) {
            when (seg) {
                is DetailDescriptionCopyMarkup.Segment.Plain -> {
                    // Empty segments add no view, so an empty Plain segment never leaves a blank
                    // gap.
                    if (seg.text.isEmpty()) continue
                    val tv = TextView(ctx).apply {
                        layoutParams = LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                        )
                        text = seg.text
                        setTextColor(ContextCompat.getColor(ctx, R.color.text_body_neutral))
                        setTextSize(TypedValue.COMPLEX_UNIT_PX, bodyTextPx)
                        setLineSpacing(0f, 1.5f)
                        typeface = Typeface.SANS_SERIF
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            breakStrategy = Layout.BREAK_STRATEGY_SIMPLE
                        }
                        isFocusable = false
                    }
                    container.addView(tv)
                }
                is DetailDescriptionCopyMarkup.Segment.Copy -> {
                    if (seg.text.isEmpty()) continue
                    val label = seg.text
                    // mutate() gives this chip its own drawable state, so the teal tint does not
                    // carry over to other users of the same clipboard icon.
                    val clip: Drawable? = ContextCompat.getDrawable(ctx, R.drawable.ic_detail_clipboard)?.mutate()?.apply {
                        setTint(teal)
                        setBounds(0, 0, iconPx, iconPx)
                    }
                    val tv = TextView(ctx).apply {
                        id = View.generateViewId()
                        layoutParams = LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                        ).apply {
                            topMargin = marginTopPx
                            gravity = Gravity.START
                        }
                        text = label
                        maxWidth = maxChipW
                        maxLines = 1
                        ellipsize = TextUtils.TruncateAt.END
                        setTextColor(ContextCompat.getColor(ctx, R.color.primary))
                        setTextSize(TypedValue.COMPLEX_UNIT_PX, bodyTextPx)
                        setLineSpacing(0f, 1.5f)
                        setTypeface(Typeface.SANS_SERIF, Typeface.BOLD)
                        minHeight = minH
                        setPaddingRelative(padH, padV, padH, padV)
                        gravity = Gravity.CENTER_VERTICAL
                        compoundDrawablePadding = drawablePadPx
                        setCompoundDrawablesRelative(clip, null, null, null)
                        isFocusable = true
                        isFocusableInTouchMode = true
                        isClickable = true
                        background = ContextCompat.getDrawable(ctx, R.drawable.bg_detail_copy_chip)
                        // With the state list animator cleared, the elevation change comes from
                        // the focus listener below, and the outline follows the chip background.
                        stateListAnimator = null
                        outlineProvider = ViewOutlineProvider.BACKGROUND
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            defaultFocusHighlightEnabled = false
                        }
                        // label is captured per chip, so each click opens the dialog with that
                        // chip's own text.
                        setOnClickListener { showCopyFromDescriptionDialog(label) }
                        val focusElev = resources.getDimension(R.dimen.detail_copy_chip_elevation_focus)
                        onFocusChangeListener = View.OnFocusChangeListener { v, has ->
                            ViewCompat.setElevation(v, if (has) focusElev else 0f)
                            if (has) scrollDetailDescriptionBlockIntoView(v)
                        }
                        // This must come after the chip's own listeners are set, because it
                        // installs the key listener that does the scroll priming.
                        attachDetailCopyChipVerticalScrollPriming(this)
                    }
                    container.addView(tv)
                }
            }
        }
        // Both paths end here, after the container's children are final, so the focus chain is
        // rebuilt from the current set of views.
        updateDetailFocusChain()
    }

    /**
     * The first child is kept and the rest are removed from the end. For example, with 4 children
     * the views at indices 3, 2 and 1 are removed.
     */
    private fun clearDynamicDescriptionChildren() {
        val c = binding.detailDescriptionContainer
        while (c.childCount > 1) c.removeViewAt(c.childCount - 1)
    }

    /**
     * The root is a ScrollView only in some layouts. Otherwise nothing scrolls. isFinishing is
     * checked again inside the post, because the activity may start finishing before the callback
     * runs.
     */
    private fun scrollDetailDescriptionBlockIntoView(focused: View) {
        val sv = binding.root as? ScrollView ?: return
        if (isFinishing) return
        sv.post {
            if (isFinishing) return@post
            scrollDetailDescriptionCardVerticallyCentered(sv)
        }
    }

    /** Dung sai (px) khi coi thẻ mô tả đã nằm giữa khung cuộn. */
    private fun descriptionCardVerticalCenterSlopPx(): Int =
        (28 * resources.displayMetrics.density).toInt().coerceAtLeast(16)

    /**
     * A hidden card, or one not laid out yet, counts as centred, so the key listener does not
     * consume the key. For example, with scrollY 500 and a viewport of 1080 px the viewport centre
     * is 1040, and at density 2 the slop is 56 px.
     */
    private fun isDescriptionCardVerticallyCenteredInScroll(sv: ScrollView): Boolean {
        val card = binding.detailDescriptionCard
        if (card.visibility != View.VISIBLE || card.height <= 0) return true
        val cardCenterAbs = verticalOffsetInDetailScrollContent(card) + card.height / 2
        val viewportCenterAbs = sv.scrollY + sv.height / 2
        return abs(cardCenterAbs - viewportCenterAbs) <= descriptionCardVerticalCenterSlopPx()
    }

    /**
     * Up to 5 reposts are made while the card height is 0, so there are at most 6 tries. For
     * example, with an offset of 1200, a height of 400 and a viewport of 1080, the target is 1400
     * − 540 = 860, before clamping.
     */
    private fun scrollDetailDescriptionCardVerticallyCentered(sv: ScrollView) {
        val card = binding.detailDescriptionCard
        if (card.visibility != View.VISIBLE) return
        var attempts = 0
        fun tryScroll() {
            if (isFinishing) return
            val h = card.height
            if (h <= 0 && attempts++ < 5) {
                card.post { tryScroll() }
                return
            }
            if (h <= 0) return
            val cardCenterAbs = verticalOffsetInDetailScrollContent(card) + h / 2
            val viewportH = sv.height
            val desired = clampDetailScrollY(sv, cardCenterAbs - viewportH / 2)
            sv.scrollTo(0, desired)
        }
        card.post { tryScroll() }
    }

    /**
     * Chip COPY trong mô tả: dùng **ACTION_DOWN** + DPAD lên/xuống để kịp scroll thẻ **Mô tả** vào giữa
     * rồi mới cho hệ thống chuyển focus.
     */
    private fun attachDetailCopyChipVerticalScrollPriming(chip: View) {
        // Only ACTION_DOWN of D-pad up or down is handled. Returning true when the card is off
        // centre uses up that press, so the scroll happens first and focus moves on a later press
        // once the card is within the slop.
        chip.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            if (keyCode != KeyEvent.KEYCODE_DPAD_UP && keyCode != KeyEvent.KEYCODE_DPAD_DOWN) {
                return@setOnKeyListener false
            }
            val sv = binding.root as? ScrollView ?: return@setOnKeyListener false
            if (isDescriptionCardVerticallyCenteredInScroll(sv)) {
                return@setOnKeyListener false
            }
            scrollDetailDescriptionCardVerticallyCentered(sv)
            true
        }
    }

    /**
     * Đầu chuỗi focus của block mô tả: [TextView] mô tả nếu còn focus; không thì child container đầu tiên có focus;
     * không thì mục focus bên dưới phần mô tả.
     */
    private fun descriptionFocusEntryId(): Int {
        // The static description is chosen only if it is both visible and focusable. After either
        // bind path it is not focusable, so in those states the search goes on to the container's
        // children.
        if (binding.detailDescription.visibility == View.VISIBLE && binding.detailDescription.isFocusable) {
            return R.id.detail_description
        }
        val c = binding.detailDescriptionContainer
        for (i in 0 until c.childCount) {
            val v = c.getChildAt(i)
            // The static description is skipped here, because the check above already ruled it
            // out.
            if (v.id == R.id.detail_description) continue
            if (v.visibility == View.VISIBLE && v.isFocusable) return v.id
        }
        // When no child can take focus, such as when all children are plain text, entry moves to
        // the target below the section.
        return focusTargetBelowDescriptionSection()
    }

}
