/* Stand-in for the AdMob reward item: not the vendor's code. Plain data (type, amount). */
package com.google.android.gms.ads.rewarded;

public class RewardItem {
    private final String type;
    private final int amount;

    public RewardItem(String type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public int getAmount() {
        return amount;
    }

    @Override
    public String toString() {
        return "RewardItem{" + type + " x" + amount + "}";
    }
}
