/*
 * Shows a dialog asking whether to lock the app named in the nombreApp extra. OK adds the package
 * from the paquete extra to the block list through BloqueoDbHelper.addBlock; either button then
 * closes the activity.
 */
package aplicaciones.paleta.bloqueadorapps;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

public class Alertas extends Activity{
    /**
     * Holds this activity so the anonymous dialog listeners can hand it to BloqueoDbHelper.
     */
    private Context context;
    private String packageName;
    private BloqueoDbHelper dbHelper;
    private SQLiteDatabase database;
    public Alertas(){
        super();
        context = this;

    }
    @Override
    public void onBackPressed() {
        // Back is ignored while the dialog is shown
    }
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        packageName = getIntent().getStringExtra("paquete");
        String appName = getIntent().getStringExtra("nombreApp");
        // The message places the app name between two string resources.
        new AlertDialog.Builder(this).setTitle("AppLocker").setMessage(getApplicationContext().getString(R.string.bloqueoPeticion1)+appName+getApplicationContext().getString(R.string.bloqueoPeticion2)).setPositiveButton(getApplicationContext().getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dbHelper = new BloqueoDbHelper(context, "BloqueoDB", null, 1);
                database = dbHelper.getWritableDatabase();
                // The package is added only when a writable database was obtained; the connection
                // is kept in a field and is not closed here.
                if (database != null) {
                    dbHelper.addBlock(database,packageName);
                }

                finish();
            }
        }).setNegativeButton(getApplicationContext().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                finish();
            }

        }).setIcon(android.R.drawable.ic_dialog_alert).show();
    }
}
