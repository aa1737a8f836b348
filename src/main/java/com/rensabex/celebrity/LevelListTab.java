/*
 * Hosts the paged level list: it finds the user's last level, works out how many pages of rowCount
 * levels that makes, and builds a ViewPager with one LevelList per page. When the stored last
 * level is "1" and the device is online, it first fetches the user's levels from the server and
 * stores them through DBHelper.addUserLevels, then reads the last level again. The starting page
 * comes from the "le" argument, or is the last page when that argument is absent. The back and
 * next buttons and the page-number field move the pager, and onPageSelected keeps them in sync.
 * update and the loading flag keep loads from overlapping, and onDestroy cancels the task.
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
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.wang.avi.AVLoadingIndicatorView;

import org.json.JSONArray;

public class LevelListTab extends Fragment
{
    /**
     * Rows per page; passed to every LevelList as "rc" and used as the divisor in the page math.
     */
    private String rowCount = "20";
    private String userCode;
    private Bundle bundle;
    private ViewPager viewPager;
    private EditText editText;
    private ImageView back;
    private ImageView next;
    private Button retry;
    private AVLoadingIndicatorView progressBar;
    /**
     * Zero until the first successful load, and then the pager's page count and the upper bound
     * for typed page numbers.
     */
    private int maxPageNumber;
    private AsyncData asyncData = null;
    private boolean loading = false;

    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState)
    {
        return(layoutInflater.inflate(R.layout.level_list_tab, viewGroup, false));
    }

    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        try
        {
            userCode = getContext().getSharedPreferences("tocoopcelebrity", Context.MODE_PRIVATE).getString("uc", null);
            bundle = getArguments();
            Typeface typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/Tidesans-500Dudette.TTF");
            back = view.findViewById(R.id.ba);
            // Moves back one page; ViewPager keeps the index inside its range at the first page.
            back.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
                }
            });
            editText = view.findViewById(R.id.pn);
           
            editText.setTypeface(typeface);
            // Acts only on the send action and clamps the typed page to the range
            // 1..maxPageNumber; for example "0" becomes "1", and "99" with three pages becomes
            // "3", which selects pager item 2.
            editText.setOnEditorActionListener(new TextView.OnEditorActionListener()
            {
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent)
                {
                    if(actionId == EditorInfo.IME_ACTION_SEND)
                    {
                        String pageNumber = editText.getText().toString();
                        if(Util.isNull(pageNumber) == false)
                        {
                            if(Integer.parseInt(pageNumber) <= 0) pageNumber = "1";
                            else if(Integer.parseInt(pageNumber) > maxPageNumber) pageNumber = Integer.toString(maxPageNumber);
                            editText.setText(pageNumber);
                            viewPager.setCurrentItem(Integer.parseInt(pageNumber) - 1);
                        }
                        // Returning true consumes the send action so the keyboard does not handle
                        // it again.
                        return(true);
                    }
                    return(false);
                }
            });
            next = view.findViewById(R.id.ne);
            next.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
                }
            });
            viewPager = view.findViewById(R.id.vp);
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
            {
                // Pager positions start at 0 and the page field starts at 1, so position 0 hides
                // back and shows "1", and the last position hides next.
                public void onPageSelected(int position)
                {
                    back.setVisibility(position != 0 ? View.VISIBLE : View.GONE);
                    next.setVisibility(position < (maxPageNumber - 1) ? View.VISIBLE : View.GONE);
                    editText.setText(Integer.toString(position + 1));
                }

                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

                public void onPageScrollStateChanged(int state) {}
            });
            progressBar = view.findViewById(R.id.pb);
            retry = view.findViewById(R.id.re);
            retry.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    update();
                }
            });
            // Unlike a single LevelList page, this fragment starts loading as soon as its view
            // exists.
            update();
        }
        catch(Exception exception)
        {
            Toast toast = Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT);
            toast.getView().setBackgroundResource(R.drawable.toast);
            toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
            toast.show();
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
     * The last level is read on the main thread after a 100 ms delay. A value of "0" is treated as
     * a failure and shows retry without starting the task.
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
                    // The last level decides what the task does next: "1" triggers a server fetch,
                    // and any other value goes straight to page setup.
                    String lastLevel = new DBHelper(getContext()).getLastLevel(userCode);
                    if(lastLevel.equals("0"))
                    {
                        retry.setText(R.string.retry);
                        retry.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                        loading = false;
                        return;
                    }
                    asyncData = new AsyncData(lastLevel);
                    asyncData.execute();
                }
            }, 100);
        }
    }

    /**
     * Creates a LevelList for each index, with "rc" set to rowCount and "pn" set to index + 1, so
     * pager item 0 is page 1. The count is maxPageNumber.
     */
    private class LevelListTabAdapter extends FragmentStatePagerAdapter
    {
        public LevelListTabAdapter(FragmentManager fragmentManager)
        {
            super(fragmentManager);
        }

        public Fragment getItem(int index)
        {
            Bundle bundle = new Bundle();
            bundle.putString("rc", rowCount);
            bundle.putString("pn", Integer.toString(index + 1));
            LevelList levelList = new LevelList();
            levelList.setArguments(bundle);
            return(levelList);
        }

        public int getCount()
        {
            return(maxPageNumber);
        }
    }

    private class AsyncData extends AsyncTask<String, String, String>
    {
        private String lastLevel;
        /**
         * Stays empty unless the fetch below runs, so an offline device with last level "1" ends
         * on the network error.
         */
        private String content = "";

        public AsyncData(String lastLevel)
        {
            this.lastLevel = lastLevel;
        }

        protected String doInBackground(String... parameters)
        {
            try
            {
                // The server is contacted only for a last level of "1"; other values have local
                // data that is used as is.
                if(lastLevel.equals("1") && Network.isOnline(getContext()) == true)
                {
                    JSONArray parameterList = new JSONArray();
                    // Each parameter is appended at the array's current length, so they stay in
                    // the order "on" then "uc".
                    parameterList.put(parameterList.length(), Network.addParameter("on", "5"));
                    parameterList.put(parameterList.length(), Network.addParameter("uc", userCode));
                    content = Network.get(getContext(), "http://203.0.113.10/android08/update.jsp", parameterList).trim();
                }
                return("1");
            }
            catch(Exception exception)
            {
                return("0");
            }
        }

        protected void onPostExecute(String result)
        {
            try
            {
                // For last level "1", an empty reply or "0" counts as a network failure.
                if(lastLevel.equals("1"))
                {
                    if(Util.isNull(content) == true || content.equals("0"))
                    {
                        retry.setText(R.string.errorNetwork);
                        retry.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                        loading = false;
                        return;
                    }
                    JSONArray userLevels = new JSONArray(content);
                    // An empty array stores nothing and keeps last level "1". Otherwise the levels
                    // are stored, and the new last level is read again so the page count reflects
                    // the stored rows.
                    if(userLevels.length() > 0)
                    {
                        if(!new DBHelper(getContext()).addUserLevels(userCode, userLevels).equals("1"))
                        {
                            retry.setText(R.string.retry);
                            retry.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.GONE);
                            loading = false;
                            return;
                        }
                        lastLevel = new DBHelper(getContext()).getLastLevel(userCode);
                        if(lastLevel.equals("0"))
                        {
                            retry.setText(R.string.retry);
                            retry.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.GONE);
                            loading = false;
                            return;
                        }
                    }
                }
                // The level to open on comes from the "le" argument and defaults to "1".
                String levelNumber;
                if(bundle != null && bundle.containsKey("le"))
                {
                    levelNumber = bundle.getString("le");
                }
                else levelNumber = "1";
                // Number of pages, rounding up for a partly filled last page
                maxPageNumber = (Integer.parseInt(lastLevel) / Integer.parseInt(rowCount)) + ((Integer.parseInt(lastLevel) % Integer.parseInt(rowCount)) == 0 ? 0 : 1);
                // Rounds up the same way as the page count, with rowCount 20: level 41 gives 41 /
                // 20 = 2, remainder 1, so page 3, while level 40 gives page 2. Without "le" the
                // pager opens on the last page.
                int pageNumber;
                if(bundle != null && bundle.containsKey("le"))
                {
                    pageNumber = (Integer.parseInt(levelNumber) / Integer.parseInt(rowCount)) + ((Integer.parseInt(levelNumber) % Integer.parseInt(rowCount)) == 0 ? 0 : 1);
                }
                else pageNumber = maxPageNumber;
                // Set directly here because when the pager stays on item 0, setCurrentItem fires
                // no selection event that would set them.
                back.setVisibility(pageNumber != 1 ? View.VISIBLE : View.GONE);
                next.setVisibility(pageNumber < maxPageNumber ? View.VISIBLE : View.GONE);
                editText.setText(Integer.toString(pageNumber));
                editText.setVisibility(View.VISIBLE);
                // The child fragment manager makes the page fragments belong to this fragment
                // rather than to the activity.
                viewPager.setAdapter(new LevelListTabAdapter(getChildFragmentManager()));
                if(pageNumber != 1) viewPager.setCurrentItem(pageNumber - 1);
                // Still "1" after the fetch, so the DownloadPackNextLevel service is started with
                // level "1".
                if(lastLevel.equals("1"))
                {
                    Intent intent = new Intent(getContext(), DownloadPackNextLevel.class);
                    intent.putExtra("le", "1");
                    getContext().startService(intent);
                }
                retry.setVisibility(View.GONE);
            }
            catch(Exception exception)
            {
                retry.setText(R.string.retry);
                retry.setVisibility(View.VISIBLE);
            }
            // Always runs so that retry can start a new load.
            progressBar.setVisibility(View.GONE);
            loading = false;
        }
    }
}
