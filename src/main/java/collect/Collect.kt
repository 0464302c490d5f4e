/*
 * QueueSnapshot exposes its period list as it was given, while FixedList never shares the caller's
 * list.
 */
package collect

import media.PeriodId

class QueueSnapshot(private val periods: List<PeriodId>) {
  fun periods() = periods
}

// A read-only list over its own copy of the items.
class FixedList private constructor(items: List<Any?>) : List<Any?> by items {
  companion object {
    fun copyOf(items: Collection<*>) = FixedList(ArrayList(items))
  }
}
