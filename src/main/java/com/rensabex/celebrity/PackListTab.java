/*
 * Builds the packs screen: a search field over a four-tab pager of PackList fragments. Each page
 * gets its list type through "ty" as the position plus one, and the current search text through
 * "na". The signed-in user code is read from shared preferences when the view is made and is
 * passed only to the first page. A search rebuilds the adapter so every page is created again with
 * the new name, keeping the selected tab. Tabs and pager are linked both ways, and any setup
 * failure ends in the centred error toast.
 */
package com.rensabex.celebrity;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

public class PackListTab extends Fragment {

    private TabLayout tabLayout;
    private ViewPager viewPager;
    /**
     * Null when the preference "uc" has not been stored; the first page then receives a null "uc"
     * argument.
     */
    private String userCode;
    /**
     * Starts empty, so all pages first load with "na" as "".
     */
    private String name = "";

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        return layoutInflater.inflate(R.layout.pack_list_tab, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            userCode = getContext().getSharedPreferences("tocoopcelebrity", Context.MODE_PRIVATE).getString("uc", null);
            final EditText editText = view.findViewById(R.id.na);
            editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        //the pages are made again with the new name
                        name = editText.getText().toString().trim();
                        // Saved because the new adapter would reset the pager to page 0; for
                        // example, searching on the third tab leaves the user on the third tab.
                        int position = viewPager.getCurrentItem();
                        viewPager.setAdapter(new PackListTabAdapter(getChildFragmentManager()));
                        viewPager.setCurrentItem(position);
                        // Consumes the search key action so it is not handled twice.
                        return true;
                    }
                    return false;
                }
            });
            tabLayout = view.findViewById(R.id.tl);
            tabLayout.addTab(tabLayout.newTab().setText(getResources().getString(R.string.myPacks)));
            tabLayout.addTab(tabLayout.newTab().setText(getResources().getString(R.string.allPacks)));
            tabLayout.addTab(tabLayout.newTab().setText(getResources().getString(R.string.suggested)));
            tabLayout.addTab(tabLayout.newTab().setText(getResources().getString(R.string.downloaded)));
            viewPager = view.findViewById(R.id.vp);
            // The child fragment manager, because the PackList pages are nested in this fragment.
            viewPager.setAdapter(new PackListTabAdapter(getChildFragmentManager()));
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

    private class PackListTabAdapter extends FragmentStatePagerAdapter {

        public PackListTabAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public int getCount() {
            // Four, matching the tabs added in onViewCreated; getItem relies on this to keep "ty"
            // between 1 and 4.
            return tabLayout.getTabCount();
        }

        //"ty" 1: the user's own packs, 2: search by name, 3: suggested, 4: packs on this device
        @Override
        public Fragment getItem(int position) {
            final Bundle bundle = new Bundle();
            // Example: position 2, the third tab, sends "ty" as "3".
            bundle.putString("ty", Integer.toString(position + 1));
            bundle.putString("na", name);
            // Only the first page gets the user code; on the other pages "uc" stays unset.
            if (position == 0) bundle.putString("uc", userCode);
            final PackList packList = new PackList();
            packList.setArguments(bundle);
            return packList;
        }
    }
}
