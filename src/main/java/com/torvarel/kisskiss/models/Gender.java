/*
 * Three gender constants, each tied to a number, with a lookup from number back to constant.
 */
package com.torvarel.kisskiss.models;

public enum Gender {
    None(0),
    Male(1),
    Female(2);

    private int value;

    private Gender(int value) {
        this.value = value;
    }

    /**
     * Returns the stored number, which matches the ordinal only because of the declaration order.
     */
    public int getValue() {
        return value;
    }

    /**
     * Numbers outside 0 to 2 map to None rather than throwing.
     */
    public static Gender parseInt(int i) {
        switch (i) {
            case 1:
                return Male;
            case 2:
                return Female;
            default:
                return None;
        }
    }
}
