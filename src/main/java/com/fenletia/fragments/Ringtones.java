/*
 * Shows the device's ringtone, alarm and notification sounds from the media store as three
 * sections of one list, and lets the user preview, set as default, assign to a contact, edit,
 * share or delete them. Once storage permission is settled, loadSectionView builds the adapter and
 * three RingtoneSection objects, and loadTones posts a delayed start of one AsyncTask per section.
 * Each task fills a fragment-level list and moves its section from LOADING to LOADED or FAILED. A
 * row tap or long press records clickedPosition, which the context menu and every action method
 * turn back into a section and index through the adapter. Previews go through
 * RingtonePlayerService intents, and the fields isRingtone, isAlarm, isNotification and
 * play_pause_clickedposition decide which row shows the pause icon.
 */
package com.fenletia.fragments;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MergeCursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mp3music.cut.R;
import com.fenletia.data.AlarmDataProvider;
import com.fenletia.data.NotificationDataProvider;
import com.fenletia.data.RingtoneDataProvider;
import com.fenletia.editor.EditMp3;
import com.fenletia.listsection.Section;
import com.fenletia.listsection.SectionedRecyclerViewAdapter;
import com.fenletia.player.RingtonePlayerService;
import com.fenletia.ringtonemaker.MainActivity;
import com.fenletia.ringtonemaker.RingtoneSettings;
import com.fenletia.ringtonemaker.RingtoneSettingsLowerApi;
import com.fenletia.utilities.RingtoneConstant;
import com.fenletia.utilities.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * Built through newInstance so the page number travels in the arguments bundle that onCreate reads
 * back.
 */
public class Ringtones extends Fragment implements View.OnCreateContextMenuListener {
    /**
     * Bundle key for the page number; newInstance writes it and onCreate reads it.
     */
    public static final String ARG_RINGTONE = "RINGTONE";
    /**
     * Static, so it is shared by every instance; editRingtone sets it to true just before opening
     * the editor, and nothing in this class sets it back.
     */
    public static boolean createbyringtone = false;
    int mPage;
    /**
     * Replaced by every loadSectionView call and null until that method first runs, which is why
     * several callers check it before notifying.
     */
    SectionedRecyclerViewAdapter sectionAdapter;
    /**
     * The three sections, created together in loadSectionView and added to the adapter in the
     * order ringtone, alarm, notification.
     */
    RingtoneSection ringTone;
    RingtoneSection alarm;
    RingtoneSection notification;
    /**
     * Passed to the editor as was_get_content_intent; this class never sets it to anything but
     * false.
     */
    boolean mWasGetContentIntent = false;
    /**
     * Runs the delayed task starts queued by loadTones on the main thread; onDetach drops anything
     * still pending.
     */
    Handler mHandler = new Handler();
    /** Taken on the main thread when a load task starts; the tasks query through it. */
    ContentResolver contentResolver;
    LinearLayout permissionNotGrantedView;
    /**
     * Each is written by its load task on the background thread when the merged cursor has no
     * rows, then read in that task's onPostExecute to choose the FAILED state.
     */
    boolean isShowEmptyViewRingtone = false;
    boolean isShowEmptyViewAlarm = false;
    boolean isShowEmptyViewNotification = false;
    Typeface customFont;
    Typeface customFontLight;
    /**
     * Columns read by all three load tasks; all four type flags are included so each task can
     * re-check its own flag row by row.
     */
    String[] PROJECTION_RINGTONE = new String[]{
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.IS_RINGTONE,
            MediaStore.Audio.Media.IS_ALARM,
            MediaStore.Audio.Media.IS_NOTIFICATION,
            MediaStore.Audio.Media.IS_MUSIC
    };
    /**
     * Preferences file whose GET_PERMISSION flag decides whether views are set up in
     * onActivityCreated or only once the tab becomes visible.
     */
    SharedPreferences readWritePermission;
    /**
     * Copies made by the RingtoneSection setters each time a load finishes, kept apart from the
     * lists the rows are bound from.
     */
    List<RingtoneDataProvider> ringtoneListSearch;
    List<AlarmDataProvider> alarmListSearch;
    List<NotificationDataProvider> notificationListSearch;
    /**
     * Filled by the load tasks; onPostExecute hands this same list object to the section, and
     * onBindItemViewHolder reads this field directly by index inside the section.
     */
    List<RingtoneDataProvider> ringtoneData;
    /**
     * Holds the most recent row object built by the ringtone task; the alarm and notification
     * pairs below work the same way.
     */
    RingtoneDataProvider ringtoneDataProvider;
    List<AlarmDataProvider> alarmData;
    AlarmDataProvider alarmDataProvider;
    List<NotificationDataProvider> notificationData;
    NotificationDataProvider notificationDataProvider;
    /**
     * Context menu item ids, matched in onContextItemSelected; CHOOSE_CONTACT is used instead as
     * the request code for the contact picker.
     */
    final int DEFAULT_RINGTONE = 11;
    final int DEFAULT_ALARM = 12;
    final int DEFAULT_NOTIFICATION = 13;
    final int ASSIGN_TO_CONTACT = 14;
    final int EDIT = 15;
    final int SHARE = 16;
    final int DELETE = 17;
    final int CHOOSE_CONTACT = 18;
    /**
     * True while the highlighted row's preview is running; it is flipped only when the same row's
     * button is tapped again, and set to true whenever a new row starts playing.
     */
    boolean play_pause = false;
    /**
     * Index inside a section of the row showing the pause icon, or -1 when no row does; reset on a
     * list refresh and when an edit starts.
     */
    int play_pause_clickedposition = -1;
    /**
     * At most one of these three is true: a play tap sets exactly one, and a refresh clears all
     * three. They tell onBindItemViewHolder which section play_pause_clickedposition belongs to.
     */
    boolean isRingtone = false;
    boolean isAlarm = false;
    boolean isNotification = false;
    /**
     * Adapter position, counting headers, of the row last tapped or long-pressed; every context
     * action converts it back to a section and an index inside it.
     */
    int clickedPosition;

    /**
     * Keeps the page number in the arguments bundle, which the framework restores when it
     * recreates the fragment.
     */
    public static Ringtones newInstance(int page) {
        Bundle args = new Bundle();
        args.putInt(ARG_RINGTONE, page);
        Ringtones fragment = new Ringtones();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Called when this page becomes the shown or hidden tab. The body only runs for a resumed,
     * attached fragment turning visible, so getActivity() returns the host there.
     */
    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);

