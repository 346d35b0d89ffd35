package com.jaldetra.zsm.fido2

/**
 * What the first step of a WebAuthn creation hands to its last step, around the MPC round.
 *
 * @property mpcRequest The UTF-8 JSON request for the MPC host.
 * @property clientState The device's state between the two steps.
 * @property doubleEncryptionKey Key that protects the device's key share at rest.
 * @property creationOptions The UTF-8 JSON creation options the credential answers.
 */
class WebAuthnCreateStartResult(
    val mpcRequest: ByteArray?,
    val clientState: ByteArray?,
    val doubleEncryptionKey: ByteArray?,
    val creationOptions: ByteArray?
)

/**
 * What the first step of a WebAuthn assertion hands to its last step, around the MPC round.
 *
 * @property mpcRequest The UTF-8 JSON request for the MPC host.
 * @property clientState The device's state between the two steps.
 * @property requestOptions The UTF-8 JSON request options the assertion answers.
 */
class WebAuthnGetStartResult(
    val mpcRequest: ByteArray?,
    val clientState: ByteArray?,
    val requestOptions: ByteArray?
)
