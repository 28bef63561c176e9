/*
 * Shows a fixed list screen: it inflates its own layout and menu, reports its title and list type
 * 9, and keeps no list data of its own, passing option selections straight to the base class.
 */
package app.backup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import app.model.BaseFragment;

import app.res.LayoutIds;
import app.res.MenuRes;
import app.res.StringIds;

public class SimpleListFragment extends BaseFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When isStateRestored reports true, the retain and options-menu setup below is skipped.
        if (isStateRestored()) {
            return;
        }

        setRetainState(true);
        //set action bar
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        //top menu
        inflater.inflate(MenuRes.simple_list, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(LayoutIds.simple_list, container, false);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public String getTitle() {
        return getString(StringIds.simple_list_title);
    }

    @Override
    public int getListType() {
        // This type value tells the host which list is on screen.
        return 9;
    }

    public static void doNothing() {
        // do nothing in this method
    }

}
