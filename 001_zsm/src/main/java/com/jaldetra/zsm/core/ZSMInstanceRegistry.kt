package com.jaldetra.zsm.core

import java.util.concurrent.ConcurrentHashMap

/**
 * The live clients of this process, keyed by installation ID. A later registration under the
 * same installation ID replaces the earlier client.
 */
object ZSMInstanceRegistry {
    internal val clients = ConcurrentHashMap<String, ZSMClientBase>()

    @JvmStatic
    fun registerClient(client: ZSMClientBase, installationId: String) {
        clients[installationId] = client
    }

    @JvmStatic
    fun unregisterClient(installationId: String) {
        clients.remove(installationId)
    }
}
