/*
 * Collection counts as enabled only while the app instance is not deleted and the shared
 * reporter's flag is on.
 */
package crashplugin

import core.AppInstance
import crashreport.CrashReporter

class CrashlyticsPlugin {
  companion object {
    fun collectionEnabled(plugin: CrashlyticsPlugin, app: AppInstance) = !app.deleted && CrashReporter.shared().collectionEnabled
  }
}
