package com.selrabex.jimbo2023.app.ui.common

import android.app.Activity

/**
 * Hands an activity to a helper that is not tied to its type (MenuTouchListener casts it back).
 * variant names the caller's use; MainActivity passes 2 for the drawer menu.
 */
class ActivityHolder(val activity: Activity, val variant: Int)
