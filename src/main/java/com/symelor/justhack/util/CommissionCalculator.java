package com.symelor.justhack.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * The game's numbers, shared by the app and the server: the commission to try a user's code, the
 * paid tips a code allows and the longest code a balance allows.
 */
public class CommissionCalculator {

    /** 1% of the target's balance, rounded half up to cents. */
    public static BigDecimal getCommission(BigDecimal balance) {
        return balance.multiply(new BigDecimal("0.01")).setScale(2, RoundingMode.HALF_UP);
    }

    /** Strength is 10 per dot; each paid tip shows one more dot, leaving two hidden, 5 at most. */
    public static int calculateTipCount(int strength) {
        return Math.max(0, Math.min(5, strength / 10 - 2));
    }

    /** 3 dots below 1,000, one more for each tenfold, 9 from 100,000,000. */
    public static int getPasswordLength(BigDecimal balance) {
        int length = 3;
        BigDecimal step = new BigDecimal(1000);
        while (length < 9 && balance.compareTo(step) >= 0) {
            length++;
            step = step.multiply(BigDecimal.TEN);
        }
        return length;
    }
}
