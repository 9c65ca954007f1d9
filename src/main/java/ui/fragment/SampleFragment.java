/*
 * Gathers the package names the hosting list screen loaded and shows them in one list built from
 * the fragment_sample layout. It reads the static app lists of whichever of the three list screens
 * hosts it, and appends their inner lists in order into one list for an AppListAdapter.
 */
package ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import aplicaciones.paleta.bloqueadorapps.AppListAdapter;
import aplicaciones.paleta.bloqueadorapps.MainActivity;
import aplicaciones.paleta.bloqueadorapps.MainActivityFroyo;
import aplicaciones.paleta.bloqueadorapps.MainActivityLoli;
import aplicaciones.paleta.bloqueadorapps.R;

/**
 * Shows in one list the apps that the hosting list screen loaded: the downloaded ones (index 0)
 * and the internal ones (index 1).
 */
public class SampleFragment extends Fragment {

    /**
     * Host screen used both to pick which static app lists to read and as the adapter's context.
     * It can be set ahead by setActivity or filled in lazily in onCreateView.
     */
    private Activity activity;

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        // A fragment restored by the fragment manager was never handed its activity.
        if (activity == null) {
            // getActivity() is non-null here because onCreateView runs only while the fragment is
            // attached.
            activity = getActivity();
        }
        ArrayList<ArrayList<String>> appLists;
        // The instanceof checks run from the most specific screen to the general one, and the last
        // branch covers any other host. For example, a plain Activity host reads
        // MainActivity.appLists.
        if (activity instanceof MainActivityLoli) {
            appLists = MainActivityLoli.appLists;
        } else if (activity instanceof MainActivityFroyo) {
            appLists = MainActivityFroyo.appLists;
        } else {
            appLists = MainActivity.appLists;
        }
        ArrayList<String> packageNames = new ArrayList<String>();
        // Inner lists are appended in index order, so downloaded apps come before internal ones.
        // An empty outer list gives an empty list view, not an error.
        for (ArrayList<String> list : appLists) {
            packageNames.addAll(list);
        }
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        ListView listView = (ListView) layoutInflater.inflate(R.layout.fragment_sample, viewGroup, false);
        listView.setAdapter(new AppListAdapter(activity, packageNames));
        return listView;
    }
}
