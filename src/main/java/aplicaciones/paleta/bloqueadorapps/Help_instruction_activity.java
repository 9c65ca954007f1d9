/*
 * Waits until the user grants usage access on Lollipop and later, then moves on. checkUsageAccess
 * runs from onCreate, onStart and onResume, so coming back from the system settings screen
 * rechecks the permission. When AppOpsManager reports the GET_USAGE_STATS op as neither ignored
 * nor default, it starts MiServicioLoli, opens MainActivityLoli and finishes. The other lifecycle
 * overrides only log through DebugLog.
 */
package aplicaciones.paleta.bloqueadorapps;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.debug.log.DebugLog;

public class Help_instruction_activity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_help_data_usage);
        DebugLog.log("RB","waka este en creta");
        checkUsageAccess();
    }
    @Override
    protected void onPause() {
        DebugLog.log("RB","onpause");
        super.onPause();
    }
    @Override
    protected void onRestart() {
        super.onRestart();
        DebugLog.log("RB","onrestar");
    }
    @Override
    protected void onResume() {
        super.onResume();
        DebugLog.log("RB","waka este en resume");
        checkUsageAccess();
    }
    @Override
    protected void onStart() {
        super.onStart();
        DebugLog.log("RB","onStar");
        checkUsageAccess();
    }

    @Override
    protected void onStop() {
        super.onStop();
        DebugLog.log("RB","onstop");
    }

    public void checkUsageAccess() {
        //Verificar si esta activo
        DebugLog.log("RB","procesoVerificacion");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getSharedPreferences("savedProcess", MODE_PRIVATE);
            // Starts as ignored, so a NameNotFoundException while looking up this app's own info
            // counts as not granted.
            int active = AppOpsManager.MODE_IGNORED;

                try {
                    PackageManager packageManager = getApplicationContext().getPackageManager();
                    ApplicationInfo applicationInfo = packageManager.getApplicationInfo(getApplicationContext().getPackageName(), 0);
                    AppOpsManager appOpsManager = (AppOpsManager) getApplicationContext().getSystemService(Context.APP_OPS_SERVICE);
                    // checkOpNoThrow returns a mode instead of throwing, checked against this
                    // app's own uid and package name.
                    active = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, applicationInfo.uid, applicationInfo.packageName);
                } catch (PackageManager.NameNotFoundException e) {
                }
                // Ignored or default: usage access not granted. Once granted this screen
                // finishes, so a later onStart or onResume starts nothing again.
                if (active != AppOpsManager.MODE_IGNORED && active != AppOpsManager.MODE_DEFAULT && !isFinishing()) {
                    //Lanzar servicio
                   Intent loli= new Intent(this, MiServicioLoli.class);
                   startService(loli);
                    Intent intent= new Intent(this,MainActivityLoli.class);
                    startActivity(intent);
                    finish();
                }

        }

    }


}
