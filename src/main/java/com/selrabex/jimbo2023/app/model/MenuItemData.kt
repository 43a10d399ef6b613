package com.selrabex.jimbo2023.app.model

/**
 * One drawer menu row: a drawable resource id and its title.
 */
class MenuItemData(val icon: Int, val title: String)
