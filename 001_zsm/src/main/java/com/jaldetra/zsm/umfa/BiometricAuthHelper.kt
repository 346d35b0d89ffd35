package com.jaldetra.zsm.umfa

import android.content.Context
import android.util.Log
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import java.util.concurrent.Executor

/**
 * Utility class for UMFA biometric authentication
 */
object BiometricAuthHelper {
    
    /**
     * Checks if the device supports biometric authentication and handles accordingly
     * @param context The activity context
     * @param title The title for the biometric prompt
     * @param subtitle The subtitle for the biometric prompt
     * @param requiresBiometrics Whether biometrics should be required
     * @param onSuccess Callback when authentication succeeds
     * @param onError Callback when authentication fails
     */
    fun authenticateAndProceed(
        context: Context,
        title: String,
        subtitle: String,
        requiresBiometrics: Boolean,
        onSuccess: () -> Unit,
        onError: (String) -> Unit
    ) {
        Log.d("BiometricAuthHelper", "authenticateAndProceed called with requiresBiometrics: $requiresBiometrics")
        
        // With biometrics not required, onSuccess runs synchronously and no prompt is shown.
        if (!requiresBiometrics) {
            Log.d("BiometricAuthHelper", "Biometrics not required, proceeding directly")
            // No biometrics required, proceed directly
            onSuccess()
            return
        }

        // BiometricPrompt needs a FragmentActivity host, so other contexts fail here rather than
        // when the prompt is built.
        if (context !is FragmentActivity) {
            Log.e("BiometricAuthHelper", "Context is not a FragmentActivity: ${context.javaClass.simpleName}")
            onError("Biometric authentication requires FragmentActivity context")
            return
        }

        Log.d("BiometricAuthHelper", "Checking biometric availability...")
        // Check if biometric authentication is available
        val biometricManager = BiometricManager.from(context)
        // Must list the same authenticators as the PromptInfo below, so a passing check means the
        // prompt can actually be shown. DEVICE_CREDENTIAL lets a PIN, pattern or password count.
        when (biometricManager.canAuthenticate(
            BiometricManager.Authenticators.BIOMETRIC_STRONG or
                    BiometricManager.Authenticators.BIOMETRIC_WEAK or
                    BiometricManager.Authenticators.DEVICE_CREDENTIAL
        )) {
            BiometricManager.BIOMETRIC_SUCCESS -> {
                Log.d("BiometricAuthHelper", "Biometric authentication available, showing prompt")
                // Show the biometric prompt
                showBiometricPrompt(context, title, subtitle, onSuccess, onError)
            }
            BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE -> {
                Log.e("BiometricAuthHelper", "No biometric hardware available")
                onError("No biometric hardware available")
            }
            BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE -> {
                Log.e("BiometricAuthHelper", "Biometric hardware unavailable")
                onError("Biometric hardware unavailable")
            }
            BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> {
                Log.e("BiometricAuthHelper", "No biometrics enrolled")
                onError("No biometrics enrolled on this device")
            }
            else -> {
                Log.e("BiometricAuthHelper", "Biometric authentication not available")
                onError("Biometric authentication not available")
            }
        }
    }
    
    /**
     * Shows the biometric authentication prompt
     * @param context The activity context
     * @param title The title for the biometric prompt
     * @param subtitle The subtitle for the biometric prompt
     * @param onSuccess Callback when authentication succeeds
     * @param onError Callback when authentication fails
     */
    private fun showBiometricPrompt(
        context: Context,
        title: String,
        subtitle: String,
        onSuccess: () -> Unit,
        onError: (String) -> Unit
    ) {
        // Checked again so the smart cast allows passing the context to BiometricPrompt.
        if (context !is FragmentActivity) {
            Log.e("BiometricAuthHelper", "Context is not FragmentActivity, cannot show biometric prompt")
            onError("Biometric authentication requires FragmentActivity context")
            return
        }

        // The callbacks below run on the main thread.
        val executor: Executor = ContextCompat.getMainExecutor(context)
        
        val biometricPrompt = BiometricPrompt(
            context,
            executor,
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    super.onAuthenticationError(errorCode, errString)
                    Log.e("BiometricAuthHelper", "Authentication error: $errString")
                    // User cancellation arrives here too, so a dismissed prompt reaches onError.
                    onError("Biometric authentication failed: $errString")
                }

                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    super.onAuthenticationSucceeded(result)
                    Log.d("BiometricAuthHelper", "Biometric authentication succeeded")
                    onSuccess()
                }

                // A rejected attempt leaves the prompt open. onError can therefore fire several
                // times per prompt and still be followed by onSuccess or a final error, so callers
                // must tolerate that.
                override fun onAuthenticationFailed() {
                    super.onAuthenticationFailed()
                    Log.w("BiometricAuthHelper", "Biometric authentication failed")
                    onError("Biometric authentication failed")
                }
            }
        )

        // No negative button text is set. With DEVICE_CREDENTIAL allowed, the builder rejects one.
        val promptInfo = BiometricPrompt.PromptInfo.Builder()
            .setTitle(title)
            .setSubtitle(subtitle)
            .setAllowedAuthenticators(
                BiometricManager.Authenticators.BIOMETRIC_STRONG or
                        BiometricManager.Authenticators.BIOMETRIC_WEAK or
                        BiometricManager.Authenticators.DEVICE_CREDENTIAL
            )
            .build()

        Log.d("BiometricAuthHelper", "Showing biometric prompt: $title")
        biometricPrompt.authenticate(promptInfo)
    }
}
