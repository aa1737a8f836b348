/*
 * Shows one page of the level list in a grid and loads that page's rows from the local database on
 * a background task. The user code comes from shared preferences and the row count and page number
 * come from the fragment arguments; all three are passed unchanged to DBHelper.listLevels. A load
 * starts either when the page becomes visible to the user with an empty grid or when the retry
 * button is pressed. The loading flag keeps loads from overlapping: update sets it, and
 * AsyncData.onPostExecute clears it. onDestroy cancels the last task.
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
import android.widget.GridView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class LevelList extends Fragment
{
    /**
     * Read from the "uc" preference and null when it was never stored; forwarded as is to the
     * database query.
     */
    private String userCode;
    /**
     * Arguments "rc" and "pn" arrive as strings and are never parsed here, only forwarded.
     */
    private String rowCount;
    private String pageNumber;
    /**
     * Stays null until onViewCreated runs, and setMenuVisibility uses that null to tell whether
     * the views exist yet.
     */
    private LevelListAdapter adapter;
    private Button retry;
    private AVLoadingIndicatorView progressBar;
    /**
     * Kept so onDestroy can cancel a task that is still running.
     */
    private AsyncData asyncData = null;
    private boolean loading = false;

    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState)
    {
        return layoutInflater.inflate(R.layout.level_list, viewGroup, false);
    }

    /**
     * If any step throws, for example when the arguments bundle is absent, an error toast is shown
     * and every field after the failing step stays null.
     */
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        try
        {
            userCode = getContext().getSharedPreferences("tocoopcelebrity", Context.MODE_PRIVATE).getString("uc", null);
            Bundle bundle = getArguments();
            rowCount = bundle.getString("rc");
            pageNumber = bundle.getString("pn");
            // Starts empty, so getCount() == 0 marks a page that has never shown rows and needs
            // loading.
            adapter = new LevelListAdapter(getContext(), getActivity().getSupportFragmentManager(), new ArrayList<LevelListItem>());
            ((GridView)view.findViewById(R.id.li)).setAdapter(adapter);
            progressBar = view.findViewById(R.id.pb);
            retry = view.findViewById(R.id.re);
            retry.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    update();
                }
            });
        }
        catch(Exception exception)
        {
            Toast toast = Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT);
            toast.getView().setBackgroundResource(R.drawable.toast);
            toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
            toast.show();
        }
    }

    /**
     * The pager calls this as a page becomes the visible one, so it is used to load lazily rather
     * than loading every page up front.
     */
    public void setMenuVisibility(boolean menuVisible)
    {
        super.setMenuVisibility(menuVisible);
        if(menuVisible == true)
        {
            // A null adapter means onViewCreated has not built the views yet, so the first load is
            // deferred by 100 ms on the main thread.
            if(adapter == null)
            {
                new Handler().postDelayed(new Runnable()
                {
                    public void run()
                    {
                        update();
                    }
                }, 100);
            }
            else
            {
                // A page that already shows rows is not reloaded each time it comes back into
                // view.
                if(adapter.getCount() == 0)
                {
                    update();
                }
            }
        }
    }

    public void onDestroy()
    {
        super.onDestroy();
        if(asyncData != null)
        {
            asyncData.cancel(true);
        }
    }

    /**
     * Repeated calls while a load runs are ignored. Otherwise the progress indicator shows at once
     * and the task starts 100 ms later on the main thread.
     */
    private void update()
    {
        if(loading == false)
        {
            loading = true;
            progressBar.setVisibility(View.VISIBLE);
            retry.setVisibility(View.GONE);
            
            new Handler().postDelayed(new Runnable() 
            {
                public void run()
                {
                    // a screen destroyed within the delay starts no task
                    if (!isAdded()) return;
                    asyncData = new AsyncData();
                    asyncData.execute();
                }
            }, 100);
        }
    }

    /**
     * doInBackground reads the rows off the main thread, and onPostExecute applies them on the
     * main thread, where the views may be touched.
     */
    private class AsyncData extends AsyncTask<String, String, String>
    {
        private ArrayList<LevelListItem> arrayList;

        protected String doInBackground(String... parameters)
        {
            // A null result means the read failed, while an empty list means it succeeded with no
            // rows; onPostExecute treats the two differently.
            arrayList = getArrayList();

            return("1");
        }

        protected void onPostExecute(String result)
        {
            try
            {
                if(isCancelled()) return;
                if(arrayList == null)
                {
                    int id;

                    // The message depends on connectivity: the network error text when
                    // Network.isOnline reports false, otherwise the generic retry text.
                    if(Network.isOnline(getContext()) == false) id = R.string.errorNetwork;
                    else id = R.string.retry;
                    // With nothing on screen, the message goes on the visible retry button so the
                    // user can reload. With rows already shown, those rows are kept and only a
                    // toast appears.
                    if(adapter.getCount() == 0)
                    {
                        retry.setText(id);
                        retry.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        Toast toast = Toast.makeText(getContext(), id, Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
                        toast.show();
                        retry.setVisibility(View.GONE);
                    }
                }
                else
                {
                    // An empty result shows the "no case" text only when the grid is also empty,
                    // and otherwise leaves the shown rows alone.
                    if(arrayList.size() == 0)
                    {
                        if(adapter.getCount() == 0)
                        {
                            retry.setText(R.string.noCase);
                            retry.setVisibility(View.VISIBLE);
                        }
                        else retry.setVisibility(View.GONE);
                    }
                    else
                    {
                        // The page is replaced rather than appended to, so the grid always matches
                        // the latest query exactly.
                        adapter.clear();
                        adapter.addAll(arrayList);
                        adapter.notifyDataSetChanged();
                        retry.setVisibility(View.GONE);
                    }
                }
            }
            catch(Exception exception)
            {
                // An exception while applying the result is handled the same way as a failed read.
                int id;

                if(Network.isOnline(getContext()) == false) id = R.string.errorNetwork;
                else id = R.string.retry;
                if(adapter.getCount() == 0)
                {
                    retry.setText(id);
                    retry.setVisibility(View.VISIBLE);
                }
                else
                {
                    Toast toast = Toast.makeText(getContext(), id, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
                    toast.show();
                    retry.setVisibility(View.GONE);
                }
            }
            // Runs after both the success and failure paths so that the next update call is
            // accepted.
            progressBar.setVisibility(View.GONE);
            loading = false;
        }

        /**
         * Maps each JSON object's "le", "sc" and "st" to a LevelListItem; for example
         * [{"le":"3","sc":"2.5","st":"1"}] gives one item with level "3", score "2.5" and status
         * "1". Any exception, including a missing key in one object, returns null, so a page is
         * never shown half-built.
         */
        private ArrayList<LevelListItem> getArrayList()
        {
            try
            {
                JSONArray content = new DBHelper(getContext()).listLevels(userCode, rowCount, pageNumber);
                if(content == null) return(null);
                ArrayList<LevelListItem> arrayList = new ArrayList<LevelListItem>();
                for(int i = 0; i < content.length(); i++)
                {
                    JSONObject item = content.getJSONObject(i);
                    arrayList.add(new LevelListItem(item.getString("le"), item.getString("sc"), item.getString("st")));
                }
                return(arrayList);
            }
            catch(Exception exception)
            {
                return(null);
            }
        }
    }
}
