/*
 * Lists the device's contacts that have a phone number, showing for each either its custom
 * ringtone or the system default, and lets the user assign a ringtone file from the media store to
 * a contact. Once the views are bound and, on M and later, the contact permissions are granted,
 * QueryContactList scans contacts on a background thread. It appends each row to the shared list
 * data on the UI thread and publishes at fixed sizes so the list appears before the scan ends.
 * Tapping a row runs parseRintoneList, which gathers ringtone files, shows a single-choice dialog
 * that previews picks through the static defaultRingtonePlay, and on OK writes the contact's
 * custom ringtone, then updates both data and the adapter's full copy. The search box filters data
 * against that full copy, which is taken only when loading ends.
 */
package com.fenletia.fragments;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MergeCursor;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mp3music.cut.R;
import com.fenletia.data.ContactDataProvider;
import com.fenletia.data.ContactRingtoneListData;
import com.fenletia.data.RingtoneDataProvider;
import com.fenletia.editor.EditMp3;
import com.fenletia.ringtonemaker.MainActivity;
import com.fenletia.ringtonemaker.RingtoneSettings;
import com.fenletia.ringtonemaker.RingtoneSettingsLowerApi;
import com.fenletia.utilities.Utils;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * The fragment is its own click and scroll listener for the contact list: a click opens the
 * ringtone chooser for that row, and reaching the bottom shows the loading footer while the scan
 * is still running.
 */
