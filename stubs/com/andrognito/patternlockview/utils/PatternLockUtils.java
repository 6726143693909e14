// Stands in for com.andrognito.patternlockview.utils.PatternLockUtils (library not served).
package com.andrognito.patternlockview.utils;

import com.andrognito.patternlockview.PatternLockView;

import java.util.ArrayList;
import java.util.List;

/** Converts a pattern to a code of one digit (row * 3 + column) per dot, and back. */
public class PatternLockUtils {

    public static String patternToString(PatternLockView view, List<PatternLockView.Dot> pattern) {
        StringBuilder code = new StringBuilder();
        if (pattern != null) {
            for (PatternLockView.Dot dot : pattern) {
                code.append(dot.getId());
            }
        }
        return code.toString();
    }

    public static List<PatternLockView.Dot> stringToPattern(PatternLockView view, String code) {
        List<PatternLockView.Dot> pattern = new ArrayList<>();
        for (int i = 0; code != null && i < code.length(); i++) {
            int id = Character.getNumericValue(code.charAt(i));
            pattern.add(PatternLockView.Dot.of(id / 3, id % 3));
        }
        return pattern;
    }
}
