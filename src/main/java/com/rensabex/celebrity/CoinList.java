/*
 * Shows a grid of coin packages fetched from the account server for the stored user, and sells
 * them through Google Play in-app billing via IabHelper. onCreate calls update(), which schedules
 * AsyncDataCoins to load the list in the background. On the UI thread it then fills the adapter,
 * shows the user's coin balance from DBHelper, sets up IabHelper and queries inventory for the six
 * coin SKUs. Tapping a package asks the server for a type string before launching the purchase
 * flow. New purchases, and owned ones found by an inventory query and consumed, are reported
 * through AsyncDataConsume, which credits coins in the local database and closes the screen;
 * onDestroy releases billing and cancels both tasks.
 */
package com.rensabex.celebrity;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.rensabex.celebrity.util.IabBroadcastReceiver;
import com.rensabex.celebrity.util.IabHelper;
import com.rensabex.celebrity.util.IabResult;
import com.rensabex.celebrity.util.Inventory;
import com.rensabex.celebrity.util.Purchase;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CoinList extends AppCompatActivity implements IabBroadcastReceiver.IabBroadcastListener
{
    /**
     * These six SKUs are the full set queried and consumed in onIabSetupFinished and
     * receivedBroadcast; the grid itself uses whatever SKUs the server list returns.
     */
    private static final String sku_coin_1 = "coin_1";
    private static final String sku_coin_2 = "coin_2";
    private static final String sku_coin_3 = "coin_3";
    private static final String sku_coin_4 = "coin_4";
    private static final String sku_coin_5 = "coin_5";
    private static final String sku_coin_6 = "coin_6";

    /**
     * Read from the "uc" preference in onCreate, so it is null when that key was never stored;
     * sent as the uc parameter on every server request and used for the DBHelper lookups.
     */
    private String userCode;
    /**
     * Empty when the "ty" extra is absent; after a credited purchase, a value Util.isNull accepts
     * opens Drawer before this screen finishes.
     */
    private String type;

    /**
     * The last list fetched by AsyncDataCoins, assigned on the background thread and read on the
     * UI thread by onItemClick and AsyncDataConsume to map a SKU to its item; null after a failed
     * fetch.
     */
    private ArrayList <CoinListItem> arrayList;
    private CoinListAdapter adapter;

    /**
     * Assigned near the end of onCreate and passed to the IabHelper constructor and to
     * launchPurchaseFlow as the host activity.
     */
    private Activity activity;

    private AVLoadingIndicatorView progressBar;
    private Button retry;

    /**
     * Held only so onDestroy can cancel a fetch that is still running.
     */
    private AsyncDataCoins asyncDataCoins = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.coin_list);

        try
        {
            // The private preference file holds the user code written elsewhere in the app; a
            // missing entry yields null rather than an exception.
            SharedPreferences prefs = getSharedPreferences("tocoopcelebrity", Activity.MODE_PRIVATE);
            userCode = prefs.getString("uc", null);

            Bundle extras = getIntent().getExtras();
            // getExtras() can return null when the activity is started without extras, so both the
            // null and the missing-key cases fall back to an empty type.
            type = extras != null && extras.containsKey("ty"  ) ? extras.getString("ty") : "";

            // The adapter starts empty and is filled only by AsyncDataCoins.onPostExecute through
            // addAll, so its count tells later code whether anything is on screen yet.
            adapter = new CoinListAdapter(this, new ArrayList <>());
            final GridView listView = findViewById(R.id.li);

            listView.setAdapter(adapter);
            listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);

            listView.setOnItemClickListener
            (
                new AdapterView.OnItemClickListener()
                {
                    @Override
                    public void onItemClick(AdapterView <?> parent, View view, int position, long id)
                    {
                        try
                        {
                            // Connectivity is checked before any request; an offline tap only
                            // shows the network toast and starts nothing.
                            if(!Network.isOnline(getApplicationContext()))
                            {
                                Toast toast = Toast.makeText(getApplicationContext(), R.string.errorNetwork, Toast.LENGTH_SHORT);
                                toast.getView().setBackgroundResource(R.drawable.toast);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                                return;
                            }

                            // The clicked position is used as an index into arrayList, because the
                            // adapter rows were added from that list in the same order.
                            final String sku = arrayList.get(position).getSku();
                            JSONArray parameters = new JSONArray();
                            // Each parameter is appended at index parameters.length(), keeping
                            // them in insertion order; "on" set to "2" selects the request whose
                            // reply is treated as a type string below.
                            parameters.put(parameters.length(), Network.addParameter("on", "2" ));
                            parameters.put(parameters.length(), Network.addParameter("uc", userCode));
                            parameters.put(parameters.length(), Network.addParameter("sku", sku));

                            // The request runs synchronously inside the click handler, and its
                            // trimmed reply chooses the branch of the switch.
                            String skuType = Network.get(getApplicationContext(), "http://203.0.113.10/android08/account.jsp", parameters).trim();

                            switch(skuType)
                            {
                                // A blank reply or "0" shows the generic error and launches no
                                // purchase.
                                case "":
                                case "0":
                                    Toast toast = Toast.makeText(getApplicationContext(), R.string.error, Toast.LENGTH_SHORT);
                                    toast.getView().setBackgroundResource(R.drawable.toast);
                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                    toast.show();
                                    break;
                                // A "2" reply sends the user to MainActivity and closes this
                                // screen, the same handling AsyncDataConsume gives a "2" reply.
                                case "2":
                                    Intent main = new Intent(getApplicationContext(), MainActivity.class);
                                    startActivity(main);
                                    finish();
                                    break;
                                // Any other reply is passed unchanged as the last argument of
                                // launchPurchaseFlow; request code 10001 is the one
                                // onActivityResult hands to handleActivityResult.
                                default:
                                    iabHelper.launchPurchaseFlow
                                    (
                                        activity,
                                        sku,
                                        10001,
                                        new IabHelper.OnIabPurchaseFinishedListener()
                                        {
                                            @Override
                                            public void onIabPurchaseFinished(IabResult result, Purchase purchase)
                                            {
                                                try
                                                {
                                                    // iabHelper becomes null in onDestroy, so a purchase
                                                    // result arriving after the screen is destroyed only
                                                    // shows the error toast.
                                                    if(iabHelper == null || result.isFailure())
                                                    {
                                                        Toast toast = Toast.makeText(getApplicationContext(), R.string.error, Toast.LENGTH_SHORT);
                                                        toast.getView().setBackgroundResource(R.drawable.toast);
                                                        toast.setGravity(Gravity.CENTER, 0, 0);
                                                        toast.show();
                                                        return;
                                                    }

                                                    // Connectivity is checked again because the purchase
                                                    // dialog can stay open for a while before this
                                                    // callback runs.
                                                    if(!Network.isOnline(getApplicationContext()))
                                                    {
                                                        Toast toast = Toast.makeText(getApplicationContext(), R.string.errorNetwork, Toast.LENGTH_SHORT);
                                                        toast.getView().setBackgroundResource(R.drawable.toast);
                                                        toast.setGravity(Gravity.CENTER, 0, 0);
                                                        toast.show();
                                                        return;
                                                    }

                                                    // Consume flag "0" marks a purchase just made here,
                                                    // so a rejected server report shows an error toast,
                                                    // unlike the inventory path which passes "1".
                                                    asyncDataConsume = new AsyncDataConsume(purchase.getDeveloperPayload(), purchase.getOrderId(), purchase.getSku(), "0");
                                                    asyncDataConsume.execute();
                                                }
                                                catch(Exception ex)
                                                {
                                                    Toast toast = Toast.makeText(getApplicationContext(), R.string.error, Toast.LENGTH_SHORT);
                                                    toast.getView().setBackgroundResource(R.drawable.toast);
                                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                                    toast.show();
                                                }
                                            }
                                        },
                                        skuType
                                    );

                                    break;
                            }
                        }
                        catch(IabHelper.IabAsyncInProgressException e)
                        {
                            Toast toast = Toast.makeText(getApplicationContext(), R.string.error, Toast.LENGTH_SHORT);
                            toast.getView().setBackgroundResource(R.drawable.toast);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                        catch(Exception ex)
                        {
                            // This catch also covers taps made before AsyncDataCoins has created
                            // iabHelper, while the field is still null.
                            Toast toast = Toast.makeText(getApplicationContext(), R.string.error, Toast.LENGTH_SHORT);
                            toast.getView().setBackgroundResource(R.drawable.toast);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                    }
                }
            );

            // Assigned before any click can be delivered, since click callbacks run later on the
            // UI thread after onCreate returns.
            activity = this;

            progressBar = findViewById(R.id.pb);
            retry = findViewById(R.id.re);

            retry.setOnClickListener
            (
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // Retrying goes through update(), whose loading flag stops a second fetch
                        // while one is still running.
                        update();
                    }
                }
            );

            // The first fetch starts here; every step above is wrapped by the catch below, so a
            // failure leaves the screen open with an error toast.
            update();
        }
        catch(Exception ex)
        {
            Toast toast = Toast.makeText(getApplicationContext(), R.string.error, Toast.LENGTH_SHORT);
            toast.getView().setBackgroundResource(R.drawable.toast);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    /**
     * Set in update() and cleared at the end of AsyncDataCoins.onPostExecute or in its offline
     * branch; the cancelled path and the missing-user path return early and leave it true.
     */
    private boolean loading = false;

    private void update()
    {
        if(!loading)
        {
            loading = true;

            // The spinner shows and the retry button hides while a fetch is in progress;
            // onPostExecute reverses both.
            progressBar.setVisibility(View.VISIBLE);
            retry.setVisibility(View.GONE);

            // Handler() binds to the calling thread's looper, here the UI thread, so the task is
            // created and executed there 100 ms later, as AsyncTask.execute requires.
            new Handler().postDelayed
            (
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        asyncDataCoins = new AsyncDataCoins();
                        asyncDataCoins.execute();
                    }
                },
                100
            );
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // handleActivityResult returns true when the result belongs to its pending purchase flow;
        // any other result goes to the default handling.
        if(!iabHelper.handleActivityResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Created in AsyncDataCoins.onPostExecute only when the list is non-empty, the local user
     * exists and the device is online; set to null in onDestroy, which every billing callback
     * checks.
     */
    private IabHelper iabHelper;
    /**
     * Registered only after billing setup succeeds, so onDestroy unregisters it only when it is
     * non-null.
     */
    private IabBroadcastReceiver iabBroadcastReceiver;

    /**
     * Fetches the package list off the UI thread, then fills the grid, shows the balance and
     * starts billing on the UI thread.
     */
    private class AsyncDataCoins extends AsyncTask <String, String, String>
    {
        @Override
        protected String doInBackground(String... params)
        {
            // Writes the outer field directly; the returned "1" is never read, and onPostExecute
            // judges the result by arrayList instead.
            arrayList = getArrayList();
            return "1";
        }

        @Override
        protected void onPostExecute(String success)
        {
            try
            {
                // onDestroy cancels this task, and a cancelled task does no UI work.
                if(isCancelled())
                    return;

                // Null means offline, a rejected reply or a parse failure; an empty grid shows the
                // message on the retry button, otherwise a toast appears and the existing items
                // stay.
                if (arrayList == null)
                {
                    // For example, a reachable server that sends "0" gives R.string.retry, while a
                    // device with no connection gives R.string.errorNetwork.
                    int resId = Network.isOnline(getApplicationContext()) ? R.string.retry : R.string.errorNetwork;

                    if (adapter.getCount() == 0)
                    {
                        retry.setText(resId);
                        retry.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        Toast toast = Toast.makeText(getApplicationContext(), resId, Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                        retry.setVisibility(View.GONE);
                    }
                }
                else
                {
                    // An empty list with nothing yet shown puts the noCase text on the retry
                    // button; with items already shown it just hides the button.
                    if (arrayList.size() == 0)
                    {
                        if (adapter.getCount() == 0)
                        {
                            retry.setText(R.string.noCase);
                            retry.setVisibility(View.VISIBLE);
                        }
                        else
                            retry.setVisibility(View.GONE);
                    }
                    else
                    {
                        // addAll appends to whatever the adapter already holds rather than
                        // replacing it.
                        adapter.addAll(arrayList);
                        adapter.notifyDataSetChanged();

                        // The local user record supplies the balance under "co"; a record without
                        // "uc" counts as no user.
                        JSONObject user = new DBHelper(getApplicationContext()).getUser(userCode);

                        // Without a local user the screen closes; the return skips the spinner and
                        // loading reset at the end of this method.
                        if(user != null && user.has("uc"))
                        {
                            // The same asset typeface is applied to both tx1 and tx2, and the acp
                            // view becomes visible only after the balance text has been set.
                            Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/Tidesans-500Dudette.TTF");

                            TextView textView = findViewById(R.id.tx1);

                            textView.setText(getResources().getString(R.string.accountText1) + " " + user.getString("co"));
                            textView.setTypeface(typeface);

                            textView = findViewById(R.id.tx2);
                            textView.setTypeface(typeface);

                            findViewById(R.id.acp).setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            finish();
                            return;
                        }

                        // Billing is set up only while online; offline, the loaded items remain
                        // and the retry button shows errorNetwork.
                        if(Network.isOnline(getApplicationContext()))
                        {
                            // Billing public key, assembled from obfuscated parts
                            String publicKey = Util.reverse("A8QACOAAFEQAB0w9GikhqkgBNAjIBIIM")
                                    + Util.increment("LHHABfJB@PD@jkMiJI8vvyFLgLWUCe/U")
                                    + Util.reverse("RbYhXbotxepGbvtj+j5VWjxF7RwxvdOV")
                                    + Util.same("GVazRExpGTKMaUS2RNqxtCMew8jLv1Rq") + "GYGcRVepecEDD2JpGOQcaq8PKkkDmXOo"
                                    + Util.decrement("O,vO7ZqwXieodGEccLj4Ye9IFcHJ{wC6")
                                    + Util.reverse(Util.decrement(":o:ffh,vpYg8FTsUJgL9WpCYbRf8JQLn"))
                                    + "Zk3T6hXRQL10ecL5KO+7ATCKbUMTofpB" + Util.increment("Eb5ePhOP7iOUy4KH@`*KGoA`Ut*4kiaq")
                                    + Util.reverse("uImB15GH7JMD6u2pnhwMSjAD4UjUXmcO")
                                    + Util.increment(Util.reverse("i1Rw0CVNWAUwSeStbGEKByPe`lVlrllM"))
                                    + Util.reverse(Util.reverse("uQ0dpoh9q5uNkLzJLyywZw8I85ddQjX6EQIDAQAB")).trim();
                            // IabHelper is built with the activity and publicKey, and startSetup
                            // reports its outcome asynchronously to the listener below.
                            iabHelper = new IabHelper(activity, publicKey);
                            iabHelper.startSetup
                            (
                                new IabHelper.OnIabSetupFinishedListener()
                                {
                                    @Override
                                    public void onIabSetupFinished(IabResult result)
                                    {
                                        try
                                        {
                                            // A destroyed screen or a failed setup stops here, so
                                            // no receiver is registered and no inventory query is
                                            // made.
                                            if(iabHelper == null || result.isFailure())
                                            {
                                                Toast toast = Toast.makeText(getApplicationContext(), R.string.error, Toast.LENGTH_SHORT);
                                                toast.getView().setBackgroundResource(R.drawable.toast);
                                                toast.setGravity(Gravity.CENTER, 0, 0);
                                                toast.show();
                                                return;
                                            }

                                            if(!Network.isOnline(getApplicationContext()))
                                            {
                                                Toast toast = Toast.makeText(getApplicationContext(), R.string.errorNetwork, Toast.LENGTH_SHORT);
                                                toast.getView().setBackgroundResource(R.drawable.toast);
                                                toast.setGravity(Gravity.CENTER, 0, 0);
                                                toast.show();
                                                return;
                                            }

                                            // The receiver is registered only after setup, so
                                            // receivedBroadcast can re-query inventory whenever
                                            // the purchases-updated broadcast arrives.
                                            iabBroadcastReceiver = new IabBroadcastReceiver(CoinList.this);
                                            IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                                            registerReceiver(iabBroadcastReceiver, broadcastFilter);

                                            // The same six SKUs as in receivedBroadcast; keep the
                                            // two lists identical when adding products.
                                            List <String> additionalSkuList = new ArrayList <>();
                                            additionalSkuList.add(sku_coin_1);
                                            additionalSkuList.add(sku_coin_2);
                                            additionalSkuList.add(sku_coin_3);
                                            additionalSkuList.add(sku_coin_4);
                                            additionalSkuList.add(sku_coin_5);
                                            additionalSkuList.add(sku_coin_6);

                                            // true requests SKU details for the listed items, and
                                            // the result goes to queryInventoryFinishedListener,
                                            // which consumes an owned coin purchase.
                                            iabHelper.queryInventoryAsync(true, additionalSkuList, null, queryInventoryFinishedListener);
                                        }
                                        catch(IabHelper.IabAsyncInProgressException e)
                                        {
                                            Toast toast = Toast.makeText(getApplicationContext(), R.string.error, Toast.LENGTH_SHORT);
                                            toast.getView().setBackgroundResource(R.drawable.toast);
                                            toast.setGravity(Gravity.CENTER, 0, 0);
                                            toast.show();
                                        }
                                    }
                                }
                            );

                            // Setup is still running asynchronously at this point, but the list is
                            // loaded, so the retry button is hidden.
                            retry.setVisibility(View.GONE);
                        }
                        else
                        {
                            // Because this branch returns early, it resets the spinner and loading
                            // flag itself instead of relying on the lines at the end.
                            retry.setText(R.string.errorNetwork);
                            retry.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.GONE);
                            loading = false;
                            return;
                        }
                    }
                }
            }
            catch (Exception ex)
            {
                // Exceptions from the steps above, such as a user record lacking "co", are
                // reported the same way as a null list.
                int resId = Network.isOnline(getApplicationContext()) ? R.string.retry : R.string.errorNetwork;

                if (adapter.getCount() == 0)
                {
                    retry.setText(resId);
                    retry.setVisibility(View.VISIBLE);
                }
                else
                {
                    Toast toast = Toast.makeText(getApplicationContext(), resId, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    retry.setVisibility(View.GONE);
                }
            }

            // Reached by every path except the cancelled, missing-user and offline-billing
            // returns, so a later retry can start a new fetch.
            progressBar.setVisibility(View.GONE);
            loading = false;
        }

        /**
         * Returns null when offline, when the reply is rejected or on any exception; a reply of []
         * yields an empty list.
         */
        private ArrayList <CoinListItem> getArrayList()
        {
            try
            {
                if(!Network.isOnline(getApplicationContext()))
                    return null;

                JSONArray parameters = new JSONArray();
                // "on" set to "1" selects the request whose reply is parsed here as a JSON array
                // of packages.
                parameters.put(parameters.length(), Network.addParameter("on", "1"));
                parameters.put(parameters.length(), Network.addParameter("uc", userCode));

                String coins = Network.get(getApplicationContext(), "http://203.0.113.10/android08/account.jsp", parameters).trim();

                // A reply that Util.isNull flags, or the literal "0", counts as failure rather
                // than as an empty list.
                if(Util.isNull(coins) || coins.equals("0"))
                    return null;

                // Each element needs the keys sku, co, am and cus; getString throws on a missing
                // key, so one element lacking "cus" turns the whole result into null through the
                // catch.
                JSONArray jsonArray = new JSONArray(coins);
                ArrayList <CoinListItem> arrayList = new ArrayList <>();

                for (int i = 0; i < jsonArray.length(); i++)
                {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    arrayList.add(new CoinListItem(jsonObject.getString("sku"), jsonObject.getString("co"), jsonObject.getString("am"), jsonObject.getString("cus")));
                }

                return arrayList;
            }
            catch (Exception ex) {return null;}
        }
    }

    /**
     * Replaced each time a purchase or consume completes, and kept so onDestroy can cancel the
     * latest report.
     */
    private AsyncDataConsume asyncDataConsume = null;

    /**
     * Called by IabBroadcastReceiver when purchases change; it repeats the setup inventory query
     * so new purchases are consumed and reported.
     */
    @Override
    public void receivedBroadcast()
    {
        try
        {
            List<String> additionalSkuList = new ArrayList<>();
            additionalSkuList.add(sku_coin_1);
            additionalSkuList.add(sku_coin_2);
            additionalSkuList.add(sku_coin_3);
            additionalSkuList.add(sku_coin_4);
            additionalSkuList.add(sku_coin_5);
            additionalSkuList.add(sku_coin_6);

            iabHelper.queryInventoryAsync(true, additionalSkuList, null, queryInventoryFinishedListener);
        }
        catch (IabHelper.IabAsyncInProgressException e)
        {
            Toast toast = Toast.makeText(getApplicationContext(), R.string.error, Toast.LENGTH_SHORT);
            toast.getView().setBackgroundResource(R.drawable.toast);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    /**
     * Consumes at most one owned coin purchase per query, choosing the first found in the order
     * coin_1 to coin_6; any others stay owned until a later query.
     */
    IabHelper.QueryInventoryFinishedListener queryInventoryFinishedListener = new IabHelper.QueryInventoryFinishedListener()
    {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory)
        {
            try
            {
                // A null helper means the screen was destroyed while the query ran, so nothing is
                // consumed.
                if(iabHelper == null || result.isFailure())
                {
                    Toast toast = Toast.makeText(getApplicationContext(), R.string.error, Toast.LENGTH_SHORT);
                    toast.getView().setBackgroundResource(R.drawable.toast);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    return;
                }

                // Offline, the purchase stays owned and unconsumed; the next purchases-updated
                // broadcast triggers another query.
                if(!Network.isOnline(getApplicationContext()))
                {
                    Toast toast = Toast.makeText(getApplicationContext(), R.string.errorNetwork, Toast.LENGTH_SHORT);
                    toast.getView().setBackgroundResource(R.drawable.toast);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    return;
                }

                if(inventory.hasPurchase(sku_coin_1))
                    iabHelper.consumeAsync(inventory.getPurchase(sku_coin_1), onConsumeFinishedListener);
                else if(inventory.hasPurchase(sku_coin_2))
                    iabHelper.consumeAsync(inventory.getPurchase(sku_coin_2), onConsumeFinishedListener);
                else if(inventory.hasPurchase(sku_coin_3))
                    iabHelper.consumeAsync(inventory.getPurchase(sku_coin_3), onConsumeFinishedListener);
                else if(inventory.hasPurchase(sku_coin_4))
                    iabHelper.consumeAsync(inventory.getPurchase(sku_coin_4), onConsumeFinishedListener);
                else if(inventory.hasPurchase(sku_coin_5))
                    iabHelper.consumeAsync(inventory.getPurchase(sku_coin_5), onConsumeFinishedListener);
                else if(inventory.hasPurchase(sku_coin_6))
                    iabHelper.consumeAsync(inventory.getPurchase(sku_coin_6), onConsumeFinishedListener);
            }
            catch(Exception ex)
            {
                Toast toast = Toast.makeText(getApplicationContext(), R.string.error, Toast.LENGTH_SHORT);
                toast.getView().setBackgroundResource(R.drawable.toast);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        }
    };

    /**
     * After a successful consume, the purchase is reported with consume flag "1", so a rejected
     * report on this path fails without a toast.
     */
    IabHelper.OnConsumeFinishedListener onConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener()
    {
        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result)
        {
            try
            {
                if(iabHelper == null || result.isFailure())
                {
                    Toast toast = Toast.makeText(getApplicationContext(), R.string.error, Toast.LENGTH_SHORT);
                    toast.getView().setBackgroundResource(R.drawable.toast);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    return;
                }

                // Offline at this point, the purchase is already consumed but not reported, and
                // nothing here retries the report.
                if(!Network.isOnline(getApplicationContext()))
                {
                    Toast toast = Toast.makeText(getApplicationContext(), R.string.errorNetwork, Toast.LENGTH_SHORT);
                    toast.getView().setBackgroundResource(R.drawable.toast);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    return;
                }

                asyncDataConsume = new AsyncDataConsume(purchase.getDeveloperPayload(), purchase.getOrderId(), purchase.getSku(), "1");
                asyncDataConsume.execute();
            }
            catch(Exception ex)
            {
                Toast toast = Toast.makeText(getApplicationContext(), R.string.error, Toast.LENGTH_SHORT);
                toast.getView().setBackgroundResource(R.drawable.toast);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        }
    };

    /**
     * Reports a purchase's developer payload (aid) and order id (oid) to the server, then credits
     * coins locally or redirects according to the reply; sku is never sent and serves only to find
     * the coin amount.
     */
    private class AsyncDataConsume extends AsyncTask <String, String, String>
    {
        private String developerPayload;
        private String orderId;
        private String sku;
        private String consume;
        /**
         * Stays empty when the request throws, which sends onPostExecute into the default branch.
         */
        private String content = "";

        public AsyncDataConsume(String developerPayload, String orderId, String sku, String consume)
        {
            this.developerPayload = developerPayload;
            this.orderId = orderId;
            this.sku = sku;
            this.consume = consume;
        }

        @Override
        protected String doInBackground(String... params)
        {
            try
            {
                JSONArray parameters = new JSONArray();
                // "on" set to "3" selects the request that records the purchase for the user code.
                parameters.put(parameters.length(), Network.addParameter("on", "3"));
                parameters.put(parameters.length(), Network.addParameter("uc", userCode));
                parameters.put(parameters.length(), Network.addParameter("aid", developerPayload));
                parameters.put(parameters.length(), Network.addParameter("oid", orderId));

                content = Network.get(getApplicationContext(), "http://203.0.113.10/android08/account.jsp", parameters).trim();
                // This return value is never checked; onPostExecute decides by content alone.
                return "1";
            }
            catch(Exception ex) {return "0";}
        }

        @Override
        protected void onPostExecute(String success)
        {
            try
            {
                // "1" credits coins and closes the screen, "2" returns to MainActivity, and any
                // other reply is an error.
                switch(content)
                {
                    case "1":
                        String coin = null;

                        // Picks the coin amount of the last item whose SKU matches; coin stays
                        // null when no item matches.
                        for(int i = 0; i < arrayList.size(); i++)
                        {
                            if(arrayList.get(i).getSku().equals(sku))
                                coin = arrayList.get(i).getCoin();
                        }

                        // The success parameter is reused for the DBHelper result; anything other
                        // than "1" shows successWithErrorCoin and keeps this screen open.
                        success = new DBHelper(getApplicationContext()).editCoin(userCode, coin, developerPayload);
                        if(!success.equals("1"))
                        {
                            Toast toast = Toast.makeText(getApplicationContext(), R.string.successWithErrorCoin, Toast.LENGTH_LONG);
                            toast.getView().setBackgroundResource(R.drawable.toast);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                            return;
                        }

                        // For example, opened without a "ty" extra, the user is sent to Drawer
                        // before finish(); opened with one, finish() simply returns to the caller.
                        if(Util.isNull(type))
                        {
                            Intent drawer = new Intent(getApplicationContext(), Drawer.class);
                            startActivity(drawer);
                        }

                        finish();
                        break;
                    case "2":
                        Intent main = new Intent(getApplicationContext(), MainActivity.class);
                        startActivity(main);
                        finish();
                        break;
                    default:
                        // Consume flag "1" comes from the inventory path, so a rejected report
                        // there is silent; a fresh purchase with flag "0" shows the error.
                        if(!consume.equals("1"))
                        {
                            Toast toast = Toast.makeText(getApplicationContext(), R.string.error, Toast.LENGTH_SHORT);
                            toast.getView().setBackgroundResource(R.drawable.toast);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                        break;
                }
            }
            catch(Exception ex)
            {
                Toast toast = Toast.makeText(getApplicationContext(), R.string.error, Toast.LENGTH_SHORT);
                toast.getView().setBackgroundResource(R.drawable.toast);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        }
    }

    /**
     * The receiver is unregistered only if setup registered it; the helper is disposed and set to
     * null so billing callbacks that are still pending see null and stop; cancelled tasks get
     * onCancelled instead of onPostExecute.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();

        if(iabBroadcastReceiver != null)
            unregisterReceiver(iabBroadcastReceiver);

        if(iabHelper != null)
        {
            iabHelper.disposeWhenFinished();
            iabHelper = null;
        }

        if(asyncDataCoins != null)
            asyncDataCoins.cancel(true);

        if(asyncDataConsume != null)
            asyncDataConsume.cancel(true);
    }
}
