// Stand-in for the DocumentView library view (justified text): a plain TextView, so a layout
// gives it its text with android:text.
package com.bluejamesbond.text;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class DocumentView extends TextView {
    public DocumentView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
