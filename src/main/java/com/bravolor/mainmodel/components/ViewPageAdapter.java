package com.bravolor.mainmodel.components;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager adapter backed by a list of Tab, where each tab pairs an id with its fragment and title.
 */
public class ViewPageAdapter extends FragmentPagerAdapter {

    public static class Tab{
        public int id;
        public int orderId;
        Fragment fragment;
        String title;

        public Tab(int id){
            this.id = id;
        }

        public Tab(int id, Fragment fragment, String title){
            this.id = id;
            this.title = title;
            this.fragment = fragment;
        }

        /**
         * Tabs are equal when their ids match; fragment and title are ignored.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if ( !(obj instanceof  Tab) )
                return false;

            Tab item = (Tab)obj;
            if(id != item.id)
                return false;

            return true;
        }

        @Override
        public int hashCode() {
            return id;
        }
    }

    private List<Tab> mTabs = new ArrayList<Tab>();

    /**
     * Constructor of the class
     * @param fragmentManager reference of the fragment manager
     */
    public ViewPageAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    public void addTab(Tab tab){
        mTabs.add(tab);
    }

    /**
     * @return the number of pages available in this adapter
     */
    @Override
    public int getCount() {
        return mTabs.size();
    }

    @Override
    public Fragment getItem(int i) {

        return mTabs.get(i).fragment;
    }

    /**
     * The page id, so that fragments restored after tabs were hidden or moved find their own tab.
     */
    @Override
    public long getItemId(int position) {
        return mTabs.get(position).id;
    }

    /**
     * Returns -1 when the position is out of range. getItem and getPageTitle do no such check.
     */
    public int getPageId(int position){
        if(position >= 0 && position < getCount())
            return mTabs.get(position).id;
        else
            return -1;
    }

    /**
     * Method called by the activity of the adapter to retrieve the title used for the pager tab
     * @param position requested fragment
     * @return corresponding fragment title
     */
    @Nullable
    @Override
    public CharSequence getPageTitle(final int position) {
        return mTabs.get(position).title;
    }

    /**
     * Relies on id-only equality. It returns the first tab with that id, or -1 if none has it.
     */
    public int getPosition(int id){
        return mTabs.indexOf(new Tab(id));
    }

    /**
     * The given list is stored as is, not copied.
     */
    public void setTabs(List<Tab> mTabs) {
        this.mTabs = mTabs;
    }
}
