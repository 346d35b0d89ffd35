package com.jaldetra.zsm.umfa

import com.jaldetra.zsm.core.ZSMError
import com.jaldetra.zsm.core.ZSMErrorCode

/**
 * A relying-party call that failed before the server answered, or that was refused by the SDK
 * itself (e.g. no credential ID to authenticate with).
 */
open class RelyingPartyError(
    message: String,
    code: ZSMErrorCode?,
    traceId: String?
) : ZSMError(message, code, traceId) {
    /**
     * A request that failed on the way (no connection, unreadable answer): a network failure.
     */
    constructor(e: Exception, traceId: String?) :
        this("Relying party request failed: ${e.message}", ZSMErrorCode.NETWORK_FAILURE, traceId)
}

/**
 * The relying party answered with a non-2xx status.
 *
 * @property responseCode The HTTP status; 401 and 403 read as [ZSMErrorCode.UNAUTHORIZED_USER],
 * any other status as [ZSMErrorCode.RELYING_PARTY_ERROR].
 */
class RelyingPartyResponseError(
    val responseCode: Int,
    message: String,
    traceId: String?
) : RelyingPartyError(
    message,
    if (responseCode == 401 || responseCode == 403) ZSMErrorCode.UNAUTHORIZED_USER else ZSMErrorCode.RELYING_PARTY_ERROR,
    traceId
)
