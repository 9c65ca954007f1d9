/*
 * Turns the blocking service on or off and stores the choice in a private preferences file, so
 * every caller reads the same state through isServiceEnabled. Each change writes the flag first,
 * then starts or stops MiServicioLoli on Lollipop and later or MiServicio before that.
 */
package aplicaciones.paleta.bloqueadorapps;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

public class ServiceController {

    Context context;
    private SharedPreferences prefs;

    ServiceController(Context context){
        this.context = context;
        prefs = context.getSharedPreferences("servicioBloqueador,", Context.MODE_PRIVATE);
    }

    public void disableService(){

        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("estadoServicio", false);
        // commit writes synchronously, so the flag is stored before the service is stopped.
        editor.commit();

        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
            context.stopService(new Intent(context, MiServicioLoli.class));
        }
        else{
            context.stopService(new Intent(context, MiServicio.class));
        }
    }

    public void enableService(){
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("estadoServicio", true);
        editor.commit();

        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
            context.startService(new Intent(context, MiServicioLoli.class));
        }
        else{
            context.startService(new Intent(context, MiServicio.class));
        }
    }

    public boolean isServiceEnabled() {

        // A missing flag counts as enabled, so before any toggle the service is reported as on.
        return prefs.getBoolean("estadoServicio", true);
    }
}
