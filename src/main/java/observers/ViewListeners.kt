/*
 * Pairs a draw listener with an optional global-layout listener.
 */
package observers

import android.view.ViewTreeObserver

class ViewListeners(
  @JvmField val drawListener: ViewTreeObserver.OnDrawListener,
  @JvmField val layoutListener: ViewTreeObserver.OnGlobalLayoutListener?,
)
