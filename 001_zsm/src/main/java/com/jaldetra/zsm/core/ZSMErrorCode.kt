package com.jaldetra.zsm.core

/**
 * Represents specific error codes that can be returned by the ZSM SDK.
 * These codes provide more detailed information about the nature of the error that occurred.
 *
 * @property value Integer value representing the error code.
 * @property description Human-readable description of the error.
 * @property isRecoverable Whether the error is generally recoverable with retries or user action.
 * @property recommendedAction Suggested action to resolve or handle the error.
 */
enum class ZSMErrorCode(
    val value: Int,
    val description: String = "",
    val isRecoverable: Boolean = false,
    val recommendedAction: String = ""
) {
    /**
     * General error occurred.
     */
    ERROR(
        value = 0,
        description = "General error occurred",
        isRecoverable = false,
        recommendedAction = "Check logs for more details and contact support if error persists"
    ),

    /**
     * Error occurred during network communication between the app and the server.
     * This can include connectivity issues.
     */
    NETWORK_FAILURE(
        value = 1,
        description = "Network connection error",
        isRecoverable = true,
        recommendedAction = "Check device connectivity and retry the operation"
    ),

    /**
     * The provided login credentials are invalid.
     *
     * This error occurs when the username, password, or other authentication
     * factors provided by the user are incorrect.
     *
     * Recommendation: Prompt the user to verify their credentials and retry.
     * If the issue persists, the user may need to reset their credentials.
     */
    INVALID_LOGIN(
        value = 2,
        description = "Invalid login credentials",
        isRecoverable = true,
        recommendedAction = "Verify credentials and retry, or reset credentials if persistent"
    ),

    /**
     * Unauthorized access.
     *
     *
     * Recommendation: Verify the user has proper permissions for the requested operation.
     */
    UNAUTHORIZED_USER(
        value = 3,
        description = "User is not authorized for this operation",
        isRecoverable = false,
        recommendedAction = "Verify user permissions or request access from administrator"
    ),

    /**
     * Operation timed out.
     * The operation did not complete within the expected timeframe.
     */
    OPERATION_TIMEOUT(
        value = 4,
        description = "Operation timed out",
        isRecoverable = true,
        recommendedAction = "Retry the operation, check network speed or server status"
    ),

    /**
     * Invalid server response.
     * The response from the server could not be parsed or was missing required fields.
     */
    INVALID_SERVER_RESPONSE(
        value = 5,
        description = "Received invalid response from server",
        isRecoverable = true,
        recommendedAction = "Verify server configuration and retry the operation"
    ),

    /**
     * Server is unreachable.
     * The client was unable to establish a connection to the server.
     */
    SERVER_UNREACHABLE(
        value = 6,
        description = "Server is unreachable",
        isRecoverable = true,
        recommendedAction = "Check server status and network connectivity"
    ),

    /**
     * User is not enrolled in the system.
     */
    USER_NOT_ENROLLED(
        value = 7,
        description = "User is not enrolled in the system",
        isRecoverable = true,
        recommendedAction = "Enroll the user before attempting operations"
    ),

    /**
     * User is already enrolled.
     */
    USER_ALREADY_ENROLLED(
        value = 8,
        description = "User is already enrolled in the system",
        isRecoverable = false,
        recommendedAction = "Use checkEnrollment to verify enrollment status before enrolling"
    ),

    /**
     * Local enrollment credentials are missing, but server has enrollment data.
     * This indicates the local device state is out of sync with the server.
     */
    ENROLLMENT_STATE_MISMATCH(
        value = 9,
        description = "Local credentials are missing but server has enrollment data",
        isRecoverable = true,
        recommendedAction = "Call unenroll() to reset device state, then enroll() to re-establish credentials"
    ),

    /**
     * Invalid cryptographic value received.
     * The server provided a cryptographic value (e.g., key, signature) that could not be processed.
     */
    BAD_CRYPTOGRAPHIC_VALUE(
        value = 100,
        description = "Invalid or corrupted cryptographic value",
        isRecoverable = false,
        recommendedAction = "Re-enroll the user to generate new cryptographic materials"
    ),

    /**
     * Cryptographic operation failed.
     * A cryptographic operation such as encryption, decryption, or signing failed.
     */
    CRYPTOGRAPHIC_FAILURE(
        value = 101,
        description = "Cryptographic operation failed",
        isRecoverable = false,
        recommendedAction = "Check logs for details and contact support if error persists"
    ),

    /**
     * Cryptographic key error.
     * The key could not be found, is invalid, or has an issue that prevents its use.
     */
    CRYPTOGRAPHIC_KEY(
        value = 102,
        description = "Problem with cryptographic key",
        isRecoverable = false,
        recommendedAction = "Re-enroll the user to generate new keys"
    ),

    /**
     * Secure storage unavailable.
     * The platform's secure storage mechanism (e.g., Android Keystore) is not available.
     */
    SECURE_STORAGE_UNAVAILABLE(
        value = 103,
        description = "Secure storage is unavailable on this device",
        isRecoverable = false,
        recommendedAction = "Verify device supports secure storage and has keystore/keychain available"
    ),

    /**
     * Exception during secure storage operations.
     * An error occurred when accessing the secure storage (e.g., encryption, decryption, storing credentials).
     */
    SECURE_STORAGE_FAILURE(
        value = 104,
        description = "Failed to access secure storage",
        isRecoverable = true,
        recommendedAction = "Retry operation, or factory reset if persistent"
    ),

    /**
     * Throw when attempting to access secure storage without authentication.
     * This typically occurs when the user has not authenticated with biometrics or device credentials.
     */
    SECURE_STORAGE_UNAUTHENTICATED(
        value = 105,
        description = "Attempted to access secure storage without authentication",
        isRecoverable = true,
        recommendedAction = "Authenticate device (e.g., with biometrics) and retry operation"
    ),

    /**
     * User registration failure.
     * An error occurred during the user registration process.
     */
    REGISTRATION_FAILURE(
        value = 200,
        description = "Failed to register user",
        isRecoverable = true,
        recommendedAction = "Check logs for details and retry the operation"
    ),

    /**
     * User registration incomplete.
     * The registration process is incomplete or has missing steps.
     */
    REGISTRATION_INCOMPLETE(
        value = 201,
        description = "User registration process is incomplete",
        isRecoverable = true,
        recommendedAction = "Complete all steps of the registration process"
    ),

    /**
     * Device suspended.
     * The device has been suspended by an administrator.
     */
    DEVICE_SUSPENDED(
        value = 300,
        description = "This device has been suspended",
        isRecoverable = false,
        recommendedAction = "Contact administrator to reactivate the device"
    ),

    /**
     * Device deactivated.
     * The device has been deactivated in the system.
     */
    DEVICE_DEACTIVATED(
        value = 301,
        description = "This device has been deactivated",
        isRecoverable = false,
        recommendedAction = "Contact administrator to reactivate the device"
    ),

    /**
     * User account suspended.
     * The user account has been suspended by an administrator.
     */
    ACCOUNT_SUSPENDED(
        value = 302,
        description = "User account is suspended",
        isRecoverable = false,
        recommendedAction = "Contact administrator to reactivate the account"
    ),

    /**
     * User account deactivated.
     * The user account has been deactivated in the system.
     */
    ACCOUNT_DEACTIVATED(
        value = 303,
        description = "User account is deactivated",
        isRecoverable = false,
        recommendedAction = "Contact administrator to reactivate the account"
    ),

    /**
     * WebAuthn operation failed.
     * An error occurred during a WebAuthn credential operation.
     */
    WEBAUTHN_ERROR(
        value = 500,
        description = "WebAuthn operation failed",
        isRecoverable = false,
        recommendedAction = "Check logs for detailed error information"
    ),

    /**
     * WebAuthn credentials are missing.
     * Expected WebAuthn credentials were not found.
     */
    WEBAUTHN_NO_CREDENTIALS(
        value = 501,
        description = "No WebAuthn credentials found",
        isRecoverable = true,
        recommendedAction = "User may need to re-enroll to create new credentials"
    ),

    /**
     * WebAuthn credentials are invalid.
     * The stored WebAuthn credentials could not be used.
     */
    WEBAUTHN_INVALID_CREDENTIALS(
        value = 502,
        description = "Invalid WebAuthn credentials",
        isRecoverable = true,
        recommendedAction = "Re-enroll the user to create new credentials"
    ),

    /**
     * Passkey configuration error.
     * The origin (app package + signing certificate) has not been configured on the server.
     */
    PASSKEY_CONFIGURATION_ERROR(
        value = 503,
        description = "Passkey origin not configured on server",
        isRecoverable = false,
        recommendedAction = "Configure the app's certificate fingerprint in server's assetlinks.json"
    ),

    /**
     * Device does not support passkeys.
     * The device or its Google Play Services do not provide passkey support.
     */
    PASSKEY_DEVICE_UNSUPPORTED(
        value = 504,
        description = "Device does not support passkeys",
        isRecoverable = false,
        recommendedAction = "Update Google Play Services or use a device that supports passkeys"
    ),

    /**
     * Relying party communication error.
     * An error occurred when communicating with the relying party for authentication.
     */
    RELYING_PARTY_ERROR(
        value = 600,
        description = "Error communicating with relying party",
        isRecoverable = true,
        recommendedAction = "Verify server configuration and retry the operation"
    ),

    /**
     * Invalid relying party response.
     * The response from the relying party was invalid or could not be processed.
     */
    RELYING_PARTY_INVALID_RESPONSE(
        value = 601,
        description = "Received invalid response from relying party",
        isRecoverable = true,
        recommendedAction = "Check server logs and configuration"
    ),

    /**
     * Missing relying party configuration.
     * The relying party configuration is missing or incomplete.
     */
    RELYING_PARTY_MISSING_CONFIG(
        value = 602,
        description = "Missing required configuration for relying party",
        isRecoverable = false,
        recommendedAction = "Verify application configuration includes required relying party parameters"
    ),

    /**
     * Invalid keychain setup (iOS).
     * The keychain access group is not properly configured.
     */
    INVALID_KEYCHAIN_SETUP(
        value = 1000,
        description = "Invalid keychain/keystore configuration",
        isRecoverable = false,
        recommendedAction = "Verify keychain access group or keystore alias configuration"
    ),

    /**
     * Duplicate keychain item (iOS).
     * An attempt was made to create a keychain item that already exists.
     */
    DUPLICATE_KEYCHAIN_ITEM(
        value = 1001,
        description = "Attempted to create duplicate keychain/keystore item",
        isRecoverable = true,
        recommendedAction = "Use existing item or delete it before recreating"
    ),

    /**
     * Invalid keychain group.
     * The specified keychain or keystore identifier is invalid.
     */
    INVALID_KEYCHAIN_GROUP(
        value = 1002,
        description = "Invalid keychain access group or keystore alias",
        isRecoverable = false,
        recommendedAction = "Verify app has correct keychain/keystore configuration"
    ),

    /**
     * Invalid signing key - re-enrollment required.
     * The client's computed public key doesn't match the server's expected key.
     */
    INVALID_SIGNING_KEY_REENROLL(
        value = 1003,
        description = "Public key mismatch between client and server",
        isRecoverable = true,
        recommendedAction = "Re-enroll the user to generate new signing keys"
    ),

    /**
     * Keyguard (biometric) is locked out after too many failed attempts.
     */
    BIOMETRIC_LOCKOUT(
        value = 1010,
        description = "Biometric authentication locked",
        isRecoverable = true,
        recommendedAction = "User must wait or use device passcode to unlock"
    ),

    /**
     * Keyguard (biometric) is not available on this device.
     */
    BIOMETRIC_NOT_AVAILABLE(
        value = 1011,
        description = "Biometric authentication not available",
        isRecoverable = false,
        recommendedAction = "Configure biometric authentication or disable biometric requirement"
    ),

    /**
     * Keyguard (biometric) is not enrolled - user has no biometric credentials.
     */
    BIOMETRIC_NOT_ENROLLED(
        value = 1012,
        description = "No biometric credentials enrolled on device",
        isRecoverable = true,
        recommendedAction = "Enroll fingerprint/face in device settings"
    ),

    /**
     * Keyguard (biometric) operation was cancelled by the user.
     */
    BIOMETRIC_CANCELLED(
        value = 1013,
        description = "Biometric authentication cancelled by user",
        isRecoverable = true,
        recommendedAction = "Retry operation and complete authentication"
    ),

    /**
     * Keyguard (biometric) hardware is unavailable or timed out.
     */
    BIOMETRIC_HARDWARE_UNAVAILABLE(
        value = 1014,
        description = "Biometric hardware unavailable",
        isRecoverable = true,
        recommendedAction = "Retry later or use alternative authentication"
    ),

    /**
     * Invalid SDK configuration provided.
     * The ZSMConfig passed to ZSMClient is invalid or missing required fields.
     */
    INVALID_CONFIG(
        value = 1020,
        description = "Invalid SDK configuration",
        isRecoverable = false,
        recommendedAction = "Verify ZSMConfig includes valid hostUrl, apiKey, applicationId"
    ),

    /**
     * Missing host URL in ZSMConfig.
     * The hostUrl parameter is required to connect to the ZSM server.
     */
    MISSING_HOST_URL(
        value = 1021,
        description = "Host URL not configured",
        isRecoverable = false,
        recommendedAction = "Provide valid host URL in ZSMConfig"
    ),

    /**
     * Missing API key in ZSMConfig.
     * The apiKey parameter is required for authentication.
     */
    MISSING_API_KEY(
        value = 1022,
        description = "API key not configured",
        isRecoverable = false,
        recommendedAction = "Provide valid API key in ZSMConfig"
    ),

    /**
     * Missing application ID in ZSMConfig.
     * The applicationId parameter is required to identify the app.
     */
    MISSING_APPLICATION_ID(
        value = 1023,
        description = "Application ID not configured",
        isRecoverable = false,
        recommendedAction = "Provide valid application ID in ZSMConfig"
    ),

    /**
     * Invalid installation ID.
     * The installation ID is corrupted or missing from secure storage.
     */
    INVALID_INSTALLATION_ID(
        value = 1024,
        description = "Installation ID corrupted or invalid",
        isRecoverable = true,
        recommendedAction = "Clear app data and re-initialize SDK"
    ),

    /**
     * Invalid operation state.
     * An operation was called in the wrong order or in an unexpected state.
     */
    INVALID_OPERATION_STATE(
        value = 1030,
        description = "Operation called in wrong sequence",
        isRecoverable = false,
        recommendedAction = "Ensure proper start/finish call sequence"
    ),

    /**
     * Missing start operation result.
     * Finish operation was called without a valid start operation result.
     */
    MISSING_START_RESULT(
        value = 1031,
        description = "Finish called without valid start result",
        isRecoverable = false,
        recommendedAction = "Call start method first and preserve the result"
    ),

    /**
     * Start operation result expired.
     * The start operation result has exceeded its valid time window.
     */
    START_RESULT_EXPIRED(
        value = 1032,
        description = "Start result has expired",
        isRecoverable = true,
        recommendedAction = "Restart operation by calling start method again"
    ),

    /**
     * Concurrent operation error.
     * Multiple concurrent operations are not allowed for operations that require sequential execution.
     */
    CONCURRENT_OPERATION(
        value = 1033,
        description = "Multiple concurrent operations not allowed",
        isRecoverable = true,
        recommendedAction = "Wait for current operation to complete"
    ),

    /**
     * Operation cancelled.
     */
    OPERATION_CANCELLED(
        value = 1034,
        description = "Operation was cancelled",
        isRecoverable = true,
        recommendedAction = "Restart operation if needed"
    ),

    /**
     * Keystore initialization failed.
     * The secure storage mechanism could not be initialized.
     */
    KEYSTORE_INITIALIZATION_FAILED(
        value = 1040,
        description = "Failed to initialize secure storage",
        isRecoverable = false,
        recommendedAction = "Device may need restart or factory reset"
    ),

    /**
     * Key was permanently invalidated (security change).
     * The cryptographic key has been permanently invalidated due to device security changes.
     */
    KEY_PERMANENTLY_INVALIDATED(
        value = 1041,
        description = "Key invalidated due to security changes",
        isRecoverable = true,
        recommendedAction = "Re-enroll user to generate new keys"
    ),

    /**
     * User not authenticated for keystore operation.
     * The operation requires user authentication which has not been performed.
     */
    USER_NOT_AUTHENTICATED(
        value = 1042,
        description = "User authentication required",
        isRecoverable = true,
        recommendedAction = "Authenticate user with biometrics/passcode"
    ),

    /**
     * Hardware-backed keystore not available.
     * The device does not have a secure element or TEE support.
     */
    HARDWARE_NOT_BACKED(
        value = 1043,
        description = "Secure hardware not available",
        isRecoverable = false,
        recommendedAction = "Device does not support required security level"
    ),

    /**
     * Key attestation failed.
     * The cryptographic key attestation could not be completed.
     */
    ATTESTATION_FAILED(
        value = 1044,
        description = "Key attestation failed",
        isRecoverable = false,
        recommendedAction = "Device may be compromised or rooted"
    ),

    /**
     * Invalid JSON format.
     * The JSON data received from the server is malformed or unparseable.
     */
    INVALID_JSON_FORMAT(
        value = 1050,
        description = "Malformed JSON data",
        isRecoverable = false,
        recommendedAction = "Check server response format"
    ),

    /**
     * Missing required field in server response.
     * A required field is missing from the JSON response from the server.
     */
    MISSING_REQUIRED_FIELD(
        value = 1051,
        description = "Required field missing from response",
        isRecoverable = false,
        recommendedAction = "Verify server response contains all required fields"
    ),

    /**
     * Invalid data encoding.
     * Base64 or other encoding of binary data failed or is invalid.
     */
    DATA_ENCODING_ERROR(
        value = 1052,
        description = "Data encoding/decoding failed",
        isRecoverable = false,
        recommendedAction = "Check data format and encoding"
    ),

    /**
     * Invalid response format from server.
     * The server response structure does not match the expected format.
     */
    INVALID_RESPONSE_FORMAT(
        value = 1053,
        description = "Invalid response format",
        isRecoverable = false,
        recommendedAction = "Verify API version compatibility"
    ),

    /**
     * Keychain operation denied (iOS).
     * Access to the keychain item was denied by the system.
     */
    KEYCHAIN_ACCESS_DENIED(
        value = 1060,
        description = "Keychain access denied (iOS)",
        isRecoverable = false,
        recommendedAction = "Check app entitlements and keychain access group"
    ),

    /**
     * Secure Enclave not available (iOS).
     * The device does not support Secure Enclave functionality.
     */
    SECURE_ENCLAVE_NOT_AVAILABLE(
        value = 1061,
        description = "Secure Enclave not available (iOS)",
        isRecoverable = false,
        recommendedAction = "Device doesn't support Secure Enclave features"
    ),

    /**
     * LAContext operation failed (iOS).
     * Local Authentication operation could not be completed.
     */
    LACONTEXT_ERROR(
        value = 1062,
        description = "Local Authentication error (iOS)",
        isRecoverable = true,
        recommendedAction = "Retry biometric authentication"
    ),

    /**
     * StrongBox not available (Android).
     * StrongBox is not supported on this device.
     */
    STRONGBOX_UNAVAILABLE(
        value = 1070,
        description = "StrongBox not available (Android)",
        isRecoverable = false,
        recommendedAction = "SDK will use regular KeyStore instead"
    ),

    /**
     * Android version not supported.
     * The device's Android version does not support required features.
     */
    ANDROID_VERSION_UNSUPPORTED(
        value = 1071,
        description = "Android version not supported",
        isRecoverable = false,
        recommendedAction = "Upgrade to Android M (API 23) or higher"
    ),

    /**
     * Keyguard not secure (Android).
     * Device lock screen is not configured or not secure.
     */
    KEYGUARD_NOT_SECURE(
        value = 1072,
        description = "Device lock screen not configured (Android)",
        isRecoverable = true,
        recommendedAction = "Enable device lock screen in settings"
    );

    /**
     * Returns a user-friendly message suitable for displaying to end users.
     */
    fun getUserMessage(): String {
        // The else branch lets new entries compile without a message of their own; they silently
        // get the generic text. DEVICE_SUSPENDED, DEVICE_DEACTIVATED, the cryptographic,
        // WebAuthn-error, relying-party, keychain and data-format codes all take that path.
        return when (this) {
            NETWORK_FAILURE, OPERATION_TIMEOUT, SERVER_UNREACHABLE ->
                "Unable to connect to the server. Please check your internet connection and try again."

            INVALID_LOGIN, UNAUTHORIZED_USER ->
                "Invalid credentials or insufficient permissions. Please try again or contact support."

            USER_NOT_ENROLLED ->
                "You need to complete enrollment before using this feature."

            USER_ALREADY_ENROLLED ->
                "You are already enrolled in the system."

            ENROLLMENT_STATE_MISMATCH ->
                "Your local credentials are out of sync. Please unenroll and re-enroll to restore access."

            // Only account states are listed here. DEVICE_SUSPENDED and DEVICE_DEACTIVATED fall to
            // the generic message.
            ACCOUNT_SUSPENDED, ACCOUNT_DEACTIVATED ->
                "Your account is not active. Please contact support."

            // These three codes share one message because every one of them recommends
            // re-enrolling.
            WEBAUTHN_NO_CREDENTIALS, WEBAUTHN_INVALID_CREDENTIALS, INVALID_SIGNING_KEY_REENROLL ->
                "Your security credentials need to be reset. Please re-enroll to continue."

            BIOMETRIC_LOCKOUT ->
                "Biometric authentication is temporarily locked. Please wait or use your device passcode."

            // BIOMETRIC_HARDWARE_UNAVAILABLE is recoverable by retrying. It still shows the same
            // "configure it in your device settings" text as the non-recoverable
            // BIOMETRIC_NOT_AVAILABLE.
            BIOMETRIC_NOT_AVAILABLE, BIOMETRIC_NOT_ENROLLED, BIOMETRIC_HARDWARE_UNAVAILABLE ->
                "Biometric authentication is not available. Please configure it in your device settings."

            BIOMETRIC_CANCELLED ->
                "Authentication was cancelled. Please try again."

            INVALID_CONFIG, MISSING_HOST_URL, MISSING_API_KEY, MISSING_APPLICATION_ID ->
                "The app is not configured correctly. Please contact support."

            // CONCURRENT_OPERATION and OPERATION_CANCELLED are not in this group and receive the
            // generic message.
            INVALID_OPERATION_STATE, MISSING_START_RESULT, START_RESULT_EXPIRED ->
                "Operation state error. Please restart the operation."

            // USER_NOT_AUTHENTICATED shares the re-enroll wording with
            // KEY_PERMANENTLY_INVALIDATED, although its recommendedAction only asks for
            // authentication.
            KEY_PERMANENTLY_INVALIDATED, USER_NOT_AUTHENTICATED ->
                "Security settings have changed. Please re-authenticate or re-enroll."

            // SECURE_STORAGE_UNAVAILABLE, STRONGBOX_UNAVAILABLE and ATTESTATION_FAILED are not
            // grouped here. They show the generic message.
            KEYSTORE_INITIALIZATION_FAILED, HARDWARE_NOT_BACKED ->
                "This device does not support the required security features."

            else ->
                "An error occurred. Please try again or contact support if the problem persists."
        }
    }

    /**
     * Both lookups always return a value. An unrecognised input maps to ERROR and never yields
     * null.
     */
    companion object {
        /**
         * Converts an integer error code to the corresponding ZSMErrorCode.
         *
         * @param value The integer error code value.
         * @return The matching ZSMErrorCode, or ERROR if no match is found.
         */
        fun fromInt(value: Int): ZSMErrorCode {
            // This is a linear scan over all entries, and the first entry with an equal value
            // wins. Values must therefore stay unique. An unknown value returns ERROR, and so does
            // 0, so callers cannot tell the two apart.
            return entries.find { it.value == value } ?: ERROR
        }

        /**
         * Converts an error message to a ZSMErrorCode.
         * This uses message matching to identify the error type.
         *
         * @param message The error message.
         * @return The matching ZSMErrorCode.
         */
        fun fromMessage(message: String?): ZSMErrorCode {
            // A null message maps to ERROR, the same result as a message that matches no keyword.
            if (message == null) return ERROR

            // Branches are tested top to bottom and the first substring match wins, so order
            // decides the result whenever a message holds more than one keyword. Every test
            // ignores case. A message that matches nothing, including the empty string, falls
            // through to ERROR. Put specific phrases above the broader words that contain or
            // overlap them.
            return when {
                // Network errors
                message.contains("timeout", ignoreCase = true) -> OPERATION_TIMEOUT
                // This sits above every other keyword except "timeout". "Connection timeout"
                // therefore yields OPERATION_TIMEOUT, while "connection timed out" yields
                // NETWORK_FAILURE because it lacks the exact word "timeout". Any later keyword in
                // a message that also says "connection" is never reached.
                message.contains("connection", ignoreCase = true) -> NETWORK_FAILURE
                // SERVER_UNREACHABLE comes back only when neither "timeout" nor "connection"
                // appears. "Connection unreachable", for example, maps to NETWORK_FAILURE.
                message.contains("unreachable", ignoreCase = true) -> SERVER_UNREACHABLE

                // Authentication errors
                message.contains("unauthorized", ignoreCase = true) -> UNAUTHORIZED_USER
                message.contains("invalid login", ignoreCase = true) -> INVALID_LOGIN

                // User/Account state errors
                message.contains("device", ignoreCase = true) &&
                    message.contains("suspended", ignoreCase = true) -> DEVICE_SUSPENDED
                message.contains("suspended", ignoreCase = true) -> ACCOUNT_SUSPENDED

                // Biometric/Keyguard errors
                message.contains("biometric lockout", ignoreCase = true) -> BIOMETRIC_LOCKOUT
                // All biometric phrases rank below the network words. "Biometric hardware timeout"
                // maps to OPERATION_TIMEOUT, not BIOMETRIC_HARDWARE_UNAVAILABLE.
                message.contains("biometric not available", ignoreCase = true) -> BIOMETRIC_NOT_AVAILABLE
                // This must stay above the plain "not enrolled" check further down. Otherwise
                // "biometric not enrolled" would map to USER_NOT_ENROLLED.
                message.contains("biometric not enrolled", ignoreCase = true) -> BIOMETRIC_NOT_ENROLLED
                // "Biometric cancel" covers "cancel", "cancelled" and "canceled". It must stay
                // above the generic "cancelled" check, which would otherwise claim "biometric
                // cancelled" as OPERATION_CANCELLED.
                message.contains("biometric cancel", ignoreCase = true) -> BIOMETRIC_CANCELLED
                // This matches any mention of "biometric hardware", whatever the failure is.
                message.contains("biometric hardware", ignoreCase = true) -> BIOMETRIC_HARDWARE_UNAVAILABLE

                // Configuration errors
                message.contains("missing host", ignoreCase = true) -> MISSING_HOST_URL
                // "Missing host" covers "missing host URL" and "missing hostUrl".
                message.contains("missing api key", ignoreCase = true) -> MISSING_API_KEY
                message.contains("missing application id", ignoreCase = true) -> MISSING_APPLICATION_ID
                // The generic config phrase comes after the three specific missing-field phrases.
                // A message naming both maps to the specific code.
                message.contains("invalid config", ignoreCase = true) -> INVALID_CONFIG

                // Operation state errors
                message.contains("invalid operation state", ignoreCase = true) -> INVALID_OPERATION_STATE
                // The specific start-result phrase must precede "expired". "Missing start result,
                // expired" therefore maps to MISSING_START_RESULT.
                message.contains("missing start result", ignoreCase = true) -> MISSING_START_RESULT
                // Any message containing "expired" maps here, even one about something other than
                // a start result. This includes every message that reaches this point, so all
                // checks below it lose to this word.
                message.contains("expired", ignoreCase = true) -> START_RESULT_EXPIRED
                // Any mention of "concurrent" maps to CONCURRENT_OPERATION.
                message.contains("concurrent", ignoreCase = true) -> CONCURRENT_OPERATION
                // Only the double-l spelling "cancelled" matches here. "Canceled" skips this and
                // reaches the later checks.
                message.contains("cancelled", ignoreCase = true) -> OPERATION_CANCELLED

                // Keystore/Security errors
                message.contains("KeyPermanentlyInvalidatedException", ignoreCase = true) -> KEY_PERMANENTLY_INVALIDATED
                // Exception class names are matched as plain substrings, ignoring case. A message
                // that carries the class name, such as
                // "android.security.keystore.UserNotAuthenticatedException: ...", is enough. These
                // checks rank below "expired", "concurrent" and "cancelled".
                message.contains("UserNotAuthenticatedException", ignoreCase = true) -> USER_NOT_AUTHENTICATED
                // "Keystore init" covers "keystore initialization" and "keystore initialisation".
                message.contains("keystore init", ignoreCase = true) -> KEYSTORE_INITIALIZATION_FAILED
                // A message with "biometric hardware not backed" is taken earlier, at the
                // "biometric hardware" check.
                message.contains("hardware not backed", ignoreCase = true) -> HARDWARE_NOT_BACKED
                // Any mention of "attestation" maps to ATTESTATION_FAILED, with no further detail
                // needed.
                message.contains("attestation", ignoreCase = true) -> ATTESTATION_FAILED
                // Every keychain message lands on INVALID_KEYCHAIN_SETUP. This method never
                // returns DUPLICATE_KEYCHAIN_ITEM, INVALID_KEYCHAIN_GROUP or
                // KEYCHAIN_ACCESS_DENIED.
                message.contains("keychain", ignoreCase = true) -> INVALID_KEYCHAIN_SETUP
                // Any "secure storage" message maps to SECURE_STORAGE_FAILURE. This includes
                // "secure storage unavailable", so SECURE_STORAGE_UNAVAILABLE is never returned
                // here.
                message.contains("secure storage", ignoreCase = true) -> SECURE_STORAGE_FAILURE

                // Data format errors
                message.contains("json", ignoreCase = true) -> INVALID_JSON_FORMAT
                // "Json" is tested first. "Missing required field in JSON" therefore maps to
                // INVALID_JSON_FORMAT, not MISSING_REQUIRED_FIELD.
                message.contains("missing required field", ignoreCase = true) -> MISSING_REQUIRED_FIELD
                // "Encoding" does not occur inside "decoding". A message that only says "decoding
                // failed" is not matched here.
                message.contains("encoding", ignoreCase = true) -> DATA_ENCODING_ERROR
                // This is reached only when none of "json", "missing required field" or "encoding"
                // appears.
                message.contains("invalid response format", ignoreCase = true) -> INVALID_RESPONSE_FORMAT

                // WebAuthn errors
                message.contains("no credentials", ignoreCase = true) -> WEBAUTHN_NO_CREDENTIALS
                // "Invalid credential" matches both singular and plural. "Invalid login" is tested
                // earlier, so a message with both maps to INVALID_LOGIN.
                message.contains("invalid credential", ignoreCase = true) -> WEBAUTHN_INVALID_CREDENTIALS
                // The generic "webauthn" check follows the two credential phrases. "WebAuthn: no
                // credentials" therefore maps to WEBAUTHN_NO_CREDENTIALS.
                message.contains("webauthn", ignoreCase = true) -> WEBAUTHN_ERROR

                // Enrollment errors
                message.contains("state mismatch", ignoreCase = true) -> ENROLLMENT_STATE_MISMATCH
                // "Already enrolled" does not contain "not enrolled", so these two checks never
                // compete. "State mismatch" above still wins over both.
                message.contains("already enrolled", ignoreCase = true) -> USER_ALREADY_ENROLLED
                // Only messages without "biometric not enrolled", "already enrolled" or "state
                // mismatch" reach USER_NOT_ENROLLED.
                message.contains("not enrolled", ignoreCase = true) -> USER_NOT_ENROLLED
                // Five separate phrases all map to INVALID_SIGNING_KEY_REENROLL. Each covers a
                // different wording of a public-key or key-share mismatch.
                message.contains("key mismatch", ignoreCase = true) -> INVALID_SIGNING_KEY_REENROLL
                message.contains("public enclave provided", ignoreCase = true) -> INVALID_SIGNING_KEY_REENROLL
                // Both words may appear anywhere and in either order. "Match" also occurs inside
                // "mismatch", so "public key mismatch" and "public key does not match" both
                // qualify.
                message.contains("public key", ignoreCase = true) && message.contains("match", ignoreCase = true) -> INVALID_SIGNING_KEY_REENROLL
                // This is needed for messages that say a key "does not match previously stored
                // key" without the words "public key".
                message.contains("does not match previously stored key", ignoreCase = true) -> INVALID_SIGNING_KEY_REENROLL
                // A key-share id mismatch carries neither "public key" nor "key mismatch", so it
                // needs its own phrase.
                message.contains("key share id does not match the stored id", ignoreCase = true) -> INVALID_SIGNING_KEY_REENROLL

                // Generic crypto errors
                message.contains("crypto", ignoreCase = true) -> CRYPTOGRAPHIC_FAILURE

                else -> ERROR
            }
        }
    }
}
