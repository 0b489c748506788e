/*
 * Drops null-valued entries at every nested Map level; lists are returned as they are, nulls
 * inside them included.
 */
package dev.hyo.godotiap

object GodotIapHelper {
    /** The map without its null values, nested maps too: a Godot Dictionary holds no null. */
    fun sanitizeDictionary(map: Map<*, *>): Map<*, *> =
        map.filterValues { it != null }.mapValues { (_, v) -> if (v is Map<*, *>) sanitizeDictionary(v) else v }
}
