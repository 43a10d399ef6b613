/*
 * Shows menu entries in a RecyclerView, with each row pairing an icon and a title taken from
 * MenuItemData. Holders are built by inflating item_menu and looking up its two children by hand,
 * and binding copies one item's title and icon into them.
 */
package app.ui.menu

import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.selrabex.jimbo2023.R
import com.selrabex.jimbo2023.app.binding.MenuItemBinding
import com.selrabex.jimbo2023.app.model.MenuItemData
import com.selrabex.jimbo2023.app.ui.cv.TextViewMedium
import com.selrabex.jimbo2023.app.util.ViewUtils
import java.util.Locale

class MenuAdapter : RecyclerView.Adapter<MenuViewHolder>() {
    /**
     * Must be assigned before the adapter is used, since getItemCount reads it and reading a
     * lateinit property before assignment throws.
     */
    lateinit var items: ArrayList<MenuItemData>

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: MenuViewHolder, position: Int) {
        val item = items[position]
        // The binding's fields are cast to their concrete view types before use.
        holder.binding.apply {
            (title as TextViewMedium).text = item.title
            (icon as ImageView).setImageResource(item.icon)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MenuViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_menu, parent, false)
        val layout = view as LinearLayout
        // Tracks which lookup is being tried, so the exception below names the first view not
        // found: menu_icon if the icon is absent, otherwise menu_title.
        var missingId = R.id.menu_icon
        val icon = ViewUtils.findChildViewById(view, R.id.menu_icon) as ImageView?
        if (icon != null) {
            missingId = R.id.menu_title
            val title = ViewUtils.findChildViewById(view, R.id.menu_title) as TextViewMedium?
            if (title != null) {
                val binding = MenuItemBinding(layout, layout, icon, title)
                // Follow the locale's text direction; left-to-right items align their title to the start
                if (TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL) {
                    layout.layoutDirection = View.LAYOUT_DIRECTION_RTL
                } else {
                    layout.layoutDirection = View.LAYOUT_DIRECTION_LTR
                    // Only left-to-right rows force start alignment on the title; right-to-left
                    // rows keep the gravity set in the layout. The direction is read once, when
                    // the holder is created.
                    title.gravity = Gravity.START
                }
                return MenuViewHolder(binding)
            }
        }
        // Reached only when a lookup returned null; the resource name is resolved from the id so
        // the message is readable.
        val resourceName = view.resources.getResourceName(missingId)
        throw NullPointerException("Missing required view with ID: " + resourceName)
    }

}
