package adapter

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.selrabex.jimbo2023.app.dto.OperatorModel
import com.selrabex.jimbo2023.app.ui.servers.ServerActivity

// One page per operator; page i belongs to operators[i], the same list the tabs are named from.
class OperatorCollectionAdapter(activity: ServerActivity) : FragmentStateAdapter(activity) {

    var operators: List<OperatorModel> = emptyList()

    override fun getItemCount(): Int = operators.size

    override fun createFragment(position: Int): Fragment = OperatorFragment.newInstance(operators[position])
}
