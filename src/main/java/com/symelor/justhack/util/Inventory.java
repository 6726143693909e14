package com.symelor.justhack.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The verified purchases the user owns, by SKU, as the inventory query found them.
 */
public class Inventory {
    private final Map<String, Purchase> mPurchaseMap = new HashMap<>();

    Inventory() {
    }

    /** Returns the owned purchase of the SKU, or null when it is not owned. */
    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    void addPurchase(Purchase p) {
        mPurchaseMap.put(p.getSku(), p);
    }
}
