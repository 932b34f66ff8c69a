/*
 * Feeds a ViewPager with CloudInfoFragment pages taken from a list the caller owns and can swap
 * through setList. getItemPosition always returns POSITION_NONE, so each notifyDataSetChanged
 * makes the pager drop every current page and ask for it again. getItemId uses the fragment's
 * hashCode, so a newly supplied fragment at the same position normally gets its own id and is not
 * mistaken for the old page.
 */
package com.dralebex.dralebex.adapter;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.dralebex.dralebex.fragment.CloudInfoFragment;

import java.util.ArrayList;
import java.util.List;

public class CloudFragmentAdapter extends FragmentPagerAdapter {
    private FragmentManager fm;
    private List<CloudInfoFragment> list = new ArrayList<>();

    public CloudFragmentAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public long getItemId(int position) {
        return list.get(position).hashCode();
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    public void setList(List<CloudInfoFragment> list) {
        // Stores the caller's list reference rather than a copy, so later edits to that list reach
        // the pager only after another notifyDataSetChanged.
        this.list = list;
        notifyDataSetChanged();
    }

    @Override
    public CloudInfoFragment getItem(int arg0) {

        CloudInfoFragment fragment = list.get(arg0);
            return fragment;
    }

    /**
     * Unlike the one-argument constructor, this replaces the empty default list with the given
     * one, so getCount reflects its size from the start.
     */
    public CloudFragmentAdapter(FragmentManager fm, List<CloudInfoFragment> fragments) {
        super(fm);
        this.fm = fm;
        this.list = fragments;

    }
}
