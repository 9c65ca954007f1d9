/*
 * Drives the home-screen widget that shows whether the blocking service is on and lets the user
 * act on it. Every broadcast goes through onReceive, which builds a fresh ServiceController and
 * sets the widget image from the action or the stored service state. It then reattaches the click
 * broadcast and pushes the views to the ids saved by onUpdate. A click while the service is
 * enabled opens MainActivity2 to unlock; while disabled, it enables the service. The base
 * onReceive is called last and dispatches update broadcasts to onUpdate, which uses the controller
 * set just before.
 */
package aplicaciones.paleta.bloqueadorapps;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

public class BlockerWidgetProvider extends AppWidgetProvider {

    /**
     * Ids saved in onUpdate and read by every later onReceive. The field is static because the
     * receiver may be a new instance for each broadcast.
     */
    public static int [] appWidgetIds;
    private ServiceController controller;

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        controller = new ServiceController(context);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.appwidget_layout);

        switch(intent.getAction()){

            case "widget.clicked":

                // A click while enabled does not turn the service off but opens MainActivity2 with
                // the unlock action. FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a
                // receiver context.
                if(controller.isServiceEnabled()) {

                    Intent i = new Intent(context, MainActivity2.class);
                    i.setAction("desbloquearApp");
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    i.putExtra("fromMainLauncher", true);
                    context.startActivity(i);
                }
                else{
                    controller.enableService();
                    views.setImageViewResource(R.id.imgView, R.drawable.servicestarted);
                }
                break;

            // widget.on and widget.off change only the image and leave the stored state as it is.
            case "widget.on":
                views.setImageViewResource(R.id.imgView, R.drawable.servicestarted);
                break;

            case "widget.off":
                views.setImageViewResource(R.id.imgView, R.drawable.servicestopped);
                break;

            default:
                if(intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_ENABLED)
                        || intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)){
                    if(controller.isServiceEnabled()){
                        views.setImageViewResource(R.id.imgView, R.drawable.servicestarted);
                    }else{
                        views.setImageViewResource(R.id.imgView, R.drawable.servicestopped);
                    }
                }
        }
        // A full update replaces the views, so they carry the click broadcast again.
        views.setOnClickPendingIntent(R.id.imgView, PendingIntent.getBroadcast(context, 0,
                new Intent(context, BlockerWidgetProvider.class).setAction("widget.clicked"), 0));
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        appWidgetManager.updateAppWidget(appWidgetIds, views);
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {

        // Get all ids
        int thisAppWidget = 0;
        for (int appWidgetId : appWidgetIds) {
            thisAppWidget = appWidgetId;
            // The whole array is stored; for an empty array the body never runs and the previously
            // saved ids stay.
            BlockerWidgetProvider.appWidgetIds = appWidgetIds;
        }


        // Broadcast sent back to this provider when the widget is clicked
        Intent intent = new Intent(context, BlockerWidgetProvider.class);
        intent.setAction("widget.clicked");


        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);

        // Get the layout for the App Widget and attach an on-click listener
        // to the image
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.appwidget_layout);
        views.setOnClickPendingIntent(R.id.imgView, pendingIntent);

        // Same image choice as the update branch of onReceive.
        if(controller.isServiceEnabled()){
            views.setImageViewResource(R.id.imgView, R.drawable.servicestarted);
        }else{
            views.setImageViewResource(R.id.imgView, R.drawable.servicestopped);
        }

        appWidgetManager.updateAppWidget(appWidgetIds, views);
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }
}
