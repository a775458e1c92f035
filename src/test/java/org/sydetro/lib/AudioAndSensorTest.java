/*
 * Checks LBHelper's audio, sensor and recording paths under Robolectric, with three shadows
 * standing in for device behaviour. Pool logs every SoundPool call and only plays sounds marked
 * loaded. Mic returns and resets the loudest sample set by the test. Sensors records the rate of
 * the last listener registration. Tests reach LBHelper's static player, sound and recorder objects
 * by reflection through field() to inspect their Robolectric shadows. Native-bound results are
 * read from NativeHost, or methods are invoked through NativeHost.callStatic.
 */
package org.sydetro.lib;

import android.content.Context;
import android.hardware.*;
import android.media.*;
import android.os.Looper;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;
import org.sydetro.host.NativeHost;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AudioAndSensorTest.Pool.class, AudioAndSensorTest.Mic.class, AudioAndSensorTest.Sensors.class})
public class AudioAndSensorTest {

	// The device's SoundPool: a sound plays once loaded, each play gets a new stream id
	@Implements(SoundPool.class)
	public static class Pool extends ShadowSoundPool {
		/**
		 * Each entry has the form "play id leftVolume loop", "volume stream leftVolume" or a
		 * single call name. Tests compare the whole list in order.
		 */
		final List<String> m_log = new ArrayList<String>();
		/**
		 * Holds the sound ids whose load succeeded. Only these can play.
		 */
		final Set<Integer> m_loaded = new HashSet<Integer>();
		/**
		 * Maps each path to the sound id load returned, so a later load notification for that path
		 * can find its id.
		 */
		final Map<String, Integer> m_ids = new HashMap<String, Integer>();
		/**
		 * The last stream id handed out. The first successful play returns 1, and each later play
		 * returns one more.
		 */
		int m_stream = 0;
		@Implementation protected int load(String p_path, int p_priority) { m_ids.put(p_path, super.load(p_path, p_priority)); return m_ids.get(p_path); }
		@Override public void notifyPathLoaded(String p_path, boolean p_ok) {
			// A failed load leaves the id out of m_loaded, so a later play of that sound returns
			// 0.
			if (p_ok) m_loaded.add(m_ids.get(p_path));
			super.notifyPathLoaded(p_path, p_ok);
		}
		@Implementation protected int _play(int p_id, float p_l, float p_r, int p_pri, int p_loop, float p_rate, int p_iid) {
			// A sound that is not loaded returns stream 0 and is not logged, as a device does
			// before loading ends.
			if (!m_loaded.contains(p_id)) return 0;
			m_log.add("play " + p_id + " " + p_l + " " + p_loop);
			return ++m_stream;
		}
		@Implementation protected void pause(int p_stream) { m_log.add("pause " + p_stream); }
		@Implementation protected void resume(int p_stream) { m_log.add("resume " + p_stream); }
		@Implementation protected void stop(int p_stream) { m_log.add("stop " + p_stream); }
		@Implementation protected void _setVolume(int p_stream, float p_l, float p_r) { m_log.add("volume " + p_stream + " " + p_l); }
		@Implementation protected boolean unload(int p_id) { m_log.add("unload " + p_id); return m_loaded.remove(p_id); }
		@Implementation protected void autoPause() { m_log.add("autoPause"); }
		@Implementation protected void autoResume() { m_log.add("autoResume"); }
	}

	// The microphone: the loudest sample heard since the last reading
	@Implements(MediaRecorder.class)
	public static class Mic extends ShadowMediaRecorder {
		static int s_heard;
		/**
		 * Reading clears the value, so a second read without a new s_heard set by the test gives
		 * 0.
		 */
		@Implementation protected int getMaxAmplitude() { int v_max = s_heard; s_heard = 0; return v_max; }
	}

	@Implements(SensorManager.class)
	public static class Sensors extends ShadowSensorManager {
		static int s_rate;
		/**
		 * Keeps the sampling rate in microseconds, as passed, for the test to check.
		 */
		@Implementation protected boolean registerListener(SensorEventListener p_l, Sensor p_s, int p_rate) { s_rate = p_rate; return super.registerListener(p_l, p_s, p_rate); }
	}

	private ActivityController<LBActivity> m_controller;
	private SensorManager m_sensors;

