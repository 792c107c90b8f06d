// Stands for the sign-in screens of the Facebook, VK and Odnoklassniki SDKs, and for the sessions those SDKs keep.
package stubs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.UUID;

/**
 * Finishes at once: RESULT_OK with the extra "token", RESULT_CANCELED, or RESULT_ERROR with the extra "error".
 * Tests and the start command choose the token (null: a fresh random one) and the outcome.
 */
public class SignInActivity extends Activity {
    public static final int RESULT_ERROR = RESULT_FIRST_USER;

    private static String token;
    private static int outcome = RESULT_OK;
    private static Context context;

    public static void setToken(String presetToken) {
        token = presetToken;
    }

    public static void setOutcome(int resultCode) {
        outcome = resultCode;
    }

    public static void start(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(activity, SignInActivity.class), requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent result = new Intent();
        if (outcome == RESULT_OK)
            result.putExtra("token", token != null ? token : UUID.randomUUID().toString());
        else if (outcome == RESULT_ERROR)
            result.putExtra("error", "sign-in failed");
        setResult(outcome, result);
        finish();
    }

    /** Called by each SDK's initialisation; the sessions live in this context's preferences. */
    public static void init(Context appContext) {
        context = appContext.getApplicationContext();
    }

    public static String session(String network) {
        return prefs().getString(network, null);
    }

    /** A null token ends the network's session. */
    public static void keep(String network, String sessionToken) {
        prefs().edit().putString(network, sessionToken).apply();
    }

    private static SharedPreferences prefs() {
        return context.getSharedPreferences("sign_in_stand_in", Context.MODE_PRIVATE);
    }
}
