// Stand-in for the Facebook SDK's login button, used in layouts. A click runs the login at
// once, on the click's thread, and hands its outcome to the registered callback.
package com.facebook.login.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

public class LoginButton extends Button {
    private FacebookCallback<LoginResult> callback;

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (getText().length() == 0) {
            setText("Log in with Facebook");
        }
    }

    // The stand-in's user grants every permission asked for.
    public void setReadPermissions(String... permissions) {
    }

    /**
     * The CallbackManager is ignored here, unlike the Facebook SDK, which registers the callback
     * with it so results arrive through its onActivityResult.
     */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        if (callback != null) {
            LoginManager.getInstance().logIn(callback);
        }
        return true;
    }
}
