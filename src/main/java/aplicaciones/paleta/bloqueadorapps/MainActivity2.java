/*
 * Unlock screen where the user types the password on a keypad, and the entry is checked after
 * every change to the field. The text's String hashCode is compared with the password column of
 * the first InfoUsuario row. On a match in launcher mode, procesoListado is reset and either the
 * main screen for the API level opens or, for the desbloquearApp action, the blocking service is
 * turned off and the widget told. Otherwise the blocked package from the paquete extra is marked
 * through setForegroundPackage and launched. Back does nothing, and onResume clears the field.
 */
package aplicaciones.paleta.bloqueadorapps;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

public class MainActivity2 extends Activity implements View.OnClickListener {
    /**
     * Refers to this activity; the text watcher and openTargetApp use it to reach the package
     * manager and launch apps.
     */
    Context context;
    Bundle extras;
    /**
     * True only when the fromMainLauncher extra is true; then no package label is shown and a
     * correct password leads to the main screen instead of an app.
     */
    boolean fromLauncher = false;
    private ImageButton backButton;
    private TextView packageLabel;
    private String packageName;
    private ServiceController serviceManager;
    private BloqueoDbHelper dbHelper;
    /**
     * Opened after a correct password and closed in onDestroy, separate from the short-lived
     * connection the watcher uses for the lookup.
     */
    private SQLiteDatabase database;
    private EditText passwordField;

    public MainActivity2(){
        super();
        context = this;

    }
    /**
     * Keypad handler. Every failure is swallowed: for example, back on an empty field makes
     * substring(0, -1) throw, the catch absorbs it, and the field stays empty.
     */
    public void botonMainActivity2Pressed(View v){
        try {
            Button button =(Button)findViewById(v.getId());
            switch(v.getId()){
                case R.id.btnClear:
                    passwordField.setText("");
                    break;
                case R.id.btnBack:

                    int tamanoString;
                    tamanoString = passwordField.getText().length();
                    passwordField.setText(passwordField.getText().toString().substring(0,tamanoString - 1));
                    break;

                default:
                    // Appending a key fires afterTextChanged, so the password is checked after
                    // each keystroke.
                    passwordField.setText("" + passwordField.getText().toString() + button.getText());
            }
        } catch (Exception e) {
        }

    }
    /**
     * Left empty so Back cannot dismiss the lock screen.
     */
    @Override
    public void onBackPressed() {
    }
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnBack) {
            try{
                int tamanoString;
                tamanoString = passwordField.getText().length();
                passwordField.setText(passwordField.getText().toString().substring(0,tamanoString - 1));
            }catch(Exception e){ }

        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_activity2);
        serviceManager = new ServiceController(this);
        backButton = (ImageButton)findViewById(R.id.btnBack);
        backButton.setOnClickListener(this);

        extras = getIntent().getExtras();
        // getBoolean yields false when the extra is absent, so only an explicit true turns on
        // launcher mode.
        if (extras != null) {
            if (extras.getBoolean("fromMainLauncher")) {
                fromLauncher = true;
            }
        }

        // For a blocked app its package name is shown; in launcher mode packageName stays null.
        if (!fromLauncher) {
            packageName = getIntent().getStringExtra("paquete");
            packageLabel = (TextView)findViewById(R.id.paquete);
            packageLabel.setText(packageName);
        }
        passwordField = (EditText)findViewById(R.id.etPass);
        passwordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    BloqueoDbHelper dbHelper = new BloqueoDbHelper(MainActivity2.this, "BloqueoDB", null, 1);
                    SQLiteDatabase database = dbHelper.getWritableDatabase();
                    // Only the first row is read; ActivityPassword inserts a row on first setup
                    // and updates row 1 on a change.
                    Cursor c = database.rawQuery("SELECT * FROM InfoUsuario", null);
                    if (c.moveToFirst()) {
                        String password = c.getString(c.getColumnIndex("password"));
                        c.close();
                        database.close();
                        // Compares decimal text, e.g. typing "1234" gives "1509442". A partial
                        // entry just fails to match, and the watcher waits for the next key.
                        if (password.equals("" + String.valueOf(passwordField.getText().toString().hashCode()))) {
                            MainActivity2.this.dbHelper = new BloqueoDbHelper(MainActivity2.this, "BloqueoDB", null, 1);
                            MainActivity2.this.database = MainActivity2.this.dbHelper.getWritableDatabase();
                            if (MainActivity2.this.database != null) {
                                if (fromLauncher) {

                                    SharedPreferences savedSettings = getSharedPreferences("savedProcess", MODE_PRIVATE);
                                    SharedPreferences.Editor editor = savedSettings.edit();
                                    // Resetting procesoListado makes the main screen reload the
                                    // app list when it resumes.
                                    editor.putInt("procesoListado",0);
                                    editor.commit();


                                    Intent intent;
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                        intent = new Intent(MainActivity2.this, MainActivityLoli.class);
                                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                        intent = new Intent(MainActivity2.this, MainActivity.class);

                                    } else {
                                        intent = new Intent(MainActivity2.this, MainActivityFroyo.class);
                                    }
                                    Intent startIntent=getIntent();
                                    // With the desbloquearApp action, only the service is disabled
                                    // and the widget notified, and no screen is opened; other
                                    // actions open the main screen.
                                    if (startIntent.getAction()!= null && startIntent.getAction().equals("desbloquearApp")) {

                                        serviceManager.disableService();
                                        // Tell the widget that the service was turned off
                                        Intent intentWidget = new Intent(MainActivity2.this, BlockerWidgetProvider.class);
                                        intentWidget.setAction("widget.off");
                                        intentWidget.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,
                                                new int[]{R.xml.appwidgetproviderinfoxmlresource});
                                        sendBroadcast(intentWidget);

                                    }else{
                                        startActivity(intent);
                                    }
                                } else {
                                    // setForegroundPackage must return 1; any other result returns
                                    // early and leaves the lock screen open.
                                    if (MainActivity2.this.dbHelper.setForegroundPackage(MainActivity2.this.database, packageName) != 1) {
                                        return;
                                    }
                                    // Before Honeycomb, openTargetApp launches the package and
                                    // finishes by itself, so the finish below is skipped.
                                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                                        openTargetApp();
                                        return;
                                    }
                                    // Launches the package's launcher activity, and the screen
                                    // then finishes below.
                                    Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
                                    context.startActivity(launchIntent);
                                }
                                finish();
                            }
                        }
                    } else {
                        c.close();
                        database.close();
                    }
                } catch (Exception e) {
                }
            }


    });

}
/**
 * From Honeycomb on, it only starts Exiter in a cleared new task; older versions launch
 * packageName's launcher intent and finish. The watcher calls it only below Honeycomb.
 */
private void openTargetApp() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        Intent theIntent = new Intent(getApplicationContext(), Exiter.class);
        theIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK + Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS + Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(theIntent);
    }
        else {
        PackageManager manager = context.getPackageManager();
        Intent intent = manager.getLaunchIntentForPackage(packageName);
        context.startActivity(intent);
        finish();
    }
}
@Override
public boolean onCreateOptionsMenu(Menu menu) {
    return true;
}
    @Override
    protected void onResume() {
        // Clearing on every resume makes a returning user type the password again; it also runs
        // the text watcher once with empty text.
        passwordField.setText("");
        super.onResume();
    }
    @Override
    public void onDestroy() {

            if (database != null) {
                database.close();
            }
        super.onDestroy();
    }

@Override
public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    if (id == R.id.action_settings) {
        return true;
    }
    return super.onOptionsItemSelected(item);
}
}
