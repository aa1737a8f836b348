/*
 * Loads and shows one page of avatar choices in a grid for the sex code given in the "se"
 * argument. Loading starts when the pager marks this page visible through setMenuVisibility. It
 * goes through update, which guards with the loading flag and runs AsyncData after a short delay.
 * AsyncData fetches the list off the main thread, then on the main thread either appends it to the
 * adapter or shows a retry button or toast. Tapping an avatar puts it on the host activity's image
 * view and dismisses the enclosing dialog.
 */
package com.rensabex.celebrity;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;

import org.json.JSONArray;

public class AvatarList extends Fragment {

    /**
     * Read from the "tocoopcelebrity" preferences under "uc". It is null if nothing was stored,
     * and is sent as it is with the request.
     */
    private String userCode;
    private String sex;
    private AvatarListAdapter adapter;
    private Button retry;
    private AVLoadingIndicatorView progressBar;

    /**
     * Holds the latest task so onDestroy can cancel it.
     */
    private AsyncData asyncData = null;
    /**
     * True from update until the end of onPostExecute, so repeated triggers start only one request
     * at a time.
     */
    private boolean loading = false;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        return layoutInflater.inflate(R.layout.avatar_list, viewGroup, false);
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        try {
            userCode = getContext().getSharedPreferences("tocoopcelebrity", Context.MODE_PRIVATE).getString("uc", null);

            Bundle args = getArguments();
            // Set by AvatarDialogFragment's pager adapter to "1" or "2". It is used both in the
            // request and as each item's sex code.
            sex = args.getString("se");

            // Starts empty, and an empty adapter is what setMenuVisibility treats as not yet
            // loaded.
            adapter = new AvatarListAdapter(getContext(), new ArrayList());

            GridView gridView = view.findViewById(R.id.av_li);
            gridView.setAdapter(adapter);
            gridView.setChoiceMode(GridView.CHOICE_MODE_SINGLE);
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    try {
                        ImageView avatar = getActivity().findViewById(R.id.ph);
                        // Stores the chosen avatar's server path on the activity's image view; the
                        // full URL is built only for loading the picture.
                        avatar.setTag(adapter.getItem(position).getAvatar());
                        ImageLoader.getInstance().displayImage(Uri.parse("http://203.0.113.7" + adapter.getItem(position).getAvatar()).toString(), avatar);
                        // Found by the tag it was shown under; if it was shown under another tag
                        // this is null, and the catch shows the error toast.
                        DialogFragment dialogFragment = (DialogFragment) getActivity().getSupportFragmentManager().findFragmentByTag("AvatarDialogFragment");
                        dialogFragment.dismiss();
                    } catch (Exception e) {
                        Toast toast = Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT);
                        toast.getView().setBackgroundResource(R.drawable.toast);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                }
            });

            progressBar = view.findViewById(R.id.av_pb);

            retry = view.findViewById(R.id.av_re);
            retry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    update();
                }
            });
        } catch (Exception e) {
            Toast toast = Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT);
            toast.getView().setBackgroundResource(R.drawable.toast);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    /**
     * The pager calls this with true when the page becomes current. If the view has not been built
     * yet (adapter is null), update is deferred by 100 ms to give onViewCreated time to run. If
     * items are already shown, nothing is reloaded.
     */
    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        if (menuVisible) {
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

    /**
     * Cancels an in-flight request so its result is not applied after the fragment is gone.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (asyncData != null) {
            asyncData.cancel(true);
        }
    }

    /**
     * Shows the spinner and hides retry at once, then starts the task 100 ms later. Calls made
     * while loading is true are ignored.
     */
    private void update() {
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
     * The string result is unused; arrayList carries the data to onPostExecute. Null there means
     * failure, and an empty list means the server returned no avatars.
     */
    private class AsyncData extends AsyncTask<String, String, String> {

        private ArrayList<AvatarListItem> arrayList;

        @Override
        protected String doInBackground(String... params) {
            arrayList = getArrayList();

            return "1";
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                if (isCancelled()) {
                    return;
                }

                // On failure, the message says offline if Network.isOnline is false, and otherwise
                // asks for a retry. With an empty grid the message goes on the retry button; with
                // items already shown it is a toast and the grid is kept.
                if (arrayList == null) {
                    int messageID;
                    if (!Network.isOnline(getContext())) {
                        messageID = R.string.errorNetwork;
                    } else {
                        messageID = R.string.retry;
                    }

                    if (adapter.getCount() == 0) {
                        retry.setText(messageID);
                        retry.setVisibility(View.VISIBLE);
                    } else {
                        Toast toast = Toast.makeText(getContext(), messageID, Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                        retry.setVisibility(View.GONE);
                    }
                } else {
                    // An empty list leaves the grid empty, so the next time the page becomes
                    // visible it calls update again.
                    if (arrayList.size() == 0) {
                        retry.setVisibility(View.GONE);
                    } else {
                        // Appends rather than replaces, which is sound because update runs only
                        // while the grid is empty or from retry, and retry is shown only when the
                        // grid is empty.
                        adapter.addAll(arrayList);
                        adapter.notifyDataSetChanged();
                        retry.setVisibility(View.GONE);
                    }
                }
            } catch (Exception e) {
                int messageID;
                if (!Network.isOnline(getContext())) {
                    messageID = R.string.errorNetwork;
                } else {
                    messageID = R.string.retry;
                }

                if (adapter.getCount() == 0) {
                    retry.setText(messageID);
                    retry.setVisibility(View.VISIBLE);
                } else {
                    Toast toast = Toast.makeText(getContext(), messageID, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    retry.setVisibility(View.GONE);
                }
            }

            // Runs on every path except the early return for a cancelled task, which lets update
            // start a new request.
            progressBar.setVisibility(View.GONE);
            loading = false;
        }

        /**
         * Returns null when offline, when the response is empty or "0", or on any exception.
         * Otherwise the response is a JSON array of strings, and each string becomes one item with
         * this page's sex code. For example, ["/a.png","/b.png"] gives two items.
         */
        private ArrayList<AvatarListItem> getArrayList() {
            try {
                if (!Network.isOnline(getContext())) {
                    return null;
                }

                JSONArray parameters = new JSONArray();
                // Each parameter is appended at the current length, so the order is on, uc, se.
                parameters.put(parameters.length(), Network.addParameter("on", "3"));
                parameters.put(parameters.length(), Network.addParameter("uc", userCode));
                parameters.put(parameters.length(), Network.addParameter("se", sex));

                String response = Network.get(getContext(), "http://203.0.113.7/android08/user.jsp", parameters).trim();
                if (Util.isNull(response) || response.equals("0")) {
                    return null;
                }

                JSONArray array = new JSONArray(response);
                ArrayList<AvatarListItem> avatars = new ArrayList();
                for (int i = 0; i < array.length(); i++) {
                    avatars.add(new AvatarListItem(sex, array.getString(i)));
                }

                return avatars;
            }catch (Exception e) {
                return null;
            }
        }

    }

}
