/*
 * Leanback presenter that inflates a shortcut tool card and fills it from a ToolMenuItem. Binding
 * sets the title, reuses it as the icon's content description, loads the icon and applies or
 * clears a tint. Unbinding resets the icon for reuse.
 */
package vn.talnevan.store.presenter

import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.leanback.widget.Presenter

import vn.talnevan.store.R
import vn.talnevan.store.model.ToolMenuItem

/** Shortcut card for a tool: icon with optional tint and a title. */
class ShortcutToolCardPresenter : Presenter() {

    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_tool_card_shortcut, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, item: Any?) {
        // A null item leaves the card as it was, and any other type fails the cast with
        // ClassCastException.
        val tool = (item ?: return) as ToolMenuItem
        val icon = viewHolder.view.findViewById<ImageView>(R.id.tool_icon)
        viewHolder.view.findViewById<TextView>(R.id.tool_title).text = tool.title
        icon.contentDescription = tool.title
        icon.setImageResource(tool.iconResId)
        val argb = tool.iconTintArgb
        // SRC_IN keeps the icon's shape and paints it in the tint colour. The else branch removes
        // a tint left over from an earlier item.
        if (argb != null) {
            icon.setColorFilter(argb, PorterDuff.Mode.SRC_IN)
        } else {
            icon.clearColorFilter()
        }
    }

    override fun onUnbindViewHolder(viewHolder: ViewHolder) {
        val icon = viewHolder.view.findViewById<ImageView>(R.id.tool_icon)
        // Clearing both means a recycled card never shows the last tool's image or colour.
        icon.clearColorFilter()
        icon.setImageDrawable(null)
    }
}
