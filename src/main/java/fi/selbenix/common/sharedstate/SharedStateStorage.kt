package fi.selbenix.common.sharedstate

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

class SharedStateStorage {
    private val states: ConcurrentHashMap<String, ByteArray> = ConcurrentHashMap()
    /**
     * No replay and room for 10 keys. tryEmit never suspends, and when collectors lag behind, the
     * oldest pending keys are dropped first.
     */
    private val _statesChanged = MutableSharedFlow<String>(
        replay = 0,
        extraBufferCapacity = 10,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )

    /**
     * Emits a State's key when it's modified.
     */
    val statesChanged: SharedFlow<String> = _statesChanged.asSharedFlow()

    /**
     * Get a specific State.
     */
    operator fun get(key: String): ByteArray? = states[key]

    /**
     * Gets all of the stored State keys.
     */
    val keys: Array<String>
        get() = states.keys.toTypedArray()

    /**
     * Removes a specific state.
     */
    fun remove(key: String) {
        states.remove(key)
        // Emits even if the key was not stored.
        _statesChanged.tryEmit(key)
    }

    /**
     * Stores a specific State.
     */
    operator fun set(key: String, data: ByteArray) {
        val oldDataBytes = states.put(key, data)
        // Storing bytes equal to the current value emits nothing. A first store has no old value,
        // so it always emits.
        if (oldDataBytes?.contentEquals(data) == true) {
            return
        }
        _statesChanged.tryEmit(key)
    }
}
