package app.tasks

import collect.FixedList
import engine.PlayerEngine
import media.PeriodId
import playback.PeriodInfo

class Analytics(@JvmField val player: PlayerEngine) {
  @JvmField val queueTracker = QueueTracker()
}

class QueueTracker {
  @JvmField var a: Any? = PeriodInfo()
  @JvmField var b: Any? = FixedList.copyOf(emptyList<Any>())
  @JvmField var d: Any? = null
  @JvmField var e: Any? = null
  @JvmField var f: Any? = null
  @JvmField var c: Map<PeriodId, List<Any>> = emptyMap()

  // Maps each tracked period that the timeline still holds to that timeline.
  fun k(timeline: List<Any>) {
    c = (b as List<*> + listOf(d, e, f)).filterIsInstance<PeriodId>().filter { it.uid in timeline }.associateWith { timeline }
  }
}
