/*
 * Draws the standard drawer arrow icon and, while showBadge is on, a filled circle in the
 * notification_icon_bg color near its top-right corner. The badge diameter is fixed at 8dp when
 * the drawable is built, and each showBadge call invalidates the drawable so the next draw
 * reflects the new state.
 */
package com.pelsavio.uicomponent;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.TypedValue;

import androidx.annotation.NonNull;
import androidx.appcompat.graphics.drawable.DrawerArrowDrawable;
import androidx.core.content.ContextCompat;

import com.pelsavio.wifiprotection.us.R;

public class BadgeDrawable extends DrawerArrowDrawable {
    private final float badgeSize;
    private boolean showBadge = false;

    private final Paint mBadgePaint = new Paint();

    public BadgeDrawable(Context context) {
        super(context);
        mBadgePaint.setColor(ContextCompat.getColor(context, R.color.notification_icon_bg));
        mBadgePaint.setAntiAlias(true);
        mBadgePaint.setStyle(Paint.Style.FILL);
        badgeSize = dpToPx(context, 8);
    }

    private float dpToPx(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        super.draw(canvas);
        if(!showBadge) {
            return;
        }
        final Rect bounds = getBounds();
        final float width = bounds.right - bounds.left;
        // At density 2.0 the diameter is 16px, so r is 8. For a 48px-wide bounds, centerX is 48 -
        // 8 - 1 + 10 = 49 and centerY is 8 - 5 = 3, measured from the canvas origin rather than
        // bounds.left/top.
        float r = badgeSize / 2;

        // Position the badge at the top-right corner of the icon.
        float centerX = width - r - 1 + 10;
        float centerY = r - 5;

        canvas.drawCircle(centerX, centerY, r, mBadgePaint);
    }

    public void showBadge(boolean showBadge) {
        this.showBadge = showBadge;
        invalidateSelf();
    }
}
