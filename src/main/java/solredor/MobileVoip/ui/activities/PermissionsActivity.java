package solredor.MobileVoip.ui.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/** The first-run permission screen; MainActivity finishes it (through instance) once it is shown. */
public class PermissionsActivity extends AppCompatActivity {

    /**
     * Static, so onDestroy must clear it to keep a finished screen from being held through it.
     */
    public static PermissionsActivity instance = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
    }

    @Override
    protected void onDestroy() {
        instance = null;
        super.onDestroy();
    }
}
