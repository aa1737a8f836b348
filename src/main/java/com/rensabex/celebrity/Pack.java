/*
 * Shows one pack's screen and its ranking lists. It reads the stored user code from shared
 * preferences, and the pack code, the owner user code and the starting level from the fragment
 * arguments. update() looks for the pack record in the local database first. When the record is
 * not there, GetPack downloads it, stores it and calls update() again, so the screen is always
 * drawn from the database copy. The drawn screen has easy and hard buttons that open a
 * MatchDialogFragment, a button that opens ChallengePackList, and a tab strip tied to a pager
 * whose UserRankList pages come from UserRankListTabAdapter.
 */
package com.rensabex.celebrity;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.wang.avi.AVLoadingIndicatorView;

import org.json.JSONArray;
import org.json.JSONObject;

public class Pack extends Fragment {

    /**
     * Level codes are passed on as strings under "le". The adapter maps LEVEL_EASY to page 0 and
     * LEVEL_HARD to page 1, so a level of n appears on page n - 1.
     */
    private static final int LEVEL_EASY = 1;
    private static final int LEVEL_HARD = 2;

    private View view;
    private String name;
    private String level;
    private JSONObject pack;
    /**
     * userCode is the device's own stored code and is sent with the download request. userCodeO
     * comes from the arguments, defaults to an empty string, and is only passed on to the ranking
     * pages.
     */
    private String userCode, userCodeO;
    private String packCode;
    /**
     * Set at the start of update() and cleared when a load cycle ends. While it is true, retry and
     * title taps call update() without effect.
     */
    private boolean loading = false;
    private AVLoadingIndicatorView progressBar;
    private Button retry;
    private ViewPager viewPager;
    private TabLayout tabLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.pack, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Kept because the click handlers and the delayed runnable look up child views later.
        this.view = view;
        try {
            SharedPreferences preferences = getContext().getSharedPreferences("tocoopcelebrity", Context.MODE_PRIVATE);
            // This is null when no code has been stored, and the null is sent as-is as the "uc"
            // request parameter.
            userCode = preferences.getString("uc", null);

            Bundle bundle = getArguments();
            // A missing arguments bundle throws here and ends in the error toast below. "pc" has
            // no default, while "le" falls back to "1" (LEVEL_EASY).
            userCodeO = bundle.containsKey("uc") ? bundle.getString("uc") : "";
            packCode = bundle.getString("pc");
            level = bundle.containsKey("le") ? bundle.getString("le") : Integer.toString(LEVEL_EASY);

            progressBar = view.findViewById(R.id.pb);
            retry = view.findViewById(R.id.re);
            // Retry only reruns update(). The loading flag makes repeated taps during a cycle
            // harmless.
            retry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    update();
                }
            });
            update();
        } catch (Exception e) {
            Toast toast = Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT);
            toast.getView().setBackgroundResource(R.drawable.toast);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    /**
     * Shows the spinner and hides retry, then does the work 100 ms later on this thread's looper.
     * A Handler created from a fragment callback is bound to the main thread, so the runnable may
     * touch views.
     */
    private void update() {
        if (!loading) {
            loading = true;
            progressBar.setVisibility(View.VISIBLE);
            retry.setVisibility(View.GONE);
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    try {
                        pack = new DBHelper(getContext()).getPack(packCode);//get from the local database
                        // A missing record, or one without "pc", counts as not cached. loading is
                        // cleared before GetPack starts so that the update() call from
                        // onPostExecute passes the guard.
                        if (pack == null || !pack.has("pc")) {
                            if (Network.isOnline(getContext())) {
                                retry.setVisibility(View.GONE);
                                progressBar.setVisibility(View.VISIBLE);
                                loading = false;
                                new GetPack().execute();
                            } else {
                                retry.setText(R.string.errorNetwork);
                                retry.setVisibility(View.VISIBLE);
                                progressBar.setVisibility(View.GONE);
                                loading = false;
                            }
                            // Returning early skips the shared ending below, which is fine because
                            // each branch has already set the spinner, retry and loading itself.
                            return;
                        }

                        // Kept in a field because the challenge button later passes it to
                        // ChallengePackList as "na".
                        name = pack.getString("na");
                        Typeface typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/Tidesans-500Dudette.TTF");

                        TextView textView = view.findViewById(R.id.na);
                        textView.setText(pack.getString("na"));
                        textView.setTypeface(typeface, Typeface.BOLD);
                        // Tapping the title re-reads the pack from the database and draws the
                        // screen again.
                        textView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                update();
                            }
                        });

                        ImageView imageView = view.findViewById(R.id.im);
                        Util.viewImage250(getContext(), "pc", pack.getString("pc"), pack.getString("im"), imageView);

                        textView = view.findViewById(R.id.sg);
                        textView.setTypeface(typeface, Typeface.BOLD);

                        Button easyButton = view.findViewById(R.id.bu_ea);
                        easyButton.setTypeface(typeface, Typeface.BOLD);
                        easyButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    Bundle bundle = new Bundle();
                                    bundle.putString("pc", packCode);
                                    bundle.putString("le", Integer.toString(LEVEL_EASY));
                                    MatchDialogFragment matchDialogFragment = new MatchDialogFragment();
                                    matchDialogFragment.setArguments(bundle);
                                    matchDialogFragment.show(getActivity().getSupportFragmentManager(), "MatchDialogFragment");
                                } catch (Exception e) {
                                    Toast toast = Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT);
                                    toast.getView().setBackgroundResource(R.drawable.toast);
                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                    toast.show();
                                }
                            }
                        });
                        Button hardButton = view.findViewById(R.id.bu_ha);
                        // Hard play needs "co" to be at least 50. For example, co = 50 shows both
                        // buttons with the easy one at weight 0.5, while co = 49 hides hard and
                        // gives easy weight 1. Both branches set the weight because an earlier
                        // draw may have used the other case.
                        if (pack.getInt("co") >= 50) {
                            LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) easyButton.getLayoutParams();
                            param.weight = 0.5f;
                            easyButton.setLayoutParams(param);
                            hardButton.setVisibility(View.VISIBLE);
                            hardButton.setTypeface(typeface, Typeface.BOLD);
                            hardButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        Bundle bundle = new Bundle();
                                        bundle.putString("pc", packCode);
                                        bundle.putString("le", Integer.toString(LEVEL_HARD));
                                        MatchDialogFragment matchDialogFragment = new MatchDialogFragment();
                                        matchDialogFragment.setArguments(bundle);
                                        matchDialogFragment.show(getActivity().getSupportFragmentManager(), "MatchDialogFragment");
                                    } catch (Exception e) {
                                        Toast toast = Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT);
                                        toast.getView().setBackgroundResource(R.drawable.toast);
                                        toast.setGravity(Gravity.CENTER, 0, 0);
                                        toast.show();
                                    }
                                }
                            });
                        } else {
                            LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) easyButton.getLayoutParams();
                            param.weight = 1f;
                            easyButton.setLayoutParams(param);
                            hardButton.setVisibility(View.GONE);
                        }

                        Button button = view.findViewById(R.id.ch);
                        button.setTypeface(typeface, Typeface.BOLD);
                        button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    Bundle bundle = new Bundle();
                                    bundle.putString("na", name);
                                    ChallengePackList nextFrag = new ChallengePackList();
                                    nextFrag.setArguments(bundle);
                                    // Replaces the content of container fl and adds the step to
                                    // the back stack, so Back returns to this pack screen.
                                    getActivity().getSupportFragmentManager()
                                            .beginTransaction()
                                            .replace(R.id.fl, nextFrag)
                                            .addToBackStack(null)
                                            .commit();
                                } catch (Exception e) {
                                    Toast toast = Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT);
                                    toast.getView().setBackgroundResource(R.drawable.toast);
                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                    toast.show();
                                }
                            }
                        });
                        textView = view.findViewById(R.id.ras);
                        textView.setTypeface(typeface, Typeface.BOLD);

                        button = view.findViewById(R.id.bu_gl);
                        button.setTypeface(typeface, Typeface.BOLD);
                        // The global ranking button starts underlined, matching the type "1"
                        // adapter set up below.
                        button.setPaintFlags(button.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                        button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The button is disabled while the adapter is swapped and
                                // re-enabled afterwards, whether or not the swap threw.
                                Button button = view.findViewById(R.id.bu_gl);
                                button.setEnabled(false);
                                try {
                                    button.setPaintFlags(button.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                                    ((Button) view.findViewById(R.id.bu_fo))
                                            .setPaintFlags(button.getPaintFlags() & (~Paint.UNDERLINE_TEXT_FLAG));

                                    // A new adapter rebuilds both level pages with list type "1".
                                    // The current page is then set back from level: "2" gives page
                                    // 1, while "1" or null gives page 0. A level that is not a
                                    // number throws NumberFormatException, and the catch turns the
                                    // button text into the retry string.
                                    viewPager.setAdapter(new UserRankListTabAdapter(getChildFragmentManager(), "1"));

                                    if (Util.isNull(level) || Integer.parseInt(level) != LEVEL_HARD)
                                        viewPager.setCurrentItem(0);
                                    else
                                        viewPager.setCurrentItem(1);

                                } catch (Exception e) {
                                    button.setText(getResources().getString(R.string.retry));
                                }
                                button.setEnabled(true);
                            }
                        });
                        button = view.findViewById(R.id.bu_fo);
                        button.setTypeface(typeface, Typeface.BOLD);
                        button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Button button = view.findViewById(R.id.bu_fo);
                                button.setEnabled(false);
                                try {
                                    // Same flow as the global button, but for list type "2", with
                                    // this button underlined instead.
                                    button.setPaintFlags(button.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                                    ((Button) view.findViewById(R.id.bu_gl))
                                            .setPaintFlags(button.getPaintFlags() & (~Paint.UNDERLINE_TEXT_FLAG));

                                    // A new adapter is needed because an adapter's type never
                                    // changes after construction.
                                    viewPager.setAdapter(new UserRankListTabAdapter(getChildFragmentManager(), "2"));

                                    if (Util.isNull(level) || Integer.parseInt(level) != LEVEL_HARD)
                                        viewPager.setCurrentItem(0);
                                    else
                                        viewPager.setCurrentItem(1);

                                } catch (Exception e) {
                                    button.setText(getResources().getString(R.string.retry));
                                }
                                button.setEnabled(true);
                            }
                        });

                        tabLayout = view.findViewById(R.id.tl);

                        // The tabs, their listener and the pager are set up only on the first
                        // draw. Later update() calls from the title or retry keep them, so tabs
                        // are not added twice. viewPager is assigned only inside this block, and
                        // the ranking buttons rely on that.
                        if (tabLayout.getTabCount() == 0) {
                            tabLayout.addTab(tabLayout.newTab().setText(getResources().getString(R.string.easy)));
                            // Uses the same threshold as the hard button, so the tab count, and
                            // with it the adapter's getCount(), matches the levels offered.
                            if (pack.getInt("co") >= 50)
                                tabLayout.addTab(tabLayout.newTab().setText(getResources().getString(R.string.hard)));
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
                            viewPager.setAdapter(new UserRankListTabAdapter(getChildFragmentManager(), "1"));
                            // Together with the tab listener this keeps both in step: tapping a
                            // tab moves the pager, and swiping a page moves the tab selection.
                            viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
                            // The hard page opens first when the arguments asked for level 2. With
                            // only the easy tab, getCount() is 1 and ViewPager clamps item 1 down
                            // to page 0.
                            if (!Util.isNull(level) && Integer.parseInt(level) == LEVEL_HARD)
                                viewPager.setCurrentItem(1);
                        }

                        retry.setVisibility(View.GONE);

                    } catch (Exception e) {
                        retry.setText(R.string.retry);
                        retry.setVisibility(View.VISIBLE);
                    }
                    // Reached after both success and a caught failure, and ends this load cycle.
                    progressBar.setVisibility(View.GONE);
                    loading = false;
                }
            }, 100);
        }
    }

    /**
     * Fetches the pack record when it is not in the database. doInBackground only fills content;
     * its "1" or "0" result is ignored, because onPostExecute decides from content alone.
     */
    private class GetPack extends AsyncTask<String, String, String> {
        private String content = "";

        protected String doInBackground(String... args) {
            try {
                JSONArray parameters = new JSONArray();
                // Each put at index length() appends, so the parameters go out in the order "on",
                // "uc", "pc".
                parameters.put(parameters.length(), Network.addParameter("on", "2"));
                parameters.put(parameters.length(), Network.addParameter("uc", userCode));
                parameters.put(parameters.length(), Network.addParameter("pc", packCode));
                // If the request throws, content stays an empty string, which onPostExecute treats
                // as failure.
                content = Network.get(getContext(), "http://203.0.113.7/android08/pack.jsp", parameters).trim();
                return "1";
            } catch (Exception e) {
                return "0";
            }
        }

        protected void onPostExecute(String result) {
            try {
                // An empty reply or "0" means no pack. Any other reply is parsed as one pack
                // object and stored in a one-element array. Only a "1" from addPacks leads to
                // update(), which then finds the record locally. Every other outcome shows retry,
                // hides the spinner and clears loading.
                if (!Util.isNull(content) && !content.equals("0")) {
                    pack = new JSONObject(content);
                    if (new DBHelper(getContext()).addPacks(new JSONArray().put(0, pack)).equals("1")) {
                        update();
                    } else {
                        retry.setText(R.string.retry);
                        retry.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                        loading = false;
                    }
                } else {
                    retry.setText(R.string.retry);
                    retry.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                    loading = false;
                }
            } catch (Exception e) {
                retry.setText(R.string.retry);
                retry.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                loading = false;
            }
        }
    }

    /**
     * Builds one UserRankList page per tab. Each page gets the owner user code, the pack code,
     * this adapter's list type and the level for its position.
     */
    private class UserRankListTabAdapter extends FragmentStatePagerAdapter {
        private String type;

        public UserRankListTabAdapter(FragmentManager fm, String type) {
            super(fm);
            // The type is "1" or "2", chosen by whoever creates the adapter.
            this.type = type;
        }

        @NonNull
        @Override
        public Fragment getItem(int i) {
            Bundle bundle;
            UserRankList userRankList;
            switch (i) {
                case 0:
                    bundle = new Bundle();
                    bundle.putString("uc", userCodeO);
                    bundle.putString("pc", packCode);
                    bundle.putString("ty", type);
                    bundle.putString("le", Integer.toString(LEVEL_EASY));
                    userRankList = new UserRankList();
                    userRankList.setArguments(bundle);
                    return userRankList;
                case 1:
                    bundle = new Bundle();
                    bundle.putString("uc", userCodeO);
                    bundle.putString("pc", packCode);
                    bundle.putString("ty", type);
                    bundle.putString("le", Integer.toString(LEVEL_HARD));
                    userRankList = new UserRankList();
                    userRankList.setArguments(bundle);
                    return userRankList;
                // Not reached while getCount() is at most 2, since at most two tabs are ever
                // added.
                default:
                    return null;
            }
        }

        @Override
        public int getCount() {
            // The page count follows the tab strip: 1 when only easy exists and 2 when hard is
            // offered.
            return tabLayout.getTabCount();
        }
    }
}
