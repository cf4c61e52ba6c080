package com.pelsavio.uicomponent;

import android.text.TextPaint;
import android.text.style.ClickableSpan;

/**
 * A clickable span drawn in the given colour as plain text, without the link underline. Callers
 * supply onClick.
 */
public abstract class NormalClickableSpan extends ClickableSpan {
    private final int mColor;

    public NormalClickableSpan(int color) {
        mColor = color;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setColor(mColor);
        ds.setUnderlineText(false);
    }
}
