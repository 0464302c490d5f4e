/*
 * Names the type of a callback with no arguments and no result.
 */
package callbacks

typealias Completion = () -> Unit
