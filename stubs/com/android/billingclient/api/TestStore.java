// Stand-in for the store behind Play Billing: empty and unpaid until a test's own call changes it.
package com.android.billingclient.api;

import java.util.HashMap;
import java.util.Map;

public final class TestStore {
    static final Map<String, String> prices = new HashMap<>();
    static boolean pays;

    private TestStore() {
    }

    public static void list(String sku, String price) {
        prices.put(sku, price);
    }

    public static void setPays(boolean paying) {
        pays = paying;
    }

    public static void clear() {
        prices.clear();
        pays = false;
    }
}
