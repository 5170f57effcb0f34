package fi.selbenix.common

/**
 * hardAssertionsEnabled is global and is read on every call, so changing it affects all callers at
 * once.
 */
public object RAssert {

    /**
     * When enabled, failed assertions throw [AssertionError] instead of logging and running the fail block.
     */
    public var hardAssertionsEnabled: Boolean = false

    /**
     * Assert that [condition] is true, otherwise execute [failBlock].
     */
    public fun assert(condition: Boolean, failBlock: () -> Unit) {
        if (!condition) {
            // In hard mode the throw comes first, so nothing is logged and failBlock never runs.
            if (hardAssertionsEnabled) {
                throw AssertionError("Assertion failure!")
            }
            Log.error { "Assertion failure!" }
            DebugUtils.printStackTrace(2)
            failBlock()
        }
    }

    /**
     * Assert that [condition] is true.
     */
    public fun assertCondition(condition: Boolean) {
        if (!condition) {
            if (hardAssertionsEnabled) {
                throw AssertionError("Assertion failure!")
            }
            Log.error { "Assertion failure!" }
            DebugUtils.printStackTrace(2)
        }
    }

    /**
     * Always assert false and execute [failBlock].
     */
    public fun fail(failBlock: () -> Unit) {
        // There is no condition here, so every call counts as a failure.
        if (hardAssertionsEnabled) {
            throw AssertionError("Assertion failure!")
        }
        Log.error { "Assertion failure!" }
        DebugUtils.printStackTrace(2)
        failBlock()
    }
}
