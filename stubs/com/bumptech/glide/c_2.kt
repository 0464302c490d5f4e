// Stand-in for an image library's view helper: only the check that TaskDispatcher calls.
package com.bumptech.glide

import android.view.View

object c_2 {
  fun H(view: View) = view.viewTreeObserver.isAlive
}