	@Before
	public void setUp() {
		NativeHost.clear();
		// The accelerometer is added before the activity is set up, so it already exists when
		// LBHelper asks for a default sensor.
		m_sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		shadowOf(m_sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		m_controller = Robolectric.buildActivity(LBActivity.class).setup();
	}

	private String media(String p_name, int p_ms) throws Exception {
		// An empty file is enough. Robolectric's media player takes the duration from the
		// registered MediaInfo, not from the file's contents.
		File v_file = new File(RuntimeEnvironment.getApplication().getFilesDir(), p_name);
		v_file.createNewFile();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(v_file.getPath()), new MediaInfo(p_ms, 0));
		return v_file.getPath();
	}

	// Field p_name of LBHelper's static p_static
	private static Object field(String p_static, String p_name) throws Exception {
		Field v_field = LBHelper.class.getDeclaredField(p_static);
		v_field.setAccessible(true);
		// The static is read with a null owner. Its runtime class, not its declared type, is then
		// searched for p_name.
		Object v_owner = v_field.get(null);
		v_field = v_owner.getClass().getDeclaredField(p_name);
		v_field.setAccessible(true);
		return v_field.get(v_owner);
	}

	private static MediaPlayer player(String p_static) throws Exception {
		return (MediaPlayer) field(p_static, "m_player");
	}

	@Test
	public void musicAndNarrationPlayPauseResumeRewindAndStop() throws Exception {
		String v_song = media("song.mp3", 4000);
		// The volume is set before the player exists, and it must still be applied when the player
		// is created.
		LBHelper.setBackgroundMusicVolume(0.5f);
		LBHelper.preloadBackgroundMusic(v_song);
		MediaPlayer v_music = player("sLBBackgroundMusicPlayer");
		assertEquals(State.PREPARED, shadowOf(v_music).getState());
		LBHelper.playBackgroundMusic(v_song, true);
		// Playing the preloaded path reuses the same prepared player instead of building a new
		// one.
		assertSame(v_music, player("sLBBackgroundMusicPlayer"));
		assertTrue(LBHelper.isBackgroundMusicPlaying() && v_music.isLooping());
		assertEquals(0.5f, shadowOf(v_music).getLeftVolume(), 0f);
		LBHelper.pauseBackgroundMusic();
		assertFalse(LBHelper.isBackgroundMusicPlaying());
		LBHelper.resumeBackgroundMusic();
		// After resume, 1500 ms of main-looper time moves the position to exactly 1500.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertEquals(1500, v_music.getCurrentPosition());
		LBHelper.rewindBackgroundMusic();
		// Rewinding seeks to 0 and keeps playing. The idle lets the posted work run.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(LBHelper.isBackgroundMusicPlaying());
		assertEquals(0, v_music.getCurrentPosition());
		LBHelper.stopBackgroundMusic();
		assertFalse(LBHelper.isBackgroundMusicPlaying());
		// Stopping releases the player, which leaves it in the END state and not merely stopped.
		assertEquals(State.END, shadowOf(v_music).getState());

		String v_voice = media("voice.mp3", 2000);
		LBHelper.setNarrationVolume(0.25f);
		LBHelper.playNarration(v_voice, false);
		MediaPlayer v_narration = player("sLBNarrationMusicPlayer");
		assertTrue(v_narration.isPlaying() && !v_narration.isLooping());
		assertEquals(0.25f, shadowOf(v_narration).getLeftVolume(), 0f);
		LBHelper.pauseNarration();
		assertEquals(State.PAUSED, shadowOf(v_narration).getState());
		LBHelper.resumeNarration();
		assertEquals(State.STARTED, shadowOf(v_narration).getState());
		LBHelper.stopNarration();
		assertEquals(State.END, shadowOf(v_narration).getState());
	}

	@Test
	public void leavingTheAppPausesBothPlayersAndTheSensorAndComingBackResumesThem() throws Exception {
		LBHelper.playBackgroundMusic(media("song.mp3", 4000), true);
		LBHelper.playNarration(media("voice.mp3", 4000), false);
		LBHelper.enableAccelerometer();
		m_controller.pause();
		// Pausing the activity pauses both the music and narration players.
		assertFalse(LBHelper.isBackgroundMusicPlaying() || player("sLBNarrationMusicPlayer").isPlaying());
		// The pause also unregisters the accelerometer listener. Resume registers exactly one
		// again.
		assertTrue(shadowOf(m_sensors).getListeners().isEmpty());
		m_controller.resume();
		assertTrue(LBHelper.isBackgroundMusicPlaying() && player("sLBNarrationMusicPlayer").isPlaying());
		assertEquals(1, shadowOf(m_sensors).getListeners().size());
	}

