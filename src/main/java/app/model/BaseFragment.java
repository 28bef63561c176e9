package app.model;

import androidx.fragment.app.Fragment;

/**
 * Base of the other version's pages, as helper.FragmentConnection is of the main ones: each page
 * gives its title and page id.
 */
public abstract class BaseFragment extends Fragment {

    private boolean created;
    private boolean hasActionBar;

    /** True when onCreate already ran on this instance; the first call marks it created. */
    protected boolean isRecreated() {
        boolean recreated = created;
        created = true;
        return recreated;
    }

    /** Whether the page shows the host's action bar. */
    protected void setHasActionBar(boolean hasActionBar) {
        this.hasActionBar = hasActionBar;
    }

    public abstract String getTitle();

    public abstract int getPageId();
}
