/*
 * Lets objects cross the message channel as numeric ids. InstanceRegistry maps instances to ids by
 * reference identity rather than equals. ApiRegistrar's codec swaps any registered item in a list
 * for its id and leaves other items and non-list messages unchanged. ClientApi and ClientImpl just
 * carry the registrar.
 */
package webview

import java.util.IdentityHashMap
import messaging.MessageBus

class InstanceRegistry {
  private val identifiers = IdentityHashMap<Any, Long>()

  fun add(instance: Any, identifier: Long) {
    identifiers[instance] = identifier
  }

  fun contains(instance: Any) = identifiers.containsKey(instance)

  fun identifierOf(instance: Any?) = identifiers[instance]
}

class ApiRegistrar(@JvmField val messenger: MessageBus) {
  @JvmField val instances = InstanceRegistry()

  // A list crosses the channel with each registered instance replaced by its identifier.
  fun codec(): (Any?) -> Any? = { message ->
    if (message is List<*>) message.map { instances.identifierOf(it) ?: it } else message
  }
}

class ClientApi(@JvmField val registrar: ApiRegistrar)

class ClientImpl(@JvmField val api: ClientApi)
