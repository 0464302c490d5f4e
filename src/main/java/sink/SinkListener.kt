/*
 * Names the type of a listener with no arguments and no result.
 */
package sink

typealias SinkListener = () -> Unit
