/*
 * Shows the user's activity logs in a paged grid, loading each page from the server on a
 * background task. update starts a load: flag "1" resets the created cursor and replaces the grid
 * contents, while "0" continues after the last item shown and is triggered by scrolling to the
 * bottom. The loading flag allows only one load at a time; update sets it and onPostExecute clears
 * it. The fields userCode, logDate and created are shared between the fragment and the task. The
 * first page also stores the newest log's time under the preference keys "lo_da" and "lo_cr".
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

public class LogList extends Fragment {
    /**
     * userCode and logDate are read once from preferences in onViewCreated. created is the paging
     * cursor: "0" for a reload, then the cr of the last item on each page loaded.
     */
    private String userCode, logDate, created;
    private LogListAdapter adapter;
    /**
     * Holds only the most recent task, so that onDestroy can cancel it.
     */
    private AsyncData asyncData = null;

    private AVLoadingIndicatorView progressBar;
    private Button retry;
    /**
     * Stays true from update until onPostExecute finishes. While it is set, further update calls
     * are ignored, so repeated scroll-bottom events during a load start nothing.
     */
    private boolean loading = false;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        return layoutInflater.inflate(R.layout.log_list, viewGroup, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try
        {
            // Either value is null if it was never stored. A null logDate makes Long.parseLong
            // throw inside getArrayList, where the exception is caught and the page counts as a
            // failed load.
            userCode = getContext().getSharedPreferences("tocoopcelebrity", Context.MODE_PRIVATE).getString("uc", null);
            logDate = getContext().getSharedPreferences("tocoopcelebrity", Context.MODE_PRIVATE).getString("lo_da", null);

            //adapters
            adapter = new LogListAdapter(getContext(), getActivity().getSupportFragmentManager(), new ArrayList<LogListItem>());
            InteractiveGridView interactiveGridView = view.findViewById(R.id.li);
            interactiveGridView.setAdapter(adapter);
            //load the next page when the list is scrolled to the bottom
            interactiveGridView.setOnScrollBottomListener(new InteractiveGridView.OnScrollBottomListener() {
                @Override
                public void onScrollBottom() {
                    // Paging keeps created as it is, so the request continues from the cr of the
                    // last item shown.
                    update("0");
                }
            });

            progressBar = view.findViewById(R.id.pb);
            retry = view.findViewById(R.id.re);
            retry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Retry always reloads from the first page.
                    update("1");
                }
            });

            update("1");
        }
        catch(Exception ex)
        {
            // A failure anywhere in setup only shows this toast. If the failure happens before
            // update("1"), no load is started.
            Toast toast = Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT);
            toast.getView().setBackgroundResource(R.drawable.toast);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        //background data
        if(asyncData != null)
        {
            // After cancel, AsyncTask calls onCancelled instead of onPostExecute, so the task
            // never touches the destroyed views.
            asyncData.cancel(true);
        }
    }

    //flag "1" reloads from the start, "0" loads the next page
    private void update(final String flag)
    {
        // Guard against overlapping loads. A second call made while a task is pending or running
        // does nothing.
        if(loading == false)
        {
            loading = true;
            // When the grid is still empty, the progress bar keeps its position from the layout.
            // It is moved only when there are items to show above or below.
            if(adapter.getCount() > 0)
            {
                //show the progress bar at the top on reload, at the bottom on paging
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) progressBar.getLayoutParams();
                if(flag.equals("1"))
                {
                    // The opposite rule is removed first, so that after a reload and a page load
                    // alternate, only one vertical alignment remains.
                    layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                    layoutParams.setMargins(0, 20, 0, 0);
                }
                else
                {
                    layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                    layoutParams.setMargins(0, 0, 0, 20);
                }
                progressBar.setLayoutParams(layoutParams);
            }
            progressBar.setVisibility(View.VISIBLE);
            retry.setVisibility(View.GONE);
            // The 100 ms delay lets the progress bar appear before the task starts. The Handler is
            // created on the UI thread, so run also executes there.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // a screen destroyed within the delay starts no task
                    if (!isAdded()) return;
                    //background data
                    asyncData = new AsyncData(flag);
                    asyncData.execute();
                }
            }, 100);
        }
    }

    /**
     * Performs one page load. The flag has the same meaning as in update.
     */
    private class AsyncData extends AsyncTask<String, String, String>
    {
        private ArrayList<LogListItem> arrayList;
        private String flag;

        public AsyncData(String flag)
        {
            this.flag = flag;
        }

        @Override
        protected String doInBackground(String... params) {
            // A reload sends cr as "0" rather than the previous cursor. created is written here on
            // the background thread and read again by the next task.
            if(flag.equals("1"))
            {
                created = "0";
            }
            arrayList = getArrayList();

            // The returned string is not used. The outcome is carried in arrayList instead: null
            // means failure, empty means no entries, and non-empty holds the new items.
            return "1";
        }

        @Override
        protected void onPostExecute(String result) {
            try
            {
                if(isCancelled() == false)
                {
                    // A failure is reported with errorNetwork if the device is offline now, and
                    // with retry otherwise. On an empty grid the message goes on the retry button;
                    // otherwise it is shown as a toast and the items already loaded stay visible.
                    if(arrayList == null)
                    {
                        int error = Network.isOnline(getContext()) == false ? R.string.errorNetwork :
                                R.string.retry;
                        if(adapter.getCount() == 0)
                        {
                            retry.setText(error);
                            retry.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            Toast toast = Toast.makeText(getContext(), error, Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                            retry.setVisibility(View.GONE);
                        }
                    }
                    else if(arrayList.size() == 0)
                    {
                        // On an empty grid the noCase text is shown on the button. When items
                        // already exist, an empty page leaves them as they are, including after a
                        // reload.
                        if(adapter.getCount() == 0)
                        {
                            retry.setText(R.string.noCase);
                            retry.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            retry.setVisibility(View.GONE);
                        }
                    }
                    else
                    {
                        if(flag.equals("1"))
                        {
                            // The grid is cleared only once a reload has returned items, so a
                            // failed or empty reload keeps the old list on screen.
                            adapter.clear();
                        }
                        adapter.addAll(arrayList);
                        adapter.notifyDataSetChanged();
                        retry.setVisibility(View.GONE);
                    }
                }
                else
                {
                    return;
                }
            }
            catch(Exception ex)
            {
                // An exception while updating the grid is reported the same way as a null result.
                int error = Network.isOnline(getContext()) == false ? R.string.errorNetwork :
                        R.string.retry;
                if(adapter.getCount() == 0)
                {
                    retry.setText(error);
                    retry.setVisibility(View.VISIBLE);
                }
                else
                {
                    Toast toast = Toast.makeText(getContext(), error, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    retry.setVisibility(View.GONE);
                }
            }
            // Reached on every path except the cancelled return above, which leaves loading set.
            progressBar.setVisibility(View.GONE);
            loading = false;
        }

        /**
         * Returns null when offline, when the response is empty or "0", or on any parse failure.
         * Otherwise it returns the page's items in server order. As side effects it sets created
         * and, on a reload, may update the "lo_da" and "lo_cr" preferences.
         */
        private ArrayList<LogListItem> getArrayList() {
            try
            {
                //network
                if(Network.isOnline(getContext()) == false)
                {
                    return null;
                }
                else
                {
                    //request
                    JSONArray jsonArray = new JSONArray();
                    // Each put at the current length appends, so the parameters are sent in this
                    // order: on, uc, cr.
                    jsonArray.put(jsonArray.length(), Network.addParameter("on", "1"));
                    jsonArray.put(jsonArray.length(), Network.addParameter("uc", userCode));
                    jsonArray.put(jsonArray.length(), Network.addParameter("cr", created));
                    String response = Network.get(getContext(), "http://203.0.113.10/android08/log.jsp", jsonArray).trim();
                    // An empty or "0" response is turned into an exception, so the catch below
                    // returns null, the failure value.
                    if(Util.isNull(response) == false && response.equals("0") == false)
                    {
                        int i;
                        JSONArray array = new JSONArray(response);
                        JSONObject object;
                        LogListItem logListItem;
                        ArrayList<LogListItem> arrayList = new ArrayList<>();
                        for(i = 0;i < array.length();i++)
                        {
                            // Example: with logDate "1000", an item whose cr is 1500 gets read "0"
                            // and one whose cr is 1000 gets "1".
                            object = array.getJSONObject(i);
                            //logs newer than the last seen date are marked unread ("0")
                            logListItem = new LogListItem(object.getString("uc"), object.getString("un"), object.getString("ph"), object.getString("ty"), object.getString("tid"), object.getString("stid"), object.getString("bo"), object.getLong("cr") > Long.parseLong(logDate) ? "0" : "1");
                            arrayList.add(logListItem);
                            if(i == 0 && flag.equals("1")) {
                                //remember the newest log as seen and as notified; a later page holds only older ones
                                if(object.getLong("cr") > Long.parseLong(logDate))
                                {
                                    // commit writes synchronously on this background thread, and
                                    // both keys get the same cr. The logDate field itself is not
                                    // updated, so items on screen keep their unread colour until
                                    // the fragment reads "lo_da" again.
                                    getContext().getSharedPreferences("tocoopcelebrity", Context.MODE_PRIVATE).edit().putString("lo_da", object.getString("cr")).putString("lo_cr", object.getString("cr")).commit();
                                }
                            }
                            // Example: a page whose cr values are 900, 800 and 700 leaves created
                            // as "700" for the next "0" request.
                            if(i == (array.length() - 1))
                            {
                                //cursor for the next page
                                created = object.getString("cr");
                            }
                        }

                        return arrayList;
                    }
                    else
                    {
                        throw new Exception("error");
                    }
                }
            }
            catch(Exception ex)
            {
                return null;
            }
        }
    }
}
