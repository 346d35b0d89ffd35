package com.jaldetra.zsm.umfa

import com.jaldetra.zsm.fido2.FIDO2Client

/**
 * Internal adapter for UMFAClient.getClient.
 */
internal class UMFAClientGetClient(
    private val receiver: UMFAClient
) : (String) -> FIDO2Client {
    /**
     * Lets getClient be used as a (String) -> FIDO2Client function, forwarding the user identifier unchanged.
     */
    override fun invoke(userIdentifier: String): FIDO2Client = receiver.getClient(userIdentifier)
}
