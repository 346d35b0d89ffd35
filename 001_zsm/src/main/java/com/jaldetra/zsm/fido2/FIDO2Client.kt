package com.jaldetra.zsm.fido2

import android.content.Context
import com.jaldetra.zsm.core.ZSMClientBase
import com.jaldetra.zsm.core.ZSMConfig
import com.jaldetra.zsm.core.ZSMError
import java.util.UUID
import org.json.JSONObject

/**
 * The MPC-backed FIDO2 authenticator (skeleton: signatures only, bodies still to be written).
 */
class FIDO2Client(
    context: Context,
    config: ZSMConfig,
    private val mpcNetworkClient: MPCNetworkClient
) : ZSMClientBase(context, config) {

    fun webauthnCreate(
        headers: Map<String, String>?,
        metadata: Map<String, String>?,
        publicKey: JSONObject,
        pairingToken: String?,
        completion: (JSONObject?, Map<String, String>?, ZSMError?) -> Unit
    ) {
        completion(null, null, ZSMError("Not written yet"))
    }

    fun webauthnGet(
        headers: Map<String, String>?,
        metadata: Map<String, String>?,
        publicKey: JSONObject,
        token: String?,
        completion: (JSONObject?, Map<String, String>?, ZSMError?) -> Unit
    ) {
        completion(null, null, ZSMError("Not written yet"))
    }

    fun webauthnRetrieve(completion: (JSONObject?, Map<String, String>?, ZSMError?) -> Unit) {
        completion(null, null, null)
    }

    fun listRegisteredConsumerIds(): List<UUID> = emptyList()
}