	@Test
	public void durationAndPathsInAnotherLetterCase() throws Exception {
		String v_song = media("song.mp3", 2500);
		String v_dir = new File(v_song).getParent();
		// The file was made as song.mp3, and asking for SONG.MP3 still finds it: 2500 ms gives 2.5
		// s. A path that matches nothing gives 0.
		assertEquals(2.5f, LBHelper.getAudioFileDurationInSeconds(v_dir + "/SONG.MP3"), 0f);
		assertEquals(0f, LBHelper.getAudioFileDurationInSeconds(v_dir + "/none.mp3"), 0f);
		LBHelper.playBackgroundMusic(v_dir + "/SONG.mp3", false);
		// The player opens the real on-disk name, not the spelling passed in.
		assertEquals(DataSource.toDataSource(v_song), shadowOf(player("sLBBackgroundMusicPlayer")).getDataSource());
		// An asset at the top of the assets, asked for in another letter case
		ShadowMediaPlayer.setMediaInfoProvider(p_source -> new MediaInfo(1500, 0));
		assertEquals(1.5f, LBHelper.getAudioFileDurationInSeconds("TAP.WAV"), 0f);
	}

	@Test
	public void effectsPlayPauseResumeStopAndVolume() throws Exception {
		// The Pool shadow behind LBHelper's SoundPool, whose log the assertions read.
		Pool v_pool = Shadow.extract(field("sLBSound", "m_soundPool"));
		String v_pop = media("pop.wav", 300);
		LBHelper.preloadEffect(v_pop);
		// Loading is completed by hand, since Robolectric does not report it on its own.
		v_pool.notifyPathLoaded(v_pop, true);
		LBHelper.setEffectsVolume(0.5f);
		// The play's gain is scaled by the effects volume: 0.5 × 0.5 gives the 0.25 logged. false
		// becomes loop 0, and true becomes loop -1.
		int v_once = LBHelper.playEffect(v_pop, false, 0.5f);
		int v_loop = LBHelper.playEffect(v_pop, true, 1f);
		assertEquals(Arrays.asList(1, 2), Arrays.asList(v_once, v_loop));
		LBHelper.pauseEffect(v_once);
		LBHelper.resumeEffect(v_once);
		// Changing the effects volume rescales each live stream by its own gain. Stream 1 (gain
		// 0.5) gets 0.5, and stream 2 (gain 1) gets 1.0.
		LBHelper.setEffectsVolume(1f);
		LBHelper.stopEffect(v_once);
		// After stream 1 is stopped, only stream 2 is rescaled, so there is no "volume 1" entry
		// this time.
		LBHelper.setEffectsVolume(0.5f);
		// Stopping by path stops the stream still playing from that file, stream 2.
		LBHelper.stopEffectByFilePath(v_pop);
		assertEquals(Arrays.asList("play 1 0.25 0", "play 1 0.5 -1", "pause 1", "resume 1", "volume 1 0.5", "volume 2 1.0",
			"stop 1", "volume 2 0.5", "stop 2"), v_pool.m_log);
	}

	@Test
	public void effectsAskedForWhileLoadingAllEffectsUnloadAndSystemVolume() throws Exception {
		Pool v_pool = Shadow.extract(field("sLBSound", "m_soundPool"));
		String v_boom = media("boom.wav", 300);
		String v_ding = media("ding.wav", 300);
		// Playing before the load finishes returns 0. The request is kept and carried out once the
		// sound loads.
		assertEquals(0, LBHelper.playEffect(v_boom, true, 1f));
		assertEquals(0, LBHelper.playEffect(v_ding, false, 1f));
		v_pool.notifyPathLoaded(v_boom, true);
		// ding fails to load, so its queued play is dropped. Only boom's looping play appears in
		// the log.
		v_pool.notifyPathLoaded(v_ding, false);
		assertEquals(Arrays.asList("play 1 1.0 -1"), v_pool.m_log);
		// The all-effects calls map to SoundPool's autoPause and autoResume rather than to
		// per-stream calls.
		LBHelper.pauseAllEffects();
		LBHelper.resumeAllEffects();
		LBHelper.stopAllEffects();
		LBHelper.unloadEffect(v_boom);
		assertEquals(Arrays.asList("play 1 1.0 -1", "autoPause", "autoResume", "stop 1", "unload 1"), v_pool.m_log);

		LBHelper.setSystemVolume(0.4f);
		// A small tolerance is allowed, since the system volume round-trips through the stream's
		// integer steps.
		assertEquals(0.4f, LBHelper.getSystemVolume(), 0.001f);
		assertFalse(LBHelper.isSystemMute());
		LBHelper.setSystemVolume(0f);
		// A volume of 0 counts as mute.
		assertTrue(LBHelper.isSystemMute());
	}

