/*
 * Plays a chosen or random sound clip from a fixed list of raw resources in four cases: the user
 * taps a button, a delay chosen in a dialog ends, a camera-button broadcast arrives through
 * FartTrigger, or the accelerometer reports a sit-down or a sharp movement. Every path ends in
 * playSound, which first swaps in a random clip if the random box is checked and then starts the
 * single shared MediaPlayer mp. getSound rebuilds mp from the checked radio button whenever the
 * selection changes, before a delayed play and on restart, and onStop releases it. The two sensor
 * toggles share one listener registration, and a launch counter in shared preferences decides when
 * an Ad is created.
 */
package it.torvetro.FartApp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.util.Random;

public class YetAnotherFartAppActivity extends Activity implements Runnable,
      SensorEventListener, RadioGroup.OnCheckedChangeListener, OnFartTrigger {
    private static final String TAG = "FunnyFarts";
    private MediaPlayer mp;
    /**
     * Indexed by the checked radio button's offset from firstRadioId, so the order here must match
     * the order of the buttons in fartGroup.
     */
    private int[] fartSounds = { R.raw.fart1, R.raw.fart2, R.raw.fart3,
          R.raw.fart, R.raw.bean_fart, R.raw.fart_series, R.raw.normal_fart,
          R.raw.fart22, R.raw.fart19, R.raw.fart20, R.raw.fart18, R.raw.fart14,
          R.raw.fart12, R.raw.fart11, R.raw.fart10, R.raw.fart08, R.raw.fart07,
          R.raw.fart06, R.raw.fart05, R.raw.fart04, R.raw.fart03, R.raw.fart02,
          R.raw.fart01 };
    private Ad ad = null;
    private SensorManager mSensorManager;
    private Sensor mAccelerometer;
    /**
     * Last detected posture for sitting mode; it starts true, so a sound needs the device to first
     * pass the standing threshold and then come back under the sitting one.
     */
    private boolean sitting;
    /**
     * Previous accelerometer x, y, z values for motion mode; a y of exactly zero means no baseline
     * has been stored yet.
     */
    private float[] last_event;
    private float event_sum;
    private SharedPreferences preferences;
    private Handler handler;
    /**
     * runnable and sensorEventListener both hold this activity so the anonymous listeners in
     * onCreate can pass it, where this would mean the inner class.
     */
    private Runnable runnable;
    private SensorEventListener sensorEventListener;
    private Random rand;
    /**
     * Id of the first radio button; getSound and getSoundIfRandom subtract it from the checked id
     * to get an index into fartSounds.
     */
    private int firstRadioId;
    /**
     * Remaining plays allowed in motion mode: 1 stops after the next play, larger values count
     * down, and 0 does not stop the mode.
     */
    private int number_motion = 0;
    private int number_sitting = 0;
    private AlertDialog.Builder builder;
    private FartTrigger fartTrigger = null;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main);
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        mAccelerometer = mSensorManager
              .getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        sitting = true;
        rand = new Random();
        // Created here so the release in getSound at the end of onCreate has a player to release.
        mp = MediaPlayer.create(getBaseContext(), R.raw.fart_series);
        last_event = new float[3];
        event_sum = 0.0F;

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // runs is read before the increment, so it is 0 on the first launch and the ad is only
        // built from the fourth launch on, when runs is 3.
        int runs = preferences.getInt("number_of_runs", 0);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("number_of_runs", runs + 1);
        editor.commit();
        if (runs > 2) {
            LinearLayout adLayout = (LinearLayout) findViewById(R.id.linearLayout1);
            if (adLayout != null) {
                ad = new Ad(adLayout, this);
            }
        }
        handler = new Handler();
        runnable = this;
        sensorEventListener = this;

        RadioGroup fartGroup = (RadioGroup) findViewById(R.id.fartGroup);
        RadioButton rb = (RadioButton) this.findViewById(R.id.radio_1);
        rb.setChecked(true);
        // Read back after checking radio_1, so firstRadioId is the id the group itself reports for
        // the first entry.
        firstRadioId = fartGroup.getCheckedRadioButtonId();

        Button fartButton = (Button) findViewById(R.id.fartButton);
        fartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playSound();
            }
        });
        final ToggleButton motionButton = (ToggleButton) this
              .findViewById(R.id.toggleMotion);
        motionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ToggleButton b = (ToggleButton) v;
                // Clearing last_event makes the next sensor reading become the motion baseline
                // instead of being compared with old values.
                if (b.isChecked()) {
                    last_event[0] = 0.0F;
                    last_event[1] = 0.0F;
                    last_event[2] = 0.0F;
                    ToggleButton otherToggle = (ToggleButton) findViewById(R.id.toggleSitting);
                    // The two toggles exclude each other but share one listener: if the sitting
                    // toggle was on, the listener is already registered, and setChecked from code
                    // does not run that toggle's click handler, so the registration stays in
                    // place.
                    if (otherToggle.isChecked()) {
                        otherToggle.setChecked(false);
                    } else {
                        mSensorManager.registerListener(sensorEventListener,
                              mAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
                    }
                    // Read each time the mode starts, so a limit changed in preferences applies on
                    // the next start; the default 1 stops motion mode after one play.
                    number_motion = preferences.getInt("number_motion", 1);
                } else {
                    mSensorManager.unregisterListener(sensorEventListener);
                }
            }
        });
        final ToggleButton sitButton = (ToggleButton) this
              .findViewById(R.id.toggleSitting);
        sitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ToggleButton b = (ToggleButton) v;
                if (b.isChecked()) {
                    last_event[0] = 0.0F;
                    last_event[1] = 0.0F;
                    last_event[2] = 0.0F;
                    ToggleButton otherToggle = (ToggleButton) findViewById(R.id.toggleMotion);
                    if (otherToggle.isChecked()) {
                        otherToggle.setChecked(false);
                    } else {
                        mSensorManager.registerListener(sensorEventListener,
                              mAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
                    }
                    // Default 0 means sitting mode keeps playing until the toggle is turned off.
                    number_sitting = preferences.getInt("number_sitting", 0);
                } else {
                    mSensorManager.unregisterListener(sensorEventListener);
                }
            }
        });
        builder = new AlertDialog.Builder(this);
        Button fartDelayedButton = (Button) findViewById(R.id.fartDelayedButton);
        fartDelayedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final CharSequence[] items = getResources().getTextArray(R.array.delays);
                final Resources r = getApplicationContext().getResources();
                builder.setTitle(r.getString(R.string.choose_delay));
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        // Seconds per dialog entry, chosen by item index, so this array must keep
                        // the order and length of R.array.delays; for example item 2 waits 15 s,
                        // posted as 15000 ms.
                        final int[] delays = { 5, 10, 15, 30, 60 };
                        Toast.makeText(
                              getApplicationContext(),
                              String.format(r.getString(R.string.fart_in),
                                    items[item]), Toast.LENGTH_SHORT).show();
                        // Preloads the currently checked clip; run reloads it again when the delay
                        // ends.
                        getSound();
                        handler.postDelayed(runnable, delays[item] * 1000);
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });
        CheckBox cr = (CheckBox) findViewById(R.id.check_random);
        cr.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                  boolean isChecked) {
                RadioGroup fg = (RadioGroup) findViewById(R.id.fartGroup);
                int count = fg.getChildCount();
                View o;
                // With random on, the buttons are disabled so the user cannot pick one;
                // getSoundIfRandom checks a button itself on each play.
                if (isChecked) {
                    for (int i = 0; i < count; i++) {
                        o = fg.getChildAt(i);
                        if (o instanceof RadioButton) {
                            ((RadioButton) o).setEnabled(false);
                        }
                    }
                } else {
                    for (int i = 0; i < count; i++) {
                        o = fg.getChildAt(i);
                        if (o instanceof RadioButton) {
                            ((RadioButton) o).setEnabled(true);
                        }
                    }
                }
            }
        });
        // The volume change applies to the music stream, which setVolumeControlStream above ties
        // to the hardware volume keys for this activity.
        if (preferences.getBoolean("start_max_vol", false)) {
            AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
            am.setStreamVolume(AudioManager.STREAM_MUSIC,
                  am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
            Toast.makeText(
                  this.getApplicationContext(),
                  this.getApplicationContext().getResources()
                        .getString(R.string.max_vol_toast), Toast.LENGTH_SHORT)
                  .show();
        }
        
        fartTrigger = new FartTrigger();
        fartTrigger.setOnFartTrigger(this);
        
        fartGroup.setOnCheckedChangeListener(this);
        // Releases the player made above and loads the clip for radio_1.
        getSound();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onDestroy() {
        if (ad != null) {
            ad.destroy();
        }
        // Drops any pending delayed play so run does not fire after the activity is destroyed.
        handler.removeCallbacks(runnable);
        mp.release();
        super.onDestroy();
    }

    @Override
    public void run() {
        // Runs on the handler when a delay chosen in the dialog ends: reloads the checked clip,
        // then plays it.
        getSound();
        playSound();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-attached here because onStop clears the callback; the receiver is registered only
        // while the activity is in the foreground, matching the unregister in onPause.
        fartTrigger.setOnFartTrigger(this);
        registerReceiver(fartTrigger, new IntentFilter(Intent.ACTION_CAMERA_BUTTON));
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(fartTrigger);
    }

    @Override
    protected void onStop() {
        super.onStop();
        
        final ToggleButton sitButton = (ToggleButton) this
              .findViewById(R.id.toggleSitting);
        final ToggleButton motionButton = (ToggleButton) this
              .findViewById(R.id.toggleMotion);
        // Both sensor modes are switched off when the activity stops, so the user must start them
        // again; toggle from code does not run the click handlers, so the listener is unregistered
        // here directly.
        if (sitButton.isChecked()) {
            sitButton.toggle();
            mSensorManager.unregisterListener(sensorEventListener);
        }
        if (motionButton.isChecked()) {
            motionButton.toggle();
            mSensorManager.unregisterListener(sensorEventListener);
        }
        
        // Cleared so a broadcast after stopping cannot reach onTrigger; onResume sets it again.
        fartTrigger.setOnFartTrigger(null);
        // The player is freed here and rebuilt by getSound in onRestart.
        mp.release();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        getSound();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Both sensor modes use the same readings: sitting mode watches the y axis against two
        // thresholds, while motion mode compares each axis with the previous reading.
        final ToggleButton sitButton = (ToggleButton) this
              .findViewById(R.id.toggleSitting);
        float sitting_sens = .35F;
        float sitting_angle = .65F;
        if (sitButton.isChecked()) {
            try {
                // Preferences store whole percentages, so the default 35 becomes 0.35.
                sitting_sens = preferences.getInt("sitting_sens", 35) / 100.0F;
            } catch (NumberFormatException e) {
                Log.e(TAG, "NumberFormatException for: " + sitting_sens);
            }
            try {
                sitting_angle = preferences.getInt("sitting_angle", 65) / 100.0F;
            } catch (NumberFormatException e) {
                Log.e(TAG, "NumberFormatException for: " + sitting_angle);
            }
            // With the defaults (angle 0.65, sensitivity 0.35): 5*2*0.65 = 6.5 and (5 - 3.25)*2 =
            // 3.5, so thresh is 3.5 and the band half-width is (1 - 0.35)*3.5 = 2.275.
            float thresh = Math.min(5.0F * 2.0F * sitting_angle, (5.0F - 5.0F
                  * sitting_angle)
                  * 2.0F);
            // A sit is detected when |y| falls to 6.5 - 2.275 = 4.225 or below, but only after a
            // stand was seen, so the gap between the two thresholds keeps small wobbles from
            // repeating the sound.
            if (!sitting
                  && Math.abs(event.values[1]) <= (5.0F * 2.0F * sitting_angle - (1.0F - sitting_sens)
                        * thresh)) {
                sitting = true;
                playSound();
                Log.d("FartApp", "number_sitting " + number_sitting);
                // Same play-limit rule as motion mode: 1 stops after this play, larger values
                // count down, and 0 never stops.
                if (number_sitting == 1) {
                    if (sitButton.isChecked()) {
                        sitButton.setChecked(false);
                    }
                    mSensorManager.unregisterListener(sensorEventListener);
                } else if (number_sitting > 1) {
                    number_sitting--;
                }
            } else if (sitting
                  && Math.abs(event.values[1]) >= (5.0F * 2.0F * sitting_angle + (1.0F - sitting_sens)
                        * thresh)) {
                // Standing is recorded once |y| reaches 6.5 + 2.275 = 8.775 with the defaults,
                // which arms the next sit.
                sitting = false;
            }
        }

        final ToggleButton motionButton = (ToggleButton) this
              .findViewById(R.id.toggleMotion);
        final float min_thresh = 0.0F;
        // max_thresh is 10, so the threshold below runs from 10 at sensitivity 0 down to 0 at
        // sensitivity 1.
        final float max_thresh = 5.0F * 2.0F - min_thresh;
        float motion_sens = 1.0F;
        if (motionButton.isChecked()) {
            try {
                motion_sens = preferences.getInt("motion_sens", 50) / 100.0F;
            } catch (NumberFormatException e) {
                Log.e(TAG, "NumberFormatException for (m): " + motion_sens);
            }
            // With the default 50 the threshold is 10 - 10*0.5 = 5; a change of 5 or more on any
            // one axis plays the sound.
            float thresh = max_thresh - (max_thresh - min_thresh) * motion_sens;
            if (last_event[1] != 0.0F) {
                float[] event_change = { Math.abs(last_event[0] - event.values[0]),
                      Math.abs(last_event[1] - event.values[1]),
                      Math.abs(last_event[2] - event.values[2]) };
                if (event_change[0] >= thresh || event_change[1] >= thresh
                      || event_change[2] >= thresh) {
                    playSound();
                    Log.d("FartApp", "number_motion " + number_motion);
                    // A value N allows N plays: for 3 the count goes from 3 to 2 to 1, and the
                    // third play turns the mode off.
                    if (number_motion == 1) {
                        if (motionButton.isChecked()) {
                            motionButton.setChecked(false);
                        }
                        mSensorManager.unregisterListener(sensorEventListener);
                    } else if (number_motion > 1) {
                        number_motion--;
                    }
                }
                event_sum += event_change[0] + event_change[1] + event_change[2];
                // Stored after the comparison so each reading is compared only with the one just
                // before it.
                last_event[0] = event.values[0];
                last_event[1] = event.values[1];
                last_event[2] = event.values[2];
            } else {
                // First reading after (re)start: remember it as the baseline
                last_event[0] = event.values[0];
                last_event[1] = event.values[1];
                last_event[2] = event.values[2];
                event_sum = 0.0F;
            }
        }
    }

    /* getSound() simply gets the sound mentioned in the checked RadioButton */
    public void getSound() {
        // Releases the current player before making a new one; an index at or past the end of
        // fartSounds falls back to a random clip.
        mp.release();
        RadioGroup fartGroup = (RadioGroup) findViewById(R.id.fartGroup);
        // Relies on the radio button ids following one another from firstRadioId in the order of
        // fartSounds.
        int i = fartGroup.getCheckedRadioButtonId() - firstRadioId;
        if (i >= fartSounds.length) {
            i = rand.nextInt(fartSounds.length); // use this as default if
            // necessary
        }
        mp = MediaPlayer.create(getBaseContext(), fartSounds[i]);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Reloads the player each time the selection changes, including checks made by
        // getSoundIfRandom.
        getSound();
    }

    /* getSound() is the base method to get a Sound, but actually if random is
     * checked we need another */
    public void getSoundIfRandom() {
        RadioGroup fartGroup = (RadioGroup) findViewById(R.id.fartGroup);
        int i = fartGroup.getCheckedRadioButtonId() - firstRadioId;
        CheckBox cr = (CheckBox) findViewById(R.id.check_random);
        // Does nothing unless the random box is checked, so the player built by getSound is kept.
        if (cr.isChecked()) {
            i = rand.nextInt(fartSounds.length);
            // check may run onCheckedChanged and so getSound for the new button; the release and
            // create below then load the same index again.
            fartGroup.check(firstRadioId + i);
            // Child i is taken as the button for index i; when it exists, the scroll view is moved
            // to its top so it is visible.
            View r = fartGroup.getChildAt(i);
            ScrollView s = (ScrollView) findViewById(R.id.scroll_sounds);
            if (r != null) {
                s.scrollTo(0, r.getTop());
            }
            mp.release();
            mp = MediaPlayer.create(getBaseContext(), fartSounds[i]);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the preferences item is handled here; it opens the Preferences activity, whose
        // values onCreate and onSensorChanged read.
        switch (item.getItemId()) {
        case R.id.preferences: {
            Intent i = new Intent(this, Preferences.class);
            startActivity(i);
            return true;
        }
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public void onTrigger() {
        playSound();
    }
    
    public void playSound() {
        // Random selection happens before every play, so with random on, each trigger can pick a
        // different clip.
        getSoundIfRandom();
        mp.start();
        // ad is only non-null from the fourth launch on.
        if (ad != null) {
            ad.tryDisplayAd();
        }
    }
}
