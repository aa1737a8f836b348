/*
 * Shows a paged grid of users that match a name passed in the fragment arguments, loading each
 * page from a server on a background task. Loading starts when the fragment becomes visible, when
 * the grid is scrolled to its bottom, or when the retry button is tapped. All three go through
 * update, which sets the loading flag, shows the progress indicator and, after 100 ms, starts an
 * AsyncData task. The task fetches one page and moves the shared created cursor to the last row's
 * cr value. onPostExecute then merges the page into the adapter or shows a message, and clears the
 * flag so the next page may be requested.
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
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FindFriendList extends Fragment {

  /**
   * Code of the signed-in user, read from shared preferences and sent as uc with every request; it
   * is null if nothing was stored.
   */
  private String userCode;
  private String name = "";
  /**
   * Paging cursor. It is reset to "0" before a first-page load and set to the cr of the last row
   * of each page received, so the next request continues after that row.
   */
  private String created;
  private UserListAdapter adapter;
  private AVLoadingIndicatorView progressBar;
  private Button retry;
  /**
   * Most recent task, kept only so onDestroy can cancel it.
   */
  private AsyncData asyncData = null;
  /**
   * True from update until the started task's onPostExecute ends, so scroll events and taps during
   * a load start no second request.
   */
  private boolean loading = false;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle) {
    return inflater.inflate(R.layout.find_friend_list, viewGroup, false);
  }

  @Override
  public void onViewCreated(View view, Bundle bundle) {
    super.onViewCreated(view, bundle);
    try {
      SharedPreferences sharedPreferences = getContext().getSharedPreferences("tocoopcelebrity", Context.MODE_PRIVATE);
      userCode = sharedPreferences.getString("uc", null);
      // The search name comes from the "na" argument; missing arguments throw and end in the error
      // toast below.
      name = getArguments().getString("na");
      ArrayList<UserListItem> arrayList = new ArrayList<>();
      adapter = new UserListAdapter(getContext(), getActivity().getSupportFragmentManager(), arrayList);
      InteractiveGridView interactiveGridView = view.findViewById(R.id.li);
      interactiveGridView.setAdapter(adapter);
      // Reaching the bottom asks for the next page ("0") and keeps the cursor.
      interactiveGridView.setOnScrollBottomListener(new InteractiveGridView.OnScrollBottomListener() {
        @Override
        public void onScrollBottom() {
          update("0");
        }
      });
      progressBar = view.findViewById(R.id.pb);
      retry = view.findViewById(R.id.re);
      // Retry reloads from the first page ("1").
      retry.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          update("1");
        }
      });
    } catch (Exception e) {
      Toast toast = Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT);
      toast.getView().setBackgroundResource(R.drawable.toast);
      toast.setGravity(Gravity.CENTER, 0, 0);
      toast.show();
    }
  }

  @Override
  public void setMenuVisibility(boolean visible) {
    super.setMenuVisibility(visible);
    if (visible) {
      if (adapter == null) {
        new Handler().postDelayed(new Runnable() {
          @Override
          public void run() {
            update("1");
          }
        }, 100L);
      } else {
        if (adapter.getCount() == 0) {
          update("1");
        }
      }
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Cancelling makes isCancelled true, which onPostExecute checks before it touches any view.
    if (asyncData != null) {
      asyncData.cancel(true);
    }
  }

  /**
   * A flag of "1" reloads from the start, and any other value asks for the next page. The
   * indicator is moved only when rows are already shown: to the top with a 20 px margin for a
   * reload, or to the bottom for a next page, so it sits where the new rows will appear. On an
   * empty list it keeps its layout position.
   */
  private void update(final String flag) {
    if (!loading) {
      loading = true;
      if (adapter.getCount() > 0) {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) progressBar.getLayoutParams();
        if (flag.equals("1")) {
          layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
          layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
          layoutParams.setMargins(0, 20, 0, 0);
        } else {
          layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
          layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
          layoutParams.setMargins(0, 0, 0, 20);
        }
        progressBar.setLayoutParams(layoutParams);
      }
      progressBar.setVisibility(View.VISIBLE);
      retry.setVisibility(View.GONE);
      new Handler().postDelayed(new Runnable() {
        @Override
        public void run() {
          // a screen destroyed within the delay starts no task
          if (!isAdded()) return;
          asyncData = new AsyncData(flag);
          asyncData.execute();
        }
      }, 100L);
    }
  }

  /**
   * One page load. doInBackground always returns "1", so the fetched rows reach onPostExecute
   * through the arrayList field, with null meaning failure.
   */
  private class AsyncData extends AsyncTask<String, String, String> {

    private String flag;
    private ArrayList<UserListItem> arrayList;

    public AsyncData(String flag) {
      this.flag = flag;
    }

    @Override
    protected String doInBackground(String... params) {
      // The cursor is reset on the background thread, just before the request, so a reload asks
      // for the first page.
      if (flag.equals("1")) {
        created = "0";
      }
      arrayList = getArrayList();
      return "1";
    }

    @Override
    protected void onPostExecute(String value) {
      try {
        if (isCancelled()) {
          return;
        }
        // The message depends on the network state. On an empty grid it is shown on the retry
        // button; otherwise a toast is used, so the rows already loaded stay in view.
        if (arrayList == null) {
          int text;
          if (!Network.isOnline(getContext())) {
            text = R.string.errorNetwork;
          } else {
            text = R.string.retry;
          }
          if (adapter.getCount() == 0) {
            retry.setText(text);
            retry.setVisibility(View.VISIBLE);
          } else {
            Toast toast = Toast.makeText(getContext(), text, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            retry.setVisibility(View.GONE);
          }
        } else {
          // With nothing shown the button reads noOne; with rows shown, the end of the results is
          // reached without a message.
          if (arrayList.size() == 0) {
            if (adapter.getCount() == 0) {
              retry.setText(R.string.noOne);
              retry.setVisibility(View.VISIBLE);
            } else {
              retry.setVisibility(View.GONE);
            }
          } else {
            // A reload replaces the rows and a next page appends to them. With 20 rows shown, a
            // next page of 10 gives 30 rows, while a reload of 10 gives 10.
            if (flag.equals("1")) {
              adapter.clear();
            }
            adapter.addAll(arrayList);
            adapter.notifyDataSetChanged();
            retry.setVisibility(View.GONE);
          }
        }
      } catch (Exception e) {
        int text;
        if (!Network.isOnline(getContext())) {
          text = R.string.errorNetwork;
        } else {
          text = R.string.retry;
        }
        if (adapter.getCount() == 0) {
          retry.setText(text);
          retry.setVisibility(View.VISIBLE);
        } else {
          Toast toast = Toast.makeText(getContext(), text, Toast.LENGTH_SHORT);
          toast.setGravity(Gravity.CENTER, 0, 0);
          toast.show();
          retry.setVisibility(View.GONE);
        }
      }
      // Reached on every path except a cancelled task, which frees update for the next call.
      progressBar.setVisibility(View.GONE);
      loading = false;
    }

    /**
     * Sends the parameters in a fixed order and parses the reply as a JSON array of users. It
     * returns null when offline, when the reply is rejected by Util.isNull or equals "0", or on
     * any error. Every item needs uc, un, una, ph and frst; one missing key throws and drops the
     * whole page.
     */
    private ArrayList<UserListItem> getArrayList() {
      try {
        if (!Network.isOnline(getContext())) {
          return null;
        }
        JSONArray jsonArray = new JSONArray();
        jsonArray.put(jsonArray.length(), Network.addParameter("on", "5"));
        jsonArray.put(jsonArray.length(), Network.addParameter("uc", userCode));
        jsonArray.put(jsonArray.length(), Network.addParameter("na", name));
        jsonArray.put(jsonArray.length(), Network.addParameter("cr", created));
        String result = Network.get(getContext(), "http://203.0.113.10/android08/user.jsp", jsonArray).trim();
        if (!Util.isNull(result) && !result.equals("0")) {
          JSONArray users = new JSONArray(result);
          ArrayList<UserListItem> arrayList = new ArrayList<>();
          for (int n = 0; n < users.length(); n++) {
            JSONObject jsonObject = users.getJSONObject(n);
            arrayList.add(new UserListItem(jsonObject.getString("uc"), jsonObject.getString("un"), jsonObject.getString("una"), jsonObject.getString("ph"), jsonObject.getString("frst")));
            // Only the last row sets the cursor, so an empty array "[]" leaves created unchanged
            // and yields an empty list rather than null.
            if (n == users.length() - 1) {
              created = jsonObject.getString("cr");
            }
          }
          return arrayList;
        }
      } catch (Exception e) {
        // Any failure is reported as a null list.
      }
      return null;
    }
  }
}
