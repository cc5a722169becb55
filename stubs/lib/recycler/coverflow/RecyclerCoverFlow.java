// Stand-in for RecyclerCoverFlow (ChenLittlePing/RecyclerCoverFlow): a RecyclerView with a horizontal layout manager and a selection callback.
package recycler.coverflow;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class RecyclerCoverFlow extends RecyclerView {
    private final CoverFlowLayoutManger mLayoutManager;

    public RecyclerCoverFlow(Context context) {
        this(context, null);
    }

    public RecyclerCoverFlow(Context context, AttributeSet attrs) {
        super(context, attrs);
        mLayoutManager = new CoverFlowLayoutManger(context);
        setLayoutManager(mLayoutManager);
    }

    // The items are laid out flat in any case.
    public void setFlatFlow(boolean isFlat) {
    }

    public void setOnItemSelectedListener(CoverFlowLayoutManger.OnSelected listener) {
        mLayoutManager.setOnSelectedListener(listener);
    }

    @NonNull
    @Override
    public CoverFlowLayoutManger getLayoutManager() {
        return mLayoutManager;
    }
}
