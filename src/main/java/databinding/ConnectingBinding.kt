/*
 * View binding for the connecting screen. inflate inflates the layout with no parent, casts its
 * root to LinearLayoutCompat and looks up eleven child views by id. Views are typed as the app's
 * custom button and text classes where the layout uses them.
 */
package databinding

import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.constraintlayout.widget.ConstraintLayout
import com.selrabex.jimbo2023.R
import com.selrabex.jimbo2023.app.ui.cv.ButtonRegular
import com.selrabex.jimbo2023.app.ui.cv.TextViewExtraBold
import com.selrabex.jimbo2023.app.ui.cv.TextViewRegular

// Views of layout/connecting.xml that ConnectingActivity reads.
class ConnectingBinding(
    val rootLayout: LinearLayoutCompat,
    val closeButton: ImageButton,
    val statusText: TextViewExtraBold,
    val progressBar: ProgressBar,
    val errorImage: ImageView,
    val connectionTextView: TextViewRegular,
    val connectButton: ButtonRegular,
    val secondaryButton: ButtonRegular,
    val adContainer: FrameLayout,
    val idleLayout: ConstraintLayout,
    val idleTitle: TextViewExtraBold,
    val idleImage: ImageView
) {
    companion object {
        fun inflate(inflater: LayoutInflater): ConnectingBinding {
            // The cast throws ClassCastException if the layout's root element is not a
            // LinearLayoutCompat, so changing that element means changing this type too.
            val root = inflater.inflate(R.layout.connecting, null, false) as LinearLayoutCompat
            // Arguments are positional and must follow the constructor's order. Each findViewById
            // takes its type from the parameter it fills, so a view of another class at that id
            // fails with ClassCastException.
            return ConnectingBinding(
                root,
                root.findViewById(R.id.closeButton),
                root.findViewById(R.id.statusText),
                root.findViewById(R.id.progressBar),
                root.findViewById(R.id.errorImage),
                root.findViewById(R.id.connectionTextView),
                root.findViewById(R.id.connectButton),
                root.findViewById(R.id.secondaryButton),
                root.findViewById(R.id.adContainer),
                root.findViewById(R.id.idleLayout),
                root.findViewById(R.id.idleTitle),
                root.findViewById(R.id.idleImage)
            )
        }
    }
}
