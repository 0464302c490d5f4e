/*
 * Push state and its serialization. PushSettings filters messages against an accepted set.
 * Subscription pairs an app id with an optional reason, and withReason copies it with a new
 * reason. The serializer writes a subscription as JSON. PushRegistrar tracks the current
 * subscription, the file to save it in, and its registration attempts.
 */
package push

import helpers.Logger
import java.io.File
import java.io.Writer
import org.json.JSONObject

class PushSettings(@JvmField val enabled: Boolean, private val accepted: Set<String>) {
  fun accepts(message: String) = message in accepted
}

class Subscription(private val appId: String, private val reason: String?) {
  fun appId() = appId
  fun reason() = reason

  companion object {
    fun withReason(subscription: Subscription, reason: String?) = Subscription(subscription.appId, reason)
  }
}

class SubscriptionSerializers {
  // JSONObject.put drops the key when the value is null, so an unset reason is left out.
  @JvmField val subscription: (Subscription) -> JSONObject = { JSONObject().put("appId", it.appId()).put("reason", it.reason()) }
}

class Json {
  fun <T> encodeTo(value: T, serializer: (T) -> JSONObject, writer: Writer) {
    writer.write(serializer(value).toString())
  }
}

class Serialization {
  @JvmField val json = Json()
}

class PushSdk(@JvmField val logger: Logger) {
  fun serialization() = Serialization()
}

class PushRegistrar(@JvmField val sdk: PushSdk, file: File?) {
  @JvmField var subscription: Subscription? = null
  /**
   * lazyOf wraps a value that is already known, so the file is fixed at construction and may be
   * null.
   */
  @JvmField val subscriptionFile = lazyOf(file)
  @JvmField var attempts = 0
  @JvmField var lastAttemptAt = 0L
  @JvmField var inFlight = false

  fun currentSubscription() = subscription

  // Starts an attempt unless one is in flight; a forced call starts one anyway.
  fun register(force: Boolean) {
    // A forced call made while another attempt is in flight still counts as a new attempt and
    // resets lastAttemptAt.
    if (inFlight && !force) return
    inFlight = true
    attempts += 1
    lastAttemptAt = System.currentTimeMillis()
  }
}
