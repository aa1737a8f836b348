/*
 * Shows a grid of challenges that loads page by page from a server. Becoming visible or pressing
 * retry reloads from the first page with flag "1", while scrolling to the bottom appends the next
 * page with flag "0". update blocks overlapping loads with the loading flag, shows the progress
 * bar and, after 100 ms, starts an AsyncData task. The task fetches and parses a page off the main
 * thread through getArrayList, then onPostExecute either fills the adapter or shows an error on
 * the retry button or in a toast. The created field is the paging cursor shared between requests,
 * and the static handler drives a per-second deadline countdown when st is "0".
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

public class ChallengeList extends Fragment
{
    /**
     * Stays null until onViewCreated builds it, which setMenuVisibility uses to tell whether the
     * view exists yet.
     */
    private ChallengeListAdapter adapter;
    /**
     * The running fetch, kept so onDestroy can cancel it.
     */
    private AsyncData asyncData = null;

    private String userCode;
    /**
     * Set by update and cleared at the end of onPostExecute, so scroll and retry events during a
     * fetch are dropped.
     */
    private boolean loading = false;
    /**
     * Paging cursor sent as cr: reset to "0" on a reload and set to the last received item's cr
     * after each non-empty page.
     */
    private String created;
    private String status;
    private AVLoadingIndicatorView progressBar;
    private Button retry;

    /**
     * Static, so a single countdown is shared by every instance of this fragment; each new filled
     * list replaces it.
     */
    private static Handler handler;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.challenge_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        try
        {
            userCode = getContext().getSharedPreferences("tocoopcelebrity", Context.MODE_PRIVATE).getString("uc", null);
            // Read once and sent with every request; it also decides whether the countdown runs.
            status = getArguments().getString("st");

            // Starts empty; rows are added only in onPostExecute.
            adapter = new ChallengeListAdapter(getContext(), getActivity().getSupportFragmentManager(), userCode, new ArrayList<ChallengeListItem>());

            InteractiveGridView gridView = view.findViewById(R.id.li);
            gridView.setAdapter(adapter);
            gridView.setOnScrollBottomListener(new InteractiveGridView.OnScrollBottomListener()
            {
                @Override
                public void onScrollBottom()
                {
                    // Reaching the end of the grid asks for the page after the current cursor.
                    update("0");
                }
            });

            progressBar = view.findViewById(R.id.pb);
            retry = view.findViewById(R.id.re);

            retry.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Retry always reloads from the first page.
                    update("1");
                }
            });
        }
        catch (Exception ex)
        {
            Toast toast = Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT);
            toast.getView().setBackgroundResource(R.drawable.toast);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    @Override
    public void setMenuVisibility(boolean visible)
    {
        super.setMenuVisibility(visible);

        if(visible)
        {
            // Before the view exists, the first load is posted 100 ms later instead of run at
            // once; a list that already has rows is not reloaded on becoming visible again.
            if(adapter == null)
                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        update("1");
                    }
                }, 100);
            else if(adapter.getCount() == 0)
                update("1");
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        if(asyncData != null)
            asyncData.cancel(true);

        // the deadline countdown stops with the list it counts down
        if(handler != null)
            handler.removeCallbacksAndMessages(null);
    }

    /**
     * A call made while a load is running is dropped, not queued.
     */
    private void update(final String flag)
    {
        if(!loading)
        {
            loading = true;

            // With rows already shown, the spinner moves to the top for a reload and to the bottom
            // for a next-page load, 20 px from that edge; an empty list keeps the layout's own
            // position.
            if(adapter.getCount() > 0)
            {
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)progressBar.getLayoutParams();

                if(flag.equals("1"))
                {
                    lp.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                    lp.setMargins(0, 20, 0, 0);
                }
                else
                {
                    lp.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
                    lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                    lp.setMargins(0, 0, 0, 20);
                }

                progressBar.setLayoutParams(lp);
            }

            progressBar.setVisibility(View.VISIBLE);
            retry.setVisibility(View.GONE);

            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    // a screen destroyed within the delay starts no task
                    if (!isAdded()) return;
                    asyncData = new AsyncData(flag);
                    asyncData.execute();
                }
            }, 100);
        }
    }

    private class AsyncData extends AsyncTask<String, String, String>
    {
        private String flag;
        private ArrayList<ChallengeListItem> arrayList;

        public AsyncData(String flag)
        {
            this.flag = flag;
        }

        @Override
        protected String doInBackground(String... params)
        {
            // A reload rewinds the cursor before the request, so the server is asked for the first
            // page.
            if(flag.equals("1"))
                created = "0";

            arrayList = getArrayList();

            // The returned string is never read; onPostExecute works from arrayList.
            return "1";
        }

        @Override
        protected void onPostExecute(String result)
        {
            int errorMessage;

            try
            {
                // A task cancelled by onDestroy returns here without touching views, which also
                // skips the progress bar and loading reset at the end.
                if(isCancelled())
                    return;

                // null covers being offline, a rejected reply and any parse failure; the message
                // only tells offline apart from the rest.
                if(arrayList == null)
                {
                    if(!Network.isOnline(getContext()))
                        errorMessage = R.string.errorNetwork;
                    else
                        errorMessage = R.string.retry;

                    // An empty grid shows the message on the retry button so it can be pressed; a
                    // filled grid keeps its rows and only toasts.
                    if(adapter.getCount() == 0)
                    {
                        retry.setText(errorMessage);
                        retry.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        Toast toast = Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();

                        retry.setVisibility(View.GONE);
                    }
                }
                else if(arrayList.size() == 0)
                {
                    // An empty page on a filled list ends quietly with the cursor unchanged, so
                    // the next scroll asks for the same page again.
                    if(adapter.getCount() == 0)
                    {
                        retry.setText(R.string.noChallenge);
                        retry.setVisibility(View.VISIBLE);
                    }
                    else
                        retry.setVisibility(View.GONE);

                }
                else
                {
                    // Old rows are dropped only once a non-empty first page has arrived, so a
                    // failed reload keeps the previous list.
                    if(flag.equals("1"))
                        adapter.clear();

                    adapter.addAll(arrayList);
                    adapter.notifyDataSetChanged();
                    retry.setVisibility(View.GONE);

                    if(status.equals(Integer.toString(0)))
                    {
                        // The earlier countdown is stopped first so two tick loops never run at
                        // once.
                        if(handler != null)
                        {
                            handler.removeCallbacksAndMessages(null);
                            handler = null;
                        }

                        // count the deadlines of every listed page down once per second
                        handler = new Handler();
                        handler.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // Each tick subtracts 1000 from every item's deadline, e.g. 5000
                                // becomes 4000 after the first second; items appended later are
                                // included because the count is read on every tick.
                                for(int i = 0; i < adapter.getCount(); i++)
                                    adapter.getItem(i).setDeadline(adapter.getItem(i).getDeadline() - 1000);

                                adapter.notifyDataSetChanged();
                                // Reposts itself, so ticking repeats until the callbacks are
                                // removed.
                                handler.postDelayed(this, 1000);
                            }
                        }, 1000);
                    }
                }
            }
            catch (Exception ex)
            {
                // Any exception while updating the views is reported the same way as a failed
                // fetch.
                if(!Network.isOnline(getContext()))
                    errorMessage = R.string.errorNetwork;
                else
                    errorMessage = R.string.retry;

                if(adapter.getCount() == 0)
                {
                    retry.setText(errorMessage);
                    retry.setVisibility(View.VISIBLE);
                }
                else
                {
                    Toast toast = Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();

                    retry.setVisibility(View.GONE);
                }
            }

            // Reached after success and after handled errors, so the next load can start.
            progressBar.setVisibility(View.GONE);
            loading = false;
        }

        /**
         * Returns null on every failure and an empty list only when the reply is an empty JSON
         * array.
         */
        private ArrayList<ChallengeListItem> getArrayList()
        {
            try
            {
                if(!Network.isOnline(getContext()))
                    return null;

                JSONArray parameters = new JSONArray();
                // Each parameter is appended at the current end, keeping the order on, uc, st, cr.
                parameters.put(parameters.length(), Network.addParameter("on", "1"));
                parameters.put(parameters.length(), Network.addParameter("uc", userCode));
                parameters.put(parameters.length(), Network.addParameter("st", status));
                parameters.put(parameters.length(), Network.addParameter("cr", created));

                String response = Network.get(getContext(), "http://203.0.113.7/android08/challenge.jsp", parameters).trim();

                // A reply that Util.isNull rejects, or the literal "0", counts as a failure rather
                // than an empty page.
                if(Util.isNull(response) || response.equals("0"))
                    return null;

                JSONArray challenges = new JSONArray(response);

                ArrayList<ChallengeListItem> result = new ArrayList<>();

                for(int i = 0; i < challenges.length(); i++)
                {
                    JSONObject jsonObject = challenges.getJSONObject(i);
                    // Each challenge needs at least two entries in us; any missing field throws
                    // and the whole page becomes null.
                    JSONObject usData1 = jsonObject.getJSONArray("us").getJSONObject(0);
                    JSONObject usData2 = jsonObject.getJSONArray("us").getJSONObject(1);

                    result.add(new ChallengeListItem(jsonObject.getString("mid"), jsonObject.getString("pc"), jsonObject.getString("pna"), jsonObject.getString("le"), jsonObject.getString("cov"),
                            jsonObject.getString("pis"), jsonObject.getString("co"), jsonObject.getString("it"), jsonObject.getString("tt"), jsonObject.getString("op"), jsonObject.getLong("dl"),
                            usData1.getString("uc"), usData1.getString("un"), usData1.getString("una"), usData1.getString("ph"), usData1.getString("tco"), usData1.getString("st"),
                            usData2.getString("uc"), usData2.getString("un"), usData2.getString("una"), usData2.getString("ph"), usData2.getString("tco"), usData2.getString("st")));

                    // Only the last object's cr becomes the cursor, e.g. with three challenges the
                    // third one's cr is sent with the next-page request.
                    if(i == challenges.length() - 1)
                        created = jsonObject.getString("cr");
                }

                return result;
            }
            catch (Exception ex)
            {
                return null;
            }
        }
    }
}
