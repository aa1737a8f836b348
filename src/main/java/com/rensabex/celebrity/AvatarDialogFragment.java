/*
 * Shows a dialog with two tabs, male and female, each backed by an AvatarList page in a ViewPager.
 * The tab bar and the pager are linked both ways. Selecting a tab sets the pager's current item,
 * and swiping the pager moves the selected tab through TabLayoutOnPageChangeListener. Each page
 * gets a "se" argument of "1" or "2", which it sends with its list request.
 */
package com.rensabex.celebrity;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

public class AvatarDialogFragment extends DialogFragment {

    /**
     * Assigned in onViewCreated after the tab listener is registered; the listener reads it only
     * on later tab selections.
     */
    private ViewPager viewPager;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        return layoutInflater.inflate(R.layout.avatar_list_tab, viewGroup, false);
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        try {
            // Removes the dialog's title bar so the tab layout fills the window.
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

            TabLayout tabLayout = view.findViewById(R.id.tl);
            tabLayout.addTab(tabLayout.newTab().setText(getResources().getString(R.string.male)));
            tabLayout.addTab(tabLayout.newTab().setText(getResources().getString(R.string.female)));
            // Registered after both tabs are added, so the automatic selection of the first tab
            // does not reach it while viewPager is still null.
            tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    viewPager.setCurrentItem(tab.getPosition());
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {}

                @Override
                public void onTabReselected(TabLayout.Tab tab) {}
            });

            viewPager = view.findViewById(R.id.vp);
            // The child fragment manager ties the page fragments to this dialog rather than to the
            // host activity.
            viewPager.setAdapter(new AvatarListTabAdapter(getChildFragmentManager()));
            viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        } catch (Exception e) {
            Toast toast = Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT);
            toast.getView().setBackgroundResource(R.drawable.toast);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    /**
     * Creates a fresh AvatarList for each page; FragmentStatePagerAdapter may destroy off-screen
     * pages and call getItem again.
     */
    private class AvatarListTabAdapter extends FragmentStatePagerAdapter {

        public AvatarListTabAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            Bundle bundle;

            // Position 0 is male ("se" = "1") and position 1 is female ("se" = "2"), matching the
            // tab order. Any other position returns null, but getCount of 2 keeps the pager from
            // asking for one.
            switch (position) {
                case 0: bundle = new Bundle();
                        bundle.putString("se", "1");

                        AvatarList avatarListMale = new AvatarList();
                        avatarListMale.setArguments(bundle);

                        return avatarListMale;
                case 1: bundle = new Bundle();
                        bundle.putString("se", "2");

                        AvatarList avatarListFemale = new AvatarList();
                        avatarListFemale.setArguments(bundle);

                        return avatarListFemale;
            }

            return null;
        }

        @Override
        public int getCount() {
            return 2;
        }

    }

}
