/*
 * A player is its timeline and its current uid. Each PlayerHost builds its own Analytics for the
 * player it is given.
 */
package engine

import app.tasks.Analytics

class PlayerEngine(@JvmField var timeline: List<Any>, @JvmField var currentUid: Any?) {
  fun currentTimeline() = timeline
}

class PlayerHost(player: PlayerEngine) {
  @JvmField val analytics = Analytics(player)
}
