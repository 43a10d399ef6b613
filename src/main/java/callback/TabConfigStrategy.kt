package callback

import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.selrabex.jimbo2023.app.dto.OperatorModel

// Names tab i after operator i, the operator whose page the pager shows at position i.
class TabConfigStrategy(private val operators: ArrayList<OperatorModel>) : TabLayoutMediator.TabConfigurationStrategy {
    override fun onConfigureTab(tab: TabLayout.Tab, position: Int) {
        tab.text = operators[position].name
    }
}