        if (menuVisible && isResumed() && isAdded()) {
            //refresh the list when going back to this tab view
            if (RingtoneConstant.needToRefreshRingtoneAdapter) {
                // The flag is cleared first so one request causes one refresh; before
                // loadSectionView has run there is no adapter, and only the highlight index is
                // reset.
                RingtoneConstant.needToRefreshRingtoneAdapter = false;
                play_pause_clickedposition = -1;
                if (sectionAdapter != null) {
                    isRingtone = false;
                    isAlarm = false;
                    isNotification = false;
                    sectionAdapter.notifyDataSetChanged();
                }
            }

            // After a save in the editor only the section matching the saved type is reloaded: 3
            // reloads ringtones, 1 alarms and 2 notifications. The flag is cleared only for these
            // three values, so any other value leaves it set and it is checked again on the next
            // visit.
            if (EditMp3.successfully_edited == true) {

                if (EditMp3.SAVING_TYPE_EDIT_VIEW == 3) {
                    if (ringTone != null) {
                        loadTones(ringTone);
                    }
                    EditMp3.successfully_edited = false;
                } else if (EditMp3.SAVING_TYPE_EDIT_VIEW == 1) {
                    if (alarm != null) {
                        loadTones(alarm);
                    }
                    EditMp3.successfully_edited = false;
                } else if (EditMp3.SAVING_TYPE_EDIT_VIEW == 2) {
                    if (notification != null) {
                        loadTones(notification);
                    }
                    EditMp3.successfully_edited = false;
                }
            }

            // While the stored flag is still false on Android 6 and later, onActivityCreated
            // skipped setup, so it is done here each time the tab shows. Every run that reaches
            // loadSectionView builds a fresh adapter and restarts all three loads.
            readWritePermission = getActivity().getSharedPreferences("Read_Write_Permission", Context.MODE_PRIVATE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (readWritePermission.getBoolean("GET_PERMISSION", false) == false) {
                    initializeViews();
                    checkRuntimePermission();
                }
            }
        }
    }

    /**
     * Adds the settings menu; the setHasOptionsMenu call in onCreate is what makes the framework
     * call this.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.setting_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Only the settings item is handled: Honeycomb and later open RingtoneSettings, older releases
     * RingtoneSettingsLowerApi. Returning false for other items lets the activity or other
     * fragments handle them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.action_setting:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    startActivity(new Intent(getActivity(), RingtoneSettings.class));
                } else {
                    startActivity(new Intent(getActivity(), RingtoneSettingsLowerApi.class));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled;
    }

    /**
     * Reads the page number that newInstance stored, so it expects the arguments bundle to be
     * present.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPage = getArguments().getInt(ARG_RINGTONE);
        setHasOptionsMenu(true);
    }

    /**
     * Only inflates the layout; the list, fonts and permission view are set up later, once the
     * activity exists and the permission question is settled.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.ringtone_fragment, container, false);
    }

    /**
     * On Android 6 and later setup waits for the stored GET_PERMISSION flag; when it is false,
     * setMenuVisibility performs the setup instead once the tab is shown. Older releases set up
     * here directly, and checkRuntimePermission goes straight to loadSectionView for them.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Utils.langInit(getActivity());

        readWritePermission = getActivity().getSharedPreferences("Read_Write_Permission", Context.MODE_PRIVATE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (readWritePermission.getBoolean("GET_PERMISSION", false)) {
                initializeViews();
                checkRuntimePermission();
            }
        } else {
            initializeViews();
            checkRuntimePermission();
        }
    }

    /**
     * Drops queued load starts so none runs after detach, when getActivity() inside the posted
     * runnable would return null.
     */
    @Override
    public void onDetach() {
        mHandler.removeCallbacksAndMessages(null);
        super.onDetach();
    }

    /**
     * Must run before loadSectionView: it fetches the permission view that loadSectionView hides,
     * and the two fonts that the header and row view holders apply when the list creates its rows.
     */
    public void initializeViews() {
        permissionNotGrantedView = (LinearLayout) getView().findViewById(R.id.permissionNotGrantedView);
        permissionNotGrantedView.setVisibility(View.INVISIBLE);
        customFont = Typeface.createFromAsset(getActivity().getAssets(), "Montserrat-Regular.otf");
        customFontLight = Typeface.createFromAsset(getActivity().getAssets(), "Montserrat-Light.otf");
    }

    /**
     * Builds the menu for the row at clickedPosition, which the row listeners set before the menu
     * opens. getSectionPosition turns that adapter position into an index inside the row's
     * section, and -1 leaves the menu empty. Example: if the ringtone header sits at position 0
     * and its rows at 1 to 4, clickedPosition 3 gives index 2 in the ringtone section.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        int position = sectionAdapter.getSectionPosition(clickedPosition);
        if (position!=-1) {
            String title = null;
            RingtoneSection section = (RingtoneSection) sectionAdapter.getSectionForPosition(clickedPosition);
            // The header title comes from the list of whichever section the row belongs to; it
            // stays null for any other topic.
            if (section.getTopic() == RingtoneSection.RINGTONE) {
                List<RingtoneDataProvider> data = section.getRingtoneList();
                title = data.get(position).getTitle();
            } else if (section.getTopic() == RingtoneSection.ALARM) {
                List<AlarmDataProvider> data = section.getAlarmList();
                title = data.get(position).getTitle();
            } else if (section.getTopic() == RingtoneSection.NOTIFICATION) {
                List<NotificationDataProvider> data = section.getNotificationList();
                title = data.get(position).getTitle();
            }
            menu.setHeaderTitle(title);
            String menu_default_ringtone = this.getResources().getString(R.string.menu_default_ringtone);
            String menu_default_alarm = this.getResources().getString(R.string.menu_default_alarm);
            String menu_default_notification = this.getResources().getString(R.string.menu_default_notification);
            String menu_assign_contact = this.getResources().getString(R.string.menu_assign_contact);
            String menu_edit = this.getResources().getString(R.string.menu_edit);
            String menu_share = this.getResources().getString(R.string.menu_share);
            String menu_delete = this.getResources().getString(R.string.menu_delete);
            // Ringtone rows get all five actions, while alarm and notification rows only offer set
            // as default and delete, so EDIT, SHARE and ASSIGN_TO_CONTACT are only ever chosen for
            // ringtone rows.
            switch (section.getTopic()) {
                case RingtoneSection.RINGTONE:
                    menu.add(0, DEFAULT_RINGTONE, 0, menu_default_ringtone);
                    menu.add(0, ASSIGN_TO_CONTACT, 0, menu_assign_contact);
                    menu.add(0, EDIT, 0, menu_edit);
                    menu.add(0, SHARE, 0, menu_share);
                    menu.add(0, DELETE, 0, menu_delete);
                    break;
                case RingtoneSection.ALARM:
                    menu.add(0, DEFAULT_ALARM, 0, menu_default_alarm);
                    menu.add(0, DELETE, 0, menu_delete);
                    break;
                case RingtoneSection.NOTIFICATION:
                    menu.add(0, DEFAULT_NOTIFICATION, 0, menu_default_notification);
                    menu.add(0, DELETE, 0, menu_delete);
                    break;
            }
        }
    }

    /**
     * Default-tone actions write system settings, so on Android 6 and later they need
     * Settings.System.canWrite; without it a dialog offers the write-settings screen and the tone
     * is not set, so the user has to pick the action again after granting. The other actions run
     * directly, and unknown ids go to the superclass.
     */
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case DEFAULT_RINGTONE:
                // Settings.System.canWrite exists only from Android 6, so older releases skip the
                // check and set the tone at once.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (Settings.System.canWrite(getActivity())) {
                        setAsDefaultRingtone();
                    } else {
                        LayoutInflater inflater = getActivity().getLayoutInflater();
                        View view = inflater.inflate(R.layout.system_setting_dialog, null);
                        new AlertDialog.Builder(getActivity())
                                .setTitle(R.string.title_write_settings)
                                .setView(view)
                                .setPositiveButton(R.string.assign_permission, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // Opens the system screen where the user can let this app
                                        // modify system settings.
                                        Intent grantIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                        startActivity(grantIntent);
                                    }
                                })
                                .setNegativeButton(R.string.no_thanks_btn, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.cancel();
                                    }
                                })
                                .setCancelable(true)
                                .show();
                    }
                } else {
                    setAsDefaultRingtone();
                }
                handled = true;
                break;
            case DEFAULT_ALARM:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Same check and dialog as for the ringtone action, ending in
                    // setAsDefaultAlarmtone.
                    if (Settings.System.canWrite(getActivity()))
                        setAsDefaultAlarmtone();
                    else {

                        LayoutInflater inflater = getActivity().getLayoutInflater();
                        View view = inflater.inflate(R.layout.system_setting_dialog, null);
                        new AlertDialog.Builder(getActivity())
                                .setTitle(R.string.title_write_settings)
                                .setView(view)
                                .setPositiveButton(R.string.assign_permission, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        Intent grantIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                        startActivity(grantIntent);
                                    }
                                })
                                .setNegativeButton(R.string.no_thanks_btn, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.cancel();
                                    }
                                })
                                .setCancelable(true)
                                .show();
                    }
                } else {
                    setAsDefaultAlarmtone();
                }
                handled = true;
                break;
            case DEFAULT_NOTIFICATION:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Same check and dialog again, ending in setAsDefaultNotificationtone.
                    if (Settings.System.canWrite(getActivity())) {
                        setAsDefaultNotificationtone();
                    } else {
                        LayoutInflater inflater = getActivity().getLayoutInflater();
                        View view = inflater.inflate(R.layout.system_setting_dialog, null);
                        new AlertDialog.Builder(getActivity())
                                .setTitle(R.string.title_write_settings)
                                .setView(view)
                                .setPositiveButton(R.string.assign_permission, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        Intent grantIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                        startActivity(grantIntent);
                                    }
                                })
                                .setNegativeButton(R.string.no_thanks_btn, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.cancel();
                                    }
                                })
                                .setCancelable(true)
                                .show();
                    }

                } else {
                    setAsDefaultNotificationtone();
                }
                handled = true;
                break;
            // Only opens the contact picker; the assignment itself happens in onActivityResult.
            case ASSIGN_TO_CONTACT:
                assignRingtoneToSpecificContact();
                handled = true;
                break;
            case EDIT:
                editRingtone();
                handled = true;
                break;
            case SHARE:
                shareRingtone();
                handled = true;
                break;
            case DELETE:
                deleteTone();
                handled = true;
                break;
            default:
                handled = super.onContextItemSelected(item);
                break;
        }
        return handled;
    }

    /**
     * Decides between asking for storage access and building the list. On Android 6 and later a
     * missing WRITE_EXTERNAL_STORAGE grant leads to a request; otherwise, and on all older
     * releases, loadSectionView runs.
     */
    private void checkRuntimePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED)
                requestReadWritePermission();
            else
                loadSectionView();
        } else {
            loadSectionView();
        }
    }

    /**
     * Asks for WRITE_EXTERNAL_STORAGE through the activity, so the answer arrives at the
     * activity's permission result callback with request code
     * MainActivity.WRITE_EXTERNAL_STORAGE_RINGTONE, not at this fragment. When the platform says a
     * rationale should be shown, a dialog explains first, and its cancel button shows the
     * permission-not-granted view instead of asking.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void requestReadWritePermission() {

        // Should we show an explanation?
        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // Show an expanation to the user *asynchronously* -- don't block
            // this thread waiting for the user's response! After the user
            // sees the explanation, try again to request the permission.

            String need_permission_title = getResources().getString(R.string.need_permission_title);
            String need_permission_message = getResources().getString(R.string.need_permission_message);
            String ok = getResources().getString(R.string.ok);
            String cancel = getResources().getString(R.string.cancel);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(need_permission_title);
            builder.setMessage(need_permission_message);
            builder.setPositiveButton(ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    // Request the permission. The result will be received in onRequestPermissionResult().
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            MainActivity.WRITE_EXTERNAL_STORAGE_RINGTONE);

                }
            });
            // Closing the dialog with back or an outside touch only dismisses it; the not-granted
            // view appears only through the cancel button.
            builder.setCancelable(true);
            builder.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    showViewPermissionNotGranted();
                    dialog.cancel();
                }
            });


            AlertDialog alertDialog = builder.create();
            alertDialog.show();

        } else {

            // No explanation needed, we can request the permission. The result will be received in onRequestPermissionResult().
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    MainActivity.WRITE_EXTERNAL_STORAGE_RINGTONE);
        }
    }


    /**
     * Shows the placeholder whose button runs the permission check again, which leads back to the
     * request or, if access was granted meanwhile, to loadSectionView.
     */
    public void showViewPermissionNotGranted() {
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
     * Builds the whole list from scratch: hides the permission placeholder, creates a new adapter
     * with three sections, starts their loads, then attaches the adapter to the RecyclerView.
     * Starting the loads before attaching is harmless because they only post delayed work; their
     * first visible effect is the LOADING state set on each section.
     */
    public void loadSectionView() {

        permissionNotGrantedView.setVisibility(View.INVISIBLE);
        sectionAdapter = new SectionedRecyclerViewAdapter();
        // Row layout depends on the API level; below Honeycomb a separate row layout is used, and
        // everything else is the same.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ringTone = new RingtoneSection(RingtoneSection.RINGTONE, R.layout.ringtone_row);
            alarm = new RingtoneSection(RingtoneSection.ALARM, R.layout.ringtone_row);
            notification = new RingtoneSection(RingtoneSection.NOTIFICATION, R.layout.ringtone_row);
        } else {
            ringTone = new RingtoneSection(RingtoneSection.RINGTONE, R.layout.ringone_row_below_api);
            alarm = new RingtoneSection(RingtoneSection.ALARM, R.layout.ringone_row_below_api);
            notification = new RingtoneSection(RingtoneSection.NOTIFICATION, R.layout.ringone_row_below_api);
        }

        sectionAdapter.addSection("ringtone", ringTone);
        sectionAdapter.addSection("alarm", alarm);
        sectionAdapter.addSection("notification", notification);

        loadTones(ringTone);
        loadTones(alarm);
        loadTones(notification);

        RecyclerView recyclerView = (RecyclerView) getView().findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(sectionAdapter);

    }

    /**
     * Marks the section as LOADING right away, then starts its query after a random delay.
     * nextInt(4001) returns 0 to 4000, so the delay runs from 3000 ms to 7000 ms; a draw of 1500,
     * for example, gives 4500 ms. Each call draws its own delay, so the sections finish in no
     * fixed order. Also used to reload one section after an edit or from the failed view.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void loadTones(final RingtoneSection section) {
        int timeInMills = new Random().nextInt((7000 - 3000) + 1) + 3000;

        section.setState(Section.State.LOADING);
        section.setHasFooter(false); //resets footer between states
        // Notifying before the delay makes the loading row appear at once rather than after the
        // wait.
        sectionAdapter.notifyDataSetChanged();

        // start loading the tones after a random delay of 3 to 7 seconds
        mHandler.postDelayed(new Runnable() {
            // Picks the task class from the section's topic, and each task keeps the section so
            // its result lands there. On Honeycomb and later the thread pool executor lets the
            // three loads run side by side; plain execute is used on older releases. An unknown
            // topic throws IllegalStateException.
            @Override
            public void run() {
                contentResolver = getActivity().getContentResolver();
                switch (section.getTopic()) {
                    case RingtoneSection.RINGTONE:
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            new RetriveRingtoneFromStorage(section).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            new RetriveRingtoneFromStorage(section).execute();
                        }
                        break;
                    case RingtoneSection.ALARM:
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            new RetriveAlarmFromStorage(section).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            new RetriveAlarmFromStorage(section).execute();
                        }
                        break;
                    case RingtoneSection.NOTIFICATION:
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            new RetriveNotificationFromStorage(section).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            new RetriveNotificationFromStorage(section).execute();
                        }
                        break;
                    default:
                        throw new IllegalStateException("Invalid Tones");
                }
            }
        }, timeInMills);
    }

    /**
     * Sets the row at clickedPosition as the system default ringtone. The URI is the media store
     * audio collection chosen from the file's path with the row id appended, so a file on external
     * storage with id 42 becomes the external audio media URI ending in /42. Of the three default
     * setters, only this one raises EditMp3.defaultRingtoneChanged.
     */
    private void setAsDefaultRingtone() {
        int position = sectionAdapter.getSectionPosition(clickedPosition);
        RingtoneSection section = (RingtoneSection) sectionAdapter.getSectionForPosition(clickedPosition);
        List<RingtoneDataProvider> data = section.getRingtoneList();

        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(data.get(position).getSongPath());
        contentUri = Uri.withAppendedPath(contentUri, data.get(position).getSongId());
        RingtoneManager.setActualDefaultRingtoneUri(getActivity(), RingtoneManager.TYPE_RINGTONE, contentUri);

        String set_default_ringtone = this.getResources().getString(R.string.set_default_ringtone);
        // The toast puts the tone's title in quotes ahead of the translated confirmation text.
        Toast toast = Toast.makeText(getActivity(), "\"" + data.get(position).getTitle() + "\" - " + set_default_ringtone, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.show();
        EditMp3.defaultRingtoneChanged = true;
    }

    /**
     * Same steps as setAsDefaultRingtone with the alarm list and TYPE_ALARM; it leaves
     * EditMp3.defaultRingtoneChanged untouched.
     */
    private void setAsDefaultAlarmtone() {
        int position = sectionAdapter.getSectionPosition(clickedPosition);
        RingtoneSection section = (RingtoneSection) sectionAdapter.getSectionForPosition(clickedPosition);
        List<AlarmDataProvider> data = section.getAlarmList();

        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(data.get(position).getSongPath());
        contentUri = Uri.withAppendedPath(contentUri, data.get(position).getSongId());
        RingtoneManager.setActualDefaultRingtoneUri(getActivity(), RingtoneManager.TYPE_ALARM, contentUri);
        String set_default_alarm_tone = this.getResources().getString(R.string.set_default_alarm_tone);
        Toast toast = Toast.makeText(getActivity(), "\"" + data.get(position).getTitle() + "\" - " + set_default_alarm_tone, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.show();
    }

    /**
     * Same steps with the notification list and TYPE_NOTIFICATION, again leaving
     * EditMp3.defaultRingtoneChanged untouched.
     */
    private void setAsDefaultNotificationtone() {
        int position = sectionAdapter.getSectionPosition(clickedPosition);
        RingtoneSection section = (RingtoneSection) sectionAdapter.getSectionForPosition(clickedPosition);
        List<NotificationDataProvider> data = section.getNotificationList();

        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(data.get(position).getSongPath());
        contentUri = Uri.withAppendedPath(contentUri, data.get(position).getSongId());
        RingtoneManager.setActualDefaultRingtoneUri(getActivity(), RingtoneManager.TYPE_NOTIFICATION, contentUri);
        String set_default_notification_tone = this.getResources().getString(R.string.set_default_notification_tone);
        Toast toast = Toast.makeText(getActivity(), "\"" + data.get(position).getTitle() + "\" - " + set_default_notification_tone, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.show();
    }

    /**
     * Starts the contact picker with request code CHOOSE_CONTACT. clickedPosition must still point
     * at the same row when onActivityResult runs, since that is how the chosen tone is found
     * again.
     */
    private void assignRingtoneToSpecificContact() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
        startActivityForResult(intent, CHOOSE_CONTACT);
    }

    /**
     * Pauses any preview through the player service and clears the highlight before opening the
     * editor, so no row keeps a pause icon for a sound that has stopped. The tone is read from the
     * ringtone list because only ringtone rows offer EDIT.
     */
    private void editRingtone() {
        createbyringtone = true;
        Intent intent = new Intent(getActivity(), RingtonePlayerService.class);
        intent.setAction(RingtonePlayerService.ACTION_PAUSE);
        getActivity().startService(intent);
        if (sectionAdapter != null) {
            play_pause_clickedposition = -1;
            sectionAdapter.notifyDataSetChanged();
        }
        int position = sectionAdapter.getSectionPosition(clickedPosition);
        RingtoneSection section = (RingtoneSection) sectionAdapter.getSectionForPosition(clickedPosition);
        List<RingtoneDataProvider> data = section.getRingtoneList();
        startRingdroidEditor(data.get(position).getSongPath());
    }

    private void shareRingtone() {
        int position = sectionAdapter.getSectionPosition(clickedPosition);
        RingtoneSection section = (RingtoneSection) sectionAdapter.getSectionForPosition(clickedPosition);
        List<RingtoneDataProvider> data = section.getRingtoneList();
        File f = new File(data.get(position).getSongPath());
        Uri uri = Uri.parse("file://" + f.getAbsolutePath());
        Intent share = new Intent(Intent.ACTION_SEND);
        share.putExtra(Intent.EXTRA_STREAM, uri);
        share.setType("audio/*");

        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(share, "Share audio File"));
    }

    /**
     * Asks for confirmation, then deletes the file, its entry in the section's list and its media
     * store row. The section and index are taken when the dialog is built, so the confirm handler
     * acts on the row that was chosen even if clickedPosition changes while the dialog is open.
     * Nothing changes if the file is missing or File.delete() returns false.
     */
    private void deleteTone() {

        String dialog_delete_title = this.getResources().getString(R.string.dialog_delete_title);
        String dialog_delete_message = this.getResources().getString(R.string.dialog_delete_message);
        String dialog_delete_message_footer = this.getResources().getString(R.string.dialog_delete_message_footer);
        String delete = this.getResources().getString(R.string.delete);
        String cancel = this.getResources().getString(R.string.cancel);
        String songPath = null;
        final int position = sectionAdapter.getSectionPosition(clickedPosition);
        final RingtoneSection section = (RingtoneSection) sectionAdapter.getSectionForPosition(clickedPosition);
        // The path comes from the list of the row's own section; for any other topic it stays
        // null.
        switch (section.getTopic()) {
            case RingtoneSection.RINGTONE:
                List<RingtoneDataProvider> dataRingtone = section.getRingtoneList();
                songPath = dataRingtone.get(position).getSongPath();
                break;
            case RingtoneSection.ALARM:
                List<AlarmDataProvider> dataAlarm = section.getAlarmList();
                songPath = dataAlarm.get(position).getSongPath();
                break;
            case RingtoneSection.NOTIFICATION:
                List<NotificationDataProvider> dataNotification = section.getNotificationList();
                songPath = dataNotification.get(position).getSongPath();
                break;
        }
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        final String s = songPath;
        String filename = null;
        // The file name shown is the text after the last slash, so /storage/x/Ringtones/bell.mp3
        // shows as bell.mp3; with no slash, lastIndexOf gives -1 and the whole path is shown.
        if (s != null)
            filename = songPath.substring(songPath.lastIndexOf("/") + 1, songPath.length());
        alertDialogBuilder.setTitle(dialog_delete_title);
        alertDialogBuilder.setMessage(dialog_delete_message + " " + filename + "\n\n" + dialog_delete_message_footer)
                .setCancelable(true)
                .setPositiveButton(delete, new DialogInterface.OnClickListener() {
                    // Runs only when the user confirms.
                    public void onClick(DialogInterface dialog, int id) {
                        File fdelete = new File(s);
                        if (fdelete.exists()) {
                            if (fdelete.delete()) {
                                // The id is read before the entry is removed because the media
                                // store delete below needs it. After a load completes, the
                                // section's list and the fragment list bound to the rows are the
                                // same object, so removing here also removes the row from the
                                // screen.
                                String ringtoneId = null;
                                switch (section.getTopic()) {
                                    case RingtoneSection.RINGTONE:
                                        List<RingtoneDataProvider> dataRingtone = section.getRingtoneList();
                                        ringtoneId = dataRingtone.get(position).getSongId();
                                        dataRingtone.remove(position);
                                        break;
                                    case RingtoneSection.ALARM:
                                        List<AlarmDataProvider> dataAlarm = section.getAlarmList();
                                        ringtoneId = dataAlarm.get(position).getSongId();
                                        dataAlarm.remove(position);
                                        break;
                                    case RingtoneSection.NOTIFICATION:
                                        List<NotificationDataProvider> dataNotification = section.getNotificationList();
                                        ringtoneId = dataNotification.get(position).getSongId();
                                        dataNotification.remove(position);
                                        break;
                                }

                                if (sectionAdapter != null) {
                                    sectionAdapter.notifyDataSetChanged();
                                }
                                // remove the deleted file from the media database
                                Uri uriRingtone = MediaStore.Audio.Media.getContentUriForPath(s);
                                // Deletes the media row by its id URI and also requires DATA to
                                // equal the path; the toast appears only when exactly one row was
                                // removed, while the list entry is already gone either way.
                                Uri contentUri = Uri.withAppendedPath(uriRingtone, ringtoneId);
                                if (getActivity().getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{s}) == 1) {
                                    String file_deleted_header = Ringtones.this.getResources().getString(R.string.file_deleted_header);
                                    Toast toast = Toast.makeText(getActivity(), file_deleted_header + s, Toast.LENGTH_SHORT);
                                    toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                                    toast.show();
                                }
                            }
                        }
                    }
                })
                .setNegativeButton(cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // if this button is clicked, just close the dialog box
                                dialog.cancel();
                            }
                        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Handles the contact picker's answer. A null data intent does nothing, and only ringtone rows
     * lead here since only they offer ASSIGN_TO_CONTACT.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case CHOOSE_CONTACT:
                if (data != null) {
                    Uri contactData = data.getData();
                    // The picked contact's id is the last path segment of the returned URI and is
                    // stored as RAW_CONTACT_ID in the update below.
                    String contactId = contactData.getLastPathSegment();
                    int position = sectionAdapter.getSectionPosition(clickedPosition);
                    RingtoneSection section = (RingtoneSection) sectionAdapter.getSectionForPosition(clickedPosition);
                    if (section.getTopic() == RingtoneSection.RINGTONE) {
                        List<RingtoneDataProvider> dataRingtone = section.getRingtoneList();
                        String selectedTonePath = dataRingtone.get(position).getSongPath();
                        Uri contentUriRingtone = MediaStore.Audio.Media.getContentUriForPath(selectedTonePath);
                        // Walks the ringtone manager's cursor for a sound whose title matches the
                        // row's title, ignoring case, and appends that sound's id to the
                        // collection URI. The first match wins; with no match the URI stays the
                        // bare collection URI. Example: title Bell matching a cursor row with id 7
                        // gives the collection URI ending in /7.
                        RingtoneManager rm = new RingtoneManager(getActivity().getApplicationContext());
                        Cursor cursor = rm.getCursor();
                        cursor.moveToFirst();
                        while (!cursor.isAfterLast()) {
                            if (dataRingtone.get(position).getTitle().compareToIgnoreCase(cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.TITLE))) == 0) {
                                int ringtoneID = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                                contentUriRingtone = Uri.withAppendedPath(contentUriRingtone, String.valueOf(ringtoneID));
                                break;
                            }
                            cursor.moveToNext();
                        }
                        cursor.close();
                        // Writes the tone URI as the contact's custom ringtone by updating the
                        // picked contact URI directly.
                        ContentValues ringtoneContentValues = new ContentValues();
                        ringtoneContentValues.put(ContactsContract.Contacts.CUSTOM_RINGTONE, contentUriRingtone.toString());
                        ringtoneContentValues.put(ContactsContract.Data.RAW_CONTACT_ID, contactId);
                        getActivity().getContentResolver().update(contactData, ringtoneContentValues, null, null);
                        String success_choose_contact = Ringtones.this.getResources().getString(R.string.success_choose_contact);
                        Toast toast = Toast.makeText(getActivity(), dataRingtone.get(position).getTitle() + "  " + success_choose_contact, Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                        toast.show();
                        EditMp3.defaultRingtoneChanged = true;
                    }
                }
                break;
        }
    }

    /**
     * Opens EditMp3 with ACTION_EDIT and the file path parsed as the intent data; the path has no
     * scheme, so the URI carries the plain path. A failure to start is only logged.
     */
    private void startRingdroidEditor(String fileEdit) {
        try {
            Intent intent = new Intent(getActivity(), EditMp3.class);
            intent.setAction(Intent.ACTION_EDIT);
            intent.setData(Uri.parse(fileEdit));
            intent.putExtra("was_get_content_intent", mWasGetContentIntent);
            startActivity(intent);
        } catch (Exception e) {
            Log.e("RingtoneMaker", "Couldn't start editor");
        }
    }

    /**
     * Loads notification sounds for one section: doInBackground queries both stores and fills
     * notificationData, and onPostExecute, on the main thread, hands that list to the kept section
     * and sets its state. The alarm and ringtone tasks below repeat this shape with their own
     * flag, list and empty marker.
     */
    private class RetriveNotificationFromStorage extends AsyncTask<Void, Void, Void> {

        private RingtoneSection section;

        /**
         * Only stores the section the result is meant for.
         */
        public RetriveNotificationFromStorage(RingtoneSection section) {
            this.setSection(section);
        }

        public RingtoneSection getSection() {
            return section;
        }

        public void setSection(RingtoneSection section) {
            this.section = section;
        }

        /**
         * Both queries sort newest first, but MergeCursor appends the internal rows after the
         * external ones, so the merged order is not one overall sort: external rows modified at
         * times 5 and 1 followed by an internal row at 9 come out as 5, 1, 9.
         */
        @Override
        protected Void doInBackground(Void... params) {
            String song_selection = MediaStore.Audio.Media.IS_NOTIFICATION + "!= 0";
            String song_sortOrder = MediaStore.Audio.Media.DATE_MODIFIED + " DESC";
            // This query runs on a background thread, so it uses the resolver taken when the task
            // was started: the fragment may be detached by now.
            Cursor cursor_external = contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, PROJECTION_RINGTONE, song_selection, null, song_sortOrder);
            Cursor cursor_internal = contentResolver.query(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, PROJECTION_RINGTONE, song_selection, null, song_sortOrder);
            Cursor cursor = new MergeCursor(new Cursor[]{cursor_external, cursor_internal});
            // A new list is made on every run, and the fragment field points at it before any rows
            // are added.
            notificationData = new ArrayList<>();
            cursor.moveToFirst();
            // The empty marker depends on the total row count, not on how many rows pass the check
            // below, so a cursor whose rows all fail the check still counts as loaded, with an
            // empty list.
            int count = cursor.getCount();
            if (count > 0) {
                do {
                    // Re-checks the notification flag on each row even though the query selection
                    // already requires it.
                    if (cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_NOTIFICATION)) != 0) {
                        String songId = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
                        // TITLE, ARTIST, ALBUM and DURATION are looked up with getColumnIndex,
                        // while _ID, the flag and DATA use getColumnIndexOrThrow; all of them are
                        // in PROJECTION_RINGTONE.
                        String title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
                        String artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
                        String album = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));
                        int duration = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION));
                        String songPath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
                        notificationDataProvider = new NotificationDataProvider();
                        notificationDataProvider.setSongId(songId);
                        notificationDataProvider.setTitle(title);
                        notificationDataProvider.setArtist(artist);
                        notificationDataProvider.setAlbum(album);
                        notificationDataProvider.setDuration(duration);
                        notificationDataProvider.setSongPath(songPath);
                        notificationData.add(notificationDataProvider);
                    }
                }
                while (cursor.moveToNext());
                isShowEmptyViewNotification = false;
            } else {
                isShowEmptyViewNotification = true;
            }
            // Closing the merged cursor also closes both cursors it wraps.
            cursor.close();
            return null;
        }

        /**
         * Runs on the main thread. An empty result is shown through the FAILED state, whose view
         * reloads the section when tapped; otherwise the list goes into the section before LOADED
         * is set, so the row count is right when the adapter refreshes.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (isShowEmptyViewNotification) {
                getSection().setState(Section.State.FAILED);
            } else {
                getSection().setNotificationList(notificationData);
                getSection().setState(Section.State.LOADED);
            }
            sectionAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Same flow as the notification task, driven by IS_ALARM and writing alarmData and
     * isShowEmptyViewAlarm.
     */
    private class RetriveAlarmFromStorage extends AsyncTask<Void, Void, Void> {

        private RingtoneSection section;

        public RetriveAlarmFromStorage(RingtoneSection section) {
            this.setSection(section);
        }

        public RingtoneSection getSection() {
            return section;
        }

        public void setSection(RingtoneSection section) {
            this.section = section;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Merged order works as in the notification task: each store newest first, external
            // rows before internal ones.
            String song_selection = MediaStore.Audio.Media.IS_ALARM + "!= 0";
            String song_sortOrder = MediaStore.Audio.Media.DATE_MODIFIED + " DESC";
            Cursor cursor_external = contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, PROJECTION_RINGTONE, song_selection, null, song_sortOrder);
            Cursor cursor_internal = contentResolver.query(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, PROJECTION_RINGTONE, song_selection, null, song_sortOrder);
            Cursor cursor = new MergeCursor(new Cursor[]{cursor_external, cursor_internal});
            alarmData = new ArrayList<>();
            cursor.moveToFirst();
            int count = cursor.getCount();
            // Zero rows across both stores marks the alarm section as empty.
            if (count > 0) {
                do {
                    if (cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_ALARM)) != 0) {
                        String songId = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
                        String title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
                        String artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
                        String album = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));
                        int duration = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION));
                        String songPath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));

                        alarmDataProvider = new AlarmDataProvider();
                        alarmDataProvider.setSongId(songId);
                        alarmDataProvider.setTitle(title);
                        alarmDataProvider.setArtist(artist);
                        alarmDataProvider.setAlbum(album);
                        alarmDataProvider.setDuration(duration);
                        alarmDataProvider.setSongPath(songPath);
                        alarmData.add(alarmDataProvider);
                    }
                }
                while (cursor.moveToNext());
                isShowEmptyViewAlarm = false;
            } else {
                isShowEmptyViewAlarm = true;
            }
            cursor.close();
            return null;
        }

        /**
         * The alarms land in the section given to the constructor, so a reload started from that
         * section's failed view updates that same section.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (isShowEmptyViewAlarm) {
                getSection().setState(Section.State.FAILED);
            } else {
                getSection().setAlarmList(alarmData);
                getSection().setState(Section.State.LOADED);
            }
            sectionAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Same flow again, driven by IS_RINGTONE and writing ringtoneData, which onBindItemViewHolder
     * and every ringtone action read.
     */
    private class RetriveRingtoneFromStorage extends AsyncTask<Void, Void, Void> {

        private RingtoneSection section;

        public RetriveRingtoneFromStorage(RingtoneSection section) {
            this.setSection(section);
        }

        public RingtoneSection getSection() {
            return section;
        }

        public void setSection(RingtoneSection section) {
            this.section = section;
        }

        @Override
        protected Void doInBackground(Void... params) {
            String song_selection = MediaStore.Audio.Media.IS_RINGTONE + "!= 0";
            String song_sortOrder = MediaStore.Audio.Media.DATE_MODIFIED + " DESC"; //newest
            Cursor cursor_external = contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, PROJECTION_RINGTONE, song_selection, null, song_sortOrder);
            //Internal storage
            Cursor cursor_internal = contentResolver.query(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, PROJECTION_RINGTONE, song_selection, null, song_sortOrder);
            Cursor cursor = new MergeCursor(new Cursor[]{cursor_external, cursor_internal});
            // ringtoneData is replaced here on the background thread, while the main thread reads
            // this field when it binds ringtone rows.
            ringtoneData = new ArrayList<>();
            cursor.moveToFirst();
            int count = cursor.getCount();
            if (count > 0) {
                do {
                    if (cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_RINGTONE)) != 0) {
                        String songId = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
                        String title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
                        String artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
                        String album = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));
                        int duration = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION));
                        String songPath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));

                        ringtoneDataProvider = new RingtoneDataProvider();
                        ringtoneDataProvider.setSongId(songId);
                        ringtoneDataProvider.setTitle(title);
                        ringtoneDataProvider.setArtist(artist);
                        ringtoneDataProvider.setAlbum(album);
                        ringtoneDataProvider.setDuration(duration);
                        ringtoneDataProvider.setSongPath(songPath);
                        ringtoneData.add(ringtoneDataProvider);
                    }
                }
                while (cursor.moveToNext());
                isShowEmptyViewRingtone = false;
            } else {
                isShowEmptyViewRingtone = true;
            }
            cursor.close();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (isShowEmptyViewRingtone) {
                getSection().setState(Section.State.FAILED);
            } else {
                // setRingtoneList also refreshes ringtoneListSearch with a separate copy.
                getSection().setRingtoneList(ringtoneData);
                getSection().setState(Section.State.LOADED);
            }
            sectionAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Holds the child with id rootView inside the failed layout; onBindFailedViewHolder attaches
     * the reload listener to it.
     */
    class FailedViewHolder extends RecyclerView.ViewHolder {
        private final View rootView;

        public FailedViewHolder(View itemView) {
            super(itemView);
            rootView = itemView.findViewById(R.id.rootView);
        }
    }

    /**
     * Uses the whole footer view as its click target.
     */
    class FooterViewHolder extends RecyclerView.ViewHolder {
        private final View rootView;

        public FooterViewHolder(View view) {
            super(view);
            this.rootView = view;
        }
    }

    /**
     * Applies customFont, so initializeViews must have run before the adapter creates headers;
     * each path in this class that reaches loadSectionView calls it first.
     */
    class HeaderViewHolder extends RecyclerView.ViewHolder {
        private final TextView tvTitle;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            tvTitle = (TextView) itemView.findViewById(R.id.tvTitle);
            tvTitle.setTypeface(customFont);
        }
    }

    /**
     * Finds the row's views and applies the two fonts once per holder rather than on every bind.
     */
    class ItemViewHolder extends RecyclerView.ViewHolder {
        private final ImageView icon;
        private final TextView title;
        private final TextView artist;
        private final Button play_pause;
        private final View rootView;

        public ItemViewHolder(View view) {
            super(view);
            rootView = view;
            icon = (ImageView) view.findViewById(R.id.icon);
            title = (TextView) view.findViewById(R.id.title);
            title.setTypeface(customFont);
            artist = (TextView) view.findViewById(R.id.artist);
            artist.setTypeface(customFontLight);
            play_pause = (Button) view.findViewById(R.id.play_pause);
        }
    }

    /**
     * One list section whose topic picks which of its three lists is used; the other two stay
     * null. The base Section is given the header, footer, item, loading and empty layouts, and
     * carries the states that loadTones and the tasks set.
     */
    class RingtoneSection extends Section {
        /**
         * Topic codes that the switch statements across the fragment compare against.
         */
        static final int RINGTONE = 0;
        static final int ALARM = 1;
        static final int NOTIFICATION = 2;
        final int topic;
        String title;
        List<RingtoneDataProvider> ringtoneList;
        List<AlarmDataProvider> alarmList;
        List<NotificationDataProvider> notificationList;
        /**
         * Icon drawn behind the icon view of every row in the section.
         */
        Drawable imgPlaceholder;

        /**
         * Starts with an immutable empty list for its own topic so getContentItemsTotal returns 0
         * before a load finishes; the setters replace that list rather than adding to it. Title
         * and icon come from the fragment's resources, so the section must be built while the
         * fragment is attached.
         */
        public RingtoneSection(int topic, int layoutrow_resourceid) {
            super(R.layout.section_header, R.layout.section_footer, layoutrow_resourceid, R.layout.section_loading, R.layout.section_empty_view);
            this.topic = topic;
            switch (topic) {
                case RINGTONE:
                    title = getResources().getString(R.string.section_ringtone);
                    imgPlaceholder = getResources().getDrawable(R.drawable.type_rington);
                    ringtoneList = Collections.emptyList();
                    break;
                case ALARM:
                    title = getResources().getString(R.string.section_alarm);
                    imgPlaceholder = getResources().getDrawable(R.drawable.type_alarms);
                    alarmList = Collections.emptyList();
                    break;
                case NOTIFICATION:
                    title = getResources().getString(R.string.section_notification);
                    imgPlaceholder = getResources().getDrawable(R.drawable.type_information);
                    notificationList = Collections.emptyList();
                    break;
            }
        }

        public int getTopic() {
            return topic;
        }

        /**
         * Keeps the given list itself, which is also the fragment's ringtoneData, and gives
         * ringtoneListSearch a separate copy; the two setters below do the same for alarms and
         * notifications.
         */
        public void setRingtoneList(List<RingtoneDataProvider> list) {
            ringtoneList = list;
            ringtoneListSearch = new ArrayList<>(list);
        }

        public void setAlarmList(List<AlarmDataProvider> list) {
            alarmList = list;
            alarmListSearch = new ArrayList<>(list);
        }

        public void setNotificationList(List<NotificationDataProvider> list) {
            notificationList = list;
            notificationListSearch = new ArrayList<>(list);
        }


        /**
         * Return the stored lists themselves, so a caller that removes an item, as deleteTone
         * does, changes what the rows show.
         */
        public List<RingtoneDataProvider> getRingtoneList() {
            return ringtoneList;
        }

        public List<AlarmDataProvider> getAlarmList() {
            return alarmList;
        }

        public List<NotificationDataProvider> getNotificationList() {
            return notificationList;
        }

        /**
         * The count comes from the topic's list; -1 is returned only for a topic outside the three
         * codes.
         */
        @Override
        public int getContentItemsTotal() {
            int totalItem = -1;
            switch (getTopic()) {
                case RINGTONE:
                    totalItem = ringtoneList.size();
                    break;
                case ALARM:
                    totalItem = alarmList.size();
                    break;
                case NOTIFICATION:
                    totalItem = notificationList.size();
                    break;
            }
            return totalItem;
        }

        /**
         * A new holder for each created row view; the fonts are set in the holder constructor.
         */
        @Override
        public RecyclerView.ViewHolder getItemViewHolder(final View view) {
            // return a custom instance of ViewHolder for the items of this section
            return new ItemViewHolder(view);
        }

        /**
         * Binds by index inside the section, reading the fragment's data lists rather than this
         * section's own. The button shows play unless this section owns the highlight and the
         * index equals play_pause_clickedposition. Example: after a play tap on alarm index 2,
         * isAlarm is true, so alarm row 2 shows pause while ringtone row 2 and notification row 2
         * show play.
         */
        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
            final ItemViewHolder itemHolder = (ItemViewHolder) holder;
            switch (getTopic()) {
                case RINGTONE:
                    itemHolder.title.setText(ringtoneData.get(position).getTitle());
                    itemHolder.artist.setText(ringtoneData.get(position).getArtist());
                    itemHolder.icon.setBackgroundDrawable(imgPlaceholder);
                    // Another section owns the highlight, so this row shows play whatever its
                    // index; the two other topics below follow the same rule with their own flags.
                    if (isAlarm == true || isNotification == true) {
                        Drawable play = getResources().getDrawable(R.drawable.play);
                        play.setColorFilter(new PorterDuffColorFilter(Color.parseColor("#60939596"), PorterDuff.Mode.MULTIPLY));
                        itemHolder.play_pause.setBackgroundDrawable(play);
                    } else {
                        if (play_pause_clickedposition == position) {
                            Drawable pause = getResources().getDrawable(R.drawable.pause);
                            pause.setColorFilter(new PorterDuffColorFilter(Color.parseColor("#272b2e"), PorterDuff.Mode.MULTIPLY));
                            itemHolder.play_pause.setBackgroundDrawable(pause);

                        } else {
                            Drawable play = getResources().getDrawable(R.drawable.play);
                            play.setColorFilter(new PorterDuffColorFilter(Color.parseColor("#60939596"), PorterDuff.Mode.MULTIPLY));
                            itemHolder.play_pause.setBackgroundDrawable(play);
                        }
                    }
                    break;
                case ALARM:
                    itemHolder.title.setText(alarmData.get(position).getTitle());
                    itemHolder.artist.setText(alarmData.get(position).getArtist());
                    itemHolder.icon.setBackgroundDrawable(imgPlaceholder);
                    if (isRingtone == true || isNotification == true) {
                        Drawable play = getResources().getDrawable(R.drawable.play);
                        play.setColorFilter(new PorterDuffColorFilter(Color.parseColor("#60939596"), PorterDuff.Mode.MULTIPLY));
                        itemHolder.play_pause.setBackgroundDrawable(play);
                    } else {
                        if (play_pause_clickedposition == position) {
                            Drawable pause = getResources().getDrawable(R.drawable.pause);
                            pause.setColorFilter(new PorterDuffColorFilter(Color.parseColor("#272b2e"), PorterDuff.Mode.MULTIPLY));
                            itemHolder.play_pause.setBackgroundDrawable(pause);
                        } else {
                            Drawable play = getResources().getDrawable(R.drawable.play);
                            play.setColorFilter(new PorterDuffColorFilter(Color.parseColor("#60939596"), PorterDuff.Mode.MULTIPLY));
                            itemHolder.play_pause.setBackgroundDrawable(play);
                        }
                    }
                    break;
                case NOTIFICATION:
                    itemHolder.title.setText(notificationData.get(position).getTitle());
                    itemHolder.artist.setText(notificationData.get(position).getArtist());
                    itemHolder.icon.setBackgroundDrawable(imgPlaceholder);
                    if (isRingtone == true || isAlarm == true) {
                        Drawable play = getResources().getDrawable(R.drawable.play);
                        play.setColorFilter(new PorterDuffColorFilter(Color.parseColor("#60939596"), PorterDuff.Mode.MULTIPLY));
                        itemHolder.play_pause.setBackgroundDrawable(play);
                    } else {
                        if (play_pause_clickedposition == position) {
                            Drawable pause = getResources().getDrawable(R.drawable.pause);
                            pause.setColorFilter(new PorterDuffColorFilter(Color.parseColor("#272b2e"), PorterDuff.Mode.MULTIPLY));
                            itemHolder.play_pause.setBackgroundDrawable(pause);

                        } else {
                            Drawable play = getResources().getDrawable(R.drawable.play);
                            play.setColorFilter(new PorterDuffColorFilter(Color.parseColor("#60939596"), PorterDuff.Mode.MULTIPLY));
                            itemHolder.play_pause.setBackgroundDrawable(play);
                        }
                    }
                    break;
            }

            // Registered on every bind so recycled row views keep opening the context menu.
            registerForContextMenu(itemHolder.rootView);
            // Click
            itemHolder.rootView.setOnClickListener(new View.OnClickListener() {
                // Records the adapter position first, since onCreateContextMenu reads
                // clickedPosition while the menu is being built.
                @Override
                public void onClick(View v) {
                    clickedPosition = itemHolder.getAdapterPosition();
                    // The checks skip opening the menu when the fragment is no longer attached by
                    // the time the tap arrives.
                    if (getActivity() != null && v != null)
                        getActivity().openContextMenu(v);
                }
            });

            // Starts, pauses or resumes a preview through RingtonePlayerService. The index is
            // worked out from the holder's current adapter position at tap time rather than from
            // the bound position, so it stays right after rows move.
            itemHolder.play_pause.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String songPath = null, title = null;
                    int position_button = sectionAdapter.getSectionPosition(itemHolder.getAdapterPosition());
                    RingtoneConstant.needToRefreshMusicAdapter = true;
                    // Whether this section owned the highlighted index, read before the switch
                    // below sets the flags for this tap.
                    boolean sameSection = getTopic() == RINGTONE ? isRingtone : getTopic() == ALARM ? isAlarm : isNotification;
                    switch (getTopic()) {
                        case RINGTONE:
                            songPath = ringtoneData.get(position_button).getSongPath();
                            title = ringtoneData.get(position_button).getTitle();
                            isRingtone = true;
                            isAlarm = false;
                            isNotification = false;
                            break;
                        case ALARM:
                            songPath = alarmData.get(position_button).getSongPath();
                            title = alarmData.get(position_button).getTitle();
                            isRingtone = false;
                            isAlarm = true;
                            isNotification = false;
                            break;
                        case NOTIFICATION:
                            songPath = notificationData.get(position_button).getSongPath();
                            title = notificationData.get(position_button).getTitle();
                            isRingtone = false;
                            isAlarm = false;
                            isNotification = true;
                            break;
                    }
                    // play_pause_clickedposition holds an index inside a section, not an adapter
                    // position. Index 2 in the alarm section and index 2 in the ringtone section
                    // therefore compare equal, so the row counts as tapped again only when its
                    // section owned the highlighted index too.
                    if (sameSection && play_pause_clickedposition == position_button) {
                        // Same row tapped again: play_pause says whether its sound is running, and
                        // the tap flips between pause and play with a matching icon. Only this
                        // holder's icon changes, so no full refresh is needed.
                        if (play_pause == true) {
                            Intent intent = new Intent(getActivity(), RingtonePlayerService.class);
                            intent.setAction(RingtonePlayerService.ACTION_PAUSE);
                            getActivity().startService(intent);

                            Drawable play = getResources().getDrawable(R.drawable.play);
                            play.setColorFilter(new PorterDuffColorFilter(Color.parseColor("#60939596"), PorterDuff.Mode.MULTIPLY));
                            itemHolder.play_pause.setBackgroundDrawable(play);
                            play_pause = false;
                        } else {
                            Intent intent = new Intent(getActivity(), RingtonePlayerService.class);
                            intent.setAction(RingtonePlayerService.ACTION_PLAY);
                            intent.putExtra(RingtonePlayerService.KEY_SONG_PATH, songPath);
                            intent.putExtra(RingtonePlayerService.KEY_SONG_TITLE, title);
                            getActivity().startService(intent);

                            Drawable pause = getResources().getDrawable(R.drawable.pause);
                            pause.setColorFilter(new PorterDuffColorFilter(Color.parseColor("#272b2e"), PorterDuff.Mode.MULTIPLY));
                            itemHolder.play_pause.setBackgroundDrawable(pause);
                            play_pause = true;
                        }
                    } else {
                        // A new row starts playing: this button shows pause at once, and the
                        // refresh below makes the row that was highlighted before fall back to
                        // play.
                        Intent intent = new Intent(getActivity(), RingtonePlayerService.class);
                        intent.setAction(RingtonePlayerService.ACTION_PLAY);
                        intent.putExtra(RingtonePlayerService.KEY_SONG_PATH, songPath);
                        intent.putExtra(RingtonePlayerService.KEY_SONG_TITLE, title);
                        getActivity().startService(intent);

                        itemHolder.play_pause.setBackgroundResource(R.drawable.pause);
                        play_pause = true;
                        // The refresh is only requested here; rows rebind after this handler
                        // returns, by which time play_pause_clickedposition already holds the new
                        // index, so the rebind keeps the pause icon on this row.
                        sectionAdapter.notifyDataSetChanged();

                    }
                    // Stored last so sameSection and the comparison above see the previous
                    // highlight during this tap.
                    play_pause_clickedposition = position_button;
                }
            });
            // A long press only records the position; returning false lets the view go on to open
            // the registered context menu.
            itemHolder.rootView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    clickedPosition = itemHolder.getAdapterPosition();
                    return false;
                }
            });
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            // return a custom instance of ViewHolder for the header of this section
            return new HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            // Shows the section title read from resources in the constructor.
            final HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
            // bind your header view here
            headerHolder.tvTitle.setText(title);
        }

        @Override
        public RecyclerView.ViewHolder getFooterViewHolder(View view) {
            // return a custom instance of ViewHolder for the footer of this section
            return new FooterViewHolder(view);
        }

        @Override
        public void onBindFooterViewHolder(RecyclerView.ViewHolder holder) {
            // Tapping the footer shows a toast naming the section; loadTones turns the footer off
            // at the start of every load.
            final FooterViewHolder footerHolder = (FooterViewHolder) holder;
            // bind your footer view here
            footerHolder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(getContext(), String.format("Clicked on footer of Section %s", title), Toast.LENGTH_SHORT).show();
                }
            });
        }

        @Override
        public RecyclerView.ViewHolder getFailedViewHolder(View view) {
            return new FailedViewHolder(view);
        }

        @Override
        public void onBindFailedViewHolder(RecyclerView.ViewHolder holder) {
            // Tapping the failed view, which also stands for an empty result, starts a fresh
            // delayed load of this section, with a new random wait of 3 to 7 seconds.
            final FailedViewHolder failedHolder = (FailedViewHolder) holder;
            // reload the tones when the failed view is clicked
            failedHolder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadTones(RingtoneSection.this);
                }
            });
        }

    }
}
