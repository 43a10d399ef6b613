/*
 * Shows a tabbed pager of operators parsed from a JSON string kept in app preferences, or a dialog
 * that cannot be cancelled when that string is blank or cannot be parsed. onCreate inflates the
 * nullable binding, subscribes to CloseEvent on RxBus, then decodes the list with Gson and passes
 * it to setupViewPager. setupViewPager filters the list and gives it to both the pager adapter and
 * the tab mediator. onDestroy disposes the subscription and clears the binding, which every other
 * method reads.
 */
package com.selrabex.jimbo2023.app.ui.servers

import adapter.OperatorCollectionAdapter
import android.app.Dialog
import android.content.Context
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.activity.viewModels
import androidx.lifecycle.lifecycleScope
import ui.ads.DialogClickListener
import callback.TabConfigStrategy
import com.google.android.material.tabs.TabLayoutMediator
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.selrabex.jimbo2023.app.App
import com.selrabex.jimbo2023.app.dto.OperatorModel
import com.selrabex.jimbo2023.data.local.sharepref.AppPreferences
import com.selrabex.jimbo2023.databinding.ActivityServerBinding
import com.selrabex.jimbo2023.databinding.ServerDialogBinding
import storage.AppContainer
import dagger.hilt.android.AndroidEntryPoint
import event.CloseEvent
import bus.RxBus
import io.reactivex.rxjava3.disposables.Disposable
import kotlinx.coroutines.cancel
import logging.ErrorLogger
import java.util.Locale

@AndroidEntryPoint
class ServerActivity : Hilt_ServerActivity() {

    /**
     * Passed as the first argument to every ErrorLogger call in this class.
     */
    val tag = "ServerActivity"
    private val viewModel: ServerViewModel by viewModels()
    private var binding: ActivityServerBinding? = null
    private lateinit var operatorCollectionAdapter: OperatorCollectionAdapter
    /**
     * Assigned in onCreate before any step that can fail, so onDestroy can read it.
     */
    private lateinit var closeServerActivityDisposable: Disposable // Close notification stream

    companion object {
        const val DEFAULT_VALUE = 0
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityServerBinding.inflate(layoutInflater)
        AppContainer.setEnabled(false)
        setContentView(binding?.root)
        try {
            // Only API 26 leaves the orientation unspecified; every other version is locked to
            // portrait. An exception from this assignment is logged and does not stop onCreate.
            requestedOrientation = if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
                ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            } else {
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }
        } catch (e: Exception) {
            ErrorLogger.logError(tag, "OnCreate", e, "")
        }

        binding?.toolbar?.imageHidden?.visibility = View.GONE
        binding?.toolbar?.imageBack?.visibility = View.VISIBLE
        binding?.toolbar?.imageBack?.setOnClickListener {
            finish()
        }

        // Subscribe to the close notification stream
        closeServerActivityDisposable = RxBus.listen(CloseEvent::class.java).subscribe {
            // Any CloseEvent posted to RxBus while this subscription is alive finishes the
            // activity, including events posted by other screens.
            finish()
        }
        // Read the JSON data
        try {
            val json = AppPreferences.Key.OPERATORS_JSON.getString()
            // A null, empty or whitespace-only value all lead to the dialog instead of the pager.
            if (!json.isNullOrBlank()) {
                // Deserialise the JSON data into a list of OperatorModel objects
                val operatorListType = object : TypeToken<List<OperatorModel>>() {}.type
                // The TypeToken keeps the generic element type so Gson builds OperatorModel items;
                // malformed JSON throws, and the catch below shows the same dialog as missing
                // data.
                val operatorList: List<OperatorModel> = Gson().fromJson(json, operatorListType)

                // Show the ViewPager and the tabs
                binding!!.pager.visibility = View.VISIBLE
                binding!!.tabLayout.visibility = View.VISIBLE
                // The progress bar is hidden only on this success path; the dialog path leaves it
                // as it is.
                binding!!.progressBar.visibility = View.GONE
                setupViewPager(operatorList)
            } else {
                showDialog()
            }
        } catch (e: Exception) {
            ErrorLogger.logError(tag, "fetchData", e, "")
            showDialog()
        }
    }

    private fun setupViewPager(operatorList: List<OperatorModel>) {
        try {
            // Operators with no countries get no page or tab; for example, three operators, one
            // with an empty list, give two tabs.
            val nonEmptyOperators = operatorList.filter { it.countries.isNotEmpty() }
            operatorCollectionAdapter = OperatorCollectionAdapter(this)
            operatorCollectionAdapter.operators = nonEmptyOperators
            binding!!.pager.adapter = operatorCollectionAdapter
            setupTabLayout(nonEmptyOperators as ArrayList<OperatorModel>)
        } catch (e: Exception) {
            ErrorLogger.logError(tag, "setupViewPager", e, "")
        }
    }
    private fun showDialog() {
        val dialog = Dialog(this)
        dialog.window?.setDimAmount(0.4f)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val dialogBinding=ServerDialogBinding.inflate(dialog.layoutInflater)
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)

        dialogBinding.buttonOne.visibility = View.GONE
        dialogBinding.buttonTwo.visibility = View.GONE
        // Confirm is the only button left visible, and its clicks go to this listener.
        val clickListener = DialogClickListener(dialog, this, 1)

        dialogBinding.buttonConfirm.setOnClickListener(clickListener)

        // Example: on a 1080 px wide screen the content is 972 px wide.
        val width = (resources.displayMetrics.widthPixels * 0.9).toInt()

        dialog.setContentView(dialogBinding.root)

        val layoutParams: ViewGroup.LayoutParams = dialogBinding.contentLayout.layoutParams
        layoutParams.width = width
        dialogBinding.contentLayout.layoutParams = layoutParams
        dialog.setCancelable(false)
        dialog.show()
    }
    private fun setupTabLayout(operatorList: ArrayList<OperatorModel>) {
        try {
            // The adapter must already be set on the pager, because attach throws otherwise. It is
            // given the same filtered list, so tab i matches page i.
            TabLayoutMediator(
                binding!!.tabLayout,
                binding!!.pager,
                TabConfigStrategy(operatorList)
            ).attach()
        } catch (e: Exception) {
            ErrorLogger.logError(tag, "setupTabLayout", e, "")
        }
    }
    override fun onDestroy() {
        super.onDestroy()
        // Cancels any coroutines still running in this activity's lifecycleScope.
        lifecycleScope.coroutineContext.cancel()
        // Cancel the subscription
        if (!closeServerActivityDisposable.isDisposed) {
            closeServerActivityDisposable.dispose()
        }
        // Clean up if needed
        binding = null
    }
    override fun attachBaseContext(newBase: Context?) {
        // Makes App.language the process default locale and applies it to a configuration context.
        // If there is no configuration, the original context is used.
        val newLocale = Locale(App.language)
        Locale.setDefault(newLocale)
        val config = newBase?.resources?.configuration
        config?.setLocale(newLocale)
        val updatedContext = config?.let { newBase?.createConfigurationContext(it) }
        super.attachBaseContext(updatedContext ?: newBase)
    }
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // binding is non-null from onCreate until onDestroy, so back presses in that window are
        // handled here; for example, page 2 goes back to page 1.
        val currentItem = binding!!.pager.currentItem

        if (currentItem == 0) {
            // If the user is currently looking at the first step, allow the system to handle the
            // Back button. This calls finish() on this activity and pops the back stack.
            super.onBackPressed()
        } else {
            // Otherwise, select the previous step.
            binding!!.pager.currentItem = currentItem - 1
        }
    }

}
