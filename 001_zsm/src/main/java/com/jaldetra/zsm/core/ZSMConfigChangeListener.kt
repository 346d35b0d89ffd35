package com.jaldetra.zsm.core

/**
 * Listener for consumer ID changes in ZSMConfig.
 */
interface ZSMConfigChangeListener {
    /**
     * Called when consumer ID changes.
     * @param oldValue The previous consumer ID
     * @param newValue The new consumer ID
     */
    fun onConsumerIdChanged(oldValue: String, newValue: String)
}
