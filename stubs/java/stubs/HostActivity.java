// Stand-in for the React Native host app's MainActivity: a plain AppCompatActivity with an AppCompat theme,
// so code that casts the current activity to FragmentActivity (the biometric prompt) finds one.
package stubs;

import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;

public class HostActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar);
        super.onCreate(savedInstanceState);
    }
}
