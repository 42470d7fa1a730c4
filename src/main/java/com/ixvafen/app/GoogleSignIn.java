package com.ixvafen.app;

import android.app.Activity;
import android.os.CancellationSignal;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

/**
 * Native Google sign-in for the installed app.
 *
 * Credential Manager's "sign in with Google" option presents the account sheet, and the
 * ID token it returns is handed to the caller.
 *
 * This class is stateless and UI-free, and calls back exactly once.
 */
final class GoogleSignIn {

    /** Delivers the outcome: a non-null token on success, otherwise a short reason code. */
    interface Result {
        /**
         * On success error is null. On failure idToken is null and error is "invalid",
         * "cancelled", "no_account" or "failed".
         */
        void done(String idToken, String error);
    }

    private static final String TAG = "IxvaFen";

    private GoogleSignIn() {}

    /**
     * Opens the system "choose an account" sheet for {@code webClientId} (a client id
     * ending in .apps.googleusercontent.com) and passes the resulting ID token to
     * {@code result}.
     */
    static void start(Activity activity, String webClientId, String nonce, Result result) {
        // A null or non-matching client id fails before any sheet opens. In that case the result
        // is delivered synchronously on the caller's thread.
        if (webClientId == null || !webClientId.endsWith(".apps.googleusercontent.com")) {
            result.done(null, "invalid");
            return;
        }
        GetSignInWithGoogleOption.Builder option =
                new GetSignInWithGoogleOption.Builder(webClientId);
        // An empty nonce is treated the same as no nonce.
        if (nonce != null && !nonce.isEmpty()) option.setNonce(nonce);

        GetCredentialRequest request = new GetCredentialRequest.Builder()
                .addCredentialOption(option.build())
                .build();

        // Callbacks run on the main thread. The CancellationSignal is not kept, so this request
        // can't be cancelled from here.
        CredentialManager.create(activity).getCredentialAsync(
                activity,
                request,
                new CancellationSignal(),
                ContextCompat.getMainExecutor(activity),
                new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {

                    @Override
                    public void onResult(GetCredentialResponse response) {
                        Credential credential = response.getCredential();
                        // Only a Google ID token custom credential yields a token. Any other
                        // credential type ends in "failed".
                        if (credential instanceof CustomCredential
                                && GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
                                .equals(credential.getType())) {
                            try {
                                GoogleIdTokenCredential google = GoogleIdTokenCredential
                                        .createFrom(credential.getData());
                                result.done(google.getIdToken(), null);
                                return;
                            } catch (Exception e) {
                                // A credential that can't be parsed falls through to the single
                                // "failed" result below, so the callback still fires once.
                                Log.e(TAG, "google sign-in: malformed credential", e);
                            }
                        }
                        result.done(null, "failed");
                    }

                    @Override
                    public void onError(GetCredentialException e) {
                        // A dismissed sheet maps to "cancelled". Every error other than
                        // cancellation and a missing account maps to "failed".
                        if (e instanceof GetCredentialCancellationException) {
                            result.done(null, "cancelled");
                        } else if (e instanceof NoCredentialException) {
                            // No usable Google account on the device.
                            Log.w(TAG, "google sign-in: no credential — " + e.getMessage());
                            result.done(null, "no_account");
                        } else {
                            Log.e(TAG, "google sign-in failed: " + e.getType()
                                    + " " + e.getMessage());
                            result.done(null, "failed");
                        }
                    }
                });
    }
}
