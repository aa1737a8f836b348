/*
 * Shows the stored outcome of one match and offers follow-up navigation. onViewCreated reads the
 * user key from shared preferences and the match key from the fragment arguments, adjusts the host
 * activity's layout, installs a back-key handler and calls update. update loads the record through
 * DBHelper.getResult and fills the name, the "tco" text, a grid of result items and a set of
 * buttons whose labels and targets depend on the record's "ty" value. back undoes the host layout
 * changes and pops the "Match" back-stack entry, and every path that replaces the fl container
 * calls it first. The loading flag keeps more than one delayed load from being queued at a time.
 */
package com.rensabex.celebrity;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fragment that displays a finished match, built from a single record loaded in update; its fields
 * carry that record's values into the click listeners created later.
 */
public class MatchResult extends Fragment {

    /**
     * userCode and matchCode are the keys passed to getResult; packCode, level and name are copied
     * from the loaded record so that button listeners, which run after update has returned, can
     * put them into bundles.
     */
    private String packCode, level, userCode, matchCode, name;
    private AVLoadingIndicatorView progressBar;
    private Button retry;
    /**
     * Items shown in the result grid; the grid's item-click listener reads them by position, so
     * this must stay the same list that was given to the adapter.
     */
    private ArrayList<MatchResultListItem> arrayList;
    /**
     * Set when update starts a load and cleared at the end of the delayed runnable on the paths
     * that stay on this screen, so repeated retry taps do not queue extra loads.
     */
    private boolean loading = false;
    /**
     * Kept because the delayed runnable looks up child views after onViewCreated has already
     * returned.
     */
    private View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // Inflated without attaching (false), because the fragment manager adds the returned view
        // to the container itself.
        return inflater.inflate(R.layout.match_result, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);
        this.view = view;
        try {
            // A missing "uc" entry yields null, which is passed on unchanged to getResult.
            userCode = getContext().getSharedPreferences("tocoopcelebrity", Context.MODE_PRIVATE).getString("uc", null);
            // If the fragment has no arguments this throws, and the catch block below shows the
            // error toast before any load is started.
            matchCode = getArguments().getString("mc");

            Window window = getActivity().getWindow();
            if (window != null){
                // Clearing FLAG_FULLSCREEN brings the status bar back while the result is shown.
                window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
            FrameLayout fl = getActivity().findViewById(R.id.fl);
            CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams)fl.getLayoutParams();
            // The bottom margin of fl is set to zero and bs is hidden so the result fills the
            // area; back restores a bottom margin of 70 and makes bs visible again, so the two
            // methods must change the same views.
            params.setMargins(0, 0, 0, 0);
            fl.setLayoutParams(params);
            getActivity().findViewById(R.id.bs).setVisibility(View.GONE);

            // The root view has to be focusable in touch mode and actually hold focus, otherwise
            // the key listener below never receives the BACK key.
            view.setFocusableInTouchMode(true);
            view.requestFocus();
            view.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                    // Only ACTION_UP is handled, so one press runs back once rather than on both
                    // down and up. Returning true consumes the event, so the activity's own back
                    // handling does not run as well.
                    if (keyEvent.getAction() == KeyEvent.ACTION_UP){
                        if (keyCode == KeyEvent.KEYCODE_BACK){
                            back();
                            return true;
                        }
                    }
                    return false;
                }
            });

            progressBar = view.findViewById(R.id.pb);
            retry = view.findViewById(R.id.re);
            // Retry simply reruns update; the loading flag makes taps during a pending load do
            // nothing.
            retry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    update();
                }
            });
            // First load of the result, using the keys read above.
            update();
        } catch (Exception e) {
            Toast toast = Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT);
            // The toast background is replaced with the app's toast drawable; the same styled
            // toast is built in every catch block of this class.
            toast.getView().setBackgroundResource(R.drawable.toast);
            toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
            toast.show();
        }
    }

    /**
     * Restores the host layout changed in onViewCreated and pops every back-stack entry down to
     * and including the one named "Match". Any exception is swallowed, for example when the
     * fragment has no activity and getActivity returns null.
     */
    private void back(){
        try {
            FrameLayout fl = getActivity().findViewById(R.id.fl);
            CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams)fl.getLayoutParams();
            params.setMargins(0, 0, 0, 70);
            fl.setLayoutParams(params);
            getActivity().findViewById(R.id.bs).setVisibility(View.VISIBLE);
            // popBackStack is asynchronous, so a replace transaction committed right after back is
            // queued behind the pop and ends up on top.
            getActivity().getSupportFragmentManager().popBackStack("Match", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } catch (Exception e){}
    }

    /**
     * Does nothing while a load is pending. Otherwise it shows the progress bar, hides retry and
     * posts the load 100 ms later to the handler's looper, which is the calling thread's; update
     * is only called from onViewCreated and a click listener, so that is the main thread. The
     * progress bar is therefore drawn before the database read runs on that same thread.
     */
    private void update(){
        if (!loading){
            loading = true;
            progressBar.setVisibility(View.VISIBLE);
            retry.setVisibility(View.GONE);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        // A new DBHelper is created for each load; getResult gets the user key and
                        // the match key read in onViewCreated.
                        DBHelper helper = new DBHelper(getContext());
                        JSONObject jsonObject = helper.getResult(userCode, matchCode);
                        // The record counts as present only if it exists and contains "mid";
                        // otherwise the else branch leaves this screen.
                        if (jsonObject != null && jsonObject.has("mid")){
                            // These getString calls throw if a key is missing, which sends control
                            // to the outer catch and shows the retry button.
                            packCode = jsonObject.getString("pc");
                            level = jsonObject.getString("le");
                            name = jsonObject.getString("na");

                            // The typeface is loaded from assets on every load and shared by every
                            // label and button set below; if the asset cannot be loaded the
                            // exception lands in the outer catch.
                            Typeface typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/Tidesans-500Dudette.TTF");
                            TextView na = view.findViewById(R.id.na);
                            na.setText(jsonObject.getString("na"));
                            na.setTypeface(typeface, Typeface.BOLD);
                            TextView tco = view.findViewById(R.id.tco);
                            tco.setText(jsonObject.getString("tco"));
                            tco.setTypeface(typeface, Typeface.BOLD);

                            // getArrayListResult returns null when any element fails to parse; the
                            // grid is then left without an adapter, but the rest of the screen is
                            // still built.
                            arrayList = getArrayListResult(jsonObject.getJSONArray("re"));
                            if (arrayList != null){
                                GridView res = view.findViewById(R.id.res);
                                MatchResultListAdapter adapter = new MatchResultListAdapter(getContext(), arrayList);
                                res.setAdapter(adapter);
                                // Single-choice mode marks the tapped cell as checked; the
                                // listener below decides whether a dialog opens.
                                res.setChoiceMode(GridView.CHOICE_MODE_SINGLE);
                                res.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                                        try {
                                            // Items whose name Util.isNull rejects open nothing.
                                            // getArrayListResult turns a missing "na" into an
                                            // empty string, and that string reaches this check.
                                            if (!Util.isNull(arrayList.get(position).getName())){
                                                // The dialog receives the item's code, name,
                                                // description and image under the same short keys
                                                // the items were parsed from.
                                                Bundle b = new Bundle();
                                                b.putString("ic", arrayList.get(position).getItemCode());
                                                b.putString("na", arrayList.get(position).getName());
                                                b.putString("de", arrayList.get(position).getDescription());
                                                b.putString("im", arrayList.get(position).getImage());
                                                MatchResultDialogFragment matchResultDialogFragment = new MatchResultDialogFragment();
                                                matchResultDialogFragment.setArguments(b);
                                                matchResultDialogFragment.show(getActivity().getSupportFragmentManager(), "MatchResultDialogFragment");
                                            }
                                        } catch (Exception e) {
                                            Toast toast = Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT);
                                            toast.getView().setBackgroundResource(R.drawable.toast);
                                            toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
                                            toast.show();
                                        }
                                    }
                                });
                            }

                            // "ty" selects one of three layouts: normal, challenge or level. Any
                            // other value leaves the buttons as the layout defines them, and a
                            // missing "ty" throws into the outer catch.
                            if (jsonObject.getInt("ty") == DBHelper.matchTypeNormal){
                                Button bu1 = view.findViewById(R.id.bu1);
                                bu1.setText(getResources().getString(R.string.ranks));
                                bu1.setTypeface(typeface, Typeface.BOLD);
                                // Closes this result through back, then replaces fl with a Pack
                                // fragment for the same pack and level, added to the back stack
                                // with no name.
                                bu1.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        try {
                                            back();
                                            Bundle b = new Bundle();
                                            b.putString("pc", packCode);
                                            b.putString("le", level);
                                            com.rensabex.celebrity.Pack pack = new com.rensabex.celebrity.Pack();
                                            pack.setArguments(b);
                                            getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.fl, pack).addToBackStack(null).commit();
                                        } catch (Exception e) {
                                            Toast toast = Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT);
                                            toast.getView().setBackgroundResource(R.drawable.toast);
                                            toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
                                            toast.show();
                                        }
                                    }
                                });

                                Button bu2 = view.findViewById(R.id.bu2);
                                bu2.setText(getResources().getString(R.string.playAgain));
                                bu2.setTypeface(typeface, Typeface.BOLD);
                                // Opens a MatchDialogFragment on top of this screen without
                                // calling back, so the result stays underneath while the dialog is
                                // shown.
                                bu2.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        try {
                                            Bundle b = new Bundle();
                                            b.putString("pc", packCode);
                                            b.putString("le", level);
                                            MatchDialogFragment matchDialogFragment = new MatchDialogFragment();
                                            matchDialogFragment.setArguments(b);
                                            matchDialogFragment.show(getActivity().getSupportFragmentManager(), "MatchDialogFragment");
                                        } catch (Exception e) {
                                            Toast toast = Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT);
                                            toast.getView().setBackgroundResource(R.drawable.toast);
                                            toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
                                            toast.show();
                                        }
                                    }
                                });

                                Button bu_ho = view.findViewById(R.id.bu_ho);
                                bu_ho.setTypeface(typeface, Typeface.BOLD);
                                // Home button: leaves the result and shows the User fragment in
                                // fl.
                                bu_ho.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {
                                        try {
                                            back();
                                            User user = new User();
                                            getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.fl, user).addToBackStack(null).commit();
                                        } catch (Exception e) {
                                            Toast toast = Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT);
                                            toast.getView().setBackgroundResource(R.drawable.toast);
                                            toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
                                            toast.show();
                                        }
                                    }
                                });

                                Button bu_ch = view.findViewById(R.id.bu_ch);
                                bu_ch.setTypeface(typeface, Typeface.BOLD);
                                // Passes the player name taken from the record; only this branch
                                // makes bu_ch visible.
                                bu_ch.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {
                                        try {
                                            back();
                                            Bundle b = new Bundle();
                                            b.putString("na", name);
                                            ChallengePackList challengePackList = new ChallengePackList();
                                            challengePackList.setArguments(b);
                                            getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.fl, challengePackList).addToBackStack(null).commit();
                                        } catch (Exception e) {
                                            Toast toast = Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT);
                                            toast.getView().setBackgroundResource(R.drawable.toast);
                                            toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
                                            toast.show();
                                        }
                                    }
                                });
                                bu_ch.setVisibility(View.VISIBLE);
                            } else if (jsonObject.getInt("ty") == DBHelper.matchTypeChallenge){
                                Button bu1 = view.findViewById(R.id.bu1);
                                bu1.setText(getResources().getString(R.string.challenge));
                                bu1.setTypeface(typeface, Typeface.BOLD);
                                // Challenge layout: bu1 reopens the Challenge fragment for this
                                // match. The match key is passed under "mid", while this fragment
                                // receives it under "mc".
                                bu1.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {
                                        try {
                                            back();
                                            Bundle b = new Bundle();
                                            b.putString("mid", matchCode);
                                            Challenge challenge = new Challenge();
                                            challenge.setArguments(b);
                                            getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.fl, challenge).addToBackStack(null).commit();
                                        } catch (Exception e) {
                                            Toast toast = Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT);
                                            toast.getView().setBackgroundResource(R.drawable.toast);
                                            toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
                                            toast.show();
                                        }
                                    }
                                });

                                Button bu2 = view.findViewById(R.id.bu2);
                                bu2.setText(getResources().getString(R.string.invite));
                                bu2.setTypeface(typeface, Typeface.BOLD);
                                // Invite opens ChallengeUserList for the same pack and level,
                                // after leaving the result through back.
                                bu2.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {
                                        try {
                                            back();
                                            Bundle b = new Bundle();
                                            b.putString("pc", packCode);
                                            b.putString("le", level);
                                            ChallengeUserList challengeUserList = new ChallengeUserList();
                                            challengeUserList.setArguments(b);
                                            getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.fl, challengeUserList).addToBackStack(null).commit();
                                        } catch (Exception e) {
                                            Toast toast = Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT);
                                            toast.getView().setBackgroundResource(R.drawable.toast);
                                            toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
                                            toast.show();
                                        }
                                    }
                                });

                                Button bu_ho = view.findViewById(R.id.bu_ho);
                                bu_ho.setTypeface(typeface, Typeface.BOLD);
                                bu_ho.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {
                                        try {
                                            back();
                                            User user = new User();
                                            getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.fl, user).addToBackStack(null).commit();
                                        } catch (Exception e) {
                                            Toast toast = Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT);
                                            toast.getView().setBackgroundResource(R.drawable.toast);
                                            toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
                                            toast.show();
                                        }
                                    }
                                });
                            } else if (jsonObject.getInt("ty") == DBHelper.matchTypeLevel){
                                // Level layout: shows a level label and a rating, both of which
                                // only this branch makes visible.
                                TextView le = view.findViewById(R.id.le);
                                // Built from the level string resource, a space and the raw "le"
                                // value; with "le" equal to "3" the text is that resource followed
                                // by " 3".
                                le.setText(getResources().getString(R.string.level) + " " + level);
                                le.setTypeface(typeface, Typeface.BOLD);
                                le.setVisibility(View.VISIBLE);

                                RatingBar rateBar = view.findViewById(R.id.sc);
                                // The stored "sc" double is cast to float for the rating bar; the
                                // same value decides below whether the next-level button works.
                                rateBar.setRating((float) jsonObject.getDouble("sc"));
                                rateBar.setVisibility(View.VISIBLE);

                                Button bu1 = view.findViewById(R.id.bu1);
                                bu1.setText(getResources().getString(R.string.playAgain));
                                bu1.setTypeface(typeface, Typeface.BOLD);
                                // Replays the same pack and level in a LevelMatchDialogFragment
                                // shown over this screen, without calling back.
                                bu1.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        try {
                                            Bundle b = new Bundle();
                                            b.putString("pc", packCode);
                                            b.putString("le", level);
                                            LevelMatchDialogFragment levelMatchDialogFragment = new LevelMatchDialogFragment();
                                            levelMatchDialogFragment.setArguments(b);
                                            levelMatchDialogFragment.show(getActivity().getSupportFragmentManager(), "LevelMatchDialogFragment");
                                        } catch (Exception e) {
                                            Toast toast = Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT);
                                            toast.getView().setBackgroundResource(R.drawable.toast);
                                            toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
                                            toast.show();
                                        }
                                    }
                                });

                                Button bu2 = view.findViewById(R.id.bu2);
                                bu2.setText(getResources().getString(R.string.nextLevel));
                                bu2.setTypeface(typeface, Typeface.BOLD);
                                // The next-level button only gets a listener when "sc" is above
                                // zero; with a score of 0 it stays unresponsive and only its
                                // background colour changes.
                                if (jsonObject.getDouble("sc") > 0){
                                    bu2.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            try {
                                                Bundle b = new Bundle();
                                                // Next level is the current level parsed as an
                                                // integer plus one, e.g. "3" gives "4". Only "le" is
                                                // passed, no pack code. A non-numeric level throws
                                                // here and shows the error toast.
                                                b.putString("le", Integer.toString(Integer.parseInt(level) + 1));
                                                LevelMatchDialogFragment levelMatchDialogFragment = new LevelMatchDialogFragment();
                                                levelMatchDialogFragment.setArguments(b);
                                                levelMatchDialogFragment.show(getActivity().getSupportFragmentManager(), "LevelMatchDialogFragment");
                                            } catch (Exception e) {
                                                Toast toast = Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT);
                                                toast.getView().setBackgroundResource(R.drawable.toast);
                                                toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
                                                toast.show();
                                            }
                                        }
                                    });
                                } else {
                                    bu2.setBackgroundColor(Color.parseColor("#aaaaaa"));
                                }

                                Button bu_ho = view.findViewById(R.id.bu_ho);
                                bu_ho.setTypeface(typeface, Typeface.BOLD);
                                // In the level layout, home goes to LevelListTab for the current
                                // level rather than to the User fragment.
                                bu_ho.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {
                                        try {
                                            back();
                                            Bundle b = new Bundle();
                                            b.putString("le", level);
                                            LevelListTab levelListTab = new LevelListTab();
                                            levelListTab.setArguments(b);
                                            getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.fl, levelListTab).addToBackStack(null).commit();
                                        } catch (Exception e) {
                                            Toast toast = Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT);
                                            toast.getView().setBackgroundResource(R.drawable.toast);
                                            toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
                                            toast.show();
                                        }
                                    }
                                });
                            }
                            // Sync is started only after the screen has been built from a found
                            // record; failed loads and missing records never reach it.
                            new Sync(getContext()).execute();
                            // Retry is hidden once the record has been shown, in case an earlier
                            // failed attempt had made it visible.
                            retry.setVisibility(View.GONE);
                        } else {
                            // No stored result for this match: leave and show the user screen
                            back();
                            User user = new User();
                            getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.fl, user).addToBackStack(null).commit();
                            // Returns before the progress bar is hidden and loading is cleared,
                            // since this screen is being replaced.
                            return;
                        }
                    } catch (Exception e) {
                        // Any failure while reading or rendering the record leaves the view partly
                        // filled and shows retry; the two lines below then clear loading so retry
                        // can start a new load.
                        retry.setVisibility(View.VISIBLE);
                    }
                    progressBar.setVisibility(View.GONE);
                    loading = false;
                }
            }, 100);
        }
    }

    /**
     * Turns each element of the JSON array into a MatchResultListItem built from "ic", "na", "de",
     * "im" and "re", with any missing key becoming an empty string. For example
     * [{"ic":"a","na":"b"}] gives a single item ("a", "b", "", "", ""). If any element is not an
     * object, or reading fails, the whole method returns null rather than a partial list.
     */
    private ArrayList<MatchResultListItem> getArrayListResult(JSONArray jArray){
        ArrayList<MatchResultListItem> arrayList = new ArrayList<>();
        try {
            // Elements are read in array order, so grid position i matches array index i, which
            // the item-click listener relies on.
            for (int i = 0; i < jArray.length(); i++) {
                JSONObject jsonObject = jArray.getJSONObject(i);
                MatchResultListItem item = new MatchResultListItem(
                        jsonObject.has("ic") ? jsonObject.getString("ic") : "",
                        jsonObject.has("na") ? jsonObject.getString("na") : "",
                        jsonObject.has("de") ? jsonObject.getString("de") : "",
                        jsonObject.has("im") ? jsonObject.getString("im") : "",
                        jsonObject.has("re") ? jsonObject.getString("re") : "");
                arrayList.add(item);
            }
            return arrayList;
        } catch (Exception e){
            return null;
        }
    }
}
