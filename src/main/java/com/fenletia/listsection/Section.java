package com.fenletia.listsection;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * One section of a SectionedRecyclerViewAdapter: a header, then its items (LOADED), a single
 * loading row (LOADING) or a single failed row (FAILED), then an optional footer.
 */
public abstract class Section {

    public enum State {LOADING, LOADED, FAILED}

    /**
     * A new section is LOADED and has a footer until told otherwise.
     */
    private State state = State.LOADED;
    private boolean hasFooter = true;

    /**
     * The adapter inflates a layout only when a row of that kind is shown, for example
     * failedResourceId only in the FAILED state.
     */
    final int headerResourceId;
    final int footerResourceId;
    final int itemResourceId;
    final int loadingResourceId;
    final int failedResourceId;

    public Section(int headerResourceId, int footerResourceId, int itemResourceId, int loadingResourceId, int failedResourceId) {
        this.headerResourceId = headerResourceId;
        this.footerResourceId = footerResourceId;
        this.itemResourceId = itemResourceId;
        this.loadingResourceId = loadingResourceId;
        this.failedResourceId = failedResourceId;
    }

    /**
     * A state or footer change alters the row count and positions at once; the RecyclerView sees
     * it only after the caller sends a notify call.
     */
    public final void setState(State state) {
        this.state = state;
    }

    public final State getState() {
        return state;
    }

    public final void setHasFooter(boolean hasFooter) {
        this.hasFooter = hasFooter;
    }

    public final boolean hasFooter() {
        return hasFooter;
    }

    /**
     * Rows this section shows in its current state: the header, the items (or one loading or
     * failed row) and the footer when it has one.
     */
    public final int getSectionItemsTotal() {
        // For example, LOADED with 3 items and a footer gives 1 + 3 + 1 = 5 rows, and LOADING with
        // a footer gives 3. LOADED with no items and no footer gives 1.
        int contentRows = (state == State.LOADED) ? getContentItemsTotal() : 1;
        return 1 + contentRows + (hasFooter ? 1 : 0);
    }

    // Number of items, used only in the LOADED state.
    public abstract int getContentItemsTotal();

    public abstract RecyclerView.ViewHolder getItemViewHolder(View view);

    // position is the index inside this section's items.
    public abstract void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position);

    // The views below get a plain holder and no binding unless a subclass overrides them.
    public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
        // An anonymous subclass, because RecyclerView.ViewHolder is abstract.
        return new RecyclerView.ViewHolder(view) {
        };
    }

    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
    }

    public RecyclerView.ViewHolder getFooterViewHolder(View view) {
        return new RecyclerView.ViewHolder(view) {
        };
    }

    public void onBindFooterViewHolder(RecyclerView.ViewHolder holder) {
    }

    public RecyclerView.ViewHolder getLoadingViewHolder(View view) {
        return new RecyclerView.ViewHolder(view) {
        };
    }

    public void onBindLoadingViewHolder(RecyclerView.ViewHolder holder) {
    }

    public RecyclerView.ViewHolder getFailedViewHolder(View view) {
        return new RecyclerView.ViewHolder(view) {
        };
    }

    public void onBindFailedViewHolder(RecyclerView.ViewHolder holder) {
    }
}
