/*
 * Carries only the Handler it is built with.
 */
package imaging

import android.os.Handler

class PixelExporter(@JvmField val handler: Handler)
