/*
 * Shows a searchable, paged grid of challenge packs loaded from the network. The search box, the
 * grid's scroll-to-bottom callback and the retry button all call update. update starts at most one
 * AsyncData at a time, using the shared loading flag as the guard. A flag of "1" restarts from the
 * first page and replaces the grid's contents, while "0" appends the next page. AsyncData fetches
 * the page in the background, and onPostExecute then updates the adapter, the spinner and the
 * retry button before clearing loading.
 */
package com.rensabex.celebrity;

import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChallengePackList extends Fragment {
    private AVLoadingIndicatorView progressBar;
    private Button retry;
    private ChallengePackListAdapter adapter;
    /**
     * pageNumber is the last page requested, as a decimal string; name is the search text sent as
     * na with every request.
     */
    private String userCode, name, pageNumber;
    /**
     * Kept so that a new search and onDestroy can cancel the running task.
     */
    private AsyncData asyncData = null;
    /**
     * Set when update accepts a request and cleared at the end of onPostExecute, so scroll events
     * that arrive in between are ignored.
     */
    private boolean loading = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.challenge_pack_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            // userCode comes from shared preferences and goes out with each request; userCodeO
            // comes from the arguments and only decides what a pack's buttons open.
            userCode = getContext().getSharedPreferences("tocoopcelebrity", Context.MODE_PRIVATE).getString("uc", null);
            Bundle bundle = getArguments();
            // Without arguments the first request sends an empty na.
            name = (bundle != null) && bundle.containsKey("na") ? bundle.getString("na") : "";
            String userCodeO = (bundle != null) && bundle.containsKey("uc") ? bundle.getString("uc") : "";
            SearchView searchView = view.findViewById(R.id.sv);
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // A page still loading for the old name is dropped, so the search is not skipped.
                    if(asyncData != null) {
                        asyncData.cancel(true);
                    }
                    // A cancelled task returns before it clears loading, so the flag is cleared
                    // here; otherwise update would refuse the new search.
                    loading = false;
                    adapter.clear();
                    name = query;
                    update("1");
                    return false;
                }
                @Override
                public boolean onQueryTextChange(String newText) {
                    return false;
                }
            });
            Typeface typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/Tidesans-500Dudette.TTF");
            TextView title = view.findViewById(R.id.ch_ti);
            title.setText(getResources().getString(R.string.chooseChallengePack));
            title.setTypeface(typeface, Typeface.BOLD);
            // The adapter uses this list as its backing store, and the fragment fills it only
            // through the adapter's clear and addAll.
            adapter = new ChallengePackListAdapter(getContext(), getActivity().getSupportFragmentManager(), userCodeO, new ArrayList<ChallengePackListItem>());
            InteractiveGridView gridView = view.findViewById(R.id.ch_li);
            gridView.setAdapter(adapter);
            gridView.setOnScrollBottomListener(new InteractiveGridView.OnScrollBottomListener() {
                @Override
                public void onScrollBottom() {
                    // Asks for the following page; the request is dropped while a load is still
                    // running.
                    update("0");
                }
            });
            progressBar = view.findViewById(R.id.ch_pb);
            retry = view.findViewById(R.id.ch_re);
            retry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    update("1");
                }
            });
            update("1");
        } catch(Exception e) {
            Toast toast = Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT);
            toast.getView().setBackgroundResource(R.drawable.toast);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so no result reaches
        // the views of a destroyed screen.
        if(asyncData != null) {
            asyncData.cancel(true);
        }
    }

    private void update(final String flag) {
        if(loading == false) {
            loading = true;
            // When items are already shown, the spinner is moved over them: to the top with a 20
            // px margin for a fresh load, to the bottom for the next page.
            if(adapter.getCount() > 0) {
                RelativeLayout.LayoutParams params;
                params = (RelativeLayout.LayoutParams) progressBar.getLayoutParams();
                if(flag.equals("1")) {
                    params.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                    params.setMargins(0, 20, 0, 0);
                } else {
                    params.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
                    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                    params.setMargins(0, 0, 0, 20);
                }
                progressBar.setLayoutParams(params);
            }
            progressBar.setVisibility(View.VISIBLE);
            retry.setVisibility(View.GONE);
            // The task starts 100 ms later through a handler on the main thread, after the spinner
            // has been made visible.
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
     * Runs one fetch: a null arrayList means failure, an empty one means no packs for that page.
     */
    private class AsyncData extends AsyncTask<String, String, String> {
        private String flag;
        private ArrayList<ChallengePackListItem> arrayList;

        public AsyncData(String flag) {
            this.flag = flag;
        }

        @Override
        protected String doInBackground(String... params) {
            // A fresh load resets the counter so that getArrayList's increment asks for page "1";
            // for "0" the counter carries on, e.g. "2" becomes "3".
            if(flag.equals("1")) {
                pageNumber = "0";
            }
            arrayList = getArrayList();
            return "1";
        }

        @Override
        protected void onPostExecute(String result) {
            int message = R.string.errorNetwork;
            try {
                // Returns before the final lines, leaving the spinner and loading to whoever
                // cancelled the task.
                if(isCancelled()) {
                    return;
                }
                // Offline gives the network message, otherwise the retry message. On an empty grid
                // the message becomes the retry button's text; a filled grid keeps its items and
                // shows a toast instead.
                if(arrayList == null) {
                    if(Network.isOnline(getContext()) == false) {
                        message = R.string.errorNetwork;
                    } else {
                        message = R.string.retry;
                    }
                    if(adapter.getCount() == 0) {
                        retry.setText(message);
                        retry.setVisibility(View.VISIBLE);
                    } else {
                        Toast toast = Toast.makeText(getContext(), message, Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                        retry.setVisibility(View.GONE);
                    }
                } else if(arrayList.size() == 0) {
                    if(adapter.getCount() == 0) {
                        retry.setText(R.string.noPack);
                        retry.setVisibility(View.VISIBLE);
                    } else {
                        retry.setVisibility(View.GONE);
                    }
                } else {
                    // Old items are replaced only once the new page has arrived, so a failed
                    // refresh keeps what was on screen.
                    if(flag.equals("1")) {
                        adapter.clear();
                    }
                    adapter.addAll(arrayList);
                    adapter.notifyDataSetChanged();
                    retry.setVisibility(View.GONE);
                }
            } catch(Exception e) {
                if(Network.isOnline(getContext()) == false) {
                    message = R.string.errorNetwork;
                } else {
                    message = R.string.retry;
                }
                if(adapter.getCount() == 0) {
                    retry.setText(message);
                    retry.setVisibility(View.VISIBLE);
                } else {
                    Toast toast = Toast.makeText(getContext(), message, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    retry.setVisibility(View.GONE);
                }
            }
            // Reached on every path except cancellation, which lets the next update start.
            progressBar.setVisibility(View.GONE);
            loading = false;
        }

        /**
         * Returns null when offline, on a blank or "0" reply, on a failed save or on bad JSON;
         * otherwise returns the parsed page.
         */
        private ArrayList<ChallengePackListItem> getArrayList() {
            try {
                if(Network.isOnline(getContext()) == false) {
                    return null;
                }
                pageNumber = Integer.toString(Integer.parseInt(pageNumber) + 1);
                // Parameters are built with Network.addParameter and appended in the order on, uc,
                // na, pn.
                JSONArray param_set = new JSONArray();
                param_set.put(param_set.length(), Network.addParameter("on", "4"));
                param_set.put(param_set.length(), Network.addParameter("uc", userCode));
                param_set.put(param_set.length(), Network.addParameter("na", name));
                param_set.put(param_set.length(), Network.addParameter("pn", pageNumber));
                String result = Network.get(getContext(), "http://203.0.113.10/android08/pack.jsp", param_set).trim();
                if((Util.isNull(result) == true) || result.equals("0")) {
                    return null;
                } else {
                    JSONArray jsonArray = new JSONArray(result);
                    // The page is saved through DBHelper first; unless addPacks returns "1", the
                    // whole page is discarded.
                    if(new DBHelper(getContext()).addPacks(jsonArray).equals("1") == false) {
                        return null;
                    }
                    ArrayList<ChallengePackListItem> arrayList = new ArrayList<ChallengePackListItem>();
                    for(int i = 0; i < jsonArray.length(); i++) {
                        JSONObject item = jsonArray.getJSONObject(i);
                        // A missing pc, na, im or co key throws, and the whole page becomes null.
                        arrayList.add(new ChallengePackListItem(item.getString("pc"), item.getString("na"), item.getString("im"), item.getString("co")));
                    }
                    return arrayList;
                }
            } catch(Exception e) {
                return null;
            }
        }
    }
}
