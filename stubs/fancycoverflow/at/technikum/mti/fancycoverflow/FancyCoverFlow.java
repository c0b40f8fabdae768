// Stand-in for the FancyCoverFlow library's cover-flow widget (not available here): a plain
// Gallery, inflatable from XML, with the LayoutParams its items use.
package at.technikum.mti.fancycoverflow;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

public class FancyCoverFlow extends Gallery {

    public FancyCoverFlow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static class LayoutParams extends Gallery.LayoutParams {
        public LayoutParams(int w, int h) {
            super(w, h);
        }
    }
}
