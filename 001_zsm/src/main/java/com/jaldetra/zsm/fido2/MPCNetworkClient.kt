package com.jaldetra.zsm.fido2

import com.jaldetra.zsm.core.ZSMError
import org.json.JSONObject

/**
 * Carries one MPC round between the device and the MPC host.
 */
interface MPCNetworkClient {
    /**
     * Sends [mpcRequest] and completes with the host's answer, or with an error.
     */
    fun performMPCRound(mpcRequest: JSONObject, completion: (JSONObject?, ZSMError?) -> Unit)
}
