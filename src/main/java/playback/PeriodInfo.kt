/*
 * A type with no state.
 */
package playback

class PeriodInfo
