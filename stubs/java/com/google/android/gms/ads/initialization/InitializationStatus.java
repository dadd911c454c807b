/* Stand-in for the AdMob initialization status: not the vendor's code. Holds the adapter map MobileAds built. */
package com.google.android.gms.ads.initialization;

import java.util.Collections;
import java.util.Map;

public class InitializationStatus {
    private final Map<String, AdapterStatus> adapterStatusMap;

    public InitializationStatus(Map<String, AdapterStatus> adapterStatusMap) {
        this.adapterStatusMap = Collections.unmodifiableMap(adapterStatusMap);
    }

    public Map<String, AdapterStatus> getAdapterStatusMap() {
        return adapterStatusMap;
    }

    @Override
    public String toString() {
        return "InitializationStatus" + adapterStatusMap;
    }
}
