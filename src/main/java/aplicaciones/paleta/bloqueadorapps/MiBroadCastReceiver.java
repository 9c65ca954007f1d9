/*
 * Handles package and screen broadcasts for the blocker and keeps the BloqueoDB database and the
 * blocking service in step with them. A newly added package, other than this app, is stored with
 * its label and announced through Alertas. A removed package is deleted from the table. Actions
 * containing SCREEN_OFF or ACTION_SHUTDOWN reset foreground state and stop the service, and every
 * other action is treated as an unlock that restarts it. The service class depends on the API
 * level: MiServicioLoli on Lollipop and newer, MiServicio below. Each start first checks
 * ServiceController.
 */
package aplicaciones.paleta.bloqueadorapps;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.util.Log;
import android.widget.RemoteViews;

import java.util.List;

public class MiBroadCastReceiver extends BroadcastReceiver {
	private SQLiteDatabase database;
	private BloqueoDbHelper dbHelper;
	private ServiceController serviceController;
	/**
	 * Starts the service class that fits the API level, and only if ServiceController reports it
	 * as enabled. It is called only when the removed package is this app's own.
	 */
	private void restartService(Context context) {

		Intent serviceIntent;
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			if (serviceController.isServiceEnabled()) {
				Log.d("receiver", " SERVICIO REINICIADO");
				serviceIntent = new Intent(context, MiServicioLoli.class);
				context.startService(serviceIntent);
			}
		} else {
			// restart service
			Log.d("receiver", "REINICIANDO SERVICIO");
			if (serviceController.isServiceEnabled()) {
				Log.d("receiver", " SERVICIO REINICIADO");
				serviceIntent = new Intent(context, MiServicio.class);
				context.startService(serviceIntent);
			}
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("receiver", " Entro a MIBroadcast");
		// Created on each broadcast, before any branch that reads it.
		serviceController = new ServiceController(context);

		Log.d("receiver", "Broadcast intent detected " + intent.getAction());
		if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
			// The data URI has the form "package:com.example.app"; splitting on ':' and taking the
			// last part gives "com.example.app".
			String dataString = intent.getData().toString();
			String parts[] = dataString.split(":");
			String paquete = parts[parts.length - 1];
			String nombre = "";

			if (!paquete.equals("aplicaciones.paleta.bloqueadorapps")) {
				PackageManager pm = context.getPackageManager();
				List<PackageInfo> packages = pm.getInstalledPackages(0);
				// Scans the installed packages for the new one to read its display label. On a
				// match, the package is added to BloqueoDB and the Alertas screen opens with its
				// package and name.
				for (int i = 0; i < packages.size(); i++) {
					PackageInfo packageInfo;
					packageInfo = packages.get(i);
					if (packageInfo.packageName.equals(paquete)) {
						nombre = packageInfo.applicationInfo
								.loadLabel(context.getPackageManager())
								.toString();
						dbHelper = new BloqueoDbHelper(context, "BloqueoDB", null, 1);
						database = dbHelper.getWritableDatabase();
						if (database != null) {
							dbHelper.addToList(database, paquete, nombre);
						}
						database.close();
						Intent alerta = new Intent(context, Alertas.class);
						// Starting an activity from a receiver's context needs NEW_TASK.
						alerta.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						alerta.putExtra("paquete", paquete);
						alerta.putExtra("nombreApp", nombre);
						context.startActivity(alerta);
					}
				}
			}
		} else if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)) {
			String packageName = "";
			String dataString = intent.getData().toString();
			String parts[] = dataString.split(":");
			packageName = parts[parts.length - 1];
			dbHelper = new BloqueoDbHelper(context, "BloqueoDB", null, 1);
			database = dbHelper.getWritableDatabase();
			if (database != null) {
				dbHelper.removeFromList(database, packageName);
			}
			database.close();
			if (packageName.equals("aplicaciones.paleta.bloqueadorapps")) {
				restartService(context);
			}

		} else if (intent.getAction().toString().contains("SCREEN_OFF") ||
				intent.getAction().toString().contains("ACTION_SHUTDOWN")) {
			Log.d("receiver", "teléfono bloqueado");
			dbHelper = new BloqueoDbHelper(context, "BloqueoDB", null, 1);
			database = dbHelper.getWritableDatabase();
			if (database != null) {
				dbHelper.resetForeground(database);
			}
			database.close();
			Intent servicio;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				servicio = new Intent(context, MiServicioLoli.class);
			} else {
				servicio = new Intent(context, MiServicio.class);
			}
			// Stops whichever service class fits the API level, the same choice the start paths
			// make.
			context.stopService(servicio);

		} else {
			// Every action not matched above ends up here and is treated as an unlock.
			Log.d("receiver", "teléfono desbloqueado");

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				if (serviceController.isServiceEnabled()) {
					Log.d("receiver", " SERVICIO REINICIADO");
					Intent servicio = new Intent(context, MiServicioLoli.class);
					context.startService(servicio);
				}
			} else {
					// restart service
					Log.d("receiver", "REINICIANDO SERVICIO");
				if (serviceController.isServiceEnabled()) {
					Log.d("receiver", " SERVICIO REINICIADO");
					Intent servicio = new Intent(context, MiServicio.class);
					context.startService(servicio);
				}

				// Below Lollipop, this also pushes a freshly inflated appwidget_layout to every
				// instance of BlockerWidgetProvider's widget.
				RemoteViews widget = new RemoteViews(context.getPackageName(), R.layout.appwidget_layout);
				ComponentName miWidget = new ComponentName("aplicaciones.paleta.bloqueadorapps", BlockerWidgetProvider.class.getName());
				AppWidgetManager.getInstance(context).updateAppWidget(miWidget, widget);
			}
		}
	}
}
