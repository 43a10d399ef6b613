/*
 * Binds a fixed list of locations to recycled rows: each holder finds its flag and name views
 * once, when its row is inflated, and each bind fills them for the location at that position and
 * replaces the row's click listener.
 */
package adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import bus.PassServerDataEvent
import bus.RxBus
import coil.load
import com.selrabex.jimbo2023.R
import com.selrabex.jimbo2023.app.dto.LocationModel
import event.CloseEvent

// Rows of an operator page: flag and name of each country. A tap hands the location (first
// server, index 0) to MainActivity over the bus and closes ServerActivity.
class LocationAdapter(private val locations: List<LocationModel>) : RecyclerView.Adapter<LocationAdapter.LocationViewHolder>() {

    class LocationViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val flag: ImageView = view.findViewById(R.id.locationFlag)
        val name: TextView = view.findViewById(R.id.locationName)
    }

    /**
     * attachToRoot is false because RecyclerView adds the row to the parent itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LocationViewHolder =
        LocationViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_location, parent, false))

    override fun getItemCount(): Int = locations.size

    override fun onBindViewHolder(holder: LocationViewHolder, position: Int) {
        val location = locations[position]
        holder.name.text = location.name
        holder.flag.load(location.flagUrl)
        // A new listener is set on every bind, so a recycled row taps through to the location it
        // now shows, not the one it showed before.
        holder.itemView.setOnClickListener {
            // The server index is always 0, so the location's first server is the one picked.
            RxBus.publish(PassServerDataEvent(location, 0))
            RxBus.publish(CloseEvent())
        }
    }
}
