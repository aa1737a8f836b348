/*
 * Shows one paged ranking list in a grid, for the type given in its "ty" argument, fed by
 * background requests. Every load goes through update: flag "1" restarts at the first page and
 * replaces the rows, and flag "0" fetches the next page and appends it. A load starts when the
 * pager shows the page, when the grid scrolls to its bottom and when retry is pressed. The loading
 * field allows one AsyncData at a time, and only onPostExecute clears it.
 */
package com.rensabex.celebrity;

import android.content.Context;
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

public class UserTotalRankList extends Fragment {

    private RelativeLayout header;
    private AVLoadingIndicatorView progressBar;
    private Button retry;
    private UserTotalRankListAdapter adapter;
    /**
     * Last page requested, as text. A refresh sets it to "0" and getArrayList adds one before each
     * request, so a refresh asks for page 1 and later scrolls ask for 2, 3 and so on.
     */
    private String pageNumber;
    private String userCode;
    private String type;
    private AsyncData asyncData = null;
    /**
     * Set by update and cleared at the end of onPostExecute. Calls to update in between are
     * dropped, so repeated bottom-scroll events cannot start parallel tasks.
     */
    private boolean loading = false;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        return layoutInflater.inflate(R.layout.user_total_rank_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            userCode = getContext().getSharedPreferences("tocoopcelebrity", Context.MODE_PRIVATE).getString("uc", null);
            type = getArguments().getString("ty");
            header = view.findViewById(R.id.he);
            // Starts empty; later code tests its row count to tell a first load from a further
            // page.
            adapter = new UserTotalRankListAdapter(getContext(), getActivity().getSupportFragmentManager(), new ArrayList<UserTotalRankListItem>());
            InteractiveGridView listView = view.findViewById(R.id.li);
            listView.setAdapter(adapter);
            listView.setOnScrollBottomListener(new InteractiveGridView.OnScrollBottomListener() {
                @Override
                public void onScrollBottom() {
                    update("0");
                }
            });
            progressBar = view.findViewById(R.id.pb);
            retry = view.findViewById(R.id.re);
            // Retry always restarts from the first page.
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

    /**
     * The pager calls this with true for the page it shows. If onViewCreated has not yet built the
     * adapter, the first load waits 100 ms. Otherwise a refresh runs only while the list is empty,
     * so returning to a filled tab keeps its rows.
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
            } else {
                if (adapter.getCount() == 0) {
                    update("1");
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (asyncData != null) {
            asyncData.cancel(true);
        }
    }

    /**
     * Flag "1" means refresh and "0" means next page; the flag is passed into AsyncData, which
     * uses it to choose the page and to decide whether to clear the rows.
     */
    private void update(final String flag) {
        if (!loading) {
            loading = true;
            // With rows on screen, the spinner moves to where the new rows will appear: the top
            // for a refresh and the bottom for a next page. On an empty list its position is left
            // unchanged.
            if (adapter.getCount() > 0) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) progressBar.getLayoutParams();
                if (flag.equals("1")) {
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
     * Fetches and parses one page in doInBackground off the main thread, then applies the result
     * to the adapter and the retry button in onPostExecute.
     */
    private class AsyncData extends AsyncTask<String, String, String> {

        private String flag;
        private ArrayList<UserTotalRankListItem> arrayList;

        public AsyncData(String flag) {
            this.flag = flag;
        }

        @Override
        protected String doInBackground(String... parameters) {
            // Resetting here makes the increment in getArrayList yield page 1.
            if (flag.equals("1")) {
                pageNumber = "0";
            }
            arrayList = getArrayList();
            return "1";
        }

        @Override
        protected void onPostExecute(String status) {
            try {
                if (isCancelled()) {
                    return;
                }
                // Failure: the message is the network one when offline and the retry one
                // otherwise. On an empty screen it goes on the retry button; over existing rows
                // only a toast appears and the rows stay.
                if (arrayList == null) {
                    int message;
                    if (!Network.isOnline(getContext())) {
                        message = R.string.errorNetwork;
                    } else {
                        message = R.string.retry;
                    }
                    if (adapter.getCount() == 0) {
                        retry.setText(message);
                        retry.setVisibility(View.VISIBLE);
                    } else {
                        final Toast toast = Toast.makeText(getContext(), message, Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                        retry.setVisibility(View.GONE);
                    }
                } else {
                    // An empty page ends the list. With nothing shown, the button carries the
                    // no-rank text; after earlier pages it just stays hidden.
                    if (arrayList.size() == 0) {
                        if (adapter.getCount() == 0) {
                            retry.setText(R.string.noRank);
                            retry.setVisibility(View.VISIBLE);
                        } else {
                            retry.setVisibility(View.GONE);
                        }
                    } else {
                        // Only a refresh drops the old rows, and only once the new page has
                        // arrived.
                        if (flag.equals("1")) {
                            adapter.clear();
                        }
                        adapter.addAll(arrayList);
                        adapter.notifyDataSetChanged();
                        retry.setVisibility(View.GONE);
                        header.setVisibility(View.VISIBLE);
                    }
                }
            } catch (Exception e) {
                int message;
                if (!Network.isOnline(getContext())) {
                    message = R.string.errorNetwork;
                } else {
                    message = R.string.retry;
                }
                if (adapter.getCount() == 0) {
                    retry.setText(message);
                    retry.setVisibility(View.VISIBLE);
                } else {
                    final Toast toast = Toast.makeText(getContext(), message, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    retry.setVisibility(View.GONE);
                }
            }
            // Reached on every path except the cancelled return, so loading is released for the
            // next update.
            progressBar.setVisibility(View.GONE);
            loading = false;
        }

        /**
         * Returns null when offline, on an empty or "0" response, or on any exception, such as
         * malformed JSON or a row missing a required key. onPostExecute treats all of these alike.
         */
        private ArrayList<UserTotalRankListItem> getArrayList() {
            try {
                if (!Network.isOnline(getContext())) {
                    return null;
                }
                pageNumber = Integer.toString(Integer.parseInt(pageNumber) + 1);
                JSONArray jsonArrayPars = new JSONArray();
                jsonArrayPars.put(jsonArrayPars.length(), Network.addParameter("on", "9"));
                jsonArrayPars.put(jsonArrayPars.length(), Network.addParameter("uc", userCode));
                jsonArrayPars.put(jsonArrayPars.length(), Network.addParameter("ty", type));
                jsonArrayPars.put(jsonArrayPars.length(), Network.addParameter("pn", pageNumber));
                final String response = Network.get(getContext(), "http://203.0.113.7/android08/pack.jsp", jsonArrayPars).trim();
                if (!Util.isNull(response) && !response.equals("0")) {
                    final JSONArray jsonArray = new JSONArray(response);
                    final ArrayList<UserTotalRankListItem> arrayList = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        final JSONObject jsonObject = jsonArray.getJSONObject(i);
                        // Keys map in order to user code, user name, name, photo, gold, silver and
                        // bronze. Only "ty" may be absent, and then it becomes an empty string.
                        arrayList.add(new UserTotalRankListItem(jsonObject.getString("uc"), jsonObject.getString("un"), jsonObject.getString("una"), jsonObject.getString("ph"), jsonObject.getString("go"), jsonObject.getString("si"), jsonObject.getString("br"), jsonObject.has("ty") ? jsonObject.getString("ty") : ""));
                    }
                    return arrayList;
                }
                return null;
            } catch (Exception e) {
                return null;
            }
        }
    }
}
