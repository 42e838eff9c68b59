package base;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the app's screens: an AppCompatActivity whose action bar the screens hide or configure.
 */
public class BaseActivity extends AppCompatActivity {
}
