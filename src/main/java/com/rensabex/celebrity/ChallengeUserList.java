/*
 * Shows a searchable, paged grid of users that can be challenged, with the rows loaded from a
 * server. update() lets only one load run at a time, places the progress indicator, and after a
 * short delay starts an AsyncData task. In the background the task posts the search name and a
 * paging cursor and parses the reply into items. onPostExecute then either replaces the grid (flag
 * "1") or appends to it (flag "0"), or shows the retry button or a toast. The first load, a search
 * submit and the retry button all start again at "1", while reaching the bottom of the grid asks
 * for the next page with "0".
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

public class ChallengeUserList extends Fragment {
    
    /**
     * Read from the preferences key "uc" and sent to the server as both the "uc" and "uco"
     * parameters.
     */
    private String userCode;
    /**
     * Search text sent as "na"; it starts empty, so the first load is unfiltered, and each
     * submitted query replaces it.
     */
    private String name = "";
    /**
     * Paging cursor sent as "cr". It is set to "0" before a page "1" load and then advanced to the
     * last row's "cr" value, so the next "0" request continues after that row.
     */
    private String created;

    private ChallengeUserListAdapter adapter;

    private AVLoadingIndicatorView progressBar;
    private Button retry;

    /**
     * The most recent task, kept so that a new search or onDestroy can cancel it.
     */
    private AsyncData asyncData = null;
    
    /**
     * True from update() until onPostExecute ends; while it is true, further update() calls do
     * nothing, so repeated scroll-bottom events start only one request.
     */
    private boolean loading = false;
     
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        return layoutInflater.inflate(R.layout.challenge_user_list, viewGroup, false);
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        try {

            userCode = getContext().getSharedPreferences("tocoopcelebrity", Context.MODE_PRIVATE).getString("uc", null);

            // A missing arguments Bundle makes the getString calls throw, and the catch below
            // turns that into the error toast.
            Bundle bundle = this.getArguments();
            final String packCode = bundle.getString("pc");
            final String level = bundle.getString("le");

            ((SearchView) view.findViewById(R.id.sv)).setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String newText) {
                    // A page still loading for the old name is dropped, so the search is not skipped.
                    if (asyncData != null) {
                        asyncData.cancel(true);
                    }
                    // A cancelled AsyncTask never reaches onPostExecute, so the guard would stay
                    // true; it is reset here so the update("1") below is not ignored.
                    loading = false;
                    // Clearing first empties the grid at once, so update() sees no rows and does
                    // not move the indicator.
                    adapter.clear();
                    name = newText;
                    update("1");
                    // Returning false lets the SearchView also perform its default submit
                    // handling.
                    return false;
                }
                @Override
                public boolean onQueryTextChange(String s) {
                    return false;
                }
            });

            Typeface typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/Tidesans-500Dudette.TTF");
            
            TextView title = view.findViewById(R.id.ch_ti);
            title.setText(getResources().getString(R.string.chooseChallengeUser));
            title.setTypeface(typeface, Typeface.BOLD);

            // The adapter starts with an empty list; packCode and level are passed on so each
            // row's button can open the match dialog for this pack and level.
            adapter = new ChallengeUserListAdapter(getContext(), getActivity().getSupportFragmentManager(), packCode, level, new ArrayList<ChallengeUserListItem>());

            InteractiveGridView listView = view.findViewById(R.id.ch_li);
            listView.setAdapter(adapter);
            listView.setOnScrollBottomListener(new InteractiveGridView.OnScrollBottomListener() {
                @Override
                public void onScrollBottom() {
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
            
            // get arraylist
            update("1");
        }
        catch (Exception e) {
            // Any failure during setup only shows the generic error toast, and listeners after the
            // failing step stay unattached.
            Toast toast = Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT);
            toast.getView().setBackgroundResource(R.drawable.toast);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancelling here keeps the task's onPostExecute from touching the views of a destroyed
        // fragment.
        if (asyncData != null) {
            asyncData.cancel(true);
        }
    }

    // update
    private void update(final String flag) {

        if (!loading) {

            loading = true;

            // The indicator is only repositioned when rows are already shown; on an empty grid it
            // keeps its layout position.
            if (adapter.getCount() > 0) {

                final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) progressBar.getLayoutParams();

                // A "1" load replaces the list, so the indicator sits at the top with a 20 px
                // margin; a "0" load appends, so it sits at the bottom.
                if (flag.equals("1")) {

                    layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                    layoutParams.setMargins(0, 20, 0, 0);
                }
                else {
                    layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                    layoutParams.setMargins(0, 0, 0, 20);
                }

                progressBar.setLayoutParams(layoutParams);
            }

            progressBar.setVisibility(View.VISIBLE);
            retry.setVisibility(View.GONE);

            // The 100 ms delay runs on the Handler of the thread calling update(), which is the UI
            // thread for all callers here.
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
    
    private class AsyncData extends AsyncTask<String, String, String> {
        
        private String flag;
        private ArrayList<ChallengeUserListItem> arrayList;

        public AsyncData(String flag) {
            this.flag = flag;
        }
        
        @Override
        protected String doInBackground(String... params) {

            // Resetting the cursor for a "1" load makes the request start from the beginning
            // instead of after the last row shown.
            if (flag.equals("1")) {
                created = "0";
            }
            
            arrayList = getArrayList();
            
			// The returned string carries no information; the outcome is in arrayList, where null
			// means failure and an empty list means no rows.
			return "1";
        }
        
        @Override
        protected void onPostExecute(String result) {

            try {

                if (isCancelled()) {
                    return;
                }

                // Null comes from being offline, from a reply that is empty or "0", or from any
                // parse or network exception; the message is "retry" when online and the network
                // error otherwise.
                if (arrayList == null) {

                    int errorMessage = Network.isOnline(getContext()) ? R.string.retry : R.string.errorNetwork;

                    // With no rows shown, the message goes on the retry button, which reloads page
                    // "1"; with rows shown, a toast keeps them visible.
                    if (adapter.getCount() == 0) {
                        retry.setText(errorMessage);
                        retry.setVisibility(View.VISIBLE);
                    }
                    else {
                        Toast toast = Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();

                        retry.setVisibility(View.GONE);
                    }
                }
                else if (arrayList.size() == 0) {

                    if (adapter.getCount() == 0) {
                        retry.setText(R.string.noFriend);
                        retry.setVisibility(View.VISIBLE);
                    }
                    else {
                        retry.setVisibility(View.GONE);
                    }
                }

                // list
                else {

                    // Page "1" replaces the old rows, for example after a search or retry; page
                    // "0" appends to them.
                    if (flag.equals("1")) {
                        adapter.clear();
                    }

                    adapter.addAll(arrayList);
                    adapter.notifyDataSetChanged();

                    retry.setVisibility(View.GONE);
                }
            }
            catch (Exception e) {

                // An exception while updating the views is reported the same way as a failed
                // fetch.
                int errorMessage = Network.isOnline(getContext()) ? R.string.retry : R.string.errorNetwork;

                if (adapter.getCount() == 0) {
                    retry.setText(errorMessage);
                    retry.setVisibility(View.VISIBLE);
                }
                else {
                    Toast toast = Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    retry.setVisibility(View.GONE);
                }
            }

            // Reached on every path of a task that was not cancelled, success or error, so the
            // indicator always hides and the guard is released.
            progressBar.setVisibility(View.GONE);

            loading = false;
        }
        
        /**
         * Runs on the background thread. It returns null when offline, when the reply is empty or
         * "0", or on any exception, and an empty list for an empty JSON array. On success it also
         * advances created.
         */
        private ArrayList<ChallengeUserListItem> getArrayList() {
            
            ArrayList<ChallengeUserListItem> resultArrayList = null;
            
            try {
                
                if (!Network.isOnline(getContext())) {
                    return null;
                }
                
                // Each parameter is appended at index json.length(), so the request keeps the
                // order "on", "uc", "uco", "na", "cr".
                JSONArray json = new JSONArray();
                json.put(json.length(), Network.addParameter("on", "4"));
                json.put(json.length(), Network.addParameter("uc", userCode));
                json.put(json.length(), Network.addParameter("uco", userCode));
                json.put(json.length(), Network.addParameter("na", name));
                json.put(json.length(), Network.addParameter("cr", created));

                String result = Network.get(getContext(), "http://203.0.113.10/android08/friend.jsp", json).trim();
                
                if (!Util.isNull(result)) {

                    if (!result.equals("0")) {
                        
                        JSONArray jsonArray = new JSONArray(result);
                        JSONObject jsonObject;
                        
                        resultArrayList = new ArrayList<ChallengeUserListItem>();
                        
                        for (int i = 0; i < jsonArray.length(); i++) {
                            
                            jsonObject = jsonArray.getJSONObject(i);
                            
                            resultArrayList.add(new ChallengeUserListItem(
                                    jsonObject.getString("uc"),
                                    jsonObject.getString("una"),
                                    jsonObject.getString("ph"))
                            );
                            
                            // Only the last row sets the cursor: for rows whose "cr" values are
                            // "15", "12" and "9", created becomes "9", and the next "0" request
                            // sends cr "9".
                            if (i == jsonArray.length() - 1) {
                                created = jsonObject.getString("cr");
                            }
                        }
                    }
                }
            }
            catch (Exception e) {
                // a reply that breaks off is an error, not a shorter page
                return null;
            }
            
            return resultArrayList;
        }
    }
}
