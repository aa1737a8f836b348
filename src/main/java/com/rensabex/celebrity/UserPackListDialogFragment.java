/*
 * Shows another user's packs in a dialog with two tabs, easy and hard, each a UserPackList that
 * the pager adapter builds from the dialog's uc and ra arguments plus the matching DBHelper level.
 * The tab listener moves the pager and the pager's page-change listener moves the tabs, keeping
 * both in step by position. The layout's R.id.tl and R.id.vp are also looked up by UserPackList,
 * which removes a tab or dismisses this dialog by the tag "UserPackListDialogFragment" when a
 * level is empty, so the dialog has to be shown under that tag.
 */
package com.rensabex.celebrity;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

public class UserPackListDialogFragment extends DialogFragment {
    private String userCode;
    private String rank;
    private ViewPager viewPager;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        return layoutInflater.inflate(R.layout.user_pack_list_tab, viewGroup, false);
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        try {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            Bundle arguments = getArguments();
            userCode = arguments.getString("uc");
            rank = arguments.getString("ra");
            ImageView imageView = view.findViewById(R.id.me);
            // Ranks "1", "2" and "3" pick a gold, silver or bronze image; any other value leaves
            // the layout's default image.
            switch (rank) {
                case "1":
                    imageView.setImageResource(R.drawable.gold_v1);
                    break;
                case "2":
                    imageView.setImageResource(R.drawable.silver_v1);
                    break;
                case "3":
                    imageView.setImageResource(R.drawable.bronze_v1);
                    break;
            }
            TabLayout tabLayout = view.findViewById(R.id.tl);
            tabLayout.addTab(tabLayout.newTab().setText(getResources().getString(R.string.easy)));
            tabLayout.addTab(tabLayout.newTab().setText(getResources().getString(R.string.hard)));
            // Registered after both tabs are added, so the first tab's automatic selection does
            // not reach viewPager before it is assigned.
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
            viewPager.setAdapter(new UserPackListTabAdapter(getChildFragmentManager()));
            // This listener moves the selected tab when the user swipes, the reverse of the tab
            // listener above.
            viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        } catch (Exception e) {
            // A failure here, such as missing arguments, leaves the dialog without a pager
            // adapter.
            Toast toast = Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT);
            toast.getView().setBackgroundResource(R.drawable.toast);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    /**
     * Page positions must match the tab order, easy then hard, because tabs and pages are linked
     * only by position.
     */
    private class UserPackListTabAdapter extends FragmentStatePagerAdapter {
        public UserPackListTabAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            Bundle bundle;
            // Each page gets the same user code and rank and differs only in level, passed as a
            // string that UserPackList later parses.
            switch (position) {
                case 0:
                    bundle = new Bundle();
                    bundle.putString("uc", userCode);
                    bundle.putString("le", Integer.toString(DBHelper.matchLevelEasy));
                    bundle.putString("ra", rank);
                    Fragment userPackList = new UserPackList();
                    userPackList.setArguments(bundle);
                    return userPackList;
                case 1:
                    bundle = new Bundle();
                    bundle.putString("uc", userCode);
                    bundle.putString("le", Integer.toString(DBHelper.matchLevelHard));
                    bundle.putString("ra", rank);
                    userPackList = new UserPackList();
                    userPackList.setArguments(bundle);
                    return userPackList;
            }
            // getCount keeps positions at 0 and 1, so this null is reached only for other
            // positions.
            return null;
        }

        @Override
        public int getCount() {
            return 2;
        }
    }
}
