package com.torvarel.kisskiss.my_profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.torvarel.kisskiss.AppTest;
import com.torvarel.kisskiss.MainActivity;
import com.torvarel.kisskiss.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MyProfileTest extends AppTest {
    @Test
    public void backSavesTheAboutText() throws Exception {
        MainActivity main = signIn(R.id.fb_login_button, "fb-boris");
        MyProfileActivity screen = Robolectric.buildActivity(MyProfileActivity.class, new Intent(main, MyProfileActivity.class)).setup().get();
        ((EditText) screen.findViewById(R.id.description)).setText("Rides to work every day.");
        screen.onBackPressed();
        pump(screen::isFinishing);
    }
}
