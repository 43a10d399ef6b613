package popup

import android.app.Dialog
import android.content.Context

/**
 * Plain dialog for the main screen's pop-ups (update-server and reward dialogs); callers set the
 * window, the content view and the cancel behaviour themselves.
 */
class PopupDialog(context: Context) : Dialog(context)
