/*
 * Feeds a list view with one row per package name, showing the app's label, icon and package name
 * next to a checkbox. Each row is built on demand in getView, which opens BloqueoDB to read
 * whether the package has a Bloqueos row and checks the box if it does. Clicking the box inserts
 * or deletes that package's row right away. A boolean array indexed by position keeps each box's
 * state for recycled views. The constructor sorts the caller's list in place, and every position
 * in the class refers to that sorted order.
 */
package aplicaciones.paleta.bloqueadorapps;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;

public class AppListAdapter extends BaseAdapter {

    private static LayoutInflater inflater = null;
    private Activity activity;
    private ArrayList<String> packageNames;
    private ArrayList<String> blockList= new ArrayList<String>();
    private ArrayList<String> resultados= new ArrayList<String>();
    boolean[] checkedStates;
    public AppListAdapter(Activity a, ArrayList<String> packageNames ) {
        activity = a;
        this.packageNames = packageNames;
        // The caller's own list object is sorted, so the caller sees the new order as well.
        Collections.sort(packageNames);

        // Sized once from the list length at construction, and getView indexes it by position, so
        // the list must not grow afterwards.
        checkedStates = new boolean[packageNames.size()];

        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return packageNames.size();
    }
    @Override
    public Object getItem(int position) {
         // Returns the position itself, boxed as an Integer, not the package name.
         return position;
    }
    @Override
    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
         //Declaracion de layout con proporciones
        View vi = convertView;
        // A recycled row is reused as it is. Otherwise list_row is inflated without attaching it,
        // because the list view attaches the returned row itself.
        if (vi == null)
            vi = inflater.inflate(R.layout.list_row, parent, false);
        //Declaracion de checkbox
        CheckBox checkBox = (CheckBox) vi.findViewById(R.id.checkBox);
        // The tag carries the position, so the shared checkListener knows which slot of
        // checkedStates to write. It is set before setChecked, so any listener left on a recycled
        // row writes back to this same slot.
        checkBox.setTag(position);
        checkBox.setChecked(checkedStates[position]);

        checkBox.setOnCheckedChangeListener(checkListener);
        //Declaracion de texto con atributos
        TextView text = (TextView) vi.findViewById(R.id.titulo);
        TextView textPackage = (TextView) vi.findViewById(R.id.tituloPackage);
        ImageView image = (ImageView) vi.findViewById(R.id.list_image);
        try{
            // A package that is not installed throws NameNotFoundException, which is caught below.
            ApplicationInfo app = activity.getPackageManager().getApplicationInfo(packageNames.get(position), 0);
            if(app==null){
                packageNames.remove(position);
            }else {
                textPackage.setText(packageNames.get(position));
                Drawable icon = activity.getPackageManager().getApplicationIcon(packageNames.get(position));
                text.setText(activity.getPackageManager().getApplicationLabel(app));
                image.setImageDrawable(icon);
            }
        }catch (final PackageManager.NameNotFoundException e){
            // For a package that cannot be found, only the package name is set; the label and icon
            // views are not touched.
            textPackage.setText(packageNames.get(position));
            e.printStackTrace();
        }

        // The block state is read fresh on every row build. A matching Bloqueos row forces the box
        // on; with no match, the box keeps the value restored from checkedStates.
        BloqueoDbHelper dbHelper = new BloqueoDbHelper(activity, "BloqueoDB", null, 1);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String consulta = "SELECT * FROM Bloqueos WHERE paquete=? ";
        Cursor cursor = db.rawQuery(consulta,new String[]{packageNames.get(position)});
        CheckBox check = (CheckBox) vi.findViewById(R.id.checkBox);
        if(cursor.getCount()>0) {
            check.setChecked(true);
        }
        cursor.close();
        dbHelper.close();
        // The click handler reads the package from this text view at click time instead of
        // capturing the position.
        final TextView packageLabel = (TextView) vi.findViewById(R.id.tituloPackage);
        check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isChecked already holds the new state when onClick runs. Checking inserts a row
                // with foreground=1 without looking for an existing one; unchecking deletes every
                // row for the package.
                if(((CheckBox) v).isChecked()) {
                    BloqueoDbHelper dbHelper = new BloqueoDbHelper(activity, "BloqueoDB", null, 1);
                    SQLiteDatabase db = dbHelper.getWritableDatabase();
                    db.execSQL("INSERT INTO Bloqueos(paquete,foreground) VALUES (?,1)", new Object[]{packageLabel.getText().toString()});
                    db.close();
                }else{
                    BloqueoDbHelper dbHelper = new BloqueoDbHelper(activity, "BloqueoDB", null, 1);
                    SQLiteDatabase db = dbHelper.getWritableDatabase();
                    db.execSQL("DELETE FROM Bloqueos WHERE paquete=? ", new Object[]{packageLabel.getText().toString()});
                    db.close();
                }

            }
        });

        return vi;
    }
    CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton
            .OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView,
                                     boolean isChecked) {

            // Stores the new state under the position kept in the tag, so the next getView for
            // that position restores it.
            checkedStates[(Integer) buttonView.getTag()] = isChecked;

        }
    };




}
