package fi.selbenix.maggio.library.ui

/**
 * Implemented by views that can scroll to an issue identified by uuid and then invoke completion
 * with a result value.
 */
interface IssueViewDisplayer {
    fun scrollToDisplayIssue(uuid: String, completion: (success: Any) -> Unit)
}
