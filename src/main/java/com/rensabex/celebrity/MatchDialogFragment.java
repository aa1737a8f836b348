/*
 * Prepares a normal match for one pack and level. It shows the entry cost and enables the start
 * button only once the pack row and enough of its item images are stored locally. onViewCreated
 * resolves the pack code, either from the arguments or from DBHelper, wires the views and calls
 * update. update is also rerun on resume, on retry and after each background task. Its delayed
 * pass reads the user, pack and level rows and, as needed, starts GetPack to fetch the pack row or
 * DownloadPack to fetch item images. The shared loading flag makes update return early while a
 * pass is pending. Starting the match hands DBHelper's result to another screen or activity.
 */
package com.rensabex.celebrity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.mikhaellopez.circularprogressbar.CircularProgressBar;
import com.wang.avi.AVLoadingIndicatorView;

import org.json.JSONArray;
import org.json.JSONObject;

public class MatchDialogFragment extends DialogFragment {


    /**
     * Kept so the delayed runnable in update can look up views after onViewCreated has returned.
     */
    private View view;
    private String userCode;
    private String packCode;
    private String level;
    private TextView cost;
    private Button start;
    private AVLoadingIndicatorView progressBar;
    private Button retry;
    /**
     * Latest pack row, set by update from DBHelper or by GetPack from the server response, and
     * read for "co", "lco", "na", "pc" and "im".
     */
    private JSONObject pack;
    /**
     * Non-null while a DownloadPack is running. onPostExecute resets it, and the cancel button
     * uses it to choose between cancelling the task and closing the dialog.
     */
    private DownloadPack downloadPack = null;
    /**
     * Guard for update. While true, update returns at once. Every path that dismisses the dialog
     * early sets or leaves it true, so later update calls touch no views.
     */
    private boolean loading = false;
    private RelativeLayout progressBarRelativeLayout;
    private RelativeLayout costRelativeLayout;
    private CircularProgressBar circularProgressBar;
    private TextView progressBarText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.match_add, container,false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.view=view;
        try{
            // May be null when no "uc" preference exists. It is passed as-is to DBHelper and the
            // server.
            userCode=getContext().getSharedPreferences("tocoopcelebrity", Context.MODE_PRIVATE).getString("uc",null);
            Bundle bundle=getArguments();
            // A missing arguments bundle throws here, and the outer catch then shows the error
            // toast and closes the dialog.
            if (bundle.containsKey("pc")){
                packCode=bundle.getString("pc");
            }else{
                packCode="";
            }
            //Level
            level=bundle.getString("le");

            if(Util.isNull(packCode)){
                DBHelper dbHelper=new DBHelper(getContext());
                // A result of "0" closes the dialog, "1" opens the pack list instead, and anything
                // else is used as the pack code. Closing sets loading, so the onResume that still
                // comes before the dialog goes does not update views that were never found.
                packCode=dbHelper.getPackCode(userCode);
                if(packCode.equals("0")){
                    loading=true;
                    dismiss();
                    return;
                }else if(packCode.equals("1")){
                    PackListTab packListTab = new PackListTab();
                    getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.fl, packListTab).addToBackStack(null).commit();
                    loading=true;
                    dismiss();
                    return;
                }
            }
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme);
            Typeface typeface=Typeface.createFromAsset(getContext().getAssets(),"fonts/Tidesans-500Dudette.TTF");
            TextView activityTitle=view.findViewById(R.id.ma_act);
            activityTitle.setTypeface(typeface);

            costRelativeLayout=view.findViewById(R.id.ma_cop);

            TextView costTitle=view.findViewById(R.id.ma_cot);
            costTitle.setTypeface(typeface);
            cost=view.findViewById(R.id.ma_co);
            // The cost text is later read back from this view and passed to addMatch, so the
            // displayed value is also the charged value.
            cost.setText(getEntranceCoin(level));
            cost.setTypeface(typeface);

            progressBarRelativeLayout=view.findViewById(R.id.ma_pbp);
            circularProgressBar=view.findViewById(R.id.ma_cpb);
            progressBarText=view.findViewById(R.id.ma_pbt);


            Button cancel=view.findViewById(R.id.ma_ca);
            cancel.setTypeface(typeface,Typeface.BOLD);
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Cancelling the task leads to its onCancelled, which closes the dialog, so
                    // the dialog is not dismissed directly here.
                    if(downloadPack!=null){
                        downloadPack.cancel(true);
                    }else{
                        dismiss();
                    }
                }
            });
            start=view.findViewById(R.id.ma_sg);
            // Stays disabled until update finds enough downloaded items or DownloadPack finishes.
            start.setEnabled(false);
            start.setTypeface(typeface,Typeface.BOLD);
            start.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    start.setEnabled(false);
                    String matchCode="";
                    try{
                        DBHelper dbHelper= new DBHelper(getContext());
                        // The result selects the next screen. "0" offers a retry, "2" opens
                        // MainActivity and closes, "3" opens CoinList with the match type and
                        // keeps the dialog, and any other value is treated as a match code for the
                        // Match fragment.
                        matchCode=dbHelper.addMatch(userCode,Integer.toString(DBHelper.matchTypeNormal),packCode,level,"",cost.getText().toString().trim());
                        switch (matchCode){
                            case "0":
                                start.setText(getResources().getString(R.string.retry));
                                break;
                            case "2":
                                Intent intent=new Intent(getContext(),MainActivity.class);
                                startActivity(intent);
                                dismiss();
                                break;
                            case "3":
                                intent=new Intent(getContext(),CoinList.class);
                                intent.putExtra("ty",Integer.toString(DBHelper.matchTypeNormal));
                                startActivity(intent);
                                break;
                            default:
                                Bundle bundle=new Bundle();
                                bundle.putString("mc",matchCode);
                                Match match = new Match();
                                match.setArguments(bundle);
                                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.fl, match).addToBackStack("Match").commit();
                                dismiss();
                        }
                    }catch (Exception e){
                        start.setText(getResources().getString(R.string.retry));
                    }
                    // Re-enabled on every path, including after dismiss, so a failed or "3" result
                    // can be tried again.
                    start.setEnabled(true);
                }
            });
            progressBar=view.findViewById(R.id.ma_pb);
            retry=view.findViewById(R.id.ma_re);
            retry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    update();
                }
            });
            // This first call sets loading until its runnable finishes, so the update from the
            // onResume that follows returns early instead of starting a second pass.
            update();
        }catch (Exception e){
            Toast toast=Toast.makeText(getContext(),R.string.error, Toast.LENGTH_SHORT);
            View toastView=toast.getView();
            toastView.setBackgroundResource(R.drawable.toast);
            toast.setGravity(Gravity.CENTER,0,0);
            toast.show();
            loading=true;
            dismiss();
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        update();

    }

    /**
     * Maps the level to the entry cost shown and charged. Null or empty gives "0", the easy level
     * "20", the hard level "40", and any other number "0". A non-numeric level throws
     * NumberFormatException, which onViewCreated's catch turns into a toast and dismissal.
     */
    private static String getEntranceCoin(String level){
        if(Util.isNull(level)){
            return "0";
        }
        switch (Integer.parseInt(level)){
            case DBHelper.matchLevelEasy:
                return "20";
            case DBHelper.matchLevelHard:
                return "40";
            default:
                return "0";
        }
    }

    /**
     * Shows the spinner and posts one check pass 100 ms later. Each branch of the pass ends by
     * resetting loading, except the dismissals for a missing user.
     */
    private void update(){
        if(loading==false){
            loading=true;
            progressBar.setVisibility(View.VISIBLE);
            retry.setVisibility(View.GONE);
        }else{
            return;
        }
        // The Handler is created on the calling thread's looper, which is the main thread here, so
        // the runnable may touch views.
        Handler handler=new Handler();
        Runnable runnable=new Runnable() {
            @Override
            public void run() {
                try{
                    Typeface typeface=Typeface.createFromAsset(getContext().getAssets(),"fonts/Tidesans-500Dudette.TTF");
                    DBHelper dbHelper=new DBHelper(getContext());
                    JSONObject user=dbHelper.getUser(userCode);
                    // With no user row, or one without "uc", the dialog closes. loading stays true
                    // because the pass returns before its last lines, so later update calls do
                    // nothing.
                    if(user!=null){
                        if(!user.has("uc")){
                            dismiss();
                            return;
                        }
                    }
                    else{
                        dismiss();
                        return;
                    }
                    TextView activityCoin=view.findViewById(R.id.ma_ac);
                    activityCoin.setText(Util.format(user.getLong("co")));
                    activityCoin.setTypeface(typeface,Typeface.BOLD);


                    // A pack row that is absent or lacks "pc" is fetched with GetPack when online.
                    // loading is reset before starting it so that GetPack's own call to update is
                    // not blocked.
                    pack=dbHelper.getPack(packCode);
                    if(pack!=null){
                        if(!pack.has("pc")){
                            if(Network.isOnline(getContext())){
                                retry.setVisibility(View.GONE);
                                progressBar.setVisibility(View.VISIBLE);
                                loading=false;
                                GetPack getPack=new GetPack();
                                getPack.execute();
                                return;
                            }else{
                                retry.setText(R.string.errorNetwork);
                                retry.setVisibility(View.VISIBLE);
                                progressBar.setVisibility(View.GONE);
                                loading=false;
                                return;
                            }
                        }
                    }else{
                        if(Network.isOnline(getContext())){
                            retry.setVisibility(View.GONE);
                            progressBar.setVisibility(View.VISIBLE);
                            loading=false;
                            GetPack getPack=new GetPack();
                            getPack.execute();
                            return;
                        }else{
                            retry.setText(R.string.errorNetwork);
                            retry.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.GONE);
                            loading=false;
                            return;
                        }
                    }
                    // Level rules for normal matches at this level, chosen by the user's own "le"
                    // value.
                    JSONObject levelInfo=dbHelper.getLevelInfo(Integer.toString(DBHelper.matchTypeNormal),level,user.getString("le"));
                    if(levelInfo!=null){
                        // If the level needs more items than the pack has, the match cannot start.
                        // For example, a level "co" of 30 against a pack "co" of 20 shows retry.
                        if(levelInfo.getInt("co")>pack.getInt("co")){
                            retry.setText(R.string.retry);
                            retry.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.GONE);
                            loading=false;
                            return;
                        }
                        // Items are downloaded only while "lco" is below both the level's "cora"
                        // ("0": the whole pack) and the pack's "co"; otherwise the cost is shown
                        // and start is enabled.
                        if((pack.getInt("lco")<levelInfo.getInt("cora")||levelInfo.getInt("cora")==0)&&(pack.getInt("lco")<pack.getInt("co"))){
                            // Without a network connection, the missing items cannot be fetched,
                            // so a network error with retry is shown instead.
                            if(Network.isOnline(getContext())){
                                // The download runs alongside; its onPostExecute calls update again,
                                // which re-checks "lco". One still running when the dialog resumes
                                // is left to finish.
                                if(downloadPack==null){
                                    // The "cora" string is sent as the server's count parameter,
                                    // so the server decides how many items to return.
                                    downloadPack=new DownloadPack(packCode,levelInfo.getString("cora"));
                                    downloadPack.execute();
                                }
                            }else{
                                retry.setText(R.string.errorNetwork);
                                retry.setVisibility(View.VISIBLE);
                                progressBar.setVisibility(View.GONE);
                                loading=false;
                                return;
                            }
                        }else{
                            // Reached, for example, when "lco" is 25 with "cora" 25, or when "lco"
                            // has reached the pack's "co".
                            costRelativeLayout.setVisibility(View.VISIBLE);
                            start.setEnabled(true);
                        }
                    }else{
                        retry.setText(R.string.retry);
                        retry.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                        loading=false;
                        return;
                    }
                    // The name and image are filled even while a download runs, so the pack is
                    // visible behind the progress overlay.
                    TextView packName=view.findViewById(R.id.ma_na);
                    packName.setText(pack.getString("na"));
                    packName.setTypeface(typeface);

                    ImageView packImage=view.findViewById(R.id.ma_im);
                    Util.viewImage250(getContext(),"pc",pack.getString("pc"),pack.getString("im"),packImage);

                    view.findViewById(R.id.ma_rl).setVisibility(View.VISIBLE);
                    retry.setVisibility(View.GONE);
                }
                catch (Exception e){
                    // Any failure in the pass, including a missing JSON key, falls back to retry.
                    // The spinner is hidden and loading is reset just below.
                    retry.setText(R.string.retry);
                    retry.setVisibility(View.VISIBLE);
                }
                progressBar.setVisibility(View.GONE);
                loading=false;
            }
        };
        handler.postDelayed(runnable,100);
    }

    /**
     * Fetches the pack's item list (operation "3") and saves each item's image, with up to three
     * attempts per image. It reports percent progress and writes all items to the database only
     * when every image was saved. Any failure cancels the task, which closes the dialog through
     * onCancelled instead of calling onPostExecute.
     */
    private class DownloadPack extends AsyncTask<String, Integer, String> {
        private String packCode;
        private String countRange;
        /**
         * Starts at -1, so after the first saved image it is 0. With 4 items, progress goes 0, 25,
         * 50, 75, and count ends at 3, which equals totalCount - 1 and triggers the database
         * write.
         */
        private int count=-1;
        private int totalCount;
        public DownloadPack(String packCode, String countRange) {
            this.packCode=packCode;
            this.countRange=countRange;
        }
        @Override
        protected void onPreExecute() {
            // Starts the ring at 1 and shows the wait text until the first progress report.
            circularProgressBar.setProgress(1);
            progressBarText.setText(getResources().getString(R.string.loadingWait));
            progressBarRelativeLayout.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... args) {
            try{
                if(Network.isOnline(getContext())){
                    JSONArray parameters = new JSONArray();
                    parameters.put(parameters.length(),Network.addParameter("on", "3"));
                    parameters.put(parameters.length(),Network.addParameter("uc", userCode));
                    parameters.put(parameters.length(),Network.addParameter("pc", packCode));
                    parameters.put(parameters.length(),Network.addParameter("co", countRange));
                    String getResponse=Network.get(getContext(), "http://203.0.113.10/android08/pack.jsp",parameters).trim();
                    // An empty response or "0" cancels, which closes the dialog.
                    if(Util.isNull(getResponse)){
                        cancel(true);
                    }else if(getResponse.equals("0")){
                        cancel(true);
                    }else{
                        JSONArray items=new JSONArray(getResponse);
                        totalCount=items.length();
                        String status="";
                        JSONObject item;
                        for(int i=0;i<totalCount;i++){
                            item=items.getJSONObject(i);
                            int errorCount=0;
                            // Try saving each image up to three times before giving up
                            do{
                                status=Util.saveImage(getContext(),"ic",item.getString("ic"),item.getString("im"),"0");
                                if(!status.equals("1")){
                                    errorCount++;
                                    // The third failed save cancels the task. The isCancelled
                                    // check below then stops the item loop.
                                    if(errorCount==3){
                                        cancel(true);
                                    }
                                }else{
                                    break;
                                }
                            }while(errorCount<3);
                            if(this.isCancelled()){
                                break;
                            }else{
                                count++;
                                publishProgress(count*100/totalCount);
                            }
                        }
                        // Holds only if no item was skipped. An empty item array also passes,
                        // since count stays at -1, and addPackItems then receives no items.
                        if(count==(totalCount-1)){
                            DBHelper dbHelper=new DBHelper(getContext());
                            status=dbHelper.addPackItems(packCode,items);
                            if(!status.equals("1")){
                                cancel(true);
                            }
                        }
                    }
                }else{
                    cancel(true);
                }
            }catch (Exception e) {
                // A parse or network exception cancels the task, so onPostExecute does not run and
                // the returned value is not seen.
                cancel(true);
                return "0";
            }
            return "1";
        }
        @Override
        protected void onProgressUpdate(Integer... progress) {
            circularProgressBar.setProgress(progress[0]);
            progressBarText.setText(getResources().getString(R.string.loading));
        }
        @Override
        protected void onCancelled() {
            // Reached from the cancel button or from any failed download. downloadPack is left
            // set, which does not matter once the dialog is gone.
            dismiss();
        }
        @Override
        protected void onPostExecute(String string) {
            // Clears the task so the cancel button dismisses again. It then reruns update, which
            // re-reads "lco" and starts another DownloadPack if the pack is still below the needed
            // count.
            downloadPack=null;
            progressBarRelativeLayout.setVisibility(View.GONE);
            costRelativeLayout.setVisibility(View.VISIBLE);
            start.setEnabled(true);
            update();
        }
    }

    /**
     * Fetches the pack row from the server (operation "2"), stores it through DBHelper.addPacks
     * and reruns update, which then reads it back from the database. Empty, "0" or unparsable
     * responses and failed stores show retry.
     */
    private class GetPack extends AsyncTask<String, String, String> {
        /**
         * The response is kept here because doInBackground's return value only signals success,
         * and onPostExecute checks this field instead.
         */
        private String content="";
        @Override
        protected String doInBackground(String... args) {
            try{
                JSONArray parameters = new JSONArray();
                parameters.put(parameters.length(),Network.addParameter("on", "2"));
                parameters.put(parameters.length(),Network.addParameter("uc", userCode));
                parameters.put(parameters.length(),Network.addParameter("pc", packCode));
                content=Network.get(getContext(), "http://203.0.113.10/android08/pack.jsp",parameters).trim();
            }catch (Exception e) {
                return "0";
            }
            return "1";
        }
        @Override
        protected void onPostExecute(String string) {
            try{
                if(Util.isNull(content)){
                    retry.setText(R.string.retry);
                    retry.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                    loading=false;
                    return;
                }else if(content.equals("0")){
                    retry.setText(R.string.retry);
                    retry.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                    loading=false;
                    return;
                }
                else{
                    pack=new JSONObject(content);
                    DBHelper dbHelper=new DBHelper(getContext());
                    if(dbHelper.addPacks(new JSONArray().put(0, pack)).equals("1")){
                        // loading was already reset before this task started, so this update call
                        // runs a full pass.
                        update();
                    }else{
                        retry.setText(R.string.retry);
                        retry.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                        loading=false;
                        return;
                    }
                }
            }catch (Exception e){
                retry.setText(R.string.retry);
                retry.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                loading=false;
            }
        }
    }
}
