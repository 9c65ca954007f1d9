/*
 * Lets the user choose and confirm an unlock password on an on-screen keypad, or sends them
 * straight to the unlock screen when a session is already marked as started. Both text fields get
 * characters only from layout buttons handled by botonMainActivityPressed. The touch and focus
 * handlers keep the system keyboard hidden, and each key goes to whichever field has focus. On
 * submit, matching non-empty entries are stored as the String hashCode in the InfoUsuario table,
 * then sesionIniciada is set to 1 and the main screen for the API level opens. The savedPassword
 * preferences are shared with MainActivity, which sets the change-password flags before starting
 * this screen.
 */
package aplicaciones.paleta.bloqueadorapps;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class ActivityPassword extends AppCompatActivity implements View.OnTouchListener, View.OnClickListener, View.OnFocusChangeListener{
    /**
     * First entry field; keypad input goes here only while it holds focus.
     */
    private EditText passwordField;
    /**
     * Confirmation field; it is the default target, getting keypad input whenever passwordField is
     * not focused.
     */
    private EditText confirmField;
    private ImageButton backButton;
    /**
     * Keypad handler that dispatches on the pressed view's id: clear empties the focused field,
     * back deletes its last character, and any other id counts as a key whose label is appended.
     */
    public void botonMainActivityPressed(View v){

            Button button =(Button)findViewById(v.getId());
            switch(v.getId()){
                case R.id.btnClear:
                    // Only passwordField is tested, so when neither field has focus the
                    // confirmation field is the one cleared.
                    if (passwordField.isFocused()) {
                        passwordField.setText("");
                    }else{
                        confirmField.setText("");
                    }
                    break;
                case R.id.btnBack:
                        try{
                            int tamanoString;
                            // Deletes one trailing character, e.g. "123" becomes "12"; the length
                            // check keeps substring from getting an end of -1 on an empty field.
                            if (passwordField.isFocused()) {
                                tamanoString = passwordField.getText().length();
                                if (tamanoString > 0) {
                                    passwordField.setText(passwordField.getText().toString().substring(0,tamanoString-1));
                                }
                            }else{
                                tamanoString = confirmField.getText().length();
                                if (tamanoString > 0) {
                                    confirmField.setText(confirmField.getText().toString().substring(0,tamanoString-1));
                                }
                            }
                        }catch(Exception e){ }
                    break;

                default:
                    if (passwordField.isFocused()) {
                        // Appends the button label, e.g. "12" plus key "3" gives "123"; the
                        // leading "" makes the expression a string concatenation.
                        passwordField.setText("" + passwordField.getText().toString() + button.getText());
                    }else{
                        confirmField.setText("" + confirmField.getText().toString() + button.getText());
                    }
            }

    }
    @Override
    public void onBackPressed(){
        // When this screen was opened from the change-password menu (flag 1), going back cancels
        // the change: the flag is cleared, sesionIniciada is set back to 1 with the stored
        // password untouched, and MainActivity is reopened.
        SharedPreferences savedSettings = getSharedPreferences("savedPassword", MODE_PRIVATE);
        if (savedSettings.getInt("vieneDeCambiarPassword",0) == 1) {
            SharedPreferences.Editor editor = savedSettings.edit();
            editor.putInt("vieneDeCambiarPassword",0);
            editor.putInt("sesionIniciada",1);
            editor.commit();
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
        }
        else {
            // During first-time setup, leaving without a password ends the whole process.
            System.exit(0);
        }
        // Only reached in the change case, because System.exit does not return; the default
        // handling then finishes this screen.
        super.onBackPressed();
    }
    /**
     * Attached in onCreate to the back ImageButton; it does the same one-character delete as the
     * btnBack case of botonMainActivityPressed.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnBack) {
            try{
                int tamanoString;
                if (passwordField.isFocused()) {
                    tamanoString = passwordField.getText().length();
                    if (tamanoString > 0) {
                        passwordField.setText(passwordField.getText().toString().substring(0,tamanoString-1));
                    }
                }else{
                    tamanoString = confirmField.getText().length();
                    if (tamanoString > 0) {
                        confirmField.setText(confirmField.getText().toString().substring(0,tamanoString-1));
                    }
                }
            }catch(Exception e){ }

        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences savedSettings = getSharedPreferences("savedPassword", MODE_PRIVATE);
        // A value of 0 means no password has been set yet or a change is in progress, so the form
        // is shown; any other value forwards to the unlock screen.
        if (savedSettings.getInt("sesionIniciada", 0) == 0) {
            setContentView(R.layout.activity_password);
            backButton = (ImageButton) findViewById(R.id.btnBack);
            backButton.setOnClickListener(this);
            passwordField = (EditText) findViewById(R.id.etPassword);
            confirmField = (EditText) findViewById(R.id.et1Password);
            // Both fields get touch and focus listeners that suppress the soft keyboard, so input
            // comes only from the keypad buttons.
            passwordField.setOnTouchListener(this);
            passwordField.setOnFocusChangeListener(this);
            confirmField.setOnTouchListener(this);
            confirmField.setOnFocusChangeListener(this);
            Button button = (Button) findViewById(R.id.buttonPassword);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String password = passwordField.getText().toString();
                    String confirmation = confirmField.getText().toString();


                    // Both entries must be non-empty and equal; otherwise a toast names the
                    // problem and nothing is stored.
                    if (!password.equals("") && !confirmation.equals("")) {
                        if (password.equals(confirmation)) {
                            BloqueoDbHelper dbHelper = new BloqueoDbHelper(ActivityPassword.this, "BloqueoDB", null, 1);
                            SQLiteDatabase database = dbHelper.getWritableDatabase();
                            SharedPreferences savedSettings = getSharedPreferences("savedPassword", MODE_PRIVATE);
                            // Change mode overwrites row id_registro=1 and first setup inserts a
                            // row. The value stored is the hashCode as decimal text, e.g.
                            // "1234".hashCode() is 1509442, which MainActivity2 compares against.
                            if (savedSettings.getInt("vieneDeCambiarPassword",0) == 1) {
                                database.execSQL("UPDATE InfoUsuario SET password='"+password.hashCode()+"' WHERE id_registro=1 ");
                            }else {
                                database.execSQL("INSERT INTO InfoUsuario (password) VALUES ('" + password.hashCode() + "')");
                            }
                            database.close();
                            Intent intent;
                            // Picks the main screen by API level: one for Lollipop and later, one
                            // from Honeycomb up to Lollipop, and one for older versions.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                intent = new Intent(ActivityPassword.this, MainActivityLoli.class);
                            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                intent = new Intent(ActivityPassword.this, MainActivity.class);

                            } else {
                                intent = new Intent(ActivityPassword.this, MainActivityFroyo.class);
                            }
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            // Marks the session as started, so a later onCreate of this screen
                            // forwards to MainActivity2 instead of showing the form.
                            SharedPreferences.Editor editor = getSharedPreferences("savedPassword", MODE_PRIVATE).edit();
                            editor.putInt("sesionIniciada",1);
                            editor.commit();
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                // From Honeycomb on, NEW_TASK with CLEAR_TASK replaces the current
                                // task, so Back from the main screen cannot return here. The flags
                                // are distinct bits, so adding them equals OR-ing them.
                                intent.addFlags(
                                        Intent.FLAG_ACTIVITY_NEW_TASK + Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS + Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            }
                            startActivity(intent);
                        } else {
                            Toast.makeText(ActivityPassword.this, getApplicationContext().getString(R.string.noCoincidencia), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(ActivityPassword.this, getApplicationContext().getString(R.string.camposVacios), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } else {
            // A session has already started: open the unlock screen flagged as coming from the
            // launcher, so a correct password leads to the main screen rather than to a blocked
            // app.
            Intent intent = new Intent(this, MainActivity2.class);
            intent.putExtra("fromMainLauncher",true);
            startActivity(intent);
        }

    }
    /**
     * Called on every touch and focus change of the two fields, so the keyboard stays hidden
     * behind the keypad.
     */
    private void keepSoftInputHidden(){
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating any items, so this screen's options menu is empty.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Returning true consumes the touch, so the EditText's own handling (cursor placement, opening
     * the keyboard) does not run and focus is moved by hand instead.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (v.getId() == R.id.etPassword) {
            keepSoftInputHidden();
            passwordField.requestFocus();
        }
        if (v.getId() == R.id.et1Password) {
            keepSoftInputHidden();
            confirmField.requestFocus();
        }
        return true;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (v.getId() == R.id.etPassword) {
            keepSoftInputHidden();
        }
        if (v.getId() == R.id.et1Password) {
            keepSoftInputHidden();
        }
    }
}
