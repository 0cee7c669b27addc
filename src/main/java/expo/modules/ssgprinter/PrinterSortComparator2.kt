/*
 * Compares maps by their Boolean "printer" flag, in the same way as PrinterSortComparator.
 */
package expo.modules.ssgprinter

// Sorts entries with "printer" = true first
class PrinterSortComparator2<T> : Comparator<Map<String, Any>> {
    override fun compare(a: Map<String, Any>, b: Map<String, Any>): Int {
        // Swapping the arguments puts true first; each map needs a non-null Boolean under
        // "printer", or the cast throws.
        return compareValues(b["printer"] as Boolean, a["printer"] as Boolean)
    }
}
