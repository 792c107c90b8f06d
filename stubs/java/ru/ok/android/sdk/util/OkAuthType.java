// Stands for the Odnoklassniki SDK's choice of sign-in method.
package ru.ok.android.sdk.util;

public enum OkAuthType {
    ANY
}
