package adapter

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.selrabex.jimbo2023.R
import com.selrabex.jimbo2023.app.dto.OperatorModel

// A page of ServerActivity: the countries of one operator. The operator travels as JSON in the
// arguments, so the page can be rebuilt by the pager after a configuration change.
class OperatorFragment : Fragment() {

    companion object {
        private const val ARG_OPERATOR = "operator"

        fun newInstance(operator: OperatorModel): OperatorFragment {
            val fragment = OperatorFragment()
            fragment.arguments = Bundle().apply { putString(ARG_OPERATOR, Gson().toJson(operator)) }
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_operator, container, false)
        val operator = Gson().fromJson(requireArguments().getString(ARG_OPERATOR), OperatorModel::class.java)
        val list = view.findViewById<RecyclerView>(R.id.locationList)
        list.layoutManager = LinearLayoutManager(requireContext())
        list.adapter = LocationAdapter(operator.countries)
        return view
    }
}
