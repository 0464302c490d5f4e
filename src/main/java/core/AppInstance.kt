/*
 * Each instance is stored by name in a shared map as it is built, so a newer instance with the
 * same name replaces the older one. current throws when no "[DEFAULT]" instance exists.
 */
package core

class AppInstance(@JvmField val name: String) {
  @JvmField var deleted = false

  init {
    instances[name] = this
  }

  fun ensureValid() {
    check(!deleted) { "AppInstance $name was deleted" }
  }

  companion object {
    private val instances = HashMap<String, AppInstance>()

    fun current() = instances.getValue("[DEFAULT]")
  }
}
