/*
 * Compares maps by their Boolean "printer" flag, for use in sorting.
 */
package expo.modules.ssgprinter

// Sorts entries with "printer" = true first
class PrinterSortComparator<T> : Comparator<Map<String, Any>> {
    override fun compare(a: Map<String, Any>, b: Map<String, Any>): Int {
        // Passing b before a reverses the natural false-before-true order; a missing or
        // non-Boolean "printer" value throws.
        return compareValues(b["printer"] as Boolean, a["printer"] as Boolean)
    }
}
