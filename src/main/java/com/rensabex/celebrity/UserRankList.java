/*
 * Shows how users rank on one pack, loaded in a single request into a GridView through
 * UserRankListAdapter. The stored user code plus the arguments uc, pc, ty and le form the request,
 * and the type also decides whether ranks come from the server or from list order. As in the pack
 * list, update sets loading and waits 100 ms before starting an AsyncData, and onPostExecute
 * clears the flag and chooses between filling the grid, showing the retry button or showing a
 * toast.
 */
package com.rensabex.celebrity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserRankList extends Fragment {
    private String userCode;
    private String userCodeO;
    private String packCode;
    private String type;
    private String level;
    private UserRankListAdapter adapter;
    private AVLoadingIndicatorView progressBar;
    private Button retry;
    private AsyncData asyncData = null;
    private boolean loading = false;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        return layoutInflater.inflate(R.layout.user_rank_list, viewGroup, false);
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        try {
            SharedPreferences sharedPreferences = getContext().getSharedPreferences("tocoopcelebrity", Context.MODE_PRIVATE);
            // The signed-in user's code is null if the key was never stored and is sent as is.
            userCode = sharedPreferences.getString("uc", null);
            Bundle arguments = getArguments();
            // "uc" in the arguments is the user being viewed, distinct from the preference value
            // with the same key.
            userCodeO = arguments.getString("uc");
            packCode = arguments.getString("pc");
            type = arguments.getString("ty");
            level = arguments.getString("le");
            adapter = new UserRankListAdapter(getContext(), getActivity().getSupportFragmentManager(), new ArrayList<>());
            GridView gridView = view.findViewById(R.id.ra_li);
            gridView.setAdapter(adapter);
            progressBar = view.findViewById(R.id.ra_pb);
            retry = view.findViewById(R.id.ra_re);
            retry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    update();
                }
            });
        } catch (Exception e) {
            // A failure during setup can leave adapter, progressBar or retry unset.
            Toast toast = Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT);
            toast.getView().setBackgroundResource(R.drawable.toast);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    /**
     * The first load starts when the pager reports this page as current; if the view is not ready,
     * the reload is retried once after 100 ms, and a filled adapter is never reloaded.
     */
    @Override
    public void setMenuVisibility(boolean menuVisibility) {
        super.setMenuVisibility(menuVisibility);
        if (menuVisibility) {
            if (adapter == null) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        update();
                    }
                }, 100);
            } else if (adapter.getCount() == 0) {
                update();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (asyncData != null) {
            // Cancelling with interruption keeps a finished task from delivering its result after
            // the fragment is destroyed.
            asyncData.cancel(true);
        }
    }

    private void update() {
        // Only one request runs at a time; calls during a load are dropped.
        if (!loading) {
            loading = true;
            progressBar.setVisibility(View.VISIBLE);
            retry.setVisibility(View.GONE);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // a screen destroyed within the delay starts no task
                    if (!isAdded()) return;
                    asyncData = new AsyncData();
                    asyncData.execute();
                }
            }, 100);
        }
    }

    /**
     * Carries the result in arrayList: null means failure, empty means nobody is ranked, anything
     * else is the full list.
     */
    private class AsyncData extends AsyncTask<String, String, String> {
        private ArrayList<UserRankListItem> arrayList;

        @Override
        protected String doInBackground(String... strings) {
            arrayList = getArrayList();
            return "1";
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                if (isCancelled()) {
                    return;
                }
                // The failure message depends on connectivity now; an empty grid shows it on the
                // retry button, otherwise a toast leaves the loaded rows visible.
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
                    // With no rows, the retry button shows the no-rank text and still reloads when
                    // tapped.
                    if (adapter.getCount() == 0) {
                        retry.setText(R.string.noRank);
                        retry.setVisibility(View.VISIBLE);
                    } else {
                        retry.setVisibility(View.GONE);
                    }
                } else {
                    // Rows are appended without clearing; the retry button, the only other
                    // trigger, is shown only while the grid is empty, so appending does not
                    // duplicate rows.
                    adapter.addAll(arrayList);
                    adapter.notifyDataSetChanged();
                    retry.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                // Exceptions while applying the result use the same connectivity-based message
                // rules as a failed fetch.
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
            // Reached on every path except the cancelled return; clearing loading allows the next
            // update.
            progressBar.setVisibility(View.GONE);
            loading = false;
        }

        /**
         * Runs on the background thread and returns null on no connectivity, an empty or "0"
         * response, or any exception, including a missing required field in any element. Unlike
         * the pack list, nothing is stored locally and the whole ranking arrives in one response.
         */
        private ArrayList<UserRankListItem> getArrayList() {
            try {
                if (!Network.isOnline(getContext())) {
                    return null;
                }
                JSONArray parameter = new JSONArray();
                // Parameters are appended in order, each put at the current length.
                parameter.put(parameter.length(), Network.addParameter("on", "8"));
                parameter.put(parameter.length(), Network.addParameter("uc", userCode));
                parameter.put(parameter.length(), Network.addParameter("uco", userCodeO));
                parameter.put(parameter.length(), Network.addParameter("pc", packCode));
                parameter.put(parameter.length(), Network.addParameter("ty", type));
                parameter.put(parameter.length(), Network.addParameter("le", level));
                String response = Network.get(getContext(), "http://203.0.113.10/android08/pack.jsp", parameter).trim();
                if (Util.isNull(response) || response.equals("0")) {
                    return null;
                }
                JSONArray jsonArray = new JSONArray(response);
                ArrayList<UserRankListItem> arrayList = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    // type "2" ranks by list position instead of the server's rank
                    UserRankListItem userRankListItem = new UserRankListItem(type.equals(DBHelper.userPackTypeFriend) ? Integer.toString(i + 1) : jsonObject.getString("ra"), jsonObject.getString("uc"), jsonObject.getString("un"), jsonObject.getString("una"), jsonObject.getString("ph"), jsonObject.getString("tco"), jsonObject.getString("ti"), jsonObject.has("ty") ? jsonObject.getString("ty") : "");
                    // A missing "ty" field becomes an empty string, which the adapter draws with
                    // the default background.
                    arrayList.add(userRankListItem);
                }
                return arrayList;
            } catch (Exception e) {
            }
            return null;
        }
    }
}
