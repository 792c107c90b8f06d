/*
 * Pairs each constant with a fixed integer code; parseInt turns a code back into a constant.
 */
package com.torvarel.kisskiss.models;

public enum Provider {
    None(0),
    VKontakte(1),
    Facebook(2),
    Odnoklassniki(3);

    private int value;

    private Provider(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Any code outside 0 to 3, such as 7 or -1, yields None rather than an exception.
     */
    public static Provider parseInt(int i) {
        switch (i){
            case 0:
                return None;
            case 1:
                return VKontakte;
            case 2:
                return Facebook;
            case 3:
                return Odnoklassniki;
            default:
                return None;
        }
    }
}
