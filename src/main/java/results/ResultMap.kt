/*
 * A map from strings to nullable values, sized up front with the given capacity.
 */
package results

class ResultMap(capacity: Int) : HashMap<String, Any?>(capacity)
