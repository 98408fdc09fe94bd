/*
 * Robolectric tests that run YetAnotherFartAppActivity through its lifecycle and drive its
 * buttons, sound radios, delay dialog, accelerometer readings, camera broadcasts, menu and
 * preferences screen. Each test checks the sound loaded into and played by the private player
 * "mp". build() only constructs the activity and adds a fake accelerometer, and launch() then runs
 * create, start and resume and drains the main looper so that posted work has run. played() pauses
 * a playing sound, so each check uses up one play. The default shared preferences start empty in
 * each test and carry over between launches within it.
 */
package it.torvetro.FartApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import java.time.Duration;
import java.util.Random;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class YetAnotherFartAppActivityTest {
    /**
     * These are replaced on each build(), so after a relaunch they point at the newest activity
     * and its sensor manager.
     */
    private ActivityController<YetAnotherFartAppActivity> controller;
    private YetAnotherFartAppActivity activity;
    private SensorManager sensors;
    private Sensor accelerometer;
    private SharedPreferences preferences;

    @Before
    public void setUp() {
        // The device: players for every sound, and an accelerometer (added per launch in build).
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        preferences = PreferenceManager.getDefaultSharedPreferences(
              RuntimeEnvironment.getApplication());
    }

    private YetAnotherFartAppActivity build() {
        controller = Robolectric.buildActivity(YetAnotherFartAppActivity.class);
        activity = controller.get();
        sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        // The sensor is added before any lifecycle call, because build() has only constructed the
        // activity.
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        return activity;
    }

    private void launch() {
        build();
        controller.setup();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private MediaPlayer player() {
        // Reads the private field by name through reflection, so renaming it breaks these tests
        // only at run time.
        return ReflectionHelpers.getField(activity, "mp");
    }

    private void assertLoaded(int sound) {
        // The expected source is the package's android.resource URI with the raw resource id
        // appended.
        assertEquals(DataSource.toDataSource("android.resource://it.torvetro.FartApp/" + sound),
              shadowOf(player()).getDataSource());
    }

    /** Whether the sound plays; it is paused then, so that the next play shows too. */
    private boolean played() {
        boolean playing = player().isPlaying();
        if (playing) {
            // Pausing makes isPlaying false again, so a later true can only come from a new play.
            player().pause();
        }
        return playing;
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private boolean isOn(int id) {
        return ((CompoundButton) activity.findViewById(id)).isChecked();
    }

    /**
     * The event reaches every listener registered on the shadow sensor manager synchronously.
     */
    private void sense(float x, float y, float z) {
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
              .setSensor(accelerometer).setValues(new float[] { x, y, z }).build());
    }

    private boolean listening() {
        // True only while the activity itself is registered as a sensor listener.
        return shadowOf(sensors).hasListener(activity);
    }

    @Test
    public void launchChecksTheFirstSoundAndCountsRuns() {
        launch();
        assertEquals(R.id.radio_1,
              ((RadioGroup) activity.findViewById(R.id.fartGroup)).getCheckedRadioButtonId());
        assertLoaded(R.raw.fart1);
        // The run count is kept in preferences, so the second launch, which builds a new activity,
        // reads 1 and stores 2.
        assertEquals(1, preferences.getInt("number_of_runs", 0));
        launch();
        assertEquals(2, preferences.getInt("number_of_runs", 0));
    }

    @Test
    public void fartButtonPlaysTheCheckedSound() {
        launch();
        click(R.id.fartButton);
        assertTrue(played());
        assertLoaded(R.raw.fart1);
        click(R.id.radio_23);
        assertLoaded(R.raw.fart01);
        // Checking a radio loads its sound but does not start it.
        assertFalse(played());
        click(R.id.fartButton);
        assertTrue(played());
        assertLoaded(R.raw.fart01);
    }

    @Test
    public void randomPicksChecksAndScrollsToASoundOnEachPlay() {
        launch();
        // nextInt ignores its bound and returns 12 and then 5, so a third call would overrun the
        // array and throw.
        ReflectionHelpers.setField(activity, "rand", new Random() {
            private final int[] picks = { 12, 5 };
            private int next;

            @Override
            public int nextInt(int bound) {
                return picks[next++];
            }
        });
        RadioGroup group = (RadioGroup) activity.findViewById(R.id.fartGroup);
        click(R.id.check_random);
        // In random mode every radio is disabled.
        for (int i = 0; i < group.getChildCount(); i++) {
            assertFalse(group.getChildAt(i).isEnabled());
        }
        int[] sounds = ReflectionHelpers.getField(activity, "fartSounds");
        for (int pick : new int[] { 12, 5 }) {
            click(R.id.fartButton);
            assertTrue(played());
            assertLoaded(sounds[pick]);
            // Radio ids are taken to be consecutive: pick 12 gives radio_1 + 12, the thirteenth
            // button.
            assertEquals(R.id.radio_1 + pick, group.getCheckedRadioButtonId());
            // The scroll view is expected to scroll so that the picked button's top edge sits at
            // the top.
            assertEquals(group.getChildAt(pick).getTop(),
                  activity.findViewById(R.id.scroll_sounds).getScrollY());
        }
        click(R.id.check_random);
        assertTrue(group.getChildAt(0).isEnabled());
    }

    private AlertDialog chooseDelay() {
        click(R.id.fartDelayedButton);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void delayedButtonPlaysAfterTheChosenDelay() {
        launch();
        AlertDialog dialog = chooseDelay();
        assertEquals(activity.getString(R.string.choose_delay),
              shadowOf(dialog).getTitle().toString());
        assertEquals(5, dialog.getListView().getAdapter().getCount());
        shadowOf(dialog).clickOnItem(1);
        assertEquals("Fart in 10 seconds", ShadowToast.getTextOfLatestToast());
        // 9999 ms plays nothing and 1 ms more plays the sound, which pins the delay for item 1 at
        // exactly 10000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9999));
        assertFalse(played());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertTrue(played());
        // Leaving before the delay runs out: no new player is made and played after destroy.
        shadowOf(chooseDelay()).clickOnItem(0);
        controller.pause().stop().destroy();
        MediaPlayer released = player();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertSame(released, player());
    }

    @Test
    public void eachDelayEntryWaitsTheSecondsItNames() {
        launch();
        CharSequence[] entries = activity.getResources().getTextArray(R.array.delays);
        for (int item = 0; item < entries.length; item++) {
            shadowOf(chooseDelay()).clickOnItem(item);
            // Takes the text before the first space as seconds, so an entry such as "10 seconds"
            // gives 10 and waits of 9999 ms and then 1 ms.
            long seconds = Long.parseLong(entries[item].toString().split(" ")[0]);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(seconds * 1000 - 1));
            assertFalse(entries[item].toString(), played());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
            assertTrue(entries[item].toString(), played());
        }
    }

    @Test
    public void motionModePlaysOnAMoveAndEndsAfterItsCount() {
        launch();
        click(R.id.toggleMotion);
        assertTrue(listening());
        // The first reading sets the baseline. An x change of 5 then plays, and with the default
        // count that one play ends the mode.
        sense(0, 9.8F, 0);
        sense(5, 9.8F, 0);
        assertTrue(played());
        assertFalse(isOn(R.id.toggleMotion));
        assertFalse(listening());

        click(R.id.toggleMotion);
        // Switching the mode on and straight off again also unregisters the listener.
        click(R.id.toggleMotion);
        assertFalse(listening());
    }

    @Test
    public void sittingModePlaysOnEachSitAndHandsOverToMotion() {
        launch();
        click(R.id.toggleSitting);
        assertTrue(listening());
        for (int sit = 0; sit < 2; sit++) {
            // A sit is y falling from upright (9.8) to 4. A second low reading does not play until
            // y has been upright again.
            sense(0, 9.8F, 0);
            assertFalse(played());
            sense(0, 4, 0);
            assertTrue(played());
            sense(0, 4, 0);
            assertFalse(played());
        }
        // The default sitting count lets at least two sits pass with the mode still on.
        assertTrue(isOn(R.id.toggleSitting));

        // Switching motion on turns sitting off, while the single sensor listener stays
        // registered.
        click(R.id.toggleMotion);
        assertFalse(isOn(R.id.toggleSitting));
        assertTrue(isOn(R.id.toggleMotion));
        assertTrue(listening());
    }

    @Test
    public void readingsJustShortOfAThresholdPlayNothing() {
        launch();
        click(R.id.toggleMotion);
        sense(0, 9.8F, 0);
        // These changes of 4.99 on x, 4.8 on y and 4.99 on z each stay below the default trigger
        // of 5.
        sense(4.99F, 9.8F, 0);
        sense(4.99F, 5, 0);
        sense(4.99F, 5, -4.99F);
        assertFalse(played());
        assertTrue(isOn(R.id.toggleMotion));

        click(R.id.toggleSitting);
        // 8.7 does not count as upright, so the drop to 4 plays nothing.
        sense(0, 8.7F, 0);
        sense(0, 4, 0);
        assertFalse(played());
        sense(0, 8.8F, 0);
        // After an upright 8.8, 4.3 is not low enough, while 4.2 is.
        sense(0, 4.3F, 0);
        assertFalse(played());
        sense(0, 4.2F, 0);
        assertTrue(played());
    }

    @Test
    public void sittingCountdownEndsTheMode() {
        // This is committed before launch so that the count of 2 is in place when sitting mode
        // starts.
        preferences.edit().putInt("number_sitting", 2).commit();
        launch();
        click(R.id.toggleSitting);
        sense(0, 9.8F, 0);
        sense(0, 4, 0);
        assertTrue(played());
        assertTrue(isOn(R.id.toggleSitting));
        sense(0, 9.8F, 0);
        sense(0, 4, 0);
        assertTrue(played());
        assertFalse(isOn(R.id.toggleSitting));
        assertFalse(listening());
    }

    @Test
    public void leavingSwitchesModesOffAndComingBackReloadsTheSound() {
        launch();
        click(R.id.radio_2);
        click(R.id.toggleMotion);
        MediaPlayer before = player();
        // Pausing and stopping switches the mode off, unregisters the listener and releases the
        // player, which leaves it in END.
        controller.pause().stop();
        assertFalse(isOn(R.id.toggleMotion));
        assertFalse(listening());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(before).getState());
        // Coming back loads the still-checked second sound into a new player.
        controller.restart().resume();
        assertLoaded(R.raw.fart2);
        click(R.id.fartButton);
        assertTrue(played());
    }

    @Test
    public void cameraButtonPlaysOnlyInTheForeground() {
        launch();
        activity.sendBroadcast(new Intent(Intent.ACTION_CAMERA_BUTTON));
        // The broadcast is delivered through the main looper, so it must be drained before
        // checking.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(played());
        controller.pause();
        activity.sendBroadcast(new Intent(Intent.ACTION_CAMERA_BUTTON));
        shadowOf(Looper.getMainLooper()).idle();
        // After pause the same broadcast plays nothing, so the trigger acts only while the
        // activity is in the foreground.
        assertFalse(played());
    }

    private Preferences openPreferences() {
        shadowOf(activity).clickMenuItem(R.id.preferences);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Preferences.class.getName(), intent.getComponent().getClassName());
        // Robolectric only records started activities, so the test builds the Preferences screen
        // itself from the recorded intent.
        return Robolectric.buildActivity(Preferences.class, intent).setup().get();
    }

    private void set(Preferences screen, String key, String text) {
        ((EditTextPreference) screen.findPreference(key)).setText(text);
    }

    @Test
    public void preferencesReachMotionModeWhenItIsSwitchedOn() {
        launch();
        Preferences screen = openPreferences();
        set(screen, "number_motion", "2");
        set(screen, "motion_sens", "80");
        // The new count of 2 and sensitivity of 80 are read when the mode is switched on. A change
        // of 3, below the default of 5, then plays, and the mode ends only after the second play.
        click(R.id.toggleMotion);
        sense(0, 9.8F, 0);
        sense(3, 9.8F, 0);
        assertTrue(played());
        assertTrue(isOn(R.id.toggleMotion));
        sense(0, 9.8F, 0);
        assertTrue(played());
        assertFalse(isOn(R.id.toggleMotion));
    }

    @Test
    public void anEmptyNumberFieldKeepsTheStoredValue() {
        launch();
        set(openPreferences(), "motion_sens", "");
        // An empty text fails to parse as a number, so the 50 already stored stays.
        assertEquals(50, preferences.getInt("motion_sens", 0));
    }

    @Test
    public void maximumVolumeAtStartOnlyWhenTicked() {
        for (boolean ticked : new boolean[] { true, false }) {
            preferences.edit().putBoolean("start_max_vol", ticked).commit();
            AudioManager audio = (AudioManager) build().getSystemService(Context.AUDIO_SERVICE);
            // The volume is lowered to 3 before setup so that a raise to maximum shows, and toasts
            // left by the previous pass are cleared.
            audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
            ShadowToast.reset();
            controller.setup();
            // When the box is ticked the volume reaches the stream maximum and a toast shows. When
            // it is not, the volume stays at 3 and no toast appears.
            assertEquals(ticked ? audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) : 3,
                  audio.getStreamVolume(AudioManager.STREAM_MUSIC));
            assertEquals(ticked ? activity.getString(R.string.max_vol_toast) : null,
                  ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void adShowsFromTheFourthLaunchAfterTheFirstSound() {
        for (int run = 1; run <= 3; run++) {
            launch();
            // For runs 1 to 3 nothing is added to the ad layout.
            assertEquals(0, ((LinearLayout) activity.findViewById(R.id.linearLayout1)).getChildCount());
        }
        launch();
        LinearLayout adLayout = (LinearLayout) activity.findViewById(R.id.linearLayout1);
        TextView banner = (TextView) adLayout.getChildAt(0);
        assertEquals("Ad", banner.getText().toString());
        // From the fourth run the banner is added hidden and shown on the first sound. Destroying
        // the activity removes it.
        assertEquals(View.GONE, banner.getVisibility());
        click(R.id.fartButton);
        assertEquals(View.VISIBLE, banner.getVisibility());
        controller.pause().stop().destroy();
        assertEquals(0, adLayout.getChildCount());
    }
}
