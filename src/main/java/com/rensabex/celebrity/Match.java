/*
 * Runs one match as a fragment, one item at a time. On view creation it reads the user code from
 * shared preferences and the match code from the arguments, strips the host activity's chrome,
 * then calls update(). update() asks DBHelper.getMatch for the current state and either hands over
 * to MatchResult or shows the next item with its image, name grid and countdowns. Answering, or
 * letting the item timer run out, slides the panel away, and the animation's end calls update()
 * again, so the cycle repeats. The loading flag, the two timer fields and the count strings are
 * shared by these callbacks, and the exit button and back key both lead to the exit-confirm
 * dialog.
 */
package com.rensabex.celebrity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;

import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Match extends Fragment {

    /**
     * Kept so update() and its callbacks can find the image and grid views long after
     * onViewCreated returns.
     */
    private View view;
    private AVLoadingIndicatorView progressBar;
    private RelativeLayout relativeLayout;
    /**
     * userCode and matchCode are passed unchanged to every DBHelper call: getMatch, setAction and
     * exitMatch.
     */
    private String userCode;
    private String matchCode;
    /**
     * Value of "co" from the latest getMatch, sent back with setAction so the answer is tied to
     * the item being shown.
     */
    private String count;
    private String countTotalCount;
    /**
     * Displayed after the slide-in; a correct answer shows this value plus one but never writes it
     * back, so the next getMatch supplies the new figure.
     */
    private String trueCount;
    private ProgressBar itemTime;
    private ProgressBar totalTime;
    private TextView totalTimeText;
    private TextView countTotalCountText;
    private TextView trueCountText;
    private GridView gridView;
    private ArrayList<MatchNameListItem> arrayList;
    /**
     * A null timer means not running; the stop methods reset these to null, which is how update()
     * knows to build a new total timer.
     */
    private CountDownTimer itemTimeCountDownTimer = null;
    private CountDownTimer totalTimeCountDownTimer = null;
    /**
     * Re-entry guard: update() does nothing while this is true, so each path that wants a reload
     * first sets it back to false.
     */
    private boolean loading = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.match, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this.view = view;
        try {
            // The "uc" entry may be absent, giving null, which is then passed on as it is.
            userCode = getContext().getSharedPreferences("tocoopcelebrity", Context.MODE_PRIVATE).getString("uc", null);
            // getArguments() is null when the fragment was created without a bundle; the resulting
            // exception lands in the catch below and only a toast is shown.
            matchCode = getArguments().getString("mc");

            // Full screen, zeroed margins on fl and a hidden bs are applied to the host activity;
            // nothing in this class restores them.
            Window window = getActivity().getWindow();
            if(window != null) {
                window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
            FrameLayout frameLayout = getActivity().findViewById(R.id.fl);
            // The cast requires fl to sit inside a CoordinatorLayout; any other parent throws
            // ClassCastException, which the catch turns into a toast.
            CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) frameLayout.getLayoutParams();
            layoutParams.setMargins(0, 0, 0, 0);
            frameLayout.setLayoutParams(layoutParams);
            getActivity().findViewById(R.id.bs).setVisibility(View.GONE);

            Typeface typefaceBold = Typeface.createFromAsset(getContext().getAssets(), "fonts/Tidesans-500Dudette.TTF");

            ImageView exit = view.findViewById(R.id.ex);
            exit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    exit();
                }
            });

            // The root view must be focusable in touch mode and hold focus, or its key listener
            // never receives the back key.
            view.setFocusableInTouchMode(true);
            view.requestFocus();
            view.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Reacting only to ACTION_UP opens one dialog per press, and returning true
                    // consumes the key so the activity does not pop its back stack.
                    if( event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK ) {
                        exit();
                        return true;
                    }
                    return false;
                }
            });

            relativeLayout = view.findViewById(R.id.pi);
            itemTime = view.findViewById(R.id.it);
            totalTime = view.findViewById(R.id.tt);
            totalTimeText = view.findViewById(R.id.ttt);
            totalTimeText.setTypeface(typefaceBold, Typeface.BOLD);
            countTotalCountText = view.findViewById(R.id.co);
            countTotalCountText.setTypeface(typefaceBold, Typeface.BOLD);
            trueCountText = view.findViewById(R.id.tco);
            trueCountText.setTypeface(typefaceBold, Typeface.BOLD);
            progressBar = view.findViewById(R.id.pb);

            // Called last because update() uses every view field found above; an earlier call
            // would hit null fields.
            update();
        } catch (Exception e) {
            Toast toast = Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT);
            toast.getView().setBackgroundResource(R.drawable.toast);
            toast.setGravity(Gravity.CENTER_VERTICAL|Gravity.CENTER_HORIZONTAL, 0, 0);
            toast.show();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancelling both timers stops their callbacks from touching views after destruction; the
        // total timer's onFinish would otherwise call update().
        stopItemTime();
        stopTotalTime();
    }

    /**
     * Asks for confirmation, then calls exitMatch: "1" opens MatchResult for the same match code,
     * "2" starts MainActivity, any other reply shows an error toast.
     */
    private void exit() {
        try {
            new AlertDialog.Builder(getContext())
                    .setMessage(getResources().getString(R.string.exitMessage))
                    .setPositiveButton(getResources().getString(R.string.yes),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    try {
                                        String result = new DBHelper(getContext()).exitMatch(userCode, matchCode);
                                        switch (result) {
                                            case "1": {
                                                Bundle bundle = new Bundle();
                                                bundle.putString("mc",
                                                        matchCode);
                                                MatchResult fragment = new MatchResult();
                                                fragment.setArguments(bundle);
                                                // Replacing this fragment destroys its view, and
                                                // onDestroyView then cancels both timers.
                                                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.fl, fragment).addToBackStack("Match").commit();
                                                break;
                                            }
                                            case "2": {
                                                Intent intent = new Intent(getContext(), MainActivity.class);
                                                startActivity(intent);
                                                break;
                                            }
                                            default: {
                                                Toast toast = Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT);
                                                toast.getView().setBackgroundResource(R.drawable.toast);
                                                toast.setGravity(Gravity.CENTER_VERTICAL|Gravity.CENTER_HORIZONTAL, 0, 0);
                                                toast.show();
                                                break;
                                            }
                                        }
                                    } catch (Exception e) {
                                        Toast toast = Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT);
                                        toast.getView().setBackgroundResource(R.drawable.toast);
                                        toast.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL, 0, 0);
                                        toast.show();
                                    }
                                    // Runs after the try/catch, so the dialog closes even when
                                    // exitMatch or the navigation throws.
                                    dialog.dismiss();
                                }
                            })
                    .setNegativeButton(getResources().getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            })
                    .show();
        } catch (Exception e) {
            Toast toast = Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT);
            toast.getView().setBackgroundResource(R.drawable.toast);
            toast.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL, 0, 0);
            toast.show();
        }
    }

    /**
     * Loads the match state and either leaves for MatchResult or shows one item; it ends normally
     * only once an item is fully set up.
     */
    private void update() {
        if(!loading) {
            loading = true;
            progressBar.setVisibility(View.VISIBLE);
            try {
                // A null result, or one without "mid", goes to the error branch further down.
                JSONObject matchResult = new DBHelper(getContext()).getMatch(userCode, matchCode);
                if(matchResult != null && matchResult.has("mid")) {
                    // Both end statuses go to MatchResult; the early return leaves loading true,
                    // so this instance starts no further update.
                    if (matchResult.getInt("st") == DBHelper.matchUserStatusEnd || matchResult.getInt("st") == DBHelper.matchUserStatusEndWithMiss) {
                        Bundle bundle = new Bundle();
                        bundle.putString("mc",
                                matchCode);
                        MatchResult fragment = new MatchResult();
                        fragment.setArguments(bundle);
                        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.fl, fragment).addToBackStack("Match").commit();
                        return;
                    } else {
                        count = matchResult.getString("co");
                        countTotalCount = matchResult.getString("cotco");
                        trueCount = matchResult.getString("tco");
                        JSONObject item = null;
                        // "pi" is tested as a string with Util.isNull before being read as an
                        // object; otherwise item stays null and the item branch is skipped.
                        if (!Util.isNull(matchResult.getString("pi"))) {
                            item = matchResult.getJSONObject("pi");
                        }
                        // Remaining match time in milliseconds; for example "tte" 1,000,090,000
                        // and "nt" 1,000,000,000 give 90000, so the bar's max and the label are
                        // both 90.
                        long totalTimeEnd = matchResult.getLong("tte") - matchResult.getLong("nt");
                        if (totalTimeEnd > 0) {
                            // The total timer is created once and survives later updates; only
                            // stopTotalTime clears the field so a new one can start.
                            if (totalTimeCountDownTimer == null) {
                                totalTime.setProgress(0);
                                totalTime.setMax((int)totalTimeEnd / 1000);
                                String time = Integer.toString((int)totalTimeEnd / 1000);
                                totalTimeText.setText(time);
                                totalTimeCountDownTimer = new CountDownTimer(totalTimeEnd, 1000) {
                                    public void onTick(long millisUntilFinished) {
                                        // The bar counts down; with millisUntilFinished at 45500
                                        // both the bar and the label show 45.
                                        totalTime.setProgress((int) millisUntilFinished / 1000);
                                        String time = Integer.toString((int) millisUntilFinished / 1000);
                                        totalTimeText.setText(time);
                                    }

                                    // When match time runs out both timers are cancelled and the
                                    // guard cleared, so a fresh getMatch decides what comes next.
                                    public void onFinish() {
                                        stopItemTime();
                                        stopTotalTime();
                                        loading = false;
                                        Match.this.update();
                                    }
                                };
                                totalTimeCountDownTimer.start();
                            }
                            // The item window is "ite" minus "its" rather than measured from "nt";
                            // "ite" 20000 and "its" 5000 give 15000 ms and a max of 15.
                            long itemTimeEnd = matchResult.getLong("ite") - matchResult.getLong("its");
                            if (item != null && itemTimeEnd > 0) {
                                itemTime.setProgress(0);
                                itemTime.setMax((int)itemTimeEnd / 1000);
                                // Each path that calls update() again has already stopped the
                                // previous item timer, so overwriting the field leaves no older
                                // timer running.
                                itemTimeCountDownTimer = new CountDownTimer(itemTimeEnd, 1000) {
                                    public void onTick(long millisUntilFinished) {
                                        itemTime.setProgress((int) millisUntilFinished / 1000);
                                    }

                                    // On timeout no answer is sent: the panel slides down and
                                    // animate() reloads the state at the end of the animation.
                                    public void onFinish() {
                                        stopItemTime();
                                        animate(R.anim.slide_out_bottom);
                                    }
                                };
                                itemTimeCountDownTimer.start();
                                ImageView im = view.findViewById(R.id.im);
                                Util.viewImage(getContext(), "ic", item.getString("ic"), item.getString("im"), im);
                                // A null list means a name could not be read, and the branch below
                                // reloads instead of showing the grid.
                                arrayList = getArrayListName(item.getJSONArray("nas"));
                                if (arrayList != null) {
                                    gridView = view.findViewById(R.id.nas);
                                    gridView.setAdapter(new MatchNameListAdapter(getContext(), arrayList));
                                    gridView.setChoiceMode(GridView.CHOICE_MODE_SINGLE);
                                    gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                        @Override
                                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                            try {
                                                // Stopping the item timer and detaching the listener
                                                // first keeps a second tap or a timeout from acting
                                                // while this answer is handled.
                                                stopItemTime();
                                                gridView.setOnItemClickListener(null);
                                                // "0" reloads at once without animation, "2" opens
                                                // MainActivity, and any other reply is taken as the
                                                // correct name.
                                                String result = new DBHelper(getContext()).setAction(userCode, matchCode, count, arrayList.get(position).getName());
                                                switch (result) {
                                                    case "0": {
                                                        loading = false;
                                                        Match.this.update();
                                                        break;
                                                    }
                                                    case "2": {
                                                        Intent intent = new Intent(getContext(), MainActivity.class);
                                                        startActivity(intent);
                                                        break;
                                                    }
                                                    default: {
                                                        // The result holds the correct name; mark it and the chosen one.
                                                        for (int i = 0; i < gridView.getChildCount(); i++) {
                                                            TextView nameText = gridView.getChildAt(i).findViewById(R.id.na);
                                                            // Only the grid's current child views are scanned,
                                                            // compared without case; when the choice is right
                                                            // the first branch wins and only round_5 is applied.
                                                            if (nameText.getText().toString().equalsIgnoreCase(result)) {
                                                                nameText.setBackground(getResources().getDrawable(R.drawable.round_5));
                                                            } else if (nameText.getText().toString().equalsIgnoreCase(arrayList.get(position).getName())) {
                                                                nameText.setBackground(getResources().getDrawable(R.drawable.round_6));
                                                            }
                                                        }
                                                        if (result.equalsIgnoreCase(arrayList.get(position).getName())) {
                                                            // Display only: a trueCount of "3" shows "4" while
                                                            // the field stays "3".
                                                            String newTrueCount = Integer.toString(Integer.parseInt(trueCount) + 1);
                                                            trueCountText.setText(newTrueCount);
                                                        }
                                                        // A correct pick slides the panel left and a wrong
                                                        // one slides it down; either way animate() reloads
                                                        // when the animation ends.
                                                        animate(result.equalsIgnoreCase(arrayList.get(position).getName()) ? R.anim.slide_out_left : R.anim.slide_out_bottom);
                                                        break;
                                                    }
                                                }
                                            } catch (Exception e) {
                                                // Any failure while answering reloads the state, and
                                                // the reload attaches a fresh click listener to the
                                                // grid.
                                                loading = false;
                                                Match.this.update();
                                            }
                                        }
                                    });
                                    gridView.setVerticalScrollBarEnabled(false);
                                    gridView.setOnTouchListener(new View.OnTouchListener() {
                                        public boolean onTouch(View v, MotionEvent event) {
                                            // Consuming ACTION_MOVE keeps the grid from scrolling
                                            // while taps still reach the item click listener.
                                            return (event.getAction() == MotionEvent.ACTION_MOVE);
                                        }
                                    });
                                    // The panel slides in from the right over 600 ms, and the
                                    // counters change only when it has fully arrived.
                                    relativeLayout.setVisibility(View.VISIBLE);
                                    Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_right);
                                    animation.setDuration(600);
                                    animation.setAnimationListener(new Animation.AnimationListener() {
                                        @Override
                                        public void onAnimationStart(Animation animation) {
                                        }

                                        @Override
                                        public void onAnimationEnd(Animation animation) {
                                            countTotalCountText.setText(countTotalCount);
                                            trueCountText.setText(trueCount);
                                        }

                                        @Override
                                        public void onAnimationRepeat(Animation animation) {
                                        }
                                    });
                                    relativeLayout.startAnimation(animation);
                                } else {
                                    // The name list could not be read, so the item is abandoned
                                    // and the state fetched again.
                                    stopItemTime();
                                    loading = false;
                                    update();
                                    return;
                                }
                            } else {
                                // Reached when there is no item or its window is not positive; the
                                // total timer keeps running while the state is fetched again.
                                stopItemTime();
                                loading = false;
                                update();
                                return;
                            }
                        } else {
                            // Match time is already over, so both timers stop before the reload
                            // lets the server state decide the next screen.
                            stopItemTime();
                            stopTotalTime();
                            loading = false;
                            Match.this.update();
                            return;
                        }
                    }
                } else {
                    // A state that cannot be loaded shows an error; reloading it at once would
                    // recurse without end. The exit button still leaves the match.
                    Toast toast = Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT);
                    toast.getView().setBackgroundResource(R.drawable.toast);
                    toast.setGravity(Gravity.CENTER_VERTICAL|Gravity.CENTER_HORIZONTAL, 0, 0);
                    toast.show();
                    loading = false;
                    return;
                }
            } catch (Exception e) {
                // Any exception in loading cancels both timers and clears the guard, so a later
                // timer, animation or tap cannot resume this item.
                stopItemTime();
                stopTotalTime();
                Toast toast = Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT);
                toast.getView().setBackgroundResource(R.drawable.toast);
                toast.setGravity(Gravity.CENTER_VERTICAL|Gravity.CENTER_HORIZONTAL, 0, 0);
                toast.show();
                loading = false;
                return;
            }
            // Reached only after an item is fully shown; clearing the guard here is what lets the
            // next answer or timeout trigger update().
            progressBar.setVisibility(View.GONE);
            loading = false;
        }
    }

    /**
     * Cancels and clears the item timer; it does nothing when the field is already null, and any
     * exception from cancel is ignored.
     */
    private void stopItemTime() {
        try {
            if (itemTimeCountDownTimer != null) {
                itemTimeCountDownTimer.cancel();
                itemTimeCountDownTimer = null;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Same as stopItemTime for the total timer; clearing the field lets the next update() start a
     * fresh countdown.
     */
    private void stopTotalTime() {
        try {
            if (totalTimeCountDownTimer != null) {
                totalTimeCountDownTimer.cancel();
                totalTimeCountDownTimer = null;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Slides the item panel out with the given animation over 600 ms, hides it at the end, then
     * calls update() for the next state.
     */
    private void animate(int anim) {
        Animation animation = AnimationUtils.loadAnimation(getContext(), anim);
        animation.setDuration(600);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                relativeLayout.setVisibility(View.GONE);
                Match.this.update();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        relativeLayout.startAnimation(animation);
    }

    /**
     * Builds one item per string in the array; any read error returns null rather than a partial
     * list, while an empty array yields an empty list and an empty grid.
     */
    private ArrayList<MatchNameListItem> getArrayListName(JSONArray data) {
        ArrayList<MatchNameListItem> items = new ArrayList<>();
        try {
            for (int i = 0; i < data.length(); i++) {
                items.add(new MatchNameListItem(data.getString(i)));
            }
            return items;
        } catch (Exception e) {
            return null;
        }
    }

}
