/*
 * Wraps the list of native page configs; empty() holds none.
 */
package fi.selbenix.ads

data class NativePageConfigs(val configs: List<NativePageConfig>) {
    companion object {
        fun empty(): NativePageConfigs = NativePageConfigs(listOf())
    }
}
