package com.fenletia.fragments;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.mp3music.cut.R;
import com.fenletia.data.MusicDataProvider;
import com.fenletia.editor.EditMp3;
import com.fenletia.player.RingtonePlayerService;
import com.fenletia.ringtonemaker.MainActivity;
import com.fenletia.utilities.RingtoneConstant;
import com.fenletia.utilities.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * First tab: lists the device's songs (MediaStore rows with IS_MUSIC set) with title and artist.
 * A row's button plays or pauses the song through RingtonePlayerService, and tapping the row
 * opens the editor on that song.
 */
public class Music extends Fragment implements AdapterView.OnItemClickListener {
    public static final String ARG_MUSIC = "MUSIC";
    int mPage;
    String[] PROJECTION_MUSIC = new String[]{
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.DURATION
    };
    LinearLayout permissionNotGrantedView;
    ListView musicList;
    MusicListAdapter adapter;
    List<MusicDataProvider> musicData = new ArrayList<>();
    Typeface customFont;
    Typeface customFontLight;
    /**
     * Together with play_pause_clickedposition: a row shows the pause icon only while this is true
     * and its index matches.
     */
    boolean play_pause = false;
    /**
     * Index of the row whose song was started last; -1 means no row shows the pause icon.
     */
    int play_pause_clickedposition = -1;

