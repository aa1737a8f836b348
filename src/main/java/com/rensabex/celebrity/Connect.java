/*
 * Signs the user in with Facebook or Google, posts the returned profile fields and tokens to a
 * server together with the stored user code and device id, then saves the code the server sends
 * back under "uc" and opens Drawer. Facebook runs LoginButton, then its callback, then a Graph
 * "me" request, then AsyncData; Google runs the sign-in button, then startActivityForResult with
 * request code 2, then onActivityResult, then AsyncData. onActivityResult routes every other
 * request code into callbackManager, so that field must be set in onCreate before any result
 * arrives. The asyncData field always holds the newest task so onDestroy can cancel it.
 */
package com.rensabex.celebrity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.GoogleApiClient;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements OnConnectionFailedListener because enableAutoManage(this, this) in onCreate needs a
 * failure listener; a failed Google API connection only shows the generic error toast.
 */
public class Connect extends AppCompatActivity implements GoogleApiClient.OnConnectionFailedListener {
    // call back manager.
    private CallbackManager callbackManager;
    // google api client.
    private GoogleApiClient googleApiClient;
    // connect task.
    private AsyncData asyncData = null;
    // user code.
    private String userCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // set orientation.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Runs before setContentView so the SDK is initialised before the layout's Facebook
        // LoginButton is inflated.
        FacebookSdk.sdkInitialize(getApplicationContext());

        // Requesting email on top of the default sign-in is what fills account.getEmail() for the
        // server request.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build();

        // enableAutoManage ties connecting and disconnecting the client to this activity's
        // lifecycle and reports failures to onConnectionFailed.
        googleApiClient = new GoogleApiClient.Builder(this).enableAutoManage(this, this).addApi(Auth.GOOGLE_SIGN_IN_API, gso).build();

