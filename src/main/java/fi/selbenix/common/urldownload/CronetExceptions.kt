package fi.selbenix.common.urldownload

import org.chromium.net.CronetException

/** The request was cancelled because a connect, read or call timeout elapsed. */
class TimeoutException : CronetException("Request timed out", null)

/** The server answered 416 to the Range of a resumed download. */
class UnsatisfiableRangeException : CronetException("Requested range not satisfiable", null)
