/*
 * After boot completes, starts MiServicioLoli on Lollipop and later, or MiServicio on earlier
 * versions. Then, for every broadcast it receives, it opens ActivityPassword in a new task.
 */
package aplicaciones.paleta.bloqueadorapps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

public class StartMyServiceAtBootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            Intent serviceIntent=null;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                Log.d("receiver"," SERVICIO REINICIADO");
                serviceIntent = new Intent(context, MiServicioLoli.class);
            }else{
                Log.d("receiver","REINICIANDO SERVICIO");
                Log.d("receiver"," SERVICIO REINICIADO");
                serviceIntent = new Intent(context, MiServicio.class);
            }
            // startService runs onCreate, which starts the service's polling timer.
            context.startService(serviceIntent);
        }
        // This is outside the boot check, so ActivityPassword opens for any action delivered here,
        // not only boot.
        Intent i = new Intent(context, ActivityPassword.class);

        // NEW_TASK is required because a receiver's context has no task to start an activity in.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);

    }
}
