/*
 * Shows or hides one view. updateVisibility records the state in showing and sets VISIBLE or GONE.
 * dismiss detaches the view from its parent if it has one.
 */
package overlay

import android.view.View
import android.view.ViewGroup
import helpers.Logger

class OverlayConfig(@JvmField val logger: Logger)

class OverlayPresenter(@JvmField val config: OverlayConfig, private val view: View) {
  @JvmField var showing = false

  fun isAttached() = view.isAttachedToWindow

  fun updateVisibility(visible: Boolean) {
    showing = visible
    view.visibility = if (visible) View.VISIBLE else View.GONE
  }

  fun dismiss(animate: Boolean) {
    (view.parent as ViewGroup?)?.removeView(view)
  }
}
