/*
 * Shows the user's coin log as a list fetched from the server a page at a time, with each new page
 * appended as the grid scrolls to its bottom. update starts a load unless one is running,
 * AsyncData fetches and parses rows off the main thread, and onPostExecute fills the adapter or
 * shows the retry button or a toast. Two fields are shared across these steps: loading blocks
 * overlapping requests, and created carries the last row's "cr" value into the next request. A
 * flag of "1" reloads from the start and "0" fetches the next page.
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

public class CoinLogList extends Fragment {

    // Variables
    private AsyncData asyncData = null;

    private String userCode;
    private RelativeLayout header;
    private CoinLogListAdapter adapter;
    private AVLoadingIndicatorView progressBar;
    private Button retry;

    /**
     * True from update until onPostExecute finishes, so scroll and retry events during a load are
     * ignored.
     */
    private boolean loading = false;
    /**
     * Paging value sent as "cr"; set to "0" on a reload and to the last row's "cr" after each
     * parsed page.
     */
    private String created;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // Inflate the layout for this fragment
        return layoutInflater.inflate(R.layout.coin_log_list, viewGroup, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Any failure while wiring up the views shows a centred error toast instead of crashing
        // the screen.
        try {
            // Get saved data
            userCode = getContext().getSharedPreferences("tocoopcelebrity", Context.MODE_PRIVATE).getString("uc", null);

            header = view.findViewById(R.id.he);

            // Initialise adapter
            adapter = new CoinLogListAdapter(getContext(), new ArrayList<CoinLogListItem>());
            InteractiveGridView interactiveGridView = view.findViewById(R.id.li);
            interactiveGridView.setAdapter(adapter);
            interactiveGridView.setOnScrollBottomListener(new InteractiveGridView.OnScrollBottomListener() {
                @Override
                public void onScrollBottom() {
                    // Reaching the bottom asks for the next page, which is appended after the rows
                    // already shown.
                    update("0");
                }
            });

            // Initialise progress bar
            progressBar = view.findViewById(R.id.pb);

            retry = view.findViewById(R.id.re);
            retry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Retry reloads from the start, the same way the first load at the end of this
                    // setup does.
                    update("1");
                }
            });

            update("1");
        } catch (Exception e) {
            Toast toast = Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT);
            toast.getView().setBackgroundResource(R.drawable.toast);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A cancelled AsyncTask delivers its result to onCancelled rather than onPostExecute, so
        // the result never reaches this screen's views.
        if (asyncData != null) {
            asyncData.cancel(true);
        }
    }

    private void update(final String flag) {
        if (!loading) {
            loading = true;

            // The spinner is moved only when rows are shown: a reload puts it at the top, 20 px
            // below the edge, and a next-page load puts it at the bottom, 20 px above the edge.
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

            // The task is created and started 100 ms later on the Looper of the thread that called
            // update.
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
        private ArrayList<CoinLogListItem> arrayList;

        public AsyncData(String flag) {
            this.flag = flag;
        }

        @Override
        protected String doInBackground(String... data) {
            // A reload resets the value before the request, so that request carries "0" as its
            // "cr".
            if (flag.equals("1")) {
                created = "0";
            }

            arrayList = getArrayList();
            // The result is always "1"; a failed fetch shows up as a null arrayList instead.
            return "1";
        }

        @Override
        protected void onPostExecute(final String success) {
            try {
                if (isCancelled()) {
                    return;
                }

                // Null means the page could not be fetched or parsed; the message says offline
                // when Network.isOnline reports no connection and asks for a retry otherwise. With
                // no rows shown the message goes on the retry button; otherwise it is a toast and
                // the rows stay.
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
                        Toast toast = Toast.makeText(getContext(), message, Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                        retry.setVisibility(View.GONE);
                    }
                } else {
                    // An empty page with nothing shown gets the noCase text on the retry button;
                    // with rows already shown, paging just stops quietly.
                    if (arrayList.size() == 0) {
                        if (adapter.getCount() == 0) {
                            retry.setText(R.string.noCase);
                            retry.setVisibility(View.VISIBLE);
                        } else {
                            retry.setVisibility(View.GONE);
                        }
                    } else {
                        // A reload replaces the current rows; a next page is appended after them.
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
                // Errors while updating the views get the same offline-or-retry handling as a
                // failed fetch.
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
                    Toast toast = Toast.makeText(getContext(), message, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    retry.setVisibility(View.GONE);
                }
            }

            // Reached on every path except the cancelled one, so the spinner is hidden and loading
            // is cleared only after a result was handled.
            progressBar.setVisibility(View.GONE);

            loading = false;
        }

        private ArrayList<CoinLogListItem> getArrayList() {
            try {
                // When offline, null is returned before any request is made, so onPostExecute
                // shows the offline message.
                if (!Network.isOnline(getContext())) {
                    return null;
                }

                JSONArray jsonArray = new JSONArray();
                jsonArray.put(jsonArray.length(), Network.addParameter("on", "4"));
                jsonArray.put(jsonArray.length(), Network.addParameter("uc", userCode));
                jsonArray.put(jsonArray.length(), Network.addParameter("cr", created));
                String response = Network.get(getContext(), "http://203.0.113.10/android08/account.jsp", jsonArray).trim();
                // A blank response or the text "0" counts as failure, as does any JSON or key
                // error caught below.
                if (Util.isNull(response) || response.equals("0")) {
                    return null;
                }

                JSONArray rows = new JSONArray(response);
                ArrayList<CoinLogListItem> arrayList = new ArrayList<>();
                for (int i = 0; i < rows.length(); i++) {
                    JSONObject jsonObject = rows.getJSONObject(i);

                    arrayList.add(new CoinLogListItem(
                            jsonObject.getString("me"),
                            jsonObject.getString("tyt"),
                            jsonObject.getString("am"),
                            jsonObject.getString("da")
                    ));

                    // Only the last row's "cr" is kept for the next request; a page of 20 rows
                    // leaves created set to the value from index 19.
                    if (i == rows.length() - 1) {
                        created = jsonObject.getString("cr");
                    }
                }

                return arrayList;
            } catch (Exception e) {
                return null;
            }
        }

    }

}
