/*
 * Hosts two ranking tabs in a ViewPager, each a UserTotalRankList whose "ty" argument is "1" for
 * the first tab and "2" for the second. Tab taps move the pager and pager swipes move the tab
 * strip, so the two stay in step. A button replaces the content of container fl with PackListTab.
 * Any failure while building the views is reported with an error toast.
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

public class UserTotalRankListTab extends Fragment {

    private TabLayout tabLayout;
    private ViewPager viewPager;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        return layoutInflater.inflate(R.layout.user_total_rank_list_tab, container, false);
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
                        PackListTab packListTab = new PackListTab();
                        // Adding the change to the back stack lets back return to this screen.
                        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.fl, packListTab).addToBackStack(null).commit();
                    } catch (Exception e) {
                        final Toast toast = Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT);
                        toast.getView().setBackgroundResource(R.drawable.toast);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                }
            });
            tabLayout = view.findViewById(R.id.tl);
            // Tabs are added before the selection listener is attached. Adding the first tab
            // selects it, and the listener would then reach viewPager, which is still null at that
            // point.
            tabLayout.addTab(tabLayout.newTab().setText(getResources().getString(R.string.global)));
            tabLayout.addTab(tabLayout.newTab().setText(getResources().getString(R.string.friend)));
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
            viewPager = view.findViewById(R.id.vp);
            // The adapter is built after tabLayout is set because getCount reads its tab count.
            // The child fragment manager keeps the pages owned by this fragment.
            viewPager.setAdapter(new UserTotalRankListTabAdapter(getChildFragmentManager()));
            viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        } catch (Exception e) {
            final Toast toast = Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT);
            toast.getView().setBackgroundResource(R.drawable.toast);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    private class UserTotalRankListTabAdapter extends FragmentStatePagerAdapter {

        public UserTotalRankListTabAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public int getCount() {
            // The page count follows the tab count, so a new tab also needs a case in getItem,
            // which returns null for any other position.
            return tabLayout.getTabCount();
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                // Each page gets a fresh list fragment with its own type, which that fragment
                // sends as the request's "ty" parameter.
                case 0:
                    final Bundle bundle1 = new Bundle();
                    bundle1.putString("ty", "1");
                    final UserTotalRankList userTotalRank1 = new UserTotalRankList();
                    userTotalRank1.setArguments(bundle1);
                    return userTotalRank1;
                case 1:
                    final Bundle bundle2 = new Bundle();
                    bundle2.putString("ty", "2");
                    final UserTotalRankList userTotalRank2 = new UserTotalRankList();
                    userTotalRank2.setArguments(bundle2);
                    return userTotalRank2;
                default:
                    return null;
            }
        }
    }
}
