package com.fenletia.listsection;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView adapter that shows its sections one after another, in the order they were added.
 */
public class SectionedRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    // Row kinds. A view type is sectionIndex * VIEW_TYPE_COUNT + kind, so onCreateViewHolder knows
    // both the section and which of its layouts to inflate.
    private static final int VIEW_TYPE_HEADER = 0;
    private static final int VIEW_TYPE_FOOTER = 1;
    private static final int VIEW_TYPE_ITEM = 2;
    private static final int VIEW_TYPE_LOADING = 3;
    private static final int VIEW_TYPE_FAILED = 4;
    /**
     * Must stay above the largest kind, or view types of neighbouring sections overlap. For
     * example, an item in section 2 is 2 * 5 + 2 = 12.
     */
    private static final int VIEW_TYPE_COUNT = 5;

    // In the order they were added; the tag only names a section for the caller.
    private final List<Section> sections = new ArrayList<>();

    public void addSection(String tag, Section section) {
        // The tag is not stored, and adding the same section twice shows it twice. Adding after
        // the adapter is attached needs a notify call.
        sections.add(section);
    }

    public Section getSectionForPosition(int position) {
        return sectionAt(locate(position)[0]);
    }

    /**
     * Index of the row inside its section's items, or -1 when the row is a header, footer,
     * loading or failed row.
     */
    public int getSectionPosition(int position) {
        int[] location = locate(position);
        // The item index comes out of the same offset that onBindItemViewHolder receives, minus
        // the header row.
        if (rowKind(sectionAt(location[0]), location[1]) == VIEW_TYPE_ITEM) {
            return location[1] - 1;
        }
        return -1;
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for (Section section : sections) {
            // Recomputed on every call from each section's current state, so it always matches
            // locate().
            count += section.getSectionItemsTotal();
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        int[] location = locate(position);
        return location[0] * VIEW_TYPE_COUNT + rowKind(sectionAt(location[0]), location[1]);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Decodes getItemViewType: 12 gives section 12 / 5 = 2 and kind 12 % 5 = 2, an item.
        Section section = sectionAt(viewType / VIEW_TYPE_COUNT);
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view;
        switch (viewType % VIEW_TYPE_COUNT) {
            case VIEW_TYPE_HEADER:
                view = inflater.inflate(section.headerResourceId, parent, false);
                return section.getHeaderViewHolder(view);
            case VIEW_TYPE_FOOTER:
                view = inflater.inflate(section.footerResourceId, parent, false);
                return section.getFooterViewHolder(view);
            case VIEW_TYPE_LOADING:
                view = inflater.inflate(section.loadingResourceId, parent, false);
                return section.getLoadingViewHolder(view);
            case VIEW_TYPE_FAILED:
                view = inflater.inflate(section.failedResourceId, parent, false);
                return section.getFailedViewHolder(view);
            // Kind 2 (VIEW_TYPE_ITEM) lands here.
            default:
                view = inflater.inflate(section.itemResourceId, parent, false);
                return section.getItemViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int[] location = locate(position);
        Section section = sectionAt(location[0]);
        switch (rowKind(section, location[1])) {
            case VIEW_TYPE_HEADER:
                section.onBindHeaderViewHolder(holder);
                break;
            case VIEW_TYPE_FOOTER:
                section.onBindFooterViewHolder(holder);
                break;
            case VIEW_TYPE_LOADING:
                section.onBindLoadingViewHolder(holder);
                break;
            case VIEW_TYPE_FAILED:
                section.onBindFailedViewHolder(holder);
                break;
            default:
                // Row 0 of the section is its header, so items start at offset 1.
                section.onBindItemViewHolder(holder, location[1] - 1);
        }
    }

    /**
     * Returns {section index, offset inside that section (0 = header)} for an adapter position.
     */
    private int[] locate(int position) {
        // Walks the sections in order, adding each current total until the position falls inside
        // one.
        int start = 0;
        int index = 0;
        for (Section section : sections) {
            int total = section.getSectionItemsTotal();
            if (position >= start && position < start + total) {
                return new int[]{index, position - start};
            }
            start += total;
            index++;
        }
        // Thrown for negative positions and for positions at or past getItemCount().
        throw new IndexOutOfBoundsException("Invalid position " + position);
    }

    private Section sectionAt(int index) {
        return sections.get(index);
    }

    // Kind of the row at offset inside the section, following its current state.
    private int rowKind(Section section, int offset) {
        if (offset == 0) {
            return VIEW_TYPE_HEADER;
        }
        // The footer is checked before the state, so a LOADING or FAILED section with a footer has
        // header 0, the single row 1 and footer 2.
        if (section.hasFooter() && offset == section.getSectionItemsTotal() - 1) {
            return VIEW_TYPE_FOOTER;
        }
        // Any other offset is content: one loading or failed row, or an item when LOADED.
        switch (section.getState()) {
            case LOADING:
                return VIEW_TYPE_LOADING;
            case FAILED:
                return VIEW_TYPE_FAILED;
            default:
                return VIEW_TYPE_ITEM;
        }
    }
}
