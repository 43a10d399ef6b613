/*
 * Inflates the main screen layout without a parent and looks up each view by id, wrapping the
 * header and speed rows in small nested bindings. Their children are searched only inside their
 * own roots, so a view with the same id elsewhere in the tree cannot be picked up instead. The
 * layout is not attached to any window; attaching root is left to the caller.
 */
package binding

import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import com.selrabex.jimbo2023.R
import com.selrabex.jimbo2023.app.ui.cv.TextViewBold
import com.selrabex.jimbo2023.app.ui.cv.TextViewMedium
import com.selrabex.jimbo2023.app.ui.cv.TextViewRegular

/**
 * Views of the main screen (layout activity_main); the root is the drawer layout.
 */
class ActivityMainBinding(
    val root: DrawerLayout,
    val drawerLayout: DrawerLayout,
    val header: HeaderBinding,
    val speedLayout: SpeedBinding,
    val tvTimer: TextViewBold,
    val btnReward: LinearLayout,
    val tvServerName: TextViewMedium,
    val ivCountryFlag: ImageView,
    val tvServerType: TextViewRegular,
    val ivServerArrow: ImageView,
    val layoutServer: LinearLayout,
    val ivConnect: ImageView,
    val ivConnecting: ImageView,
    val tvStatus: TextViewBold,
    val rvMenu: RecyclerView,
    val ivLogo: ImageView,
    val ivBadge: ImageView,
    val tvVersion: TextViewRegular,
    val tvRewardTime: TextViewBold,
    val timeBackground: LinearLayout,
    val speedBackground: View,
    val loadingView: ProgressBar
) {

    /** The included top bar (layout main_header). */
    class HeaderBinding(val root: LinearLayout, val ivMenu: ImageView, val ivBack: ImageView)

    /** The included speed row (layout main_speed); container is its root. */
    class SpeedBinding(val container: LinearLayout, val tvUploadSpeed: TextViewBold, val tvDownloadSpeed: TextViewBold)

    companion object {
        /**
         * A missing id makes findViewById return null, and the non-null constructor parameters
         * then throw at once, so a broken layout fails here rather than later.
         */
        fun inflate(inflater: LayoutInflater): ActivityMainBinding {
            // With a null parent, the root's own layout params are not resolved against any
            // container; the cast throws ClassCastException if the layout's top view is not a
            // DrawerLayout.
            val root = inflater.inflate(R.layout.activity_main, null, false) as DrawerLayout
            val headerRoot = root.findViewById<LinearLayout>(R.id.header)
            // ivMenu and ivBack are searched only within headerRoot, not the whole tree.
            val header = HeaderBinding(
                headerRoot,
                headerRoot.findViewById(R.id.ivMenu),
                headerRoot.findViewById(R.id.ivBack)
            )
            val speedRoot = root.findViewById<LinearLayout>(R.id.speedLayout)
            // The upload and download texts are searched only within speedRoot.
            val speed = SpeedBinding(
                speedRoot,
                speedRoot.findViewById(R.id.tvUploadSpeed),
                speedRoot.findViewById(R.id.tvDownloadSpeed)
            )
            // root is passed twice because root and drawerLayout are the same view. Each other
            // view is searched from the whole tree, and its type comes from the parameter it
            // fills, so a mismatch throws ClassCastException.
            return ActivityMainBinding(
                root,
                root,
                header,
                speed,
                root.findViewById(R.id.tvTimer),
                root.findViewById(R.id.btnReward),
                root.findViewById(R.id.tvServerName),
                root.findViewById(R.id.ivCountryFlag),
                root.findViewById(R.id.tvServerType),
                root.findViewById(R.id.ivServerArrow),
                root.findViewById(R.id.layoutServer),
                root.findViewById(R.id.ivConnect),
                root.findViewById(R.id.ivConnecting),
                root.findViewById(R.id.tvStatus),
                root.findViewById(R.id.rvMenu),
                root.findViewById(R.id.ivLogo),
                root.findViewById(R.id.ivBadge),
                root.findViewById(R.id.tvVersion),
                root.findViewById(R.id.tvRewardTime),
                root.findViewById(R.id.timeBackground),
                root.findViewById(R.id.speedBackground),
                root.findViewById(R.id.loadingView)
            )
        }
    }
}
