/*
 * Shows one difficulty level of another user's packs as a paged grid, fetching each page in the
 * background and merging it into a PackListAdapter. The stored user code plus the arguments uc, le
 * and ra form each request, and the field modified works as a cursor: it is reset to "0" on a full
 * reload and set to the last item's mo after each page, so the next request continues after it.
 * The loading flag, set by update and cleared only at the end of onPostExecute, keeps one request
 * in flight at a time. When a level turns out to have no packs, the fragment reaches into the
 * enclosing dialog's tabs and pager to hide its own tab, or dismisses the dialog when only one tab
 * is left.
 */
package com.rensabex.celebrity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserPackList extends Fragment {
    private String userCode;
    private String userCodeO;
    private String level;
    private String rank;
    private String modified;
    private PackListAdapter adapter;
    private AVLoadingIndicatorView progressBar;
    private Button retry;
    private View parentView;
    private AsyncData asyncData = null;
    private boolean loading = false;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // The root view is kept so onPostExecute can find the dialog's TabLayout and ViewPager,
        // which sit outside this fragment's own layout.
        parentView = viewGroup.getRootView();
        return layoutInflater.inflate(R.layout.pack_list, viewGroup, false);
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        try {
            // The signed-in user's code comes from preferences and is null if the key was never
            // stored; it is sent in the request as is.
            SharedPreferences sharedPreferences = getContext().getSharedPreferences("tocoopcelebrity", Context.MODE_PRIVATE);
            userCode = sharedPreferences.getString("uc", null);
            Bundle arguments = getArguments();
            // The arguments come from the dialog's pager adapter; "uc" here is the user being
            // viewed, distinct from the preference value under the same key.
            userCodeO = arguments.getString("uc");
            level = arguments.getString("le");
            rank = arguments.getString("ra");
            view.findViewById(R.id.pa_bg).setVisibility(View.VISIBLE);
            adapter = new PackListAdapter(getContext(), getActivity().getSupportFragmentManager(), new ArrayList<>());
            InteractiveGridView interactiveGridView = view.findViewById(R.id.pa_li);
            interactiveGridView.setAdapter(adapter);
            // Reaching the bottom asks for the next page; update ignores the call while a request
            // is in flight, so repeated bottom events during a load start nothing.
            interactiveGridView.setOnScrollBottomListener(new InteractiveGridView.OnScrollBottomListener() {
                @Override
                public void onScrollBottom() {
                    update("0");
                }
            });
            progressBar = view.findViewById(R.id.pa_pb);
            retry = view.findViewById(R.id.pa_re);
            retry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    update("1");
                }
            });
        } catch (Exception e) {
            // Any failure during setup, such as missing arguments, ends here and can leave
            // adapter, progressBar or retry unset.
            Toast toast = Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT);
            toast.getView().setBackgroundResource(R.drawable.toast);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    /**
     * The pager reports the current page through this call, and the first load starts here. If the
     * view is not set up yet (adapter still null), the reload is retried once after 100 ms; an
     * existing but empty adapter reloads at once, while a filled one is left alone.
     */
    @Override
    public void setMenuVisibility(boolean menuVisibility) {
        super.setMenuVisibility(menuVisibility);
        if (menuVisibility) {
            if (adapter == null) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        update("1");
                    }
                }, 100);
            } else if (adapter.getCount() == 0) {
                update("1");
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (asyncData != null) {
            // Passing true lets the running background work be interrupted, and a cancelled task
            // does not deliver its result to the destroyed fragment.
            asyncData.cancel(true);
        }
    }

    // flag "1" reloads from the start, "0" loads the next page
    private void update(final String flag) {
        // The flag is set here and cleared only by onPostExecute, so scroll and retry events
        // during a load are dropped rather than queued.
        if (!loading) {
            loading = true;
            // With an empty grid the indicator keeps its layout position; once items exist, a
            // reload pins it 20 px below the top and a next-page load 20 px above the bottom,
            // removing the opposite rule first so the two alignments never apply together.
            if (adapter.getCount() > 0) {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) progressBar.getLayoutParams();
                if (flag.equals("1")) {
                    layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                    layoutParams.setMargins(0, 20, 0, 0);
                } else {
                    layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                    layoutParams.setMargins(0, 0, 0, 20);
                }
                progressBar.setLayoutParams(layoutParams);
            }
            progressBar.setVisibility(View.VISIBLE);
            retry.setVisibility(View.GONE);
            // The task starts 100 ms later on the main thread, after the indicator is already
            // shown.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // a screen destroyed within the delay starts no task
                    if (!isAdded()) return;
                    asyncData = new AsyncData(flag);
                    asyncData.execute();
                }
            }, 100);
        }
    }

    /**
     * Runs one fetch; flag decides whether the result replaces the grid ("1") or is appended
     * ("0"). The outcome travels in arrayList rather than the return value: null means failure,
     * empty means no packs, anything else is a page of items.
     */
    private class AsyncData extends AsyncTask<String, String, String> {
        private String flag;
        private ArrayList<PackListItem> arrayList;

        public AsyncData(String flag) {
            this.flag = flag;
        }

        @Override
        protected String doInBackground(String... strings) {
            if (flag.equals("1")) {
                // Resetting the shared cursor before the fetch makes the server start from the
                // first page.
                modified = "0";
            }
            arrayList = getArrayList();
            return "1";
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                if (isCancelled()) {
                    return;
                }
                // On failure the message depends on connectivity at this moment; an empty grid
                // shows it on the retry button, while a filled grid gets a toast so the loaded
                // items stay visible.
                if (arrayList == null) {
                    int message = R.string.errorNetwork;
                    if (!Network.isOnline(getContext())) {
                        message = R.string.errorNetwork;
                    } else {
                        message = R.string.retry;
                    }
                    if (adapter.getCount() == 0) {
                        retry.setText(message);
                        retry.setVisibility(View.VISIBLE);
                    } else {
                        Toast toast = Toast.makeText(getContext(), message, Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                        retry.setVisibility(View.GONE);
                    }
                } else if (arrayList.size() == 0) {
                    // An empty page after items already exist just means the end of the list; an
                    // empty first page means this level has no packs at all.
                    if (adapter.getCount() == 0) {
                        TabLayout tabLayout = parentView.findViewById(R.id.tl);
                        ViewPager viewPager = parentView.findViewById(R.id.vp);
                        // Fewer than two tabs means the other level already removed its tab, so
                        // neither level has packs and the whole dialog, found by its tag, is
                        // dismissed.
                        if (tabLayout.getTabCount() < 2) {
                            DialogFragment dialogFragment = (DialogFragment) getActivity().getSupportFragmentManager().findFragmentByTag("UserPackListDialogFragment");
                            dialogFragment.dismiss();
                            return;
                        }
                        // When level parses to 1, the first tab is removed and the pager moves to
                        // the second page; any other level removes the second tab and shows the
                        // first.
                        if (Integer.parseInt(level) == 1) {
                            tabLayout.removeTabAt(0);
                            viewPager.setCurrentItem(1);
                        } else {
                            tabLayout.removeTabAt(1);
                            viewPager.setCurrentItem(0);
                        }
                        // consume touches so the remaining tab cannot be swiped away
                        viewPager.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                return true;
                            }
                        });
                    }
                    retry.setVisibility(View.GONE);
                } else {
                    // A reload clears the adapter first, so refreshing from the start replaces the
                    // grid instead of appending duplicates.
                    if (flag.equals("1")) {
                        adapter.clear();
                    }
                    adapter.addAll(arrayList);
                    adapter.notifyDataSetChanged();
                    retry.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                // Any exception while applying the result is reported with the same
                // connectivity-based message rules as a failed fetch.
                int message = R.string.errorNetwork;
                if (Network.isOnline(getContext())) {
                    message = R.string.retry;
                }
                if (adapter.getCount() == 0) {
                    retry.setText(message);
                    retry.setVisibility(View.VISIBLE);
                } else {
                    Toast toast = Toast.makeText(getContext(), message, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    retry.setVisibility(View.GONE);
                }
            }
            // Reached on every path except the two early returns; clearing loading here is what
            // lets the next update start.
            progressBar.setVisibility(View.GONE);
            loading = false;
        }

        /**
         * Runs on the background thread and returns null on no connectivity, an empty or "0"
         * response, a failed DBHelper.addPacks, or any exception. On success every pack is stored
         * through DBHelper before list items are built, and modified takes the last element's mo,
         * so a three-item page leaves the cursor at the third item's value.
         */
        private ArrayList<PackListItem> getArrayList() {
            try {
                if (!Network.isOnline(getContext())) {
                    return null;
                }
                JSONArray parameter = new JSONArray();
                // Each parameter is put at index length(), which appends it, so the parameters
                // keep this order.
                parameter.put(parameter.length(), Network.addParameter("on", "7"));
                parameter.put(parameter.length(), Network.addParameter("uc", userCode));
                parameter.put(parameter.length(), Network.addParameter("uco", userCodeO));
                parameter.put(parameter.length(), Network.addParameter("le", level));
                parameter.put(parameter.length(), Network.addParameter("ra", rank));
                parameter.put(parameter.length(), Network.addParameter("mo", modified));
                String response = Network.get(getContext(), "http://203.0.113.10/android08/pack.jsp", parameter).trim();
                if (Util.isNull(response) || response.equals("0")) {
                    return null;
                }
                JSONArray jsonArray = new JSONArray(response);
                // List items are built only when addPacks returns "1", so the grid never shows
                // packs that were not stored.
                if (new DBHelper(getContext()).addPacks(jsonArray).equals("1")) {
                    ArrayList<PackListItem> arrayList = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        // Each item carries both user codes and this fragment's level and rank
                        // along with the pack's own fields.
                        PackListItem packListItem = new PackListItem(userCode, "5", userCodeO, jsonObject.getString("pc"), jsonObject.getString("na"), jsonObject.getString("im"), level, rank, jsonObject.getString("urse"), jsonObject.getString("ursh"));
                        arrayList.add(packListItem);
                        // Only the last element sets the cursor, so the next request continues
                        // after it.
                        if (i == jsonArray.length() - 1) {
                            modified = jsonObject.getString("mo");
                        }
                    }
                    return arrayList;
                } else {
                    return null;
                }
            } catch (Exception e) {
            }
            return null;
        }
    }
}
