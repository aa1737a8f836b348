/*
 * Builds the challenges screen. A button swaps the activity's fl container to ChallengePackList
 * and adds a back-stack entry. A two-tab pager shows ChallengeList fragments, each told which list
 * to show through the "st" argument. TabLayout and ViewPager follow each other both ways: the
 * page-change listener moves the tab indicator on a swipe, and the tab-selected listener moves the
 * pager. The tabs must be added before the adapter is set, because getCount reads the tab count.
 * Any failure while building the view ends in a centred error toast instead of a crash.
 */
package com.rensabex.celebrity;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

public class ChallengeListTab extends Fragment {

    private TabLayout tabLayout;
    private ViewPager viewPager;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        return layoutInflater.inflate(R.layout.challenge_list_tab, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            Typeface typeFace = Typeface.createFromAsset(getContext().getAssets(), "fonts/Tidesans-500Dudette.TTF");
            Button button = view.findViewById(R.id.bu);
            button.setTypeface(typeFace, Typeface.BOLD);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        ChallengePackList challengePackList = new ChallengePackList();
                        // replace puts ChallengePackList in place of this whole screen rather than
                        // on top of it, and addToBackStack(null) lets Back return here.
                        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.fl, challengePackList).addToBackStack(null).commit();
                    } catch (Exception e) {
                        // Any exception in the transaction ends here, for example getActivity
                        // giving null once the fragment is detached.
                        final Toast toast = Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT);
                        toast.getView().setBackgroundResource(R.drawable.toast);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                }
            });
            tabLayout = view.findViewById(R.id.tl);
            tabLayout.addTab(tabLayout.newTab().setText(getResources().getString(R.string.open)));
            tabLayout.addTab(tabLayout.newTab().setText(getResources().getString(R.string.finished)));
            viewPager = view.findViewById(R.id.vp);
            // The child fragment manager is used because the pages are nested inside this fragment
            // and must follow its lifecycle.
            viewPager.setAdapter(new ChallengeListTabAdapter(getChildFragmentManager()));
            viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
            tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    viewPager.setCurrentItem(tab.getPosition());
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {

                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {

                }
            });
        } catch (Exception e) {
            final Toast toast = Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT);
            toast.getView().setBackgroundResource(R.drawable.toast);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    private class ChallengeListTabAdapter extends FragmentStatePagerAdapter {

        public ChallengeListTabAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public int getCount() {
            // Gives two, matching the tabs added in onViewCreated; a third tab would get a
            // ChallengeList with "st" "2" without any change here.
            return tabLayout.getTabCount();
        }

        //page 0: open challenges ("st" "0", with a deadline), page 1: finished ones
        @Override
        public Fragment getItem(int position) {
            final Bundle bundle = new Bundle();
            // The position becomes the string "0" or "1". A new ChallengeList is made each time
            // the state adapter asks for one, while FragmentStatePagerAdapter keeps the saved
            // state of pages it has dropped.
            bundle.putString("st", Integer.toString(position));
            final ChallengeList challengeList = new ChallengeList();
            challengeList.setArguments(bundle);
            return challengeList;
        }
    }
}
