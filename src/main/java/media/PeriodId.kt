/*
 * Identifies a period by its uid. Without an equals override, two ids match only when they are the
 * same object.
 */
package media

class PeriodId(@JvmField val uid: Any)
