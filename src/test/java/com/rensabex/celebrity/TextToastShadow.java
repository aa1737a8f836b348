/*
 * Shadows Toast.makeText. Each toast is built as ShadowToast builds it, then given the view from
 * ToastPresenter.getTextToastView. The resource-id form resolves its string and passes it to the
 * CharSequence form, so both paths end with that view.
 */
package com.rensabex.celebrity;

import android.content.Context;
import android.widget.Toast;
import android.widget.ToastPresenter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/** Gives text toasts the platform's text view, which a device with the app's targetSdk builds. */
@Implements(Toast.class)
public class TextToastShadow extends ShadowToast {

    @Implementation
    protected static Toast makeText(Context context, int resId, int duration) {
        return makeText(context, context.getResources().getText(resId), duration);
    }

    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        Toast toast = ShadowToast.makeText(context, text, duration);
        toast.setView(ToastPresenter.getTextToastView(context, text));
        return toast;
    }
}
