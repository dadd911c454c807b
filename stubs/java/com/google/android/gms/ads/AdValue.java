/* Stand-in for the AdMob paid-event value: not the vendor's code. Plain data (currency, micros, precision type). */
package com.google.android.gms.ads;

public class AdValue {
    private final String currencyCode;
    private final long valueMicros;
    private final int precisionType;

    public AdValue(String currencyCode, long valueMicros, int precisionType) {
        this.currencyCode = currencyCode;
        this.valueMicros = valueMicros;
        this.precisionType = precisionType;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public long getValueMicros() {
        return valueMicros;
    }

    public int getPrecisionType() {
        return precisionType;
    }

    @Override
    public String toString() {
        return "AdValue{" + currencyCode + " " + valueMicros + " micros, precision " + precisionType + "}";
    }
}
