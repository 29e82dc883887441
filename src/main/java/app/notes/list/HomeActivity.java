/*
 * Activity that inflates the home layout and hands its toolbar view to AppUtils for setup;
 * NoteEditorActivity builds on this onCreate.
 */
package app.notes.list;

import android.os.Bundle;

import com.zenratro.secnotes.R;
import com.zenratro.secnotes.utils.AppUtils;

public class HomeActivity extends BaseActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        AppUtils.setupToolbar(findViewById(R.id.toolbar));
    }
}
