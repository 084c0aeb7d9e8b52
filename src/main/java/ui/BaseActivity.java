package ui;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The app's base screen: an AppCompat activity, so that the SDK's dialogs can show on it.
 */
public class BaseActivity extends AppCompatActivity {
}