        setContentView(R.layout.connect);
        try {
            SharedPreferences sharedPreferences = getSharedPreferences("tocoopcelebrity", MODE_PRIVATE);
            // Null on first run; it is still sent as the "uc" parameter, and a successful server
            // reply replaces it.
            userCode = sharedPreferences.getString("uc", null);

            // A missing font asset throws here, which skips all button setup below and ends in the
            // outer catch's error toast.
            Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/Tidesans-500Dudette.TTF");
            ((TextView) findViewById(R.id.ti)).setTypeface(typeface);
            ((TextView) findViewById(R.id.de)).setTypeface(typeface);

            // facebook button.
            callbackManager = CallbackManager.Factory.create();
            LoginButton loFb = findViewById(R.id.lo_fb);
            loFb.setTypeface(typeface, Typeface.BOLD);
            loFb.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.facebook_v1), null, null, null);
            // Email is requested but may still be absent from the Graph reply, which is why every
            // optional field is guarded with has() below.
            loFb.setReadPermissions("public_profile", "email");
            loFb.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    // Held as final so the Graph callback can send the token string and its
                    // expiry.
                    final AccessToken accessToken = loginResult.getAccessToken();
                    GraphRequest request = GraphRequest.newMeRequest(accessToken, new GraphRequest.GraphJSONObjectCallback() {
                        @Override
                        public void onCompleted(JSONObject fbUser, GraphResponse response) {
                            try {
                                if (!Network.isOnline(Connect.this.getApplicationContext())) {
                                    Toast toast = Toast.makeText(getApplicationContext(), R.string.errorNetwork, Toast.LENGTH_SHORT);
                                    toast.getView().setBackgroundResource(R.drawable.toast);
                                    toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
                                    toast.show();
                                } else {
                                    // Arguments are positional and must match the AsyncData
                                    // constructor: type "1", then id, email, names, gender and the
                                    // picture URL read from picture.data.url, then the token and
                                    // the expiry in epoch milliseconds as a decimal string, with
                                    // the Google id token and the last three fields left empty.
                                    // Absent optional fields become "", but a missing "id" or a
                                    // null fbUser throws and lands in the catch's error toast.
                                    asyncData = new AsyncData("1", fbUser.getString("id"), fbUser.has("email") ? fbUser.getString("email") : "", fbUser.has("first_name") ? fbUser.getString("first_name") : "", fbUser.has("last_name") ? fbUser.getString("last_name") : "", fbUser.has("gender") ? fbUser.getString("gender") : "", fbUser.has("picture") ? fbUser.getJSONObject("picture").getJSONObject("data").getString("url") : "", accessToken.getToken(), Long.toString(accessToken.getExpires().getTime()), "", "", "", "");
                                    // Replacing the field means only the newest task is cancelled
                                    // in onDestroy.
                                    asyncData.execute();
                                }
                            } catch (Exception exception) {
                                Toast toast = Toast.makeText(getApplicationContext(), R.string.error, Toast.LENGTH_SHORT);
                                toast.getView().setBackgroundResource(R.drawable.toast);
                                toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
                                toast.show();
                            }
                        }
                    });
                    Bundle parameters = new Bundle();
                    // Lists the fields read in onCompleted; picture.type(large) returns the nested
                    // picture.data.url object used for the photo.
                    parameters.putString("fields", "id,name,first_name,last_name,gender,picture.type(large),email");
                    request.setParameters(parameters);
                    request.executeAsync();
                }

                @Override
                public void onCancel() {
                    // Clears the Facebook session so the next tap starts a fresh login.
                    LoginManager.getInstance().logOut();
                }

                @Override
                public void onError(FacebookException exception) {
                    // Also logs out, so a failed attempt leaves no half-open session behind.
                    LoginManager.getInstance().logOut();
                    Toast toast = Toast.makeText(getApplicationContext(), R.string.errorNetwork, Toast.LENGTH_SHORT);
                    toast.getView().setBackgroundResource(R.drawable.toast);
                    toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
                    toast.show();
                }
            });

            // google button.
            SignInButton loGp = findViewById(R.id.lo_gp);
            loGp.setSize(SignInButton.SIZE_WIDE);
            loGp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        if (!Network.isOnline(Connect.this.getApplicationContext())) {
                            Toast toast = Toast.makeText(getApplicationContext(), R.string.errorNetwork, Toast.LENGTH_SHORT);
                            toast.getView().setBackgroundResource(R.drawable.toast);
                            toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
                            toast.show();
                        } else {
                            Intent googleSignIn = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
                            // Request code 2 is the value onActivityResult checks to tell this
                            // result from Facebook's.
                            startActivityForResult(googleSignIn, 2);
                        }
                    } catch (Exception exception) {
                        Toast toast = Toast.makeText(getApplicationContext(), R.string.error, Toast.LENGTH_SHORT);
                        toast.getView().setBackgroundResource(R.drawable.toast);
                        toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
                        toast.show();
                    }
                }
            });
            // Restyles the button's inner TextView after setSize, since the button's own styling
            // is applied first.
            setGooglePlusButtonText(loGp, getResources().getString(R.string.connectWith_gp));
        } catch (Exception exception) {
            Toast toast = Toast.makeText(getApplicationContext(), R.string.error, Toast.LENGTH_SHORT);
            toast.getView().setBackgroundResource(R.drawable.toast);
            toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
            toast.show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 2 is Google sign-in; anything else is handed to the Facebook callback manager.
        if (requestCode == 2) {
            if (!Network.isOnline(Connect.this.getApplicationContext())) {
                Toast toast = Toast.makeText(getApplicationContext(), R.string.errorNetwork, Toast.LENGTH_SHORT);
                toast.getView().setBackgroundResource(R.drawable.toast);
                toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
                toast.show();
            } else {
                GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
                // A failed or cancelled Google sign-in ends here with the long unSuccess toast and
                // sends nothing.
                if (result.isSuccess()) {
                    try {
                        if (!Network.isOnline(Connect.this.getApplicationContext())) {
                            Toast toast = Toast.makeText(getApplicationContext(), R.string.errorNetwork, Toast.LENGTH_SHORT);
                            toast.getView().setBackgroundResource(R.drawable.toast);
                            toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
                            toast.show();
                        } else {
                            GoogleSignInAccount account = result.getSignInAccount();

                            // Type "2"; gender, access token and expiry are empty, and the id
                            // token goes in the id_token slot. Values here may be null;
                            // doInBackground sends "" wherever Util.isNull holds.
                            asyncData = new AsyncData("2", account.getId(), account.getEmail(), account.getGivenName(), account.getFamilyName(), "", account.getPhotoUrl() != null ? account.getPhotoUrl().toString() : "", "", "", account.getIdToken(), "", "", "");
                            asyncData.execute();
                        }
                    } catch (Exception exception) {
                        Toast toast = Toast.makeText(getApplicationContext(), R.string.error, Toast.LENGTH_SHORT);
                        toast.getView().setBackgroundResource(R.drawable.toast);
                        toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
                        toast.show();
                    }
                } else {
                    Toast toast = Toast.makeText(getApplicationContext(), R.string.unSuccess, Toast.LENGTH_LONG);
                    toast.getView().setBackgroundResource(R.drawable.toast);
                    toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
                    toast.show();
                }
            }
        } else {
            // Without this forwarding the LoginButton's onSuccess, onCancel and onError would
            // never run.
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Toast toast = Toast.makeText(getApplicationContext(), R.string.error, Toast.LENGTH_SHORT);
        toast.getView().setBackgroundResource(R.drawable.toast);
        toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
        toast.show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // cancel async.
        if (asyncData != null) {
            // cancel(true) interrupts the background work, and AsyncTask then skips onPostExecute,
            // so Drawer is not started after this activity is gone.
            asyncData.cancel(true);
        }
    }

    private void setGooglePlusButtonText(SignInButton loGp, String text) {
        // Changes only the first TextView child and then returns; if the button has no TextView
        // child, nothing changes.
        for (int i = 0; i < loGp.getChildCount(); i++) {
            View v = loGp.getChildAt(i);
            if (v instanceof TextView) {
                // The font is loaded again on every call instead of reusing the one from onCreate.
                Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/Tidesans-500Dudette.TTF");
                TextView tv = (TextView) v;
                tv.setText(text);
                tv.setTypeface(typeface, Typeface.BOLD);
                tv.setBackgroundColor(Color.parseColor("#CC3333"));
                tv.setTextColor(Color.parseColor("#EEEEEE"));
                tv.setTextSize(16.0f);
                tv.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.google_plus_v1), null, null, null);
                tv.setPadding(15, 0, 0, 0);
                return;
            }
        }
    }

    /**
     * Carries the thirteen provider values, runs the server request in doInBackground and acts on
     * the reply in onPostExecute on the UI thread.
     */
    private class AsyncData extends AsyncTask<String, String, String> {
        private String type;
        private String id;
        private String email;
        private String firstName;
        private String lastName;
        private String gender;
        private String photo;
        private String accessToken;
        private String expires;
        private String id_token;
        private String token;
        private String token_secret;
        private String oauth_verifier;

        /**
         * Stays "" when the device is offline or the request throws, which onPostExecute treats as
         * an error.
         */
        private String content = "";

        /**
         * Parameter order is the contract with both call sites; swapping two Strings would not
         * fail to compile.
         */
        public AsyncData(String type, String id, String email, String firstName, String lastName, String gender, String photo, String accessToken, String expires, String id_token, String token, String token_secret, String oauth_verifier) {
            this.type = type;
            this.id = id;
            this.email = email;
            this.firstName = firstName;
            this.lastName = lastName;
            this.gender = gender;
            this.photo = photo;
            this.accessToken = accessToken;
            this.expires = expires;
            this.id_token = id_token;
            this.token = token;
            this.token_secret = token_secret;
            this.oauth_verifier = oauth_verifier;
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // Obtained on the background thread because getDeviceId may read and write files
                // and preferences.
                String deviceId = DeviceIdGenerator.getDeviceId(getApplicationContext());
                // When offline the request is skipped but "1" is still returned; the outcome is
                // decided by content alone.
                if (Network.isOnline(Connect.this.getApplicationContext())) {
                    JSONArray jsonArray = new JSONArray();
                    // Each parameter is put at index length(), which appends the entries in the
                    // order written.
                    jsonArray.put(jsonArray.length(), Network.addParameter("on", this.type));
                    jsonArray.put(jsonArray.length(), Network.addParameter("uc", userCode));
                    // The device id is passed through Util.increment before it is sent.
                    jsonArray.put(jsonArray.length(), Network.addParameter("did", Util.increment(deviceId)));
                    jsonArray.put(jsonArray.length(), Network.addParameter("id", Util.isNull(this.id) ? "" : this.id));
                    jsonArray.put(jsonArray.length(), Network.addParameter("em", Util.isNull(this.email) ? "" : this.email));
                    jsonArray.put(jsonArray.length(), Network.addParameter("fna", Util.isNull(this.firstName) ? "" : this.firstName));
                    jsonArray.put(jsonArray.length(), Network.addParameter("lna", Util.isNull(this.lastName) ? "" : this.lastName));
                    jsonArray.put(jsonArray.length(), Network.addParameter("ge", Util.isNull(this.gender) ? "" : this.gender));
                    jsonArray.put(jsonArray.length(), Network.addParameter("ph", Util.isNull(this.photo) ? "" : this.photo));
                    jsonArray.put(jsonArray.length(), Network.addParameter("accessToken", Util.isNull(this.accessToken) ? "" : this.accessToken));
                    jsonArray.put(jsonArray.length(), Network.addParameter("expires", Util.isNull(this.expires) ? "" : this.expires));
                    jsonArray.put(jsonArray.length(), Network.addParameter("id_token", Util.isNull(this.id_token) ? "" : this.id_token));
                    jsonArray.put(jsonArray.length(), Network.addParameter("token", Util.isNull(this.token) ? "" : this.token));
                    jsonArray.put(jsonArray.length(), Network.addParameter("token_secret", Util.isNull(this.token_secret) ? "" : this.token_secret));
                    jsonArray.put(jsonArray.length(), Network.addParameter("oauth_verifier", Util.isNull(this.oauth_verifier) ? "" : this.oauth_verifier));
                    // The reply is trimmed so trailing whitespace or a newline does not stop the
                    // "0" comparison below from matching.
                    this.content = Network.get(getApplicationContext(), "http://203.0.113.7/android08/connect.jsp", jsonArray).trim();
                }
                return "1";
            } catch (Exception exception) {
            }
            return "0";
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // An empty reply or "0" means failure; any other reply is taken as the user's new
                // code.
                if (Util.isNull(this.content) || this.content.equals("0")) {
                    Toast toast = Toast.makeText(getApplicationContext(), R.string.error, Toast.LENGTH_SHORT);
                    toast.getView().setBackgroundResource(R.drawable.toast);
                    toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
                    toast.show();
                } else if (getSharedPreferences("tocoopcelebrity", MODE_PRIVATE).edit().putString("uc", this.content).commit()) {
                    // clean up local user records for the returned user code.
                    DBHelper dbHelper = new DBHelper(getApplicationContext());
                    // Calls DBHelper.deleteUser with the returned user code before the drawer
                    // opens.
                    dbHelper.deleteUser(this.content);
                    // go to drawer.
                    Intent drawer = new Intent(getApplicationContext(), Drawer.class);
                    startActivity(drawer);
                    // finish() removes this screen from the back stack, so Back from Drawer does
                    // not return to sign-in.
                    finish();
                } else {
                    Toast toast = Toast.makeText(getApplicationContext(), R.string.error, Toast.LENGTH_SHORT);
                    toast.getView().setBackgroundResource(R.drawable.toast);
                    toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
                    toast.show();
                }
            } catch (Exception exception) {
                // Catches failures in saving the code, in the DBHelper call or in starting Drawer,
                // and shows the same generic error toast.
                Toast toast = Toast.makeText(getApplicationContext(), R.string.error, Toast.LENGTH_SHORT);
                toast.getView().setBackgroundResource(R.drawable.toast);
                toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
                toast.show();
            }
        }
    }
}
