/*
 * A handle reaches its session through the owner, and the session's controller holds a store whose
 * cache collects entries. update copies that cache into published once per change, so a writer to
 * the cache must set changed or nothing is published.
 */
package app.tasks

class SessionHandle(@JvmField val owner: SessionOwner)

class SessionOwner(@JvmField var session: Any?)

class SessionEvent(private val key: String, private val payload: Any?) {
  fun key() = key
  fun payload() = payload
}

class Session(@JvmField val controller: SessionController) {
  @JvmField var label: String? = null
}

class SessionController {
  @JvmField val store = SessionStore()
  @JvmField var changed = false
  @JvmField var published: Map<String, Any> = emptyMap()

  // Publishes a copy of the cached entries, only when something changed since the last update.
  fun update() {
    if (changed) {
      // Because this is a copy, later writes to the cache stay out of published until the next
      // update.
      published = HashMap(store.cache.entries)
      changed = false
    }
  }
}

class SessionStore {
  @JvmField val cache = SessionCache()
}

class SessionCache {
  @JvmField val entries = HashMap<String, Any>()
}
