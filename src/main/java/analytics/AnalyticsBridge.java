/*
 * Thin wrapper that holds one measurement object given at construction and passes event logging,
 * listener registration and the collection switch straight to it, with no checks or state of its
 * own.
 */
package analytics;

import android.os.Bundle;

import com.google.android.gms.internal.measurement.v2_2;

import measurement.BaseEventListener;

public class AnalyticsBridge {
    private final v2_2 measurement;

    public interface EventListener extends BaseEventListener {
    }

    public AnalyticsBridge(v2_2 internal_api) {
        this.measurement = internal_api;
    }

    public void logEvent(String origin, String name, Bundle param) {
        this.measurement.F(origin, name, param);
    }

    public void registerListener(EventListener listener) {
        this.measurement.b(listener);
    }

    public final void setCollectionEnabled(boolean z) {
        this.measurement.e(z);
    }
}
