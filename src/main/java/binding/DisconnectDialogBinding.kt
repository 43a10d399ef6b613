package binding

import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.widget.LinearLayoutCompat
import com.selrabex.jimbo2023.R
import com.selrabex.jimbo2023.app.ui.cv.TextViewRegular

/**
 * Shared view set of three main-screen dialogs; each factory inflates its own layout with the same
 * ids. positiveView is a TextViewBold in the connect-loading dialog and a ButtonRegular in the
 * others; actionView is the card (connect loading), the logo (update) or the title (disconnect).
 */
class DisconnectDialogBinding(
    val root: View,
    val actionView: View,
    val contentView: LinearLayoutCompat,
    val messageView: TextViewRegular,
    val positiveView: View,
    val negativeView: View
) {
    companion object {
        fun inflateConnectLoading(inflater: LayoutInflater): DisconnectDialogBinding =
            bind(inflater.inflate(R.layout.dialog_connect_loading, null, false))

        fun inflateUpdate(inflater: LayoutInflater): DisconnectDialogBinding =
            bind(inflater.inflate(R.layout.dialog_update, null, false))

        fun inflateDisconnect(inflater: LayoutInflater): DisconnectDialogBinding =
            bind(inflater.inflate(R.layout.dialog_disconnect, null, false))

        private fun bind(root: View): DisconnectDialogBinding = DisconnectDialogBinding(
            root,
            root.findViewById(R.id.actionView),
            root.findViewById(R.id.contentView),
            root.findViewById(R.id.messageView),
            root.findViewById(R.id.positiveView),
            root.findViewById(R.id.negativeView)
        )
    }
}
