/*
 * Defines the BloqueoDB schema with three tables: blocked packages with a foreground flag, a
 * stored password, and a list of packages with their labels. Apart from onCreate and onUpgrade,
 * each method takes a database the caller has already opened, runs its queries and calls close on
 * it at the end. Callers therefore open a fresh database for each call. addBlock and addToList
 * query before inserting, so repeated calls do not add duplicate rows.
 */
package aplicaciones.paleta.bloqueadorapps;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

public class BloqueoDbHelper extends SQLiteOpenHelper {

    //Se crea tabla bloqueos, esta contiene el id del bloqueo, la foreground activity y el estado
    String sqlCreate = "CREATE TABLE Bloqueos (id_bloqueo INTEGER PRIMARY KEY, paquete TEXT, foreground INTEGER)";
    String userinfo_sqlCreate = "CREATE TABLE InfoUsuario (id_registro INTEGER PRIMARY KEY, password TEXT )";
    /**
     * addToList always writes TagSistema 0, and both list methods match only rows with
     * TagSistema=0.
     */
    String taskList_sqlCreate = "CREATE TABLE TablaListas (id_app INTEGER PRIMARY KEY, nombrePaquete TEXT,labelApp TEXT, TagSistema INTEGER )";
    public  BloqueoDbHelper( Context context, String name, SQLiteDatabase.CursorFactory factory, int version){
        super(context, name, factory , version);

    }

    //Pone foreground=0 en todos los bloqueos
    public void resetForeground(SQLiteDatabase db){
        ContentValues values = new ContentValues();

        values.put("foreground",0);

        // A null where clause updates every row of Bloqueos.
        db.update("Bloqueos",values,null,null);
        // The passed database is closed here, so the caller must not run more statements on it
        // after this call.
        db.close();
    }

    public void removeFromList(SQLiteDatabase db,String packageName){
        // Any exception is swallowed, and in that case db is left open.
        try {
            String consulta = "SELECT * FROM TablaListas where TagSistema=0 and  nombrePaquete=?";
            Cursor cursor = db.rawQuery(consulta, new String[]{packageName});
            // Deletes only when exactly one non-system row matches. The DELETE itself then removes
            // every row with that package name, whatever its TagSistema.
            if (cursor.getCount() == 1) {
                db.execSQL("DELETE from TablaListas where  nombrePaquete=? ", new Object[]{packageName});
            }
            cursor.close();
            db.close();
        }catch(Exception e){

        }
    }
    //Registra la informacion de la app en bd
    public void addToList(SQLiteDatabase db,String packageName, String labelApp) {

        String consulta = "SELECT * FROM TablaListas where TagSistema=0 and  nombrePaquete=?";
        Cursor cursor = db.rawQuery(consulta, new String[]{packageName});
        // Inserts only when no row with TagSistema=0 exists for the package. A row with another
        // TagSistema value does not stop the insert.
        if (cursor.getCount() == 0) {
            SQLiteStatement statement = db.compileStatement("INSERT INTO TablaListas(nombrePaquete,labelApp,TagSistema) VALUES (?,?,0)");
            statement.bindString(1, packageName);
            statement.bindString(2, labelApp);
            statement.executeInsert();
            statement.close();
        }
        cursor.close();

        db.close();
    }
    //Registra el bloqueo de la app en bd
    public void addBlock(SQLiteDatabase db,String packageName){
        try {
            String consulta = "SELECT * FROM Bloqueos where paquete=?";

            Cursor cursor = db.rawQuery(consulta, new String[]{packageName});
            // A package already in Bloqueos is left as it is. A new one starts with foreground=0.
            // Errors are swallowed, leaving the database open.
            if (cursor.getCount() == 0) {
                db.execSQL("INSERT INTO Bloqueos(paquete,foreground) VALUES (?,0)", new Object[]{packageName});
            }
            cursor.close();
            db.close();
        }catch (Exception e){

        }
    }
    //Registra el evento de foreground de la app en bd
    public int setForegroundPackage(SQLiteDatabase db,String packageName) {


        String[] args = new String[]{packageName};
        ContentValues valuesOne = new ContentValues();
        valuesOne.put("foreground", 1);

        // The two updates together leave foreground=1 only on this package's rows and 0 on all
        // others.
        db.update("Bloqueos", valuesOne, "paquete=?", args);


        ContentValues valuesTwo = new ContentValues();
        valuesTwo.put("foreground",0);

        db.update("Bloqueos",valuesTwo,"paquete!=?",args);
        db.close();
        // The return value is always 1, whatever the updates did.
        return 1;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        //Ejecuta el sqlcreate para crear tabla

        try {
            // A failure in any CREATE is swallowed, and the later statements are skipped.
            db.execSQL(sqlCreate);
            db.execSQL(userinfo_sqlCreate);
            db.execSQL(taskList_sqlCreate);
        }catch(Exception e){

        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Any version change drops all stored blocks, the password and the list before recreating
        // empty tables.
        try {
            //Borra las tablas y las vuelve a crear
            db.execSQL("DROP TABLE IF EXISTS Bloqueos");
            db.execSQL("DROP TABLE IF EXISTS InfoUsuario");
            db.execSQL("DROP TABLE IF EXISTS TablaListas");

            db.execSQL(sqlCreate);
            db.execSQL(userinfo_sqlCreate);
            db.execSQL(taskList_sqlCreate);
        }catch(Exception e){

        }
    }
}
