/*
 * Shows one item's name, description and image in a dialog and lets the user report that item
 * after a yes/no confirmation. onViewCreated reads the user code from shared preferences and the
 * item code and texts from the fragment arguments, then wires a report button and a close button.
 * Confirming starts the inner AsyncData task, which sends operation "12" with both codes to the
 * server and shows a toast chosen from the trimmed reply before dismissing the confirmation
 * dialog. The task is kept in a field so onDestroy can cancel it if the fragment goes away while
 * the request runs.
 */
package com.rensabex.celebrity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import org.json.JSONArray;

public class MatchResultDialogFragment extends DialogFragment {

    /**
     * Stays null until the first confirmed report, which is why onDestroy checks it; each new
     * confirmation replaces it, so only the latest task can be cancelled.
     */
    private AsyncData asyncData=null;
    /**
     * Set in onViewCreated and read later on AsyncData's background thread; it is null when the
     * "uc" preference was never stored.
     */
    private String userCode;
    private String itemCode;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.match_result_pack_item, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Any failure during setup, such as null arguments or a missing view, falls to the final
        // catch, which shows an error toast and dismisses the whole fragment.
        try {
            SharedPreferences sharedPreferences = getContext().getSharedPreferences("tocoopcelebrity", Context.MODE_PRIVATE);
            userCode = sharedPreferences.getString("uc", null);
            Bundle bundle=getArguments();
            itemCode=bundle.getString("ic");
            // Removes the dialog's title bar so only the inflated layout is shown.
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            Typeface typeface=Typeface.createFromAsset(getContext().getAssets(),"fonts/Tidesans-500Dudette.TTF");
            TextView name=view.findViewById(R.id.na);
            name.setText(bundle.getString("na"));
            name.setTypeface(typeface, Typeface.BOLD);
            TextView description=view.findViewById(R.id.de);
            description.setText(bundle.getString("de"));
            description.setTypeface(typeface, Typeface.BOLD);
            ImageView image = view.findViewById(R.id.im);
            // Hands the "ic" kind, the item code and the image name from the arguments to
            // Util.viewImage250 together with the target view.
            Util.viewImage250(getContext(), "ic", bundle.getString("ic"), bundle.getString("im"), image);
            view.findViewById(R.id.rep).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try{
                        // The confirmation's DialogInterface is passed into the task so the task,
                        // not this click handler, dismisses it once the reply arrives.
                        new AlertDialog.Builder(getContext())
                                .setMessage(getResources().getString(R.string.reportItemMessage))
                                .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        try {
                                            // When offline, no task is created, so asyncData keeps
                                            // any earlier task and only a toast appears.
                                            if (Network.isOnline(getContext())) {
                                                asyncData = new AsyncData(dialogInterface);
                                                asyncData.execute();
                                            }
                                            else {
                                                Toast toast = Toast.makeText(getContext(), R.string.errorNetwork, Toast.LENGTH_SHORT);
                                                toast.getView().setBackgroundResource(R.drawable.toast);
                                                toast.setGravity(Gravity.CENTER,0, 0);
                                                toast.show();
                                            }
                                        } catch (Exception e) {
                                            Toast toast = Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT);
                                            toast.getView().setBackgroundResource(R.drawable.toast);
                                            toast.setGravity(Gravity.CENTER,0, 0);
                                            toast.show();
                                            // Only this failure path dismisses the confirmation
                                            // here; on success the task dismisses it in
                                            // onPostExecute.
                                            dialogInterface.dismiss();
                                        }
                                    }
                                })
                                .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.cancel();
                                    }
                                })
                                .show();
                    }
                    catch(Exception e){
                        Toast toast= Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT);
                        toast.getView().setBackgroundResource(R.drawable.toast);
                        toast.setGravity(Gravity.CENTER,0, 0);
                        toast.show();
                    }
                }
            });
            view.findViewById(R.id.cl).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                }
            });
        } catch (Exception e) {
            Toast toast = Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT);
            toast.getView().setBackgroundResource(R.drawable.toast);
            toast.setGravity(Gravity.CENTER,0, 0);
            toast.show();
            dismiss();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // cancel(true) may interrupt the running request, and a cancelled AsyncTask skips
        // onPostExecute, so no toast or Context lookup happens after the fragment is gone.
        if(asyncData!=null) {
            asyncData.cancel(true);
        }
    }

    private class AsyncData extends AsyncTask<String, String, String> {

        private DialogInterface dialogInterface;
        /**
         * Starts empty and stays empty if the request throws, which leads onPostExecute to the
         * error toast.
         */
        private String content="";

        public AsyncData(DialogInterface dialogInterface){ this.dialogInterface=dialogInterface; }
        protected String doInBackground(String... params) {
            try {
                JSONArray jsonArray = new JSONArray();
                // Each parameter goes in at the current length, so the array holds on, uc and ic
                // at indexes 0, 1 and 2 in that order.
                jsonArray.put(jsonArray.length(), Network.addParameter("on", "12"));
                jsonArray.put(jsonArray.length(), Network.addParameter("uc", userCode));
                jsonArray.put(jsonArray.length(), Network.addParameter("ic", itemCode));
                content = Network.get(getContext(), "http://203.0.113.10/android08/pack.jsp", jsonArray);
                content = content.trim();
                // The returned "1" or "0" is not read by onPostExecute, which decides only from
                // content.
                return "1";
            } catch (Exception e) {
                return "0";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // Only a reply that is exactly "1" after trimming counts as success; for example "
                // 1\n" becomes "1" and succeeds, while "0" or an empty content shows the error
                // toast.
                switch (content){
                    case "1":
                        Toast toast = Toast.makeText(getContext(),R.string.successReportItem, Toast.LENGTH_LONG);
                        toast.getView().setBackgroundResource(R.drawable.toast);
                        toast.setGravity(Gravity.CENTER,0, 0);
                        toast.show();
                        break;
                    default:
                        toast = Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT);
                        toast.getView().setBackgroundResource(R.drawable.toast);
                        toast.setGravity(Gravity.CENTER,0, 0);
                        toast.show();
                        break;
                }
            }catch (Exception e){
                Toast toast = Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT);
                toast.getView().setBackgroundResource(R.drawable.toast);
                toast.setGravity(Gravity.CENTER,0, 0);
                toast.show();
            }
            // Runs on every outcome, including the caught exception, so the confirmation always
            // closes after a reply.
            dialogInterface.dismiss();
        }
    }
}
