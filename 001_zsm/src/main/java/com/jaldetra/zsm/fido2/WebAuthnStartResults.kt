package com.jaldetra.zsm.fido2

/**
 * What the first step of a WebAuthn creation hands to its last step, around the MPC round.
 *
 * @property mpcRequest The UTF-8 JSON request for the MPC host.
 * @property clientState The device's secret state between the two steps (UTF-8 JSON: its key
 * share, its Paillier key, the credential ID and the origin).
 * @property creationOptions The UTF-8 JSON creation options the credential answers.
 */
class WebAuthnCreateStartResult(
    val mpcRequest: ByteArray,
    val clientState: ByteArray,
    val creationOptions: ByteArray
)

/**
 * What the first step of a WebAuthn assertion hands to its last step, around the MPC round.
 *
 * @property mpcRequest The UTF-8 JSON request for the MPC host.
 * @property clientState The device's secret state between the two steps (UTF-8 JSON: its nonce
 * share, the authenticator data and the client data being signed).
 * @property requestOptions The UTF-8 JSON request options the assertion answers.
 */
class WebAuthnGetStartResult(
    val mpcRequest: ByteArray,
    val clientState: ByteArray,
    val requestOptions: ByteArray
)
