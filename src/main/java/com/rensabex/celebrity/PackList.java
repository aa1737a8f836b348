/*
 * Shows a grid of packs for one listing mode, chosen by the "ty" argument, and loads them in an
 * AsyncTask that feeds PackListAdapter. onViewCreated reads the arguments and the stored user
 * code, then wires the grid, the button and the retry view. setMenuVisibility starts the first
 * load when the page becomes visible and its list is empty. update uses the loading flag to block
 * overlapping loads, places the spinner and, 100 ms later, starts AsyncData. That task fetches
 * from the server or from DBHelper in the background, then fills the adapter or shows a retry
 * text. The shared fields modified and pageNumber are paging cursors, and a flag "1" load resets
 * them.
 */
package com.rensabex.celebrity;

import android.content.Context;
import android.content.SharedPreferences;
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
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PackList extends Fragment {
    /**
     * Holds the most recent load task so that onDestroy can cancel it.
     */
    private AsyncData asyncData = null;
    /**
     * Set to true in update and cleared at the end of onPostExecute. A second update call in that
     * window does nothing, so repeated scroll-bottom events cannot stack requests.
     */
    private boolean loading = false;
    private PackListAdapter adapter;
    /**
     * type selects the data source in getArrayList. modified and pageNumber are cursors written by
     * the background task and reset to "0" on a flag "1" load, so such a load must run before any
     * flag "0" page.
     */
    private String type, userCodeO, name, modified, pageNumber;
    private Button button;
    private AVLoadingIndicatorView progressBar;
    private Button retry;
    /**
     * The current user's code from shared preferences, or null if none was stored.
     */
    private String userCode;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        return layoutInflater.inflate(R.layout.pack_list, viewGroup, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        try {
            // Any failure in this setup, such as a null argument bundle or a missing "ty", is
            // caught and shown only as a generic error toast.
            SharedPreferences sharedPreferences = getContext().getSharedPreferences("tocoopcelebrity", Context.MODE_PRIVATE);
            userCode = sharedPreferences.getString("uc", null);

            Bundle bundle = getArguments();
            type = bundle.getString("ty");
            // The owner code defaults to an empty string when the caller passed none.
            userCodeO = bundle.containsKey("uc") ? bundle.getString("uc") : "";
            name = bundle.getString("na");

            Typeface typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/Tidesans-500Dudette.TTF");

            // The adapter starts empty. setMenuVisibility treats a null adapter as the sign that
            // this method has not run yet.
            adapter = new PackListAdapter(getContext(), getActivity().getSupportFragmentManager(), new ArrayList<PackListItem>());

            InteractiveGridView interactiveGridView = view.findViewById(R.id.pa_li);
            interactiveGridView.setAdapter(adapter);

            // Type "3" has no paging: it loads once, and its button reloads everything. Every
            // other type asks for the next page with flag "0" when the grid reaches its bottom.
            if (!type.equals("3")) {
                interactiveGridView.setOnScrollBottomListener(new InteractiveGridView.OnScrollBottomListener() {
                    @Override
                    public void onScrollBottom() {
                        update("0");
                    }
                });
            }

            button = view.findViewById(R.id.pa_bu);
            button.setTypeface(typeface, Typeface.BOLD);

            progressBar = view.findViewById(R.id.pa_pb);
            retry = view.findViewById(R.id.pa_re);

            // Retry always reloads from the start, resetting both cursors.
            retry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    update("1");
                }
            });
        } catch (Exception e) {
            Toast toast = Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT);
            toast.getView().setBackgroundResource(R.drawable.toast);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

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
        // Cancelling stops a load still in flight from updating views after the fragment is gone.
        super.onDestroy();

        if (asyncData != null) {
            asyncData.cancel(true);
        }
    }

    /**
     * flag "1" reloads from the first page and replaces the rows on success. "0" appends the next
     * page.
     */
    private void update(final String flag) {
        if (!loading) {
            loading = true;

            // When rows are already shown, the spinner moves to the top for a reload or to the
            // bottom for an appended page, 20 px from that edge. With an empty grid it keeps its
            // layout position.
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

            // Waits 100 ms before the task starts, so the visible spinner is drawn first.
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
     * Runs one load, with flag fixed per task. onPostExecute decides from arrayList: null means
     * failure, an empty list means no packs, and anything else is rows to show.
     */
    private class AsyncData extends AsyncTask<String, String, String> {
        private ArrayList<PackListItem> arrayList;
        private String flag;

        public AsyncData(String flag) {
            this.flag = flag;
        }

        @Override
        protected String doInBackground(String... params) {
            // The cursors are reset on the background thread before fetching, so getArrayList asks
            // for the start of the list.
            if (flag.equals("1")) {
                modified = "0";
                pageNumber = "0";
            }

            arrayList = getArrayList();
            return "1";
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // The cancelled path returns before the finishing steps below, so it leaves the
                // spinner and the loading flag as they were.
                if (isCancelled()) {
                    return;
                } else if (arrayList == null) {
                    // If the device is online, or the type is "4" (which reads only the local
                    // database), the message is a plain retry. The network-error text appears only
                    // when offline and the type is not "4".
                    int messageResourceId = Network.isOnline(PackList.this.getContext()) || type.equals("4") ? R.string.retry : R.string.errorNetwork;
                    // With an empty grid, the message goes on the retry view so a tap reloads.
                    // With rows shown, a toast is used instead so the existing rows stay visible.
                    if (adapter.getCount() == 0) {
                        retry.setText(messageResourceId);
                        retry.setVisibility(View.VISIBLE);
                    } else {
                        Toast toast = Toast.makeText(getContext(), messageResourceId, Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                        retry.setVisibility(View.GONE);
                    }
                } else if (arrayList.size() == 0) {
                    if (adapter.getCount() == 0) {
                        retry.setText(R.string.noPack);
                        retry.setVisibility(View.VISIBLE);
                    } else {
                        retry.setVisibility(View.GONE);
                    }
                } else {
                    // A reload replaces the old rows, and a page load appends to them.
                    if (flag.equals("1")) {
                        adapter.clear();
                    }

                    adapter.addAll(arrayList);
                    adapter.notifyDataSetChanged();
                    retry.setVisibility(View.GONE);

                    // Only type "3" shows the button, and each successful load sets its click to a
                    // full reload.
                    if (type.equals("3")) {
                        button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                update("1");
                            }
                        });

                        button.setVisibility(View.VISIBLE);
                    }
                }
            } catch (Exception e) {
                int messageResourceId = Network.isOnline(PackList.this.getContext()) || type.equals("4") ? R.string.retry : R.string.errorNetwork;
                if (adapter.getCount() == 0) {
                    retry.setText(messageResourceId);
                    retry.setVisibility(View.VISIBLE);
                } else {
                    Toast toast = Toast.makeText(getContext(), messageResourceId, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    retry.setVisibility(View.GONE);
                }
            }

            // Runs on every path except the cancelled return, releasing loading so the next update
            // can start.
            progressBar.setVisibility(View.GONE);
            loading = false;
        }

        /**
         * Fetches raw pack JSON and turns it into items. When online and the type is not "4",
         * types "2" and "3" query the server, and type "1" also sends the owner code and the
         * modified cursor. Offline, or for type "4", only types "3" and "4" read from
         * DBHelper.listPacks. Any other case leaves jsonArray null, and that, like any exception,
         * makes the result null.
         */
        private ArrayList<PackListItem> getArrayList() {
            try {
                JSONArray jsonArray = null;
                if (Network.isOnline(PackList.this.getContext()) && !type.equals("4")) {
                    String response;

                    switch (type) {
                        case "2":
                        case "3":
                            if (type.equals("2")) {
                                // The page counter advances before the request, so after a reset
                                // the first paged call sends "1", the next "2", and so on. It is
                                // not rolled back if the request fails.
                                PackList.this.pageNumber = Integer.toString(Integer.parseInt(PackList.this.pageNumber) + 1);

                                JSONArray parameters = new JSONArray();
                                // Putting each item at index length() appends the parameters in
                                // order.
                                parameters.put(parameters.length(), Network.addParameter("on", "4"));
                                parameters.put(parameters.length(), Network.addParameter("uc", userCode));
                                parameters.put(parameters.length(), Network.addParameter("na", name));
                                parameters.put(parameters.length(), Network.addParameter("pn", PackList.this.pageNumber));

                                response = Network.get(PackList.this.getContext(), "http://203.0.113.10/android08/pack.jsp", parameters).trim();
                            } else {
                                JSONArray parameters = new JSONArray();
                                parameters.put(parameters.length(), Network.addParameter("on", "5"));
                                parameters.put(parameters.length(), Network.addParameter("uc", userCode));
                                parameters.put(parameters.length(), Network.addParameter("na", name));

                                response = Network.get(PackList.this.getContext(), "http://203.0.113.10/android08/pack.jsp", parameters).trim();
                            }

                            // A null or empty response, or "0", counts as failure, not as an empty
                            // page.
                            if (Util.isNull(response) || response.equals("0")) {
                                jsonArray = null;
                            } else {
                                jsonArray = new JSONArray(response);

                                // Server rows are stored locally before they are shown. If storing
                                // does not return "1", the whole load fails.
                                if (!new DBHelper(PackList.this.getContext()).addPacks(jsonArray).equals("1")) {
                                    return null;
                                }
                            }

                            break;
                        case "1":
                            JSONArray parameters = new JSONArray();
                            parameters.put(parameters.length(), Network.addParameter("on", "6"));
                            parameters.put(parameters.length(), Network.addParameter("uc", userCode));
                            parameters.put(parameters.length(), Network.addParameter("uco", userCodeO));
                            parameters.put(parameters.length(), Network.addParameter("na", name));
                            // On a reload "mo" is "0". After that it carries the "mo" of the last
                            // row of the previous page.
                            parameters.put(parameters.length(), Network.addParameter("mo", PackList.this.modified));

                            response = Network.get(PackList.this.getContext(), "http://203.0.113.10/android08/pack.jsp", parameters).trim();

                            if (Util.isNull(response) || response.equals("0")) {
                                jsonArray = null;
                            } else {
                                jsonArray = new JSONArray(response);

                                if (!new DBHelper(PackList.this.getContext()).addPacks(jsonArray).equals("1")) {
                                    return null;
                                }
                            }

                            break;
                    }
                } else {
                    switch (type) {
                        case "3":
                            jsonArray = new DBHelper(PackList.this.getContext()).listPacks(name, "4");
                            break;
                        case "4":
                            // Type "4" pages through local data with the same modified cursor that
                            // the server uses for type "1".
                            jsonArray = new DBHelper(PackList.this.getContext()).listPacks(name, "12", PackList.this.modified);
                    }
                }

                if (jsonArray == null) {
                    return null;
                } else {
                    ArrayList<PackListItem> arrayList = new ArrayList<>();
                    // "pc", "na" and "im" are required, and a row missing one throws, which makes
                    // the whole page null. Level and rank are passed as null, and absent rank
                    // lists become empty strings.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);

                        arrayList.add(new PackListItem(userCode, type, userCodeO, jsonObject.getString("pc"), jsonObject.getString("na"), jsonObject.getString("im"), null,
                                null, jsonObject.has("urse") ? jsonObject.getString("urse") : "", jsonObject.has("ursh") ? jsonObject.getString("ursh") : ""));

                        // Only the final row's "mo" updates the cursor. For example, if the last
                        // of 20 rows has "mo" "1700", the next page request sends "1700". A last
                        // row without "mo" leaves the cursor unchanged.
                        if (jsonObject.has("mo") && i == jsonArray.length() - 1) {
                            modified = jsonObject.getString("mo");
                        }
                    }

                    return arrayList;
                }
            } catch (Exception e) {
                return null;
            }
        }
    }
}
