// Stand-in for the FancyCoverFlow library's adapter base (not available here): every view the
// cover flow asks for is the subclass's cover-flow item.
package at.technikum.mti.fancycoverflow;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public abstract class FancyCoverFlowAdapter extends BaseAdapter {

    @Override
    public View getView(int i, View reuseableView, ViewGroup viewGroup) {
        // Returned bare; the library wraps it.
        return getCoverFlowItem(i, reuseableView, viewGroup);
    }

    public abstract View getCoverFlowItem(int i, View reuseableView, ViewGroup viewGroup);
}
