// Stand-in for the AVLoadingIndicatorView library: a loading indicator placed in layouts.
// It draws three still grey dots at a default size of 48dp; the app only shows and hides it
// (setVisibility) and changes its layout params, which View provides.
package com.wang.avi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class AVLoadingIndicatorView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public AVLoadingIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.GRAY);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = Math.round(48 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = Math.min(getWidth(), getHeight()) / 8f;
        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;
        for (int i = -1; i <= 1; i++) {
            canvas.drawCircle(centerX + i * 3 * radius, centerY, radius, paint);
        }
    }
}
