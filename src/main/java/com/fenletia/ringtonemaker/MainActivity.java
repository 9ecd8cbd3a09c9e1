/*
 * Runs the main screen. It sets up the language, adds a native ad banner, styles the toolbar title
 * with a bundled font and builds a three-tab pager for music, ringtones and contacts. The pager
 * adapter records each page fragment in pagerFragment by position. onRequestPermissionsResult uses
 * that list to tell the matching page to load its data or show its not-granted view. A static flag
 * set by the settings screens makes onRestart recreate this activity, and back presses show a
 * rate-the-app dialog until the user picks rate.
 */
package com.fenletia.ringtonemaker;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NativeExpressAdView;
import com.mp3music.cut.R;
import com.fenletia.fragments.Contacts;
import com.fenletia.fragments.Music;
import com.fenletia.fragments.Ringtones;
import com.fenletia.utilities.Utils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BaseActivity implements ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * Request codes matched in onRequestPermissionsResult; each branch there compares requestCode
     * with one of these.
     */
    public static int WRITE_EXTERNAL_STORAGE_MUSIC = 1;
    public static int WRITE_EXTERNAL_STORAGE_RINGTONE = 2;
    public static int WRITE_CONTACTS = 3;
    /**
     * Shared across activities through the static field: the settings screens set it, and
     * onRestart here clears it and recreates this activity.
     */
    public static boolean LANGUAGE_CHANGED_FLAG = false;
    SampleFragmentPagerAdapter pagerAdapter;
    TabLayout tabLayout;
    Toolbar toolbar;
    /**
     * Positions 0, 1 and 2 hold the Music, Ringtones and Contacts pages as instantiateItem
     * receives them; a slot stays null until its page is instantiated.
     */
    List<Fragment> pagerFragment;
    Typeface customFont;
    SharedPreferences ratePref;
    SharedPreferences contact_permission_pref,readWritePermission;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Utils.langInit runs before SetUpPagerTab reads the tab title strings from resources.
        Utils.langInit(this);
        showAdmobNativeBanner();
        // Must run before SetUpPagerTab, which uses the customFont and the pagerFragment list
        // created here.
        setUpToolbarConstants();
        SetUpPagerTab();
    }
    @Override
    protected void onRestart() {
        super.onRestart();
        // Finishing and relaunching the same intent rebuilds every view, so the strings read in
        // onCreate are loaded again.
        if (LANGUAGE_CHANGED_FLAG) {
            System.out.println("Language Changed MainActivity..");
            LANGUAGE_CHANGED_FLAG = false;
            Intent intent = getIntent();
            finish();
            startActivity(intent);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    private void showAdmobNativeBanner() {
        final NativeExpressAdView mAdmobNativeExpressAdview;
        mAdmobNativeExpressAdview = new NativeExpressAdView(MainActivity.this);
        mAdmobNativeExpressAdview.setAdUnitId(getString(R.string.native_banner));
        // Full-width ad 80 density-independent pixels high.
        mAdmobNativeExpressAdview.setAdSize(new AdSize(AdSize.FULL_WIDTH, 80));
        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
        mAdmobNativeExpressAdview.loadAd(adRequestBuilder.build());
        // The listener only logs each ad event, and the view is added to adsContainor below
        // whether or not an ad arrives.
        mAdmobNativeExpressAdview.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                System.out.println("onAdFailedToLoad : " + i);
            }
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                System.out.println("onAdLoaded : ");
            }
            @Override
            public void onAdLeftApplication() {
                super.onAdLeftApplication();
                System.out.println("onAdLeftApplication : ");
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
                System.out.println("onAdOpened : ");
            }
        });
        RelativeLayout rlv = (RelativeLayout) findViewById(R.id.adsContainor);
        rlv.addView(mAdmobNativeExpressAdview);
    }
    // Initialize global varible
    private void setUpToolbarConstants() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Typeface.createFromAsset throws if the font file is missing from assets, which would
        // stop onCreate here.
        customFont = Typeface.createFromAsset(getAssets(), "Montserrat-Regular.otf");
        setSupportActionBar(toolbar);
        TextView toolbartitle = getActionBarTextView();
        toolbartitle.setTypeface(customFont);
        pagerFragment = new ArrayList<>();
        // "RATE" controls the back-press dialog, while the two permission files each receive a
        // GET_PERMISSION flag written in onRequestPermissionsResult.
        ratePref = getSharedPreferences("RATE",MODE_PRIVATE);
        contact_permission_pref = getSharedPreferences("Contact_Permission",MODE_PRIVATE);
        readWritePermission = getSharedPreferences("Read_Write_Permission",MODE_PRIVATE);
    }

    /**
     * Reads the Toolbar's private mTitleTextView field by reflection and returns null when the
     * field is absent or cannot be read. getDeclaredField looks only at the runtime class itself,
     * so a Toolbar subclass would not find the field.
     */
    private TextView getActionBarTextView() {
        TextView titleTextView = null;
        try {
            Field f = toolbar.getClass().getDeclaredField("mTitleTextView");
            f.setAccessible(true);
            titleTextView = (TextView) f.get(toolbar);
        } catch (NoSuchFieldException e) {
        } catch (IllegalAccessException e) {
        }
        return titleTextView;
    }

    @SuppressLint("InflateParams")
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void SetUpPagerTab() {
        ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
        pagerAdapter = new SampleFragmentPagerAdapter(getSupportFragmentManager());
        // A limit of 3 on each side covers all three pages, so once created each page stays
        // attached while the user swipes.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setAdapter(pagerAdapter);
        tabLayout = (TabLayout) findViewById(R.id.sliding_tabs);
        // setupWithViewPager creates one tab per adapter page, so getTabCount below is 3 and
        // matches the two arrays of length 3.
        tabLayout.setupWithViewPager(viewPager);
        int[] imageResId = {
                R.drawable.ic_headset,
                R.drawable.ringtone_icon_now,
                R.drawable.ic_contacts
        };
        String music, ringtones, contacts;
        music = getResources().getString(R.string.music);
        ringtones = getResources().getString(R.string.ringtones);
        contacts = getResources().getString(R.string.contacts);
        String tabTitles[] = {
                music,
                ringtones,
                contacts
        };
        // Each tab gets a custom TextView with its title and icon; tab 0 starts in the selected
        // color and the others in the unselected color, matching the pager's first page.
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            final TextView newTab = (TextView) getLayoutInflater().inflate(R.layout.custom_tab, null);
            newTab.setTypeface(customFont);
            newTab.setText(tabTitles[i]);
            // From API 17 the icon is set as the start drawable and tinted before it is attached.
            // Older versions set it on the left and tint it afterwards through
            // getCompoundDrawables()[0], the left slot.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
                // mutate gives this tab its own drawable state, so the color filter does not
                // spread to other users of the same drawable resource.
                Drawable  drawable =  ContextCompat.getDrawable(this, imageResId[i]).mutate();
                if(i == 0){
                    drawable.setColorFilter(new PorterDuffColorFilter(Color.parseColor("#ff00deff"), PorterDuff.Mode.MULTIPLY));
                } else{
                    drawable.setColorFilter(new PorterDuffColorFilter(Color.parseColor("#66ffffff"), PorterDuff.Mode.MULTIPLY));
                }
                newTab.setCompoundDrawablesRelativeWithIntrinsicBounds(drawable, null, null, null);

            } else{
                newTab.setCompoundDrawablesWithIntrinsicBounds(imageResId[i], 0, 0, 0);
                if(i == 0){
                    Drawable dr = newTab.
                            getCompoundDrawables()[0];
                    dr.setColorFilter(new PorterDuffColorFilter(Color.parseColor("#ff00deff"), PorterDuff.Mode.MULTIPLY));

                } else{
                    Drawable dr = newTab.
                            getCompoundDrawables()[0];
                    dr.setColorFilter(new PorterDuffColorFilter(Color.parseColor("#66ffffff"), PorterDuff.Mode.MULTIPLY));
                }

            }
            newTab.setGravity(Gravity.CENTER_VERTICAL);
            newTab.setCompoundDrawablePadding(5);
            if (i == 0) {
                newTab.setTextColor(Color.parseColor("#ff00deff"));

            } else {
                newTab.setTextColor(Color.parseColor("#66ffffff"));
            }
            tabLayout.getTabAt(i).setCustomView(newTab);
        }
        // Selection swaps the text and icon tint between the two colors. In a right-to-left layout
        // the start icon sits in the right slot, so getCompoundDrawables()[0] can be null and the
        // tint is then skipped.
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                TextView tv = (TextView) tab.getCustomView();
                tv.setTypeface(customFont);
                if (tv != null) {
                    tv.setTextColor(Color.parseColor("#66ffffff"));
                    Drawable dr = tv.getCompoundDrawables()[0];
                    if(dr != null){
                        dr.setColorFilter(new PorterDuffColorFilter(Color.parseColor("#66ffffff"), PorterDuff.Mode.MULTIPLY));
                    }
                }
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                TextView tv = (TextView) tab.getCustomView();
                tv.setTypeface(customFont);
                if (tv != null) {
                    tv.setTextColor(Color.parseColor("#ff00deff"));
                    Drawable dr = tv.getCompoundDrawables()[0];
                    if(dr != null){
                        dr.setColorFilter(new PorterDuffColorFilter(Color.parseColor("#ff00deff"), PorterDuff.Mode.MULTIPLY));
                    }
                }
                // Moves the pager to the tapped tab with a smooth scroll, keeping the selected tab
                // and the shown page in step.
                viewPager.setCurrentItem(tab.getPosition(), true);
            }

        });
    }
    // Callback received after user has allowed or denied permission
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A screen recreated while a request was open gets a cancelled result as it starts,
        // before the pager has put its pages; the open request still answers later.
        if (pagerFragment.size() < pagerAdapter.getCount()) {
            return;
        }
        if(requestCode == WRITE_EXTERNAL_STORAGE_MUSIC){
            // A grant needs exactly one result, and it must be granted; a cancelled request
            // arrives with empty arrays and takes the denied branch.
            if(grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                System.out.println("Read Write Permissions Granted Music ..");
                // The music and ringtone requests both write this same flag to
                // readWritePermission.
                SharedPreferences.Editor editor = readWritePermission.edit();
                editor.putBoolean("GET_PERMISSION",true);
                editor.commit();
                // pagerFragment holds each page at its position (instantiateItem), restored
                // pages too; instanceof guards a page that is not there yet.
                if (pagerFragment.get(0) instanceof Music) {
                    final Music music =  ((Music) pagerFragment.get(0));
                      music.getMusicInfo();
                }
                if (pagerFragment.get(1) instanceof Ringtones) {
                    final Ringtones ringtones =  ((Ringtones) pagerFragment.get(1));
                    // On a music grant, Ringtones gets initializeViews before loadSectionView. In
                    // the ringtone branch below the roles swap: Music is re-initialised and
                    // Ringtones only reloads.
                    ringtones.initializeViews();
                    ringtones.loadSectionView();
                }
            } else {
                if (pagerFragment.get(0) instanceof Music) {
                    Music music =  ((Music) pagerFragment.get(0));
                    music.showViewPermissionNotGranted();
                }
                System.out.println("Read Write Permissions Denied Music ..");
            }
        }
        if(requestCode == WRITE_EXTERNAL_STORAGE_RINGTONE){
            if(grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                System.out.println("Read Write Permissions Granted Ringtone ..");
                SharedPreferences.Editor editor = readWritePermission.edit();
                editor.putBoolean("GET_PERMISSION",true);
                editor.commit();
                if (pagerFragment.get(1) instanceof Ringtones) {
                    final Ringtones ringtones =  ((Ringtones) pagerFragment.get(1));
                    ringtones.loadSectionView();
                }
                if (pagerFragment.get(0) instanceof Music) {
                    Music music =  ((Music) pagerFragment.get(0));
                    music.initializeViews();
                    music.getMusicInfo();
                }
            } else {
                if (pagerFragment.get(1) instanceof Ringtones) {
                    Ringtones ringtones =  ((Ringtones) pagerFragment.get(1));
                    ringtones.showViewPermissionNotGranted();
                }
                System.out.println("Read Write Permissions Denied Ringtone..");
            }
        }

        if(requestCode == WRITE_CONTACTS){
            // The contacts request needs exactly two results, of which only the first is checked
            // for a grant; any other length counts as denied.
            if(grantResults.length == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                System.out.println("Contact Read Write Permissions Granted ..");
                SharedPreferences.Editor editor = contact_permission_pref.edit();
                editor.putBoolean("GET_PERMISSION",true);
                editor.commit();
                if (pagerFragment.get(2) instanceof Contacts) {
                    Contacts contacts  = (Contacts) pagerFragment.get(2);
                    contacts.parseContactList();
                }
            } else {
                if (pagerFragment.get(2) instanceof Contacts) {
                    Contacts contacts  = (Contacts) pagerFragment.get(2);
                    contacts.showViewPermissionNotGranted();
                }
                System.out.println("Contact Read Write  Permissions Denied  ..");
            }
        }

    }
    public class SampleFragmentPagerAdapter extends FragmentStatePagerAdapter {
         /**
          * Must match the three titles and icons in SetUpPagerTab, which index their arrays by tab
          * position.
          */
         final int PAGE_COUNT = 3;

        public SampleFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }
        @Override
        public int getCount() {
            return PAGE_COUNT;
        }
        // Returns the fragment to display for that page
        @Override
        public Fragment getItem(int position) {
            // Positions 0 to 2 here are the indexes that onRequestPermissionsResult casts to
            // Music, Ringtones and Contacts.
            switch (position) {
                case 0:
                    return Music.newInstance(1);
                case 1:
                    return Ringtones.newInstance(2);
                case 2:
                    return Contacts.newInstance(3);
                default:
                    // Not reached while getCount returns 3.
                    return null;
            }

        }

        // getItem only creates a page, and pages restored after the activity is recreated skip
        // it, so every page is recorded here, at its position.
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            // Pads with null so set never fails. For example, a restored page 2 arriving first
            // grows the list to [null, null, page].
            while (pagerFragment.size() <= position) {
                pagerFragment.add(null);
            }
            pagerFragment.set(position, fragment);
            return fragment;
        }
    }

    @Override
    public void onBackPressed() {
        // Defaults to true, so the dialog appears on every back press until the rate button stores
        // false.
        if(ratePref.getBoolean("IS_RATE_DIALOG_SHOWN",true)){
          showRateDialog();
        } else{
            System.exit(0);
            super.onBackPressed();
        }
    }

    private void showRateDialog() {
        String rate_app = getResources().getString(R.string.pref_rate_app_title);
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        final String message = getResources().getString(R.string.pref_rate_app_summary);
        alertDialog.setTitle(rate_app);
        alertDialog.setMessage(message);
        String cancel = getResources().getString(R.string.cancel);
        // Cancel leaves IS_RATE_DIALOG_SHOWN true, so the dialog comes back on a later back press;
        // both buttons end the process with System.exit.
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE,cancel , new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                System.exit(0);
            }
        });
        String rate = getResources().getString(R.string.rate);
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,rate, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Stored with commit, which writes synchronously, so the flag is saved before
                // System.exit ends the process.
                SharedPreferences.Editor editor = ratePref.edit();
                editor.putBoolean("IS_RATE_DIALOG_SHOWN",false);
                editor.commit();
                dialog.cancel();
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("market://details?id=" + getPackageName()));
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    // No app store on the device to open the link.
                    e.printStackTrace();
                }
                dialog.cancel();
                System.exit(0);
            }
        });
        alertDialog.show();
    }
}
