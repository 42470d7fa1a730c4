/*
 * Stand-in for Google's account service on the device (a sign-in service, not rebuilt): a
 * Robolectric shadow of android.credentials.CredentialManager. It answers "no credential" until a
 * caller adds an account, and then a Google ID token credential for that account.
 */
package com.ixvafen.stubs;

import android.content.Context;
import android.credentials.Credential;
import android.credentials.CredentialManager;
import android.credentials.GetCredentialException;
import android.credentials.GetCredentialRequest;
import android.credentials.GetCredentialResponse;
import android.os.CancellationSignal;
import android.os.OutcomeReceiver;

import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.Executor;

@Implements(value = CredentialManager.class, minSdk = 34)
public class ShadowCredentialManager {

    private static String account;

    /** Signs the device into a Google account, by its email address. */
    public static void addAccount(String email) {
        account = email;
    }

    @Resetter
    public static void reset() {
        account = null;
    }

    @Implementation
    protected void getCredential(Context context, GetCredentialRequest request,
            CancellationSignal cancellationSignal, Executor executor,
            OutcomeReceiver<GetCredentialResponse, GetCredentialException> callback) {
        String email = account;
        executor.execute(() -> {
            if (email == null) {
                callback.onError(new GetCredentialException(
                        GetCredentialException.TYPE_NO_CREDENTIAL, "no Google account"));
                return;
            }
            GoogleIdTokenCredential google = new GoogleIdTokenCredential.Builder()
                    .setId(email).setIdToken(idToken(email)).build();
            callback.onResult(new GetCredentialResponse(
                    new Credential(google.getType(), google.getData())));
        });
    }

    /** An unsigned JWT naming the account. */
    private static String idToken(String email) {
        Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
        String payload = "{\"sub\":\"" + email + "\",\"email\":\"" + email + "\"}";
        return base64.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + base64.encodeToString(payload.getBytes(StandardCharsets.UTF_8)) + ".";
    }
}
