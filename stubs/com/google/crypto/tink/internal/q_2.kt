// Stand-in for a library helper that finds the queue period the player is in: only what
// TaskDispatcher calls.
package com.google.crypto.tink.internal

import collect.FixedList
import engine.PlayerEngine
import media.PeriodId
import playback.PeriodInfo

object q_2 {
  // The first queue period whose uid is the player's; with an empty queue, the playing period if
  // its uid is the player's.
  fun e(player: PlayerEngine, queue: FixedList, playing: PeriodId?, period: PeriodInfo?): PeriodId? =
    if (queue.isEmpty()) playing?.takeIf { it.uid == player.currentUid }
    else queue.firstOrNull { (it as PeriodId).uid == player.currentUid } as PeriodId?
}
