package fi.selbenix.maggio.library

import fi.selbenix.common.AlphaBuildSettings
import fi.selbenix.common.RAssert

object LibraryDeployment {
    /**
     * Failed assertions throw only in alpha (debug mode) builds; release builds log them.
     */
    fun setAssertDebugMode() {
        RAssert.hardAssertionsEnabled = AlphaBuildSettings.isAlphaBuild
    }
}
