/*
 * Maps notification kinds to fixed integer codes (None 0, Match 1, Message 2) and converts a code
 * back to its kind.
 */
package com.torvarel.kisskiss.models.notification;

import java.security.InvalidParameterException;

public enum NotificationType {

    None(0),
    Match(1),
    Message(2);

    private int value;

    NotificationType(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    public boolean Compare(int value) {
        return this.value == value;
    }

    /**
     * Scans values() in order and returns the first constant whose code matches. For example,
     * Convert(2) gives Message, while Convert(5) throws InvalidParameterException.
     */
    public static NotificationType Convert(int value) {

        for (NotificationType enumType : NotificationType.values()) {

            if (enumType.Compare(value)) {
                return enumType;
            }
        }

        throw new InvalidParameterException("No enum NotificationType defined with value " + value);
    }

    /**
     * Runs the same scan as Convert but reports an unknown code as false instead of throwing, so
     * it can be checked before calling Convert.
     */
    public static boolean isDefined(int value) {

        boolean isDefined = false;

        for (NotificationType enumType : NotificationType.values()) {

            if (enumType.Compare(value)) {
                isDefined = true;
                break;
            }
        }
        return isDefined;
    }
}
