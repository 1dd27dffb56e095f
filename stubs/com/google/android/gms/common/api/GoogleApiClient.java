/*
 * Stand-in for Play services' GoogleApiClient (no Google service is rebuilt): this device has no
 * Play services, so connect() always reports ConnectionResult.SERVICE_MISSING to the listener, on
 * the main thread, as the real client reports a missing service.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.Set;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle bundle);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public interface ServerAuthCodeCallbacks {
        CheckResult onCheckServerAuthorization(String idToken, Set<Scope> scopes);

        boolean onUploadServerAuthCode(String idToken, String authCode);

        class CheckResult {
            private final Set<Scope> scopes;

            private CheckResult(Set<Scope> scopes) {
                this.scopes = scopes;
            }

            public static CheckResult newAuthRequiredResult(Set<Scope> scopes) {
                return new CheckResult(scopes);
            }
        }
    }

    private final OnConnectionFailedListener failedListener;

    private GoogleApiClient(OnConnectionFailedListener failedListener) {
        this.failedListener = failedListener;
    }

    /**
     * Unlike Play services' client, which tries to connect and calls onConnected on success, this
     * stub never connects and always posts SERVICE_MISSING. Its Builder drops connection
     * callbacks, scopes, APIs and the server auth code request, keeping only the failure listener.
     */
    public void connect() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (failedListener != null) {
                    failedListener.onConnectionFailed(
                            new ConnectionResult(ConnectionResult.SERVICE_MISSING));
                }
            }
        });
    }

    public static class Builder {
        private OnConnectionFailedListener failedListener;

        public Builder(Context context) {
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListener = listener;
            return this;
        }

        public Builder addScope(Scope scope) {
            return this;
        }

        public Builder addApi(Object api) {
            return this;
        }

        public Builder requestServerAuthCode(String serverClientId,
                ServerAuthCodeCallbacks callbacks) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(failedListener);
        }
    }
}
