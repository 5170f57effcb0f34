package fi.selbenix.maggio.library.model

class TabGroupConfigProvider(private val tabGroups: List<TabGroupConfig>) {
    fun getGroupConfig(name: String?): TabGroupConfig? = tabGroups.firstOrNull { it.name == name }
}
