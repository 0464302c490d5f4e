/*
 * A single shared reporter whose collection flag starts on and changes only through its setter or
 * field.
 */
package crashreport

class CrashReporter {
  @JvmField var collectionEnabled = true

  fun setCollectionEnabled(enabled: Boolean) {
    collectionEnabled = enabled
  }

  companion object {
    private val instance = CrashReporter()

    fun shared() = instance
  }
}
