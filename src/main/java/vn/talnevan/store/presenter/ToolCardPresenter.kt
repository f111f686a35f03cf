/*
 * Leanback presenter for the standard tool card layout. It binds a ToolMenuItem's title, icon and
 * optional tint. On unbind it strips the icon so the view holder can be reused cleanly.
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

/** Card for a single tool: icon with optional tint and a title. */
class ToolCardPresenter : Presenter() {

    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_tool_card, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, item: Any?) {
        // Returning on null skips binding entirely, and a non-ToolMenuItem item throws at the
        // cast.
        val tool = (item ?: return) as ToolMenuItem
        val icon = viewHolder.view.findViewById<ImageView>(R.id.tool_icon)
        viewHolder.view.findViewById<TextView>(R.id.tool_title).text = tool.title
        icon.contentDescription = tool.title
        icon.setImageResource(tool.iconResId)
        val argb = tool.iconTintArgb
        // A non-null ARGB value tints the whole icon through SRC_IN. Null clears any filter kept
        // from a previous bind of this holder.
        if (argb != null) {
            icon.setColorFilter(argb, PorterDuff.Mode.SRC_IN)
        } else {
            icon.clearColorFilter()
        }
    }

    override fun onUnbindViewHolder(viewHolder: ViewHolder) {
        val icon = viewHolder.view.findViewById<ImageView>(R.id.tool_icon)
        // This drops the filter and drawable so a reused holder starts blank.
        icon.clearColorFilter()
        icon.setImageDrawable(null)
    }
}