	@Test
	public void accelerometerReadingsReachNativeCodeOnTheGLThreadWhileEnabled() throws Exception {
		Sensor v_accelerometer = m_sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		LBHelper.enableAccelerometer();
		shadowOf(m_sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
			.setSensor(v_accelerometer).setValues(new float[] {0.5f, -1f, 9.8f}).setTimestamp(42L).build());
		// The reading reaches native code with the three axis values and the timestamp, in that
		// order.
		NativeHost.Call v_call = NativeHost.await("onSensorChanged", 5000);
		assertArrayEquals(new Object[] {0.5f, -1f, 9.8f, 42L}, v_call.args);
		// The callback must run on the GL thread, not on the thread that delivered the sensor
		// event.
		assertTrue(v_call.thread, v_call.thread.startsWith("GLThread"));
		LBHelper.setAccelerometerInterval(0.05f);
		// An interval of 0.05 s is passed as 50000 microseconds, and the listener is registered
		// again rather than added a second time.
		assertEquals(50000, Sensors.s_rate);
		assertEquals(1, shadowOf(m_sensors).getListeners().size());
		LBHelper.disableAccelerometer();
		// Setting an interval while the accelerometer is disabled must not register a listener.
		LBHelper.setAccelerometerInterval(0.1f);
		assertTrue(shadowOf(m_sensors).getListeners().isEmpty());
	}

	@Test
	public void recordingMeasuresPowerAndPlaysBack() throws Exception {
		String v_out = new File(RuntimeEnvironment.getApplication().getFilesDir(), "rec.m4a").getPath();
		// These calls go through NativeHost.callStatic, the way native code reaches them, and in
		// the order the recorder requires.
		NativeHost.callStatic(LBHelper.class, "initializeRecording");
		NativeHost.callStatic(LBHelper.class, "setOutputFile", v_out);
		NativeHost.callStatic(LBHelper.class, "prepareRecorder");
		NativeHost.callStatic(LBHelper.class, "startRecording");
		Mic v_mic = Shadow.extract(field("sLBMediaRecorder", "m_recorder"));
		assertEquals(Mic.STATE_RECORDING, v_mic.getState());
		assertEquals(MediaRecorder.AudioSource.MIC, v_mic.getAudioSource());
		assertEquals(v_out, v_mic.getOutputPath());
		Mic.s_heard = 3277;
		// With full scale 32767, the expected -20 dB matches 20·log10(3277/32767) ≈ -20.
		assertEquals(-20f, (Float) NativeHost.callStatic(LBHelper.class, "getPeakPower"), 0.01f);
		// Mic cleared the value on the first read, so silence reads as the -160 floor.
		assertEquals(-160f, (Float) NativeHost.callStatic(LBHelper.class, "getPeakPower"), 0f);
		Mic.s_heard = 32767;
		float v_avg = (Float) NativeHost.callStatic(LBHelper.class, "getAvgPower");
		Mic.s_heard = 32767;
		// Two full-scale readings in a row make the average rise, so it depends on earlier
		// readings as well as the current one.
		assertTrue(v_avg > -160f && (Float) NativeHost.callStatic(LBHelper.class, "getAvgPower") > v_avg);
		NativeHost.callStatic(LBHelper.class, "stopRecording");
		assertEquals(Mic.STATE_INITIAL, v_mic.getState());
		Mic.s_heard = 32767;
		// After stopRecording, the power is -160 even with a loud sample pending, so the recorder
		// is no longer read.
		assertEquals(-160f, (Float) NativeHost.callStatic(LBHelper.class, "getPeakPower"), 0f);

		// This registers a duration for the recorded file so the playback player can prepare it.
		media("rec.m4a", 3000);
		NativeHost.callStatic(LBHelper.class, "playRecording");
		MediaPlayer v_player = player("sLBMediaRecorder");
		assertTrue(v_player.isPlaying());
		assertEquals(DataSource.toDataSource(v_out), shadowOf(v_player).getDataSource());
		NativeHost.callStatic(LBHelper.class, "releaseRecorder");
		assertEquals(Mic.STATE_RELEASED, v_mic.getState());
		// Quitting releases the playback player, which leaves it in the END state.
		NativeHost.callStatic(LBHelper.class, "quitRecording");
		assertEquals(State.END, shadowOf(v_player).getState());
	}
}
