/*
 * Shows the entry screen: it hides the bottom view R.id.bs, removes the container's margins and
 * blocks the back key while it checks the current user. update() schedules AsyncData 100 ms later.
 * Its background step fetches the user's record when online, and onPostExecute stores it, reads
 * the local user back and initialises packs. For a user whose "le" is 1 and "ex" is 0, it also
 * saves the bundled images and pack items and reveals the start button. Any other user, or a
 * failure while installing, calls back() to restore the layout and then replaces this screen with
 * LevelListTab. The loading flag and asyncData allow only one check at a time and let onDestroy
 * cancel it.
 */
package com.rensabex.celebrity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;

import com.wang.avi.AVLoadingIndicatorView;

import org.json.JSONArray;
import org.json.JSONObject;

public class Init extends Fragment
{
    /**
     * Read once from the "uc" preference and may be null; it is sent to the server and used for
     * the local user lookups.
     */
    private String userCode;
    /**
     * True from update() until onPostExecute runs, so retry taps in between do not start a second
     * task.
     */
    private boolean loading = false;
    /**
     * Kept so onDestroy can cancel the task; it stays null until the delayed runnable in update()
     * has run.
     */
    private AsyncData asyncData = null;
    private RelativeLayout relativeLayout;
    private Button button;
    private Button retry;
    private AVLoadingIndicatorView progressBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.init, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        try
        {
            this.userCode = getContext().getSharedPreferences("tocoopcelebrity", Context.MODE_PRIVATE).getString("uc", null);
            // The cast requires R.id.fl to sit in a CoordinatorLayout; any failure in this setup
            // is caught below and skips every later step, including the first update.
            final FrameLayout frameLayout = getActivity().findViewById(R.id.fl);
            final CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) frameLayout.getLayoutParams();
            // Margins are zeroed and R.id.bs is hidden while this screen shows; back() puts both
            // back before leaving for the level list.
            layoutParams.setMargins(0, 0, 0, 0);
            frameLayout.setLayoutParams(layoutParams);
            getActivity().findViewById(R.id.bs).setVisibility(View.GONE);
            // The view must be focusable and focused in touch mode to receive key events, or the
            // key listener below never sees the back key.
            view.setFocusableInTouchMode(true);
            view.requestFocus();
            // Swallow the back key so the user cannot leave this screen
            view.setOnKeyListener(new View.OnKeyListener()
            {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event)
                {
                    return event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK;
                }
            });

            Typeface typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/Tidesans-500Dudette.TTF");
            // The Sansation face is used only for the msg text; the other labels and the button
            // use the first face in bold.
            final Typeface typefaceSansation = Typeface.createFromAsset(getContext().getAssets(), "fonts/Sansation_Regular.TTF");
            this.relativeLayout = view.findViewById(R.id.rl);
            this.button = view.findViewById(R.id.bu);
            this.button.setTypeface(typeface, Typeface.BOLD);
            this.button.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // The button stays disabled while addMatch runs and is enabled again
                    // afterwards on every path, even after navigating away.
                    button.setEnabled(false);
                    try
                    {
                        // addMatch receives the user code, DBHelper.matchTypeLevel as text, the
                        // code 713931 (also used for the pack items below), "1", an empty string
                        // and the entrance coin "20"; the string it returns picks the route below.
                        String result = new DBHelper(getContext()).addMatch(userCode, Integer.toString(DBHelper.matchTypeLevel), "713931", "1", "", getEntranceCoin());
                        switch (result)
                        {
                            // "0" keeps the user on this screen with the button relabelled retry.
                            case "0":
                                button.setText(getResources().getString(R.string.retry));
                                break;

                            case "2":
                                Intent intent = new Intent(getContext(), MainActivity.class);
                                startActivity(intent);
                                break;

                            // "3" opens CoinList with the extra "ty" set to "1".
                            case "3":
                                intent = new Intent(getContext(), CoinList.class);
                                intent.putExtra("ty", Integer.toString(1));
                                startActivity(intent);
                                break;

                            // Any other result is taken as a value for Match and passed under
                            // "mc". The back stack entry is named "Match", so it can be popped by
                            // that name.
                            default:
                                Bundle bundle = new Bundle();
                                bundle.putString("mc", result);
                                Fragment fragment = new Match();
                                fragment.setArguments(bundle);
                                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.fl, fragment).addToBackStack("Match").commit();
                                break;
                        }
                    } catch (Exception e)
                    {
                        // Any exception, including one from starting the activity or committing
                        // the transaction, relabels the button retry.
                        button.setText(getResources().getString(R.string.retry));
                    }
                    button.setEnabled(true);
                }
            });

            ((TextView) view.findViewById(R.id.msg1)).setTypeface(typeface, Typeface.BOLD);
            ((TextView) view.findViewById(R.id.msg2)).setTypeface(typeface, Typeface.BOLD);
            ((TextView) view.findViewById(R.id.msg31)).setTypeface(typeface, Typeface.BOLD);
            ((TextView) view.findViewById(R.id.msg32)).setTypeface(typeface, Typeface.BOLD);
            ((TextView) view.findViewById(R.id.msg33)).setTypeface(typeface, Typeface.BOLD);

            ((TextView) view.findViewById(R.id.msg)).setTypeface(typefaceSansation);

            this.progressBar = view.findViewById(R.id.pb);
            this.retry = view.findViewById(R.id.re);
            // Retry simply calls update again, which ignores the tap while a check is already
            // running.
            this.retry.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    update();
                }
            });
            // The first check is scheduled only after progressBar, retry and relativeLayout are
            // bound, because onPostExecute uses all three.
            this.update();
            // DownloadPackNextLevel is started with "le" set to "2" as soon as the check has been
            // scheduled, whatever the check's outcome.
            Intent intent = new Intent(getContext(), DownloadPackNextLevel.class);
            intent.putExtra("le", "2");
            getContext().startService(intent);

        } catch (Exception e)
        {
            // Reached when any setup step throws; the screen then stays without the remaining
            // wiring and without a check.
            Toast toast = Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT);
            toast.getView().setBackgroundResource(R.drawable.toast);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // An AsyncTask cancelled this way gets onCancelled instead of onPostExecute, so the view
        // and activity work below does not run after the fragment is destroyed.
        if (this.asyncData != null)
        {
            this.asyncData.cancel(true);
        }
    }

    /**
     * Puts back the 70 px bottom margin and shows R.id.bs again. Exceptions, such as a detached
     * activity, are swallowed so the caller still goes on to replace the screen.
     */
    private void back()
    {
        try
        {
            final FrameLayout frameLayout = getActivity().findViewById(R.id.fl);
            final CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) frameLayout.getLayoutParams();
            layoutParams.setMargins(0, 0, 0, 70);
            frameLayout.setLayoutParams(layoutParams);
            getActivity().findViewById(R.id.bs).setVisibility(View.VISIBLE);
        } catch (Exception e)
        {
        }
    }

    private class AsyncData extends AsyncTask<String, String, String>
    {
        /**
         * Stays "" when offline or when the request throws, which sends onPostExecute down the
         * local-only branch.
         */
        private String content = "";

        @Override
        protected String doInBackground(String... params)
        {
            try
            {
                if (Network.isOnline(getContext()))
                {
                    JSONArray jsonArray = new JSONArray();
                    // The user request uses operation "2", the current user code and an empty
                    // "un".
                    jsonArray.put(jsonArray.length(), Network.addParameter("on", "2"));
                    jsonArray.put(jsonArray.length(), Network.addParameter("uc", userCode));
                    jsonArray.put(jsonArray.length(), Network.addParameter("un", ""));
                    this.content = Network.get(getContext(), "http://203.0.113.10/android08/user.jsp", jsonArray).trim();
                }
                // "1" is returned whether or not a request was made; onPostExecute overwrites this
                // value before reading it, so only content carries the outcome.
                return "1";
            } catch (Exception e)
            {
            }
            return "0";
        }

        @Override
        protected void onPostExecute(String result)
        {
            // Cleared first: the paths that move on to the levels return early, and coming back
            // to this screen must be able to update again.
            loading = false;
            try
            {
                // Usable server data is stored locally first; empty or "0" content skips straight
                // to the locally stored user.
                if (!Util.isNull(this.content) && !this.content.equals("0"))
                {
                    JSONObject jsonObject = new JSONObject(this.content);
                    DBHelper dbHelper = new DBHelper(getContext());
                    // addEditUser must return "1"; any other value shows retry and leaves the
                    // screen in place.
                    result = dbHelper.addEditUser(jsonObject);
                    if (result.equals("1"))
                    {
                        // The user is read back from the database, so both branches decide from
                        // the same stored record.
                        jsonObject = dbHelper.getUser(userCode, "");
                        if (jsonObject != null && jsonObject.has("uc"))
                        {
                            // Packs must initialise with "1"; otherwise the user is sent on to the
                            // level list instead of being offered the start button.
                            if (dbHelper.initPacks(getContext()).equals("1"))
                            {
                                // Example: "le" 1 and "ex" 0 go on to install the bundled pack,
                                // while "le" 3, or "ex" 5, goes to the level list. A missing key
                                // makes getInt or getLong throw, and that is caught below as
                                // retry.
                                if (jsonObject.getInt("le") != 1 || jsonObject.getLong("ex") != 0)
                                {
                                    back();
                                    getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.fl, new LevelListTab()).addToBackStack(null).commit();
                                    return;
                                }
                                // The raw text is expected to be a JSON array of objects, each
                                // carrying "ic" and "im".
                                String codes = Util.readFromRaw(getContext(), R.raw.data_713931);
                                if (!Util.isNull(codes) && !codes.equals("0"))
                                {
                                    JSONArray jsonArray = new JSONArray(codes);
                                    for (int i = 0; i < jsonArray.length(); i++)
                                    {
                                        jsonObject = jsonArray.getJSONObject(i);
                                        // Each image comes from the raw resource named "ic_" plus
                                        // the item's "ic", so "ic" 12 looks up R.raw.ic_12;
                                        // getIdentifier returns 0 when no such resource exists.
                                        result = Util.saveImageFromRaw(getContext(), "ic", jsonObject.getString("ic"), jsonObject.getString("im"), getResources().getIdentifier("ic_" + jsonObject.getString("ic"), "raw", getContext().getPackageName()));
                                        // The first failed image ends the loop and leaves for the
                                        // level list; images saved before it are not removed.
                                        if (result.equals("0"))
                                        {
                                            back();
                                            getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.fl, new LevelListTab()).addToBackStack(null).commit();
                                            return;
                                        }
                                    }
                                    // Pack items are added only after every image in the array has
                                    // been saved.
                                    result = dbHelper.addPackItems("713931", jsonArray);
                                    if (result.equals("1"))
                                    {
                                        // This is the only place the start area is revealed, and
                                        // only after a full install.
                                        relativeLayout.setVisibility(View.VISIBLE);
                                        retry.setVisibility(View.GONE);
                                    } else
                                    {
                                        back();
                                        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.fl, new LevelListTab()).addToBackStack(null).commit();
                                        return;
                                    }
                                } else
                                {
                                    // Raw data that is missing or "0" leaves the user here with
                                    // retry.
                                    retry.setText(R.string.retry);
                                    retry.setVisibility(View.VISIBLE);
                                }
                            } else
                            {
                                back();
                                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.fl, new LevelListTab()).addToBackStack(null).commit();
                                return;
                            }
                        } else
                        {
                            // The message depends on connectivity now: an offline device sees the
                            // network error on the retry button.
                            if (Network.isOnline(getContext()))
                            {
                                retry.setText(R.string.retry);
                                retry.setVisibility(View.VISIBLE);
                            } else
                            {
                                retry.setText(R.string.errorNetwork);
                                retry.setVisibility(View.VISIBLE);
                            }
                        }
                    } else
                    {
                        retry.setText(R.string.retry);
                        retry.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    // Without server data, the same steps run on the existing local user; each
                    // DBHelper call here uses a fresh instance.
                    JSONObject jsonObject = new DBHelper(getContext()).getUser(userCode, "");
                    if (jsonObject != null && jsonObject.has("uc"))
                    {
                        if (new DBHelper(getContext()).initPacks(getContext()).equals("1"))
                        {
                            if (jsonObject.getInt("le") != 1 || jsonObject.getLong("ex") != 0)
                            {
                                back();
                                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.fl, new LevelListTab()).addToBackStack(null).commit();
                                return;
                            }
                            String codes = Util.readFromRaw(getContext(), R.raw.data_713931);
                            if (!Util.isNull(codes) && !codes.equals("0"))
                            {
                                JSONArray jsonArray = new JSONArray(codes);
                                for (int i = 0; i < jsonArray.length(); i++)
                                {
                                    jsonObject = jsonArray.getJSONObject(i);
                                    result = Util.saveImageFromRaw(getContext(), "ic", jsonObject.getString("ic"), jsonObject.getString("im"), getResources().getIdentifier("ic_" + jsonObject.getString("ic"), "raw", getContext().getPackageName()));
                                    if (result.equals("0"))
                                    {
                                        back();
                                        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.fl, new LevelListTab()).addToBackStack(null).commit();
                                        return;
                                    }
                                }
                                result = new DBHelper(getContext()).addPackItems("713931", jsonArray);
                                if (result.equals("1"))
                                {
                                    relativeLayout.setVisibility(View.VISIBLE);
                                    retry.setVisibility(View.GONE);
                                } else
                                {
                                    back();
                                    getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.fl, new LevelListTab()).addToBackStack(null).commit();
                                    return;
                                }
                            } else
                            {
                                retry.setText(R.string.retry);
                                retry.setVisibility(View.VISIBLE);
                            }
                        } else
                        {
                            back();
                            getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.fl, new LevelListTab()).addToBackStack(null).commit();
                            return;
                        }
                    } else
                    {
                        if (Network.isOnline(getContext()))
                        {
                            retry.setText(R.string.retry);
                            retry.setVisibility(View.VISIBLE);
                        } else
                        {
                            retry.setText(R.string.errorNetwork);
                            retry.setVisibility(View.VISIBLE);
                        }
                    }
                }
            } catch (Exception e)
            {
                // Any exception, including invalid JSON in content, shows retry; the progress bar
                // is then hidden below.
                retry.setText(R.string.retry);
                retry.setVisibility(View.VISIBLE);
            }
            progressBar.setVisibility(View.GONE);
            loading = false;
        }
    }

    private void update()
    {
        // Example: two quick retry taps give one task, because the first sets loading to true and
        // the second is ignored until onPostExecute clears it.
        if (!loading)
        {
            loading = true;
            progressBar.setVisibility(View.VISIBLE);
            // Retry is hidden while the check runs and only shown again by onPostExecute.
            retry.setVisibility(View.GONE);
            // The Handler is bound to the calling thread's looper, so from the main thread the
            // task is created and executed there 100 ms later.
            new Handler().postDelayed(new Runnable()
            {
                @Override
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
     * A fixed "20", passed as the last argument to addMatch.
     */
    private static String getEntranceCoin()
    {
        return "20";
    }
}
