// Stand-in for the QBadgeView library: a small red round count laid over a target view.
// bindTarget puts a FrameLayout in the target's place in its parent (same index, same
// LayoutParams) holding the target and this badge at its top end corner. Views in a
// RelativeLayout that refer to the target's id no longer find it there, so bound targets
// belong in a LinearLayout or similar. The badge's text is the number shown (read it through
// the view tree: the target's parent is the FrameLayout, the badge its second child).
package q.rorbin.badgeview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class QBadgeView extends TextView implements Badge {

    public QBadgeView(Context context) {
        super(context);
        float density = getResources().getDisplayMetrics().density;
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.OVAL);
        background.setColor(Color.RED);
        setBackground(background);
        setTextColor(Color.WHITE);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        setGravity(Gravity.CENTER);
        int size = Math.round(18 * density);
        setMinWidth(size);
        setMinHeight(size);
        setPadding(Math.round(4 * density), 0, Math.round(4 * density), 0);
        if (Build.VERSION.SDK_INT >= 21) {
            // above a raised Button, without a shadow of its own
            setOutlineProvider(null);
            setTranslationZ(16 * density);
        }
        setVisibility(GONE);
    }

    public Badge bindTarget(View target) {
        if (target.getParent() instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) target.getParent();
            int index = parent.indexOfChild(target);
            ViewGroup.LayoutParams params = target.getLayoutParams();
            parent.removeViewAt(index);
            FrameLayout frame = new FrameLayout(target.getContext());
            frame.addView(target, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            frame.addView(this, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.TOP | Gravity.END));
            parent.addView(frame, index, params);
        }
        return this;
    }

    /**
     * Any positive number is shown in full, where QBadgeView by default shows 99+ above 99; a
     * negative number hides the badge here, where QBadgeView shows a plain dot.
     */
    @Override
    public void setBadgeNumber(int number) {
        setText(number > 0 ? String.valueOf(number) : "");
        setVisibility(number > 0 ? VISIBLE : GONE);
    }
}