    public static Music newInstance(int page) {
        Bundle args = new Bundle();
        args.putInt(ARG_MUSIC, page);
        Music fragment = new Music();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        // The permission is not handled here: the pager calls this on the first page before it is
        // added, so onActivityCreated does it instead. Here only the play state is redrawn after
        // the Ringtones tab played something.
        if (menuVisible && isResumed() && isAdded()) {
            // The flag is cleared before redrawing, so each request from the Ringtones tab redraws
            // once. The adapter is null until the first load finishes.
            if (RingtoneConstant.needToRefreshMusicAdapter) {
                RingtoneConstant.needToRefreshMusicAdapter = false;
                play_pause_clickedposition = -1;
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment must be created through newInstance; otherwise getArguments() is null here.
        mPage = getArguments().getInt(ARG_MUSIC);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.music_fragment, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Utils.langInit(getActivity());
        // Being the first page, this tab asks for storage access as soon as it exists.
        initializeViews();
        // Must come after initializeViews, because getMusicInfo and the not-granted view use the
        // views found there.
        checkRuntimePermission();
    }

    public void initializeViews() {
        permissionNotGrantedView = (LinearLayout) getView().findViewById(R.id.permissionNotGrantedView);
        // The not-granted view stays hidden until a denial or a cancelled rationale shows it.
        permissionNotGrantedView.setVisibility(View.INVISIBLE);
        musicList = (ListView) getView().findViewById(R.id.musicList);
        musicList.setOnItemClickListener(this);
        // createFromAsset throws if a font file is missing from assets, so these names must match
        // the asset files.
        customFont = Typeface.createFromAsset(getActivity().getAssets(), "Montserrat-Regular.otf");
        customFontLight = Typeface.createFromAsset(getActivity().getAssets(), "Montserrat-Light.otf");
    }

    /**
     * Below M the permission comes from the manifest, and checkSelfPermission reports it granted.
     */
    private void checkRuntimePermission() {
        // Only WRITE_EXTERNAL_STORAGE is checked and requested, and the song query runs only once
        // it is granted.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            requestReadWritePermission();
        } else {
            getMusicInfo();
        }
    }

    /**
     * The result goes to MainActivity.onRequestPermissionsResult, which loads the list or shows
     * the not-granted view.
     */
    private void requestReadWritePermission() {
        // The rationale dialog is shown only after the user has already denied once.
        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getResources().getString(R.string.need_permission_title));
            builder.setMessage(getResources().getString(R.string.need_permission_message));
            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The request code lets MainActivity route the result back to this tab.
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            MainActivity.WRITE_EXTERNAL_STORAGE_MUSIC);
                }
            });
            // Cancelling with back or an outside tap does not run the negative listener, so the
            // not-granted view is not shown in that case.
            builder.setCancelable(true);
            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showViewPermissionNotGranted();
                    dialog.cancel();
                }
            });
            builder.create().show();
        } else {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    MainActivity.WRITE_EXTERNAL_STORAGE_MUSIC);
        }
    }

    public void showViewPermissionNotGranted() {
        musicList.setVisibility(View.INVISIBLE);
        permissionNotGrantedView.setVisibility(View.VISIBLE);
        Button no_permission_button = (Button) getView().findViewById(R.id.no_permission_button);
        no_permission_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A retry repeats the whole check, so a permission granted meanwhile in settings
                // loads the list at once.
                checkRuntimePermission();
            }
        });
    }

    /**
     * Runs on the thread pool so that it does not wait behind the Ringtones tab's tasks.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void getMusicInfo() {
        permissionNotGrantedView.setVisibility(View.INVISIBLE);
        musicList.setVisibility(View.VISIBLE);
        // The resolver is taken here on the main thread, so the background work does not touch the
        // fragment.
        new RetriveMusicFromStorage(getActivity().getContentResolver())
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Tapping a row opens the editor on that song; playback is paused first so that it does not
     * go on behind the editor.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent pause = new Intent(getActivity(), RingtonePlayerService.class);
        pause.setAction(RingtonePlayerService.ACTION_PAUSE);
        getActivity().startService(pause);
        // Tells the Ringtones tab to redraw its rows without a pause icon, since playback was just
        // paused.
        RingtoneConstant.needToRefreshRingtoneAdapter = true;
        play_pause_clickedposition = -1;
        adapter.notifyDataSetChanged();
        // Row positions index musicData directly, because the adapter reads the same list.
        startRingdroidEditor(musicData.get(position).getSongPath());
    }

    private void startRingdroidEditor(String fileEdit) {
        try {
            Intent intent = new Intent(getActivity(), EditMp3.class);
            intent.setAction(Intent.ACTION_EDIT);
            // EditMp3 reads the path back with getData().getPath().
            intent.setData(Uri.parse(fileEdit));
            intent.putExtra("was_get_content_intent", false);
            startActivity(intent);
        } catch (Exception e) {
            // On failure only a log line is written; the user sees nothing.
            Log.e("RingtoneMaker", "Couldn't start editor");
        }
    }

    /**
     * The play icon uses the inactive tint and the pause icon the active one, as in Ringtones.
     */
    private void setPlayPauseIcon(Button button, boolean playing) {
        // mutate() gives this button its own drawable state, so the tint does not change other
        // users of the same drawable.
        Drawable icon = getResources().getDrawable(playing ? R.drawable.pause : R.drawable.play).mutate();
        // The second colour is ARGB, with alpha 0x60, which makes the play icon translucent.
        icon.setColorFilter(new PorterDuffColorFilter(Color.parseColor(playing ? "#272b2e" : "#60939596"),
                PorterDuff.Mode.MULTIPLY));
        button.setBackgroundDrawable(icon);
    }

    private class RetriveMusicFromStorage extends AsyncTask<Void, Void, List<MusicDataProvider>> {
        private final ContentResolver resolver;

        RetriveMusicFromStorage(ContentResolver resolver) {
            this.resolver = resolver;
        }

        @Override
        protected List<MusicDataProvider> doInBackground(Void... params) {
            List<MusicDataProvider> songs = new ArrayList<>();
            // Only rows with IS_MUSIC set, sorted by title. A null cursor leaves the list empty.
            Cursor cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, PROJECTION_MUSIC,
                    MediaStore.Audio.Media.IS_MUSIC + " != 0", null, MediaStore.Audio.Media.TITLE + " ASC");
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    // ALBUM_ID is not queried, so every row gets album id 0.
                    songs.add(new MusicDataProvider(
                            cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media._ID)),
                            cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST)),
                            cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM)),
                            cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE)),
                            0,
                            cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA)),
                            cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION))));
                }
                cursor.close();
            }
            System.out.println("Music rows loaded: " + songs.size());
            return songs;
        }

        @Override
        protected void onPostExecute(List<MusicDataProvider> songs) {
            // A reload can change the rows, so no old index stays marked as playing.
            musicData = songs;
            play_pause_clickedposition = -1;
            // The adapter is created on the first load only. Later loads swap musicData and
            // notify, since the adapter reads that field.
            if (adapter == null) {
                adapter = new MusicListAdapter();
                musicList.setAdapter(adapter);
            } else {
                adapter.notifyDataSetChanged();
            }
        }
    }

    public class MusicListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Reads the field on every call, so replacing musicData and then notifying is enough.
            return musicData.size();
        }

        @Override
        public Object getItem(int position) {
            return musicData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A recycled row already has its fonts, icon and focus setting, so only the song's
            // fields are set below.
            View row = convertView;
            if (row == null) {
                row = LayoutInflater.from(parent.getContext()).inflate(R.layout.ringtone_row, parent, false);
                // A focusable button in a row would keep the list from reporting row taps.
                ((ViewGroup) row).setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
                ((TextView) row.findViewById(R.id.title)).setTypeface(customFont);
                ((TextView) row.findViewById(R.id.artist)).setTypeface(customFontLight);
                ((ImageView) row.findViewById(R.id.icon)).setImageResource(R.drawable.ic_headset);
            }
            final MusicDataProvider song = musicData.get(position);
            ((TextView) row.findViewById(R.id.title)).setText(song.getTitle());
            ((TextView) row.findViewById(R.id.artist)).setText(song.getArtist());
            Button play_pause_button = (Button) row.findViewById(R.id.play_pause);
            setPlayPauseIcon(play_pause_button, play_pause && play_pause_clickedposition == position);
            // The listener is set again on every bind, because a recycled button would otherwise
            // keep an earlier row's position and song.
            play_pause_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A second tap on the row that is playing pauses it; any other tap plays
                    // this row's song.
                    Intent intent = new Intent(getActivity(), RingtonePlayerService.class);
                    if (play_pause_clickedposition == position && play_pause) {
                        intent.setAction(RingtonePlayerService.ACTION_PAUSE);
                        play_pause = false;
                    } else {
                        intent.setAction(RingtonePlayerService.ACTION_PLAY);
                        intent.putExtra(RingtonePlayerService.KEY_SONG_PATH, song.getSongPath());
                        intent.putExtra(RingtonePlayerService.KEY_SONG_TITLE, song.getTitle());
                        play_pause = true;
                    }
                    getActivity().startService(intent);
                    // The position is recorded on pause too; with play_pause false, that row still
                    // shows the play icon.
                    play_pause_clickedposition = position;
                    // The Ringtones tab redraws its rows without the pause icon when shown again.
                    RingtoneConstant.needToRefreshRingtoneAdapter = true;
                    notifyDataSetChanged();
                }
            });
            return row;
        }
    }
}
