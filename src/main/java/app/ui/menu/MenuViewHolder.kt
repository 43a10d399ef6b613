/*
 * Holds the bound views of one drawer menu row for its RecyclerView adapter.
 */
package app.ui.menu

import androidx.recyclerview.widget.RecyclerView
import com.selrabex.jimbo2023.app.binding.MenuItemBinding

class MenuViewHolder(val binding: MenuItemBinding) : RecyclerView.ViewHolder(binding.root)