public class Contacts extends Fragment implements AdapterView.OnItemClickListener,
        AbsListView.OnScrollListener {

    /**
     * Bundle key under which newInstance stores the page number that onCreate reads back into
     * mPage.
     */
    public static final String ARG_CONTACTS = "CONTACTS";
    int mPage;
    /**
     * Columns read from both audio media stores in parseRintoneList; IS_RINGTONE must be among
     * them because each returned row is tested on it again, and DATA supplies the file path used
     * for previews and assignment.
     */
    String[] PROJECTION_RINGTONE = {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.IS_RINGTONE,MediaStore.Audio.Media.IS_ALARM,
            MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_MUSIC};
    RingtoneDataProvider ringtoneDataProvider;
    SharedPreferences contact_permission_pref;
    LinearLayout permissionNotGrantedView;
    ProgressBar progressBar;
    /**
     * Rows backing the list. The loader appends to it, an assignment replaces one entry in place,
     * and the adapter's filter clears and refills it. Positions reported by the list view index
     * into it, so they always refer to the currently shown, possibly filtered, rows.
     */
    List<ContactDataProvider> data;
    ListView contactList;
    ContactListAdapter adapter;
    ContactDataProvider dataProvider;
    /**
     * Bottom index at which the footer was last shown, so hitting the same end again while
     * scrolling does not repeat the work.
     */
    private int preLast;
    Typeface customFont,customFontLight;
    RelativeLayout footerContainor;
    /**
     * Static, so once any load has finished it stays true across fragment instances; while it is
     * false, reaching the list's end shows the footer.
     */
    public static boolean IS_FULL_LIST_SHOWN = false;
    /**
     * Set from ContactsContract.Contacts in onPreExecute, before doInBackground reads them.
     */
    Uri CONTENT_URI;
    String _ID,DISPLAY_NAME,CUSTOM_RINGTONE,LOOKUP_KEY;
    /**
     * Static preview player shared by every chooser dialog; each dialog action stops a playing
     * preview before starting another one or closing.
     */
    private static Ringtone defaultRingtonePlay = null;

    /**
     * Creates the fragment with the page number in its arguments; onCreate reads these arguments
     * without a null check, so instances need to come from here.
     */
    public static Contacts newInstance(int page) {
        Bundle args = new Bundle();
        args.putInt(ARG_CONTACTS, page);
        Contacts fragment = new Contacts();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void setMenuVisibility(final boolean visible) {
        super.setMenuVisibility(visible);
        // Runs when the pager shows or hides this page. If the editor changed the default
        // ringtone, the views and list are rebuilt from scratch so the default labels refresh;
        // otherwise, on M and later, the load is retried each time the page is shown while the
        // stored permission flag is still false.
        if (visible && isResumed() && isAdded()) {
            if(EditMp3.defaultRingtoneChanged){
                EditMp3.defaultRingtoneChanged = false;
                initializeViews();
                checkRuntimePermission();
            }else {
                contact_permission_pref = getActivity().getSharedPreferences("Contact_Permission",
                        Context.MODE_PRIVATE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // This is the counterpart of onActivityCreated: a true flag means the list was
                    // already started there, so showing the page again does not reload it.
                    if(!contact_permission_pref.getBoolean("GET_PERMISSION",false)){
                        initializeViews();
                        checkRuntimePermission();
                    }
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Throws if the fragment was built without arguments, since getArguments() would then
        // return null.
        mPage = getArguments().getInt(ARG_CONTACTS);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(
                R.layout.contact_fragment, container, false);
        return view;
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
        inflater.inflate(R.menu.ringtone_menu, menu);

        final MenuItem searchItem = menu.findItem(R.id.action_search);
        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);

        final AutoCompleteTextView searchTextView = (AutoCompleteTextView) searchView
                .findViewById(R.id.search_src_text);
        // Reads a private TextView field by reflection; if it is not present the exception is only
        // printed and the search box keeps its stock cursor.
        try {
            Field mCursorDrawableRes = TextView.class
                    .getDeclaredField("mCursorDrawableRes");
            mCursorDrawableRes.setAccessible(true);
            mCursorDrawableRes.set(searchTextView, R.drawable.cursor); // Use the app's own
            // cursor drawable in the search field
        } catch (Exception e) {
            e.printStackTrace();
        }

        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus){

            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // The adapter exists only after the first batch or the full load has arrived,
                // and it filters only once the full list is in. Typing before that does nothing.
                if(adapter!=null) {
                    adapter.filter(newText.trim());
                    contactList.invalidate();
                }
                return true;
            }
        });

        // Both callbacks return true so the search item is allowed to expand and collapse
        // normally.
        MenuItemCompat.setOnActionExpandListener(
                searchItem, new MenuItemCompat.OnActionExpandListener() {
                    public boolean onMenuItemActionCollapse(MenuItem item) {
                        return true;  // Return true to collapse action view
                    }
                    public boolean onMenuItemActionExpand(MenuItem item){
                        return true;  // Return true to expand action view
                    }
                }
        );
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the settings item is handled here; any other item returns false so the activity can
        // process it.
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.action_setting:
                // The settings screen is chosen by platform level: HONEYCOMB and later open
                // RingtoneSettings, older levels open RingtoneSettingsLowerApi.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    startActivity(new Intent(getActivity(), RingtoneSettings.class));
                }
                else
                {
                    startActivity(new Intent(getActivity(), RingtoneSettingsLowerApi.class));
                }
                handled = true;
                break;

            default:

        }
        return handled;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Utils.langInit(getActivity());
        contact_permission_pref = getActivity().getSharedPreferences("Contact_Permission",
                Context.MODE_PRIVATE);
        // Below M the permissions are granted at install, so the list loads at once. On M and
        // later it loads here only when the stored flag is true; otherwise setMenuVisibility
        // starts it when the page becomes visible.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (contact_permission_pref.getBoolean("GET_PERMISSION", false)) {
                initializeViews();
                checkRuntimePermission();
            }
        }
        else {
            initializeViews();
            checkRuntimePermission();
        }
    }
    /**
     * Binds the views and resets state. It must run before checkRuntimePermission, because the
     * permission and loading paths use these views and the freshly created empty data list;
     * running it again discards rows loaded earlier.
     */
    private void initializeViews()
    {
        permissionNotGrantedView = (LinearLayout) getView().findViewById(R.id.permissionNotGrantedView);
        permissionNotGrantedView.setVisibility(View.INVISIBLE);
        contactList = (ListView) getView().findViewById(R.id.contactList);
        contactList.setOnScrollListener(this);
        contactList.setOnItemClickListener(this);
        footerContainor = (RelativeLayout) getView().findViewById(R.id.footerContainor);
        footerContainor.setVisibility(View.GONE);
        data = new ArrayList<>();
        progressBar = (ProgressBar) getView().findViewById(R.id.progressBar);
        progressBar.setVisibility(View.INVISIBLE);
        customFont = Typeface.createFromAsset(getActivity().getAssets(),
                "Montserrat-Regular.otf");
        customFontLight = Typeface.createFromAsset(getActivity().getAssets(),
                "Montserrat-Light.otf");
    }
    /**
     * The list loads only when WRITE_CONTACTS is held on M and later, and always below M.
     * READ_CONTACTS is requested alongside it but is not checked here.
     */
    private void checkRuntimePermission()
    {
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
            if(ContextCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED){
                requestWriteContactPermission();
            }
            else{
                parseContactList();
            }
        }
        else{
            parseContactList();
        }
    }
    /**
     * When the system reports that a rationale is due, a dialog explains first: OK requests both
     * contact permissions, and Cancel shows the not-granted panel. Otherwise the request goes out
     * directly. The answer is delivered to the activity under the request code
     * MainActivity.WRITE_CONTACTS.
     */
    private void requestWriteContactPermission(){
        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                Manifest.permission.WRITE_CONTACTS)) {
            String need_permission_title = getResources().getString(R.string.need_permission_title);
            String need_permission_message = getResources().getString(R.string.need_permission_contact_msg);
            String ok = getResources().getString(R.string.ok);
            String cancel = getResources().getString(R.string.cancel);
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    getActivity());
            builder.setTitle(need_permission_title);
            builder.setMessage(need_permission_message);
            builder.setPositiveButton(ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            ActivityCompat.requestPermissions(getActivity(),
                                    new String[]{Manifest.permission.READ_CONTACTS,
                                            Manifest.permission.WRITE_CONTACTS},
                                    MainActivity.WRITE_CONTACTS);
                        }
                    });

            builder.setCancelable(true);
            builder.setNegativeButton(cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            showViewPermissionNotGranted();
                            dialog.cancel();
                        }
                    });

            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
        else {
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.READ_CONTACTS,
                            Manifest.permission.WRITE_CONTACTS},
                    MainActivity.WRITE_CONTACTS);
        }
    }
    /**
     * Hides the list and footer and shows the retry panel. Its button reruns the permission check,
     * which either loads the list or asks again.
     */
    public void showViewPermissionNotGranted() {
        contactList.setVisibility(View.INVISIBLE);
        footerContainor.setVisibility(View.INVISIBLE);
        permissionNotGrantedView.setVisibility(View.VISIBLE);
        Button no_permission_button = (Button) getView().findViewById(R.id.no_permission_button);
        no_permission_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkRuntimePermission();
            }
        });

    }

    /**
     * Hides the retry panel and starts QueryContactList. From HONEYCOMB on it runs on the thread
     * pool, so it does not wait behind other tasks on the serial executor.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void parseContactList()
    {
        permissionNotGrantedView.setVisibility(View.INVISIBLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            new QueryContactList().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        else
        {
            new QueryContactList().execute();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        switch (view.getId()) {
            case R.id.contactList:

                // One past the last visible row. For example, rows 10 to 19 visible out of 20 give
                // 10 + 10 = 20, which equals totalItemCount, so the bottom has been reached.
                final int lastItem = firstVisibleItem + visibleItemCount;

                if (lastItem == totalItemCount) {
                    if (preLast != lastItem) { // to avoid multiple calls for
                        // last item
                        preLast = lastItem;
                        // onScroll already runs on the UI thread, so this runnable executes
                        // immediately.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The footer signals that more rows are coming; after the full
                                // load it stays hidden.
                                if(!IS_FULL_LIST_SHOWN)
                                footerContainor.setVisibility(View.VISIBLE);
                            }
                        });

                    }

                }

        }

    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
        // position indexes data, which after filtering holds only the matching rows, so the
        // chooser opens for the row that was tapped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            new parseRintoneList(position).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        else
        {
            new parseRintoneList(position).execute();
        }
    }
    /**
     * Builds the ringtone chooser for one contact. The background step gathers ringtone files from
     * external and internal storage, and the UI step shows the dialog and applies the choice.
     */
    public class parseRintoneList extends AsyncTask<Void,Void,List<ContactRingtoneListData>>
    {
        int clickedPosition;
        public parseRintoneList(int position) {
            clickedPosition = position;

        }

        @Override
        protected List<ContactRingtoneListData> doInBackground(Void... params) {

            // Keeps files whose IS_RINGTONE flag is non-zero, oldest first by date added;
            // onPostExecute sorts them again by title.
            final String song_selection = MediaStore.Audio.Media.IS_RINGTONE + "!= 0";
            final String song_sortOrder = MediaStore.Audio.Media.DATE_ADDED + " ASC";

            final Cursor cursor_external = getActivity().getContentResolver().query(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    PROJECTION_RINGTONE, song_selection, null, song_sortOrder);
            final Cursor cursor_internal = getActivity().getContentResolver().query(
                    MediaStore.Audio.Media.INTERNAL_CONTENT_URI,
                    PROJECTION_RINGTONE, song_selection, null, song_sortOrder);
            // The merged cursor walks the external rows first, then the internal rows.
            Cursor cursor = new MergeCursor(new Cursor[]{cursor_external, cursor_internal});
            String title;
            String songPath;
            List<ContactRingtoneListData> dataRingtone = new ArrayList<>();
            ContactRingtoneListData dataProviderRingtone;
            if (cursor != null) {
                // With no rows the loop body never runs, and the chooser opens with no title.
                while (cursor.moveToNext()) {
                    if(cursor.getInt(cursor
                            .getColumnIndexOrThrow(MediaStore.Audio.Media.IS_RINGTONE)) != 0) {
                        title = cursor.getString(cursor
                                .getColumnIndex(MediaStore.Audio.Media.TITLE));

                        songPath = cursor.getString(cursor
                                .getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
                        // The DATA column is a file path; it later becomes a file Uri for previews
                        // and the path for the media-store lookup on OK.
                        dataProviderRingtone = new ContactRingtoneListData(title, songPath);
                        dataRingtone.add(dataProviderRingtone);
                    }
                }
                cursor.close();
            }


            return dataRingtone;
        }

        @Override
        protected void onPostExecute(final List<ContactRingtoneListData> dataRingtone) {
            super.onPostExecute(dataRingtone);
            // A fragment detached while the query ran (rotation, leaving) has no activity.
            if (getActivity() == null) {
                return;
            }
            // Sorts by title, ignoring case in the default locale, so for example "alarm" is
            // listed before "Bell".
            Collections.sort(dataRingtone, new Comparator<ContactRingtoneListData>() {
                @Override
                public int compare(ContactRingtoneListData lhs, ContactRingtoneListData rhs) {
                    return lhs.getRingtoneTitle().toLowerCase(Locale.getDefault()).compareTo(rhs
                            .getRingtoneTitle().toLowerCase(Locale.getDefault()));
                }
            });
            // Plain title array for the dialog. Its order matches dataRingtone, so a dialog index
            // maps directly to an entry.
            String[] titleList = new String[dataRingtone.size()];
            for(int i=0;i<dataRingtone.size();i++)
            {
                titleList[i] = dataRingtone.get(i).getRingtoneTitle();
            }
            // The title has the form name, space, colon, space, number.
            String dialogTitle = data.get(clickedPosition).getContactName()+" : "
                    +data.get(clickedPosition).getPhoneNumber();

            String ok = getResources().getString(R.string.ok);
            String cancel = getResources().getString(R.string.cancel);

            String titleName = data.get(clickedPosition).getRingtoneName();
            // index stays -1 when the contact's current ringtone title is not among the listed
            // files, for example a default ringtone stored elsewhere, so no item starts checked.
            // When titles repeat, the first equal one is chosen.
            int index = -1;
            for(int i=0;i<titleList.length;i++)
            {
                if(titleList[i].equals(titleName))
                {
                    index = i;
                    break;
                }
            }
            new AlertDialog.Builder(getActivity())
                    .setTitle(dialogTitle)
                    .setSingleChoiceItems(titleList, index,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Tapping an item stops any preview that is playing and plays
                                    // the tapped file on the music stream, so the preview follows
                                    // media volume rather than ringer volume.
                                    if (defaultRingtonePlay != null
                                            && defaultRingtonePlay.isPlaying()) {
                                        defaultRingtonePlay.stop();
                                        defaultRingtonePlay = null;
                                    }
                                    defaultRingtonePlay = RingtoneManager.getRingtone(getActivity(),
                                            Uri.fromFile(new File(dataRingtone.get(which)
                                                    .getRingtoneContentUri())));
                                    defaultRingtonePlay.setStreamType(AudioManager.STREAM_MUSIC);
                                    defaultRingtonePlay.play();
                                }
                            })
                    .setPositiveButton(ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            // The preview is stopped before the dialog is dismissed.
                            if (defaultRingtonePlay != null
                                    && defaultRingtonePlay.isPlaying()) {
                                defaultRingtonePlay.stop();
                                defaultRingtonePlay = null;
                            }
                            dialog.dismiss();
                            ListView lw = ((AlertDialog)dialog).getListView();
                            // The checked item, or -1 (ListView.INVALID_POSITION) when nothing was
                            // tapped, in which case nothing is written.
                            int selectedPosition = lw.getCheckedItemPosition();
                            // Builds a lookup Uri from the contact id and lookup key so the update
                            // targets that contact.
                            Uri contactUri = ContactsContract.Contacts.getLookupUri
                                    (Long.valueOf(data.get(clickedPosition).getContactId()),
                                            data.get(clickedPosition).getLookUpKey());
                            if (contactUri != null && selectedPosition >= 0) {
                                ContentValues ringtoneContentValues = new ContentValues();

                                String ringtoneToSet = dataRingtone.get(selectedPosition)
                                        .getRingtoneContentUri();
                                // Starts from the media-store table Uri for the file's path,
                                // internal or external depending on the path; an id is appended
                                // only if a matching title is found below.
                                Uri uriRingtone = MediaStore.Audio.Media.getContentUriForPath(ringtoneToSet);
                                RingtoneManager rm = new RingtoneManager(getActivity().
                                        getApplicationContext());
                                // Walks the ringtone manager's list for the first title equal to
                                // the chosen one, ignoring case, and appends its _ID, for example
                                // the table Uri plus "/42". If no title matches, the bare table
                                // Uri is what gets written.
                                Cursor cursor = rm.getCursor();
                                cursor.moveToFirst();
                                while (!cursor.isAfterLast()) {
                                    if(dataRingtone.get(selectedPosition).getRingtoneTitle()
                                            .compareToIgnoreCase(cursor
                                                    .getString(cursor.getColumnIndex
                                                            (MediaStore.Audio.Media.TITLE))) == 0)
                                    {
                                        int ringtoneID = cursor.getInt(cursor.getColumnIndex
                                                (MediaStore.Audio.Media._ID));
                                        uriRingtone = Uri.withAppendedPath(uriRingtone,
                                                String.valueOf(ringtoneID));
                                        break;
                                    }
                                    cursor.moveToNext();
                                }
                                cursor.close();
                                // CUSTOM_RINGTONE receives the Uri as a string, and RAW_CONTACT_ID
                                // is put alongside it.
                                ringtoneContentValues
                                        .put(ContactsContract.Contacts.CUSTOM_RINGTONE,
                                                uriRingtone.toString());
                                ringtoneContentValues.put(ContactsContract
                                        .CommonDataKinds.Phone.RAW_CONTACT_ID,
                                        Long.valueOf(data.get(clickedPosition).getContactId()));
                                // The update has no selection, so it applies only to the contact
                                // the lookup Uri names.
                                getActivity().getContentResolver().update(contactUri,
                                        ringtoneContentValues, null, null);

                                String ringtone_assigned = getResources()
                                        .getString(R.string.ringtone_assigned);
                                Toast.makeText(getActivity(),
                                        ringtone_assigned+data.get(clickedPosition).getContactName(),Toast.LENGTH_LONG)
                                        .show();

                                String newRingtoneName = dataRingtone.get(selectedPosition)
                                        .getRingtoneTitle();
                                String newRingtoneLabel = getResources().getString(R.string.custom_ringtone_label);
                                // A new row carrying the custom label replaces the old one in
                                // data. The adapter's update replaces the first entry in its full
                                // copy with the same number, ignoring case, so a later filter
                                // keeps the new ringtone.
                                ContactDataProvider dataProvider =
                                        new ContactDataProvider(
                                                data.get(clickedPosition).getContactId(),
                                                data.get(clickedPosition).getContactName(),
                                                newRingtoneName, newRingtoneLabel,
                                                data.get(clickedPosition).getPhoneNumber(),
                                                data.get(clickedPosition).getLookUpKey());
                                data.set(clickedPosition,dataProvider);
                                if(adapter!=null) {
                                    adapter.update(data.get(clickedPosition).getPhoneNumber(),dataProvider);
                                    adapter.notifyDataSetChanged();
                                }
                            }

                        }
                    })
                    .setNegativeButton(cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancel closes the dialog and stops any preview without writing
                            // anything.
                            dialog.cancel();
                            if (defaultRingtonePlay != null
                                    && defaultRingtonePlay.isPlaying()) {
                                defaultRingtonePlay.stop();
                                defaultRingtonePlay = null;
                            }
                        }
                    })
                    .show();
        }
    }
    /**
     * Holds a row's text views in the row's tag so recycled rows skip findViewById; getView never
     * fills albumArt.
     */
    public class ViewHolder {
        TextView contactName,defaultRingtone;
        ImageView albumArt;
    }
    /**
     * Reads the fragment's data list directly for count, items and rows. searchData is its
     * separate full copy, used by filter and update.
     */
    public class ContactListAdapter extends BaseAdapter {
        ViewHolder holder;
        /**
         * Stays null until setTempData runs at the end of the load.
         */
        ArrayList<ContactDataProvider> searchData;
        /**
         * Copies the list, so filter clearing data does not also empty the full set.
         */
        public void setTempData(List<ContactDataProvider> dataF) {
            searchData=new ArrayList<>();
            searchData.addAll(dataF);
        }
        @Override
        public int getCount() {
            return data.size();
        }
        @Override
        public Object getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position serves as its id.
            return position;
        }

        /**
         * Before setTempData there is no full copy to update: data alone holds the change, and
         * setTempData copies it. Entries whose number is null throw when compared.
         */
        public void update(String phoneNumber,ContactDataProvider provider)
        {
            if (searchData == null) {
                return;
            }
            int updatePosition = -1;
            for(int i = 0;i<searchData.size();i++)
            {
                if(searchData.get(i).getPhoneNumber().equalsIgnoreCase(phoneNumber))
                {
                    updatePosition = i;
                    break;
                }
            }
            if(updatePosition!=-1)
            {
                searchData.set(updatePosition,provider);
            }
        }
        /**
         * An empty query restores the full list. Otherwise it keeps contacts whose name contains
         * the text, ignoring case. Names that are null throw here. Before setTempData, while the
         * contacts still load, it does nothing.
         */
        public void filter(String charText){
            if (searchData == null) {
                return;
            }
            // Lowercases the query in the default locale; for example "an" keeps both "Anna" and
            // "Dan".
            String s = charText.toLowerCase(Locale.getDefault());
            data.clear();
            if(s.length()==0){
                data.addAll(searchData);
            }
            else {
                for(ContactDataProvider contactDataProvider: searchData){
                    if(s.length()!=0 && contactDataProvider.getContactName()
                            .toLowerCase(Locale.getDefault()).contains(s)){
                        data.add(contactDataProvider);
                    }
                }
            }
            notifyDataSetChanged();

        }
        /**
         * Inflates a layout chosen by platform level and sets the fonts only when a row is new;
         * recycled rows reuse their holder and only get fresh text.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                holder = new ViewHolder();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    convertView = getActivity().getLayoutInflater().
                            inflate(R.layout.contact_list_item, parent, false);
                }
                else
                {
                    convertView = getActivity().getLayoutInflater().
                            inflate(R.layout.contact_list_item_below_api, parent, false);
                }
                holder.contactName = (TextView)convertView.findViewById(R.id.contactName);
                holder.contactName.setTypeface(customFont);
                holder.defaultRingtone = (TextView)convertView.findViewById(R.id.defaultRingtone);
                holder.defaultRingtone.setTypeface(customFontLight);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.contactName.setText(data.get(position).getContactName());
            // Shows the label followed by the ringtone title, separated by a space.
            holder.defaultRingtone.setText(data.get(position).getRingtoneLabel()+" "
                    +data.get(position).getRingtoneName());

            return convertView;
        }

    }

    /**
     * Scans contacts with phone numbers in the background. Each row is added to data on the UI
     * thread, and publishProgress at set sizes shows the list before the scan ends.
     */
    private class QueryContactList extends AsyncTask<Void,List<ContactDataProvider>,Void>{
        private volatile boolean running = true;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Sets the column names and contacts Uri on the UI thread before the background work
            // reads them, and shows the spinner.
            _ID = ContactsContract.Contacts._ID;
            CONTENT_URI = ContactsContract.Contacts.CONTENT_URI;
            DISPLAY_NAME = ContactsContract.Contacts.DISPLAY_NAME;
            CUSTOM_RINGTONE = ContactsContract.Contacts.CUSTOM_RINGTONE;
            LOOKUP_KEY = ContactsContract.Contacts.LOOKUP_KEY;
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Queries all columns, most contacted first by the times_contacted column.
            final Cursor cursor = getActivity().getContentResolver().query(CONTENT_URI,
                    null, null, null,"times_contacted DESC");
            if (cursor != null) {
                // moveToFirst runs before the count check so the do-while starts on the first row;
                // an empty result skips the loop and only closes the cursor.
                cursor.moveToFirst();
                if (cursor.getCount() > 0) {
                    do {

                        int columnIndex_HASPHONENUMBER = cursor
                                .getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER);
                        String stringHasPhoneNumber = cursor
                                .getString(columnIndex_HASPHONENUMBER);
                        // HAS_PHONE_NUMBER is compared as text with "1"; only those contacts are
                        // listed.
                        if (stringHasPhoneNumber.equalsIgnoreCase("1")) {
                            final String contactId = cursor.getString(cursor.getColumnIndex(_ID));
                            final String contactName = cursor.getString(cursor
                                    .getColumnIndex(DISPLAY_NAME));
                            final String customRingtone = cursor.getString(cursor
                                    .getColumnIndex(CUSTOM_RINGTONE));
                            final String lookUpKey = cursor.getString(cursor
                                    .getColumnIndex(LOOKUP_KEY));
                            String phoneNumber = null;
                            String ringtoneName = null;
                            String ringtoneLabel = null;
                            // Once the fragment is detached the scan stops; rows already added
                            // stay in data.
                            if (getActivity() == null) {
                                break;
                            }
                            // Only the contact's first phone row is used; a contact with none
                            // keeps a null number.
                            Cursor cursorNum = getActivity().getContentResolver().query(
                                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                    null,
                                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "="
                                            + contactId, null, null);
                            if (cursorNum.moveToNext()) {
                                int columnIndex_number = cursorNum
                                        .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                                phoneNumber = cursorNum.getString(columnIndex_number);

                            }
                            cursorNum.close();
                            // A custom ringtone is shown by the media title behind its Uri, with
                            // the custom label; if that Uri has no row, the name stays null.
                            if (customRingtone != null) {
                                Uri mUri = Uri.parse(customRingtone);
                                Cursor mCursor = getActivity().getContentResolver().query(mUri, null, null,
                                        null, null);
                                if (mCursor != null) {

                                    mCursor.moveToFirst();
                                    if (mCursor.getCount() > 0) {
                                        ringtoneName = mCursor.getString(mCursor
                                                .getColumnIndex(MediaStore.Audio.Media.TITLE));
                                    }
                                    mCursor.close();
                                }
                                ringtoneLabel = getResources().getString(R.string.custom_ringtone_label);
                            } else {
                                // The scan ends only when the fragment is detached. A contact
                                // whose default ringtone cannot be resolved is still listed.
                                if (getActivity() != null || isAdded()) {
                                    // With no custom ringtone, the system default ringtone's title
                                    // is shown with the default label; if it cannot be loaded, an
                                    // empty name is shown instead.
                                    Uri defaultRintoneUri = RingtoneManager.getActualDefaultRingtoneUri(getActivity(), RingtoneManager.TYPE_RINGTONE);
                                    Ringtone defaultRingtone = RingtoneManager.getRingtone(getActivity(), defaultRintoneUri);
                                    if (defaultRingtone != null && getActivity() != null) {
                                        ringtoneName = defaultRingtone.getTitle(getActivity());
                                        if (isAdded()) {
                                            ringtoneLabel = getResources().getString(R.string.default_rintone_label);
                                        }
                                    } else if (getActivity() != null) {
                                        ringtoneName = "";
                                        ringtoneLabel = getResources().getString(R.string.default_rintone_label);
                                    } else {
                                        break;
                                    }
                                } else {
                                    break;
                                }
                            }

                            final String phoneNumber_new = phoneNumber;
                            final String ringtoneName_new = ringtoneName;
                            final String ringtoneLabel_new = ringtoneLabel;
                            // Rows are added on the UI thread because the adapter reads data
                            // there.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dataProvider = new ContactDataProvider(contactId, contactName,
                                            ringtoneName_new, ringtoneLabel_new, phoneNumber_new, lookUpKey);
                                    data.add(dataProvider);
                                    // Once a batch has set the adapter, it must hear of each row.
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            });
                            // Publishes when data reaches one of these sizes, for example 20 rows
                            // to fill the first screen quickly, then at widening steps up to 700.
                            // Once the adapter exists, later rows also appear through the per-row
                            // notify.
                            if (data.size() == 20 || data.size() == 50 || data.size() == 100
                                    || data.size() == 150 || data.size() == 200 || data.size() == 250
                                    || data.size() == 300 || data.size() == 400 || data.size() == 500
                                    || data.size() == 600 || data.size() == 700) {

                                publishProgress(data);
                            }
                        }
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
            return null;

        }

        @Override
        protected void onProgressUpdate(final List <ContactDataProvider>... value) {
            super.onProgressUpdate(value);

            // The first publish swaps the spinner for the list and sets the adapter. Later
            // publishes hide the footer, refresh the rows, and move the view to one row below the
            // first visible row.
            contactList.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.INVISIBLE);
            // A fragment detached while the query ran (rotation, leaving) has no activity.
            if (getActivity() == null) {
                return;
            }
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (adapter == null) {
                        adapter = new ContactListAdapter();
                        contactList.setAdapter(adapter);
                    } else {
                        footerContainor.setVisibility(View.GONE);
                        int currentPosition = contactList.getFirstVisiblePosition();
                        adapter.notifyDataSetChanged();
                        contactList.setSelectionFromTop(currentPosition + 1, 0);
                    }
                }
            });

        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Marks the load as finished so the footer no longer appears at the list's end.
            IS_FULL_LIST_SHOWN = true;
            if (adapter != null) {
                adapter.notifyDataSetChanged();
                // setTempData copies the finished list as the filter's full set; search did
                // nothing before this point.
                adapter.setTempData(data);
            } else {
                // With fewer rows than the first publish size, for example 12 contacts, nothing
                // was published, so the adapter is created here.
                adapter = new ContactListAdapter();
                contactList.setAdapter(adapter);
                adapter.setTempData(data);
            }
            // A fragment detached while the query ran (rotation, leaving) has no activity.
            if (getActivity() == null) {
                return;
            }
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Clears the loading indicators once the full list is in.
                    footerContainor.setVisibility(View.GONE);
                    progressBar.setVisibility(View.INVISIBLE);
                }
            });
        }
    }
}
