// Stand-in for Google Mobile Ads (an outside SDK not served here).
// The initialization state of one mediation adapter; of() builds one.
package com.google.android.gms.ads.initialization;

public interface AdapterStatus {
    enum State { NOT_READY, READY }

    int getLatency();

    State getInitializationState();

    String getDescription();

    static AdapterStatus of(State state, int latency, String description) {
        return new AdapterStatus() {
            @Override
            public int getLatency() {
                return latency;
            }

            @Override
            public State getInitializationState() {
                return state;
            }

            @Override
            public String getDescription() {
                return description;
            }
        };
    }
}
