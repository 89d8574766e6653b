/*
 * Shows the email form; when the OK button gets text matching Android's email pattern, it writes
 * that text into slot 0 of the stored app data and finishes with RESULT_OK, otherwise it flags the
 * field and stays open.
 */
package cloud.zentarel;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class EmailActivity extends AppCompatActivity {
    EditText editEmail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.email);
        editEmail = (EditText) findViewById(R.id.editEmail);
        Button BOk = (Button) findViewById(R.id.btnOk);
        BOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed first, so spaces around an otherwise valid address don't fail the
                // pattern check.
                String sEmail = editEmail.getText().toString().trim();
                if (!Patterns.EMAIL_ADDRESS.matcher(sEmail).matches()) {
                    editEmail.setError(getString(R.string.email_incorrecte));
                    return;
                }
                utils util = new utils();
                Dades_App Dades = new Dades_App();
                // The stored array is read first so that writing it back changes only the email
                // and keeps the other slots as they were.
                util.Llig_JSON(EmailActivity.this, Dades);
                Dades.Data[0] = sEmail;
                util.Guarda_JSON(EmailActivity.this, Dades);
                setResult(RESULT_OK);
                finish();
            }
        });
    }
}
