/*
 * Text view whose XML text is parsed as HTML once in the constructor, with tappable links; text
 * set later is not parsed.
 */
package com.pelmeren.aimp.rc.views;

import android.content.Context;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;

public class HtmlTypefacedTextView extends TypefacedTextView {
    public HtmlTypefacedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setText(Html.fromHtml(getText().toString()));
        setMovementMethod(LinkMovementMethod.getInstance());
    }
}
