/*
 * Shows a class_save fragment in R.id.container, added only on a fresh start, because after
 * recreation the fragment manager restores the earlier one.
 */
package cloud.zentarel;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, class_save.newInstance(1)).commit();
        }
    }
}
