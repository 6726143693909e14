package com.symelor.justhack.model;

/**
 * One item of the funds shop: the amount bought, the bonus on top, the price and the store SKU.
 */
public class Billing {
    private final float amount;
    private final float bonus;
    private final double cost;
    private final String sku;

    public Billing(float amount, float bonus, double cost, String sku) {
        this.amount = amount;
        this.bonus = bonus;
        this.cost = cost;
        this.sku = sku;
    }

    public float getAmount() {
        return amount;
    }

    public float getBonus() {
        return bonus;
    }

    public double getCost() {
        return cost;
    }

    public String getSku() {
        return sku;
    }
}
