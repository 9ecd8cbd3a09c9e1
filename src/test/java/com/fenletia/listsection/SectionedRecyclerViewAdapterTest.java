/*
 * Checks how SectionedRecyclerViewAdapter maps flat positions onto sections. Four Tones sections
 * are added in LOADED, LOADING, FAILED and LOADED-with-footer states. rows() builds and binds a
 * holder for every position and labels it by its view kind and by getSectionPosition. Changing one
 * section's state afterwards must reshape only that section's rows.
 */
package com.fenletia.listsection;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mp3music.cut.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** The adapter's rows: kind, layout, section and index inside the section follow each section's state. */
@RunWith(RobolectricTestRunner.class)
public class SectionedRecyclerViewAdapterTest {

    @Test
    public void rowsFollowEachSectionsState() {
        SectionedRecyclerViewAdapter adapter = new SectionedRecyclerViewAdapter();
        // Kept in a variable so that its state can be changed after the adapter holds it.
        Tones loading = new Tones("B", 2, Section.State.LOADING, false);
        for (Tones section : new Tones[]{new Tones("A", 2, Section.State.LOADED, false), loading,
                new Tones("C", 2, Section.State.FAILED, false), new Tones("D", 1, Section.State.LOADED, true)}) {
            adapter.addSection(section.name, section);
        }
        // A loaded section gives a header and its items at indexes 0 and 1; loading and failed
        // sections give a header and one status row; D's footer follows its single item; every
        // non-item row reports -1.
        assertEquals(Arrays.asList("A header -1", "A A0 0", "A A1 1", "B header -1", "B loading -1",
                "C header -1", "C failed -1", "D header -1", "D D0 0", "D footer -1"), rows(adapter));

        loading.setState(Section.State.LOADED);
        // B now has two items, which pushes C's header from index 5 to 6.
        assertEquals(Arrays.asList("B header -1", "B B0 0", "B B1 1", "C header -1"), rows(adapter).subList(3, 7));
    }

    /** Each row as "section kind-or-bound-text index-in-section", from a holder made and bound by the adapter. */
    static List<String> rows(SectionedRecyclerViewAdapter adapter) {
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Holders are built and bound without a RecyclerView, so every position is bound
            // whether or not it would be on screen.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(parent, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            View v = holder.itemView;
            // The id checks must come before the title check, because only item rows have a title
            // view; a row with none of these marks is taken for the footer.
            String kind = v instanceof ProgressBar ? "loading" : v.getId() == R.id.tvTitle ? "header"
                    : v.getId() == R.id.rootView ? "failed" : v.findViewById(R.id.title) == null ? "footer"
                    : ((TextView) v.findViewById(R.id.title)).getText().toString();
            rows.add(((Tones) adapter.getSectionForPosition(i)).name + " " + kind + " " + adapter.getSectionPosition(i));
        }
        return rows;
    }

    /** A section of n rows from the app's layouts; each row shows its section's name and its index. */
    static class Tones extends Section {
        final String name;
        final int n;

        Tones(String name, int n, State state, boolean footer) {
            super(R.layout.section_header, R.layout.section_footer, R.layout.ringtone_row,
                    R.layout.section_loading, R.layout.section_empty_view);
            this.name = name;
            this.n = n;
            // The state and footer flag are set before the adapter counts this section's rows.
            setState(state);
            setHasFooter(footer);
        }

        @Override
        public int getContentItemsTotal() {
            return n;
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view) {
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((TextView) holder.itemView.findViewById(R.id.title)).setText(name + position);
        }
    }
}
