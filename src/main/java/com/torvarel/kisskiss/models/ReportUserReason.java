/*
 * Each constant carries a code equal to its ordinal, 0 to 3; parseInt maps a code back.
 */
package com.torvarel.kisskiss.models;

public enum ReportUserReason {
    None(0),
    Inappropriate(1),
    Spam(2),
    Other(3);

    private int value;

    private ReportUserReason(int value) {
        this.value = value;
    }

    /**
     * Unknown codes, such as 9, map to None.
     */
    public static ReportUserReason parseInt(int value){
        switch (value){
            case 0:
                return None;
            case 1: return Inappropriate;
            case 2: return Spam;
            case 3: return Other;
            default: return None;
        }
    }
}
