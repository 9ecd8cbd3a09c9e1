/*
 * Drives the whole app under Robolectric and prints what it shows: it loads songs and contacts
 * through Device from two system properties and builds MainActivity. Then, for each tab, it
 * selects the tab, lets queued work run, answers permission prompts with yes, moves the main
 * looper 8 seconds forward and prints the tab's rows. Tab 0 prints the music list, tab 1 the
 * Ringtones sections, and every later tab the contact list.
 */
package com.fenletia;

import android.app.Activity;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fenletia.device.Device;
import com.fenletia.ringtonemaker.MainActivity;
import com.mp3music.cut.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (README): runs the app on the device stand-in filled from -Dsongs=DIR and
 * -Dcontacts=FILE, grants each permission it asks for, selects each tab in turn and prints what
 * the tab shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Device.install();
        // Both -Dsongs and -Dcontacts must be set: a missing property gives null, and new
        // File(null) throws NullPointerException.
        Device.loadSongs(new File(System.getProperty("songs")));
        Device.loadContacts(new File(System.getProperty("contacts")));

        // setup() takes the activity through create, start and resume, so the tabs exist before
        // the loop reads them.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.sliding_tabs);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            tabs.getTabAt(i).select();
            Device.settle();
            // Answered per tab and after settling, so a prompt raised once that tab is selected is
            // granted before its list is read.
            Device.answerPermissions(activity, true);
            // Ringtones loads each section after 3 to 7 seconds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
            Device.settle();
            System.out.println("== Tab: " + ((TextView) tabs.getTabAt(i).getCustomView()).getText());
            if (i == 0) {
                printList(activity, R.id.musicList, R.id.title, R.id.artist, " - ");
            } else if (i == 1) {
                printSections((RecyclerView) activity.findViewById(R.id.recyclerview));
            } else {
                printList(activity, R.id.contactList, R.id.contactName, R.id.defaultRingtone, ": ");
            }
        }
    }

    /** Each row of a list: its two TextViews. */
    static void printList(Activity activity, int listId, int firstId, int secondId, String between) {
        ListView list = (ListView) activity.findViewById(listId);
        ListAdapter adapter = list.getAdapter();
        // A list without an adapter yet prints 0 rows instead of failing.
        int count = adapter == null ? 0 : adapter.getCount();
        System.out.println(count + " rows");
        for (int i = 0; i < count; i++) {
            // Passing null as the recycled view builds a fresh row for every position, so rows
            // outside the screen print too.
            View row = adapter.getView(i, null, list);
            System.out.println("  " + text(row, firstId) + between + text(row, secondId));
        }
    }

    /** Each section of the Ringtones list: its header, then its rows or its empty view. */
    static void printSections(RecyclerView recycler) {
        RecyclerView.Adapter adapter = recycler.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            // Each position gets its own holder of the type the adapter reports, created and bound
            // here, so every section prints whatever is scrolled into view.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(recycler, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            View view = holder.itemView;
            // The kind of item is told by which id its view contains: a section header, a song row
            // with title and artist, or a section's empty view; the header test comes first.
            if (view.findViewById(R.id.tvTitle) != null) {
                System.out.println("-- " + text(view, R.id.tvTitle));
            } else if (view.findViewById(R.id.title) != null) {
                System.out.println("  " + text(view, R.id.title) + " - " + text(view, R.id.artist));
            } else if (view.findViewById(R.id.rootView) != null) {
                System.out.println("  (" + text(view, R.id.rootView) + ")");
            }
        }
    }

    static String text(View view, int id) {
        // If the view lacks the id, findViewById returns null and this line throws
        // NullPointerException.
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
