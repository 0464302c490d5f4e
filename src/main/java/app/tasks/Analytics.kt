/*
 * Keeps an analytics tracker for the player's period queue. QueueTracker holds the queue, the
 * playing, reading and player-current periods, and a map from each period to the timeline that
 * still holds its uid. updatePeriodTimelines rebuilds that map from these fields, so they must be
 * set before it is called.
 */
package app.tasks

import collect.FixedList
import engine.PlayerEngine
import media.PeriodId
import playback.PeriodInfo

class Analytics(@JvmField val player: PlayerEngine) {
  @JvmField val queueTracker = QueueTracker()
}

class QueueTracker {
  @JvmField var period = PeriodInfo()
  @JvmField var queue = FixedList.copyOf(emptyList<Any>())
  @JvmField var currentPlayerPeriod: PeriodId? = null
  @JvmField var playingPeriod: PeriodId? = null
  @JvmField var readingPeriod: PeriodId? = null
  @JvmField var periodTimelines: Map<PeriodId, List<Any>> = emptyMap()

  // Maps each tracked period that the timeline still holds to that timeline.
  fun updatePeriodTimelines(timeline: List<Any>) {
    // Null periods drop out through filterIsInstance. With queue [a, b, c], reading r and timeline
    // [b, c, r], only b, c and r get the timeline. PeriodId has no equals, so the same object
    // listed twice collapses into one key.
    periodTimelines = (queue + listOf(currentPlayerPeriod, playingPeriod, readingPeriod)).filterIsInstance<PeriodId>().filter { it.uid in timeline }.associateWith { timeline }
  }

  companion object {
    // The first queue period whose uid is the player's; with an empty queue, the playing period if
    // its uid is the player's.
    fun findCurrentPlayerPeriod(player: PlayerEngine, queue: FixedList, playing: PeriodId?, period: PeriodInfo?): PeriodId? =
      if (queue.isEmpty()) playing?.takeIf { it.uid == player.currentUid }
      else queue.firstOrNull { (it as PeriodId).uid == player.currentUid } as PeriodId?
  }
}
