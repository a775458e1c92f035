/*
 * Checks LBHelper's camera preview, photo, video capture and video player against Robolectric,
 * with three shadows for device behaviour. DevicePlayer reads a clip's size and length from its
 * bytes. DeviceRecorder writes such a clip when stopped. The DevicePlayer and DeviceCamera shadows
 * each fail on demand through a static flag. Tests reach LBHelper's camera and video controller
 * objects by reflection, drive surface and texture callbacks by hand, and idle the main looper so
 * posted view changes take effect. Native reports are awaited through NativeHost, which also
 * records the thread each call ran on.
 */
package org.sydetro.lib;

import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.FileObserver;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder;
import org.robolectric.shadows.util.DataSource;
import org.sydetro.host.NativeHost;
import org.sydetro.lib.util.file.LBFileUtil;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CameraAndVideoTest.DevicePlayer.class, CameraAndVideoTest.DeviceRecorder.class, CameraAndVideoTest.DeviceCamera.class})
public class CameraAndVideoTest {

	/** The device's decoder: a clip's bytes read "WIDTHxHEIGHT MILLISECONDS". */
	@Implements(MediaPlayer.class)
	public static class DevicePlayer extends ShadowMediaPlayer {
		/**
		 * Holds width, height and milliseconds, in that order, as parsed from the clip's bytes.
		 */
		private int[] m_clip = new int[3];

		@Implementation
		protected void setDataSource(FileDescriptor p_fd, long p_offset, long p_length) throws IOException {
			FileChannel v_in = new FileInputStream(p_fd).getChannel();
			// Reads at most p_length bytes, and never past the end of the file, from p_offset.
			// This lets clips inside a larger file be read too.
			ByteBuffer v_bytes = ByteBuffer.allocate((int) Math.min(p_length, v_in.size() - p_offset));
			v_in.read(v_bytes, p_offset);
			// The text is split on 'x' or a space. For example, "640x480 5000" gives width 640,
			// height 480 and 5000 ms.
			String[] v_clip = new String(v_bytes.array(), "UTF-8").split("[x ]");
			for (int i = 0; i < 3; i++) {
				m_clip[i] = Integer.parseInt(v_clip[i]);
			}
			DataSource v_source = DataSource.toDataSource(p_fd, p_offset, p_length);
			// The parsed length is registered for this exact source, so the player reports it as
			// the duration.
			addMediaInfo(v_source, new MediaInfo(m_clip[2], 0));
			setDataSource(v_source);
		}

		@Implementation
		protected int getVideoWidth() { return m_clip[0]; }

		@Implementation
		protected int getVideoHeight() { return m_clip[1]; }
	}

	/** The device's recorder writes its clip when stopped; it fails to start while s_startFails is set. */
	@Implements(MediaRecorder.class)
	public static class DeviceRecorder extends ShadowMediaRecorder {
		static boolean s_startFails;

		@Implementation
		protected void start() {
			if (s_startFails) {
				throw new IllegalStateException("recorder failed to start");
			}
			super.start();
		}

		@Implementation
		protected void stop() {
			// Writes a 640x480, 2000 ms clip at the output path before stopping, so the recording
			// exists once stop returns.
			LBFileUtil.saveToFile(new File(getOutputPath()), "640x480 2000".getBytes());
			super.stop();
		}
	}

	/** The device's camera: attaching the preview fails while s_previewFails is set. */
	@Implements(Camera.class)
	public static class DeviceCamera extends ShadowCamera {
		static boolean s_previewFails;

		@Implementation
		protected void setPreviewDisplay(SurfaceHolder p_holder) {
			if (s_previewFails) {
				// raise lets the checked IOException escape this method even though the method
				// does not declare it. This mirrors how the real call fails.
				CameraAndVideoTest.<RuntimeException>raise(new IOException("preview surface unavailable"));
			}
			super.setPreviewDisplay(p_holder);
		}
	}

	@SuppressWarnings("unchecked")
	private static <E extends Throwable> void raise(Throwable p_error) throws E {
		// Because E is erased, the cast does not check anything, and the checked exception is
		// thrown unchanged.
		throw (E) p_error;
	}

	private LBActivity m_activity;

	@Before
	public void setUp() {
		// The flags are static, so they are reset here so that one test's failure setting does not
		// leak into the next.
		DeviceCamera.s_previewFails = false;
		DeviceRecorder.s_startFails = false;
		// Camera 0 faces back and camera 1 faces front. Both have orientation 90.
		ShadowCamera.addCameraInfo(0, cameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK));
		ShadowCamera.addCameraInfo(1, cameraInfo(Camera.CameraInfo.CAMERA_FACING_FRONT));
		NativeHost.clear();
		m_activity = Robolectric.buildActivity(LBActivity.class).setup().get();
		idle();
	}

	private static Camera.CameraInfo cameraInfo(int p_facing) {
		Camera.CameraInfo v_info = new Camera.CameraInfo();
		v_info.facing = p_facing;
		v_info.orientation = 90;
		return v_info;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Object field(Object p_owner, String p_name) throws Exception {
		// A Class argument means a static field of that class. Any other object means an instance
		// field of it.
		Class<?> v_class = p_owner instanceof Class ? (Class<?>) p_owner : p_owner.getClass();
		Field v_field = v_class.getDeclaredField(p_name);
		v_field.setAccessible(true);
		return v_field.get(p_owner);
	}

	private int placeOf(View p_view) {
		ViewGroup v_frame = (ViewGroup) m_activity.getSurfaceView().getParent();
		assertSame(v_frame, p_view.getParent());
		// The result is the index relative to the GL view in the same parent. For example, -1 is
		// directly behind it and 1 is directly above it.
		return v_frame.indexOfChild(p_view) - v_frame.indexOfChild(m_activity.getSurfaceView());
	}

	private Object camera() throws Exception {
		return field(LBHelper.class, "sLBCamera");
	}

	/** The device makes or destroys the preview's surface; gives the open camera. */
	private ShadowCamera surface(boolean p_created) throws Exception {
		// The preview's SurfaceView holder is used to fire the callbacks a device would send.
		FakeSurfaceHolder v_holder = shadowOf((SurfaceView) field(camera(), "mSurfaceView")).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback v_callback : v_holder.getCallbacks()) {
			if (p_created) {
				v_callback.surfaceCreated(v_holder);
				// Creation is followed by a 480x800 size change, as a device reports it.
				v_callback.surfaceChanged(v_holder, PixelFormat.TRANSPARENT, 480, 800);
			} else {
				v_callback.surfaceDestroyed(v_holder);
			}
		}
		idle();
		Camera v_camera = (Camera) field(camera(), "mCamera");
		// Returns null when no camera is open, for example after a failed preview or a destroyed
		// surface.
		return v_camera == null ? null : shadowOf(v_camera);
	}

	private ShadowCamera showPreview() throws Exception {
		// Shows the preview below the GL view. The front camera, id 1, is the one that opens.
		NativeHost.callStatic(LBHelper.class, "showBehindCurrentView", 0f, 480f);
		idle();
		return surface(true);
	}

	@Test
	public void previewBehindTheGLViewTakesAPictureIntoTheDataFolderAndTheGallery() throws Exception {
		ShadowCamera v_camera = showPreview();
		assertEquals(-1, placeOf((View) field(camera(), "mCameraLayout")));
		assertTrue(v_camera.isPreviewing());
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		assertEquals(true, NativeHost.callStatic(LBHelper.class, "isFrontCameraShown"));

		File v_photo = LBFileUtil.getFileForDataDir(m_activity, "photo.jpg");
		NativeHost.callStatic(LBHelper.class, "takePicture", "photo.jpg");
		assertTrue(v_photo.exists());
		NativeHost.Call v_picked = NativeHost.await("nativeDidFinishPickingMedia", 5000);
		// The picture is reported on the GL thread with 270 as its first argument.
		assertEquals(270, v_picked.arg(0));
		assertTrue(v_picked.thread.startsWith("GLThread"));

		NativeHost.callStatic(LBHelper.class, "saveImageOnGallery", v_photo.getPath());
		// Saving to the gallery moves the file. The data-folder copy is gone, and the gallery copy
		// sits under Pictures/<app name>.
		assertFalse(v_photo.exists());
		File v_saved = new File(ShadowMediaScannerConnection.getSavedPaths().iterator().next());
		assertTrue(v_saved.getPath(), v_saved.exists() && v_saved.getParent().endsWith("Pictures/" + m_activity.getString(R.string.app_name)));
		assertTrue(ShadowMediaScannerConnection.getSavedMimeTypes().contains("image/jpeg"));
	}

	@Test
	public void swapAndReloadReopenTheCamera() throws Exception {
		ShadowCamera v_front = showPreview();
		NativeHost.callStatic(LBHelper.class, "swapCamera");
		ShadowCamera v_back = shadowOf((Camera) field(camera(), "mCamera"));
		// Swapping releases the front camera before opening the back one, id 0, which previews
		// with display orientation 90.
		assertTrue(v_front.isReleased());
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		assertTrue(v_back.isPreviewing());
		assertEquals(90, v_back.getDisplayOrientation());
		assertEquals(false, NativeHost.callStatic(LBHelper.class, "isFrontCameraShown"));

		LBHelper.reloadCamera();
		// Reloading releases the current camera and opens the same id again.
		assertTrue(v_back.isReleased());
		assertTrue(shadowOf((Camera) field(camera(), "mCamera")).isPreviewing());
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
	}

	@Test
	public void videoCaptureRecordsIntoTheDataFolderAndTellsNativeCode() throws Exception {
		// The profile is added for camera 1, the front camera that showPreview opens.
		ShadowCamcorderProfile.addProfile(1, CamcorderProfile.QUALITY_HIGH,
			ShadowCamcorderProfile.createProfile(0, CamcorderProfile.QUALITY_HIGH, 2, 2, 8000000, 30, 1920, 1080, 3, 96000, 48000, 2));
		showPreview();
		LBHelper.startVideoCapture();
		FileObserver v_kernel = (FileObserver) field(camera(), "m_fileObserver");
		ShadowMediaRecorder v_recorder = Shadow.extract(field(camera(), "m_mediaRecorder"));
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, v_recorder.getState());
		File v_video = new File(v_recorder.getOutputPath());
		// The recording goes into the writable data dir.
		assertEquals(LBFileUtil.getWriteableDir(m_activity), v_video.getParentFile());

		LBHelper.stopVideoCapture();
		assertTrue("the recorder was not stopped", v_video.exists());
		// The close-write event is delivered by hand. Only after it does native code get the saved
		// path and the 270 value.
		v_kernel.onEvent(FileObserver.CLOSE_WRITE, v_video.getName());
		assertEquals(v_video.getPath(), NativeHost.await("nativeSetSavedFilePath", 5000).arg(0));
		assertEquals(270, NativeHost.await("nativeDidFinishPickingMedia", 5000).arg(0));

		LBHelper.saveVideoOnGallery();
		assertFalse(v_video.exists());
		assertTrue(ShadowMediaScannerConnection.getSavedMimeTypes().contains("video/mp4"));
	}

	@Test
	public void aPreviewThatCannotAttachOrARecorderThatCannotStartLeavesNothingHalfOpen() throws Exception {
		DeviceCamera.s_previewFails = true;
		// When the preview cannot attach, no camera is left open.
		assertNull(showPreview());
		DeviceCamera.s_previewFails = false;
		LBHelper.reloadCamera();
		assertTrue(shadowOf((Camera) field(camera(), "mCamera")).isPreviewing());

		ShadowCamcorderProfile.addProfile(1, CamcorderProfile.QUALITY_HIGH,
			ShadowCamcorderProfile.createProfile(0, CamcorderProfile.QUALITY_HIGH, 2, 2, 8000000, 30, 1920, 1080, 3, 96000, 48000, 2));
		DeviceRecorder.s_startFails = true;
		LBHelper.startVideoCapture();
		// When the recorder fails to start, both the recorder and its file watcher are cleared
		// rather than kept.
		assertNull(field(camera(), "m_mediaRecorder"));
		assertNull(field(camera(), "m_fileObserver"));
	}

	@Test
	public void backgroundTakesThePreviewAwayAndForegroundOrRemoveCameraActs() throws Exception {
		ShadowCamera v_camera = showPreview();
		View v_layout = (View) field(camera(), "mCameraLayout");
		LBHelper.handleAppDidEnterBackground();
		idle();
		// Going to the background detaches the camera layout. Destroying the surface then leaves
		// no camera open and releases the old one.
		assertNull(v_layout.getParent());
		assertNull(surface(false));
		assertTrue(v_camera.isReleased());

		LBHelper.handleAppDidEnterForeground();
		idle();
		// Coming back reattaches the layout directly behind the GL view, and a new surface starts
		// a new preview.
		assertEquals(-1, placeOf(v_layout));
		assertTrue(surface(true).isPreviewing());

		NativeHost.callStatic(LBHelper.class, "removeCamera");
		idle();
		assertNull(v_layout.getParent());
	}

	private LBVideoView video() throws Exception {
		// Returns the controller's current video view, read by reflection.
		return (LBVideoView) field(field(LBHelper.class, "sLBVideoController"), "m_currentVideoView");
	}

	/** The device makes the view's texture available. */
	private void textureReady() throws Exception {
		// The texture arrives at 640x360, which is what starts the player.
		video().getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 360);
		idle();
	}

	@Test
	public void assetClipPlaysBehindToTheEndThenStopRemovesTheViewAndFrontGoesAbove() throws Exception {
		LBHelper.loadVideoView(false, false, 0f, false, 7L);
		idle();
		assertEquals(-1, placeOf(video()));
		// When the video sits behind, the GL surface view is ordered on top so it stays visible.
		assertTrue(m_activity.getSurfaceView().isZOrderedOnTop());
		LBHelper.setCurrentVideoView(42L);
		LBHelper.setVideoFilePath("clip.mp4");
		textureReady();
		assertTrue(LBHelper.isPlayingVideo());
		// The clip reports 3000 ms, shown as 3 s, so 3000 ms of looper time reaches its end.
		assertEquals(3f, LBHelper.getVideoDuration(), 0f);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
		// The end is reported with the id set by setCurrentVideoView, not the 7 given at load.
		assertEquals(42L, NativeHost.await("nativeDidFinishPlayback", 5000).arg(0));
		assertFalse(LBHelper.isPlayingVideo());

		LBHelper.stopVideo();
		idle();
		assertNull(video().getParent());
		LBHelper.loadVideoViewFront(false, false, 0f, false, 7L);
		idle();
		// The front variant puts the view directly above the GL view, and the GL view is no longer
		// ordered on top.
		assertEquals(1, placeOf(video()));
		assertFalse(m_activity.getSurfaceView().isZOrderedOnTop());
	}

	@Test
	public void fileClipStartsAtTheStartTimePausesResumesSeeksAndSetsTheVolume() throws Exception {
		File v_clip = new File(m_activity.getFilesDir(), "clip.mp4");
		LBFileUtil.saveToFile(v_clip, "640x480 5000".getBytes());
		LBHelper.setVideoFilePath(v_clip.getPath());
		LBHelper.loadVideoViewFront(false, false, 1000f, false, 7L);
		textureReady();
		assertEquals(5f, LBHelper.getVideoDuration(), 0f);
		// The clip lasts 5000 ms and the start time of 1000 ms, so 5 s and 1 s are read back.
		assertEquals(1f, LBHelper.getCurrentTime(), 0f);

		LBHelper.pauseVideo();
		assertTrue(LBHelper.isPausedVideo());
		assertFalse(LBHelper.isPlayingVideo());
		LBHelper.resumeVideo();
		assertTrue(LBHelper.isPlayingVideo());
		// With false, each call toggles: the first pauses and the second resumes.
		LBHelper.pauseOrResumeVideo(false);
		assertTrue(LBHelper.isPausedVideo());
		LBHelper.pauseOrResumeVideo(false);
		assertFalse(LBHelper.isPausedVideo());

		// Seeking to 2500 ms with true leaves the video paused at that point.
		LBHelper.setVideoCurrentTime(2500f, true);
		idle();
		assertTrue(LBHelper.isPausedVideo());
		LBHelper.resumeVideo();
		assertEquals(2.501f, LBHelper.getCurrentTime(), 0f);

		assertEquals(1f, LBHelper.getVolume(), 0f);
		LBHelper.setVolume(0.5f);
		assertEquals(0.5f, LBHelper.getVolume(), 0f);
		// The volume reaches the player itself, read here as the left channel.
		assertEquals(0.5f, ((ShadowMediaPlayer) Shadow.extract(field(video(), "m_mediaPlayer"))).getLeftVolume(), 0f);

		LBHelper.pauseVideo();
		ShadowMediaPlayer v_player = Shadow.extract(field(video(), "m_mediaPlayer"));
		LBHelper.stopVideo();
		assertEquals(ShadowMediaPlayer.State.END, v_player.getState());
	}

	@Test
	public void aResourceClipMissingFromTheExpansionFilePlaysFromDiskAndAgainAfterItsEnd() throws Exception {
		ShadowEnvironment.addExternalDir("sdcard");
		// Writes an expansion file that holds only videos/other.mp4 and not story.mp4.
		try (ZipOutputStream v_zip = new ZipOutputStream(new FileOutputStream(new File(m_activity.getObbDir(), "main.1.org.sydetro.lib.obb")))) {
			v_zip.putNextEntry(new ZipEntry("videos/other.mp4"));
			v_zip.write("320x240 1000".getBytes());
		}
		// A second activity is set up so the expansion file written above is picked up.
		Robolectric.buildActivity(LBActivity.class).setup();
		File v_resources = m_activity.getExternalFilesDir("res");
		LBFileUtil.saveToFile(new File(v_resources, "story.mp4"), "640x480 2000".getBytes());
		// Resource clips are looked up under this folder, where story.mp4 was saved. It is
		// restored in finally so other tests are unaffected.
		NativeHost.s_resourcePath = v_resources.getPath() + "/";
		try {
			LBHelper.loadVideoView(false, false, 0f, false, 7L);
			LBHelper.setVideoFilePath("story.mp4");
			textureReady();
			assertTrue(LBHelper.isPlayingVideo());
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
			assertFalse(LBHelper.isPlayingVideo());
			// After the clip ends, playVideo starts it again from the same disk file.
			LBHelper.playVideo();
			idle();
			assertTrue(LBHelper.isPlayingVideo());
		} finally {
			NativeHost.s_resourcePath = "";
		}
	}

	@Test
	public void rectPositionDimensionAndScalePlaceAndSizeTheView() throws Exception {
		LBHelper.loadVideoView(false, false, 0f, false, 7L);
		LBHelper.setVideoFilePath("clip.mp4");
		textureReady();
		LBVideoView v_view = video();

		LBHelper.setVideoPosition(10, 20);
		idle();
		// Only the margins are set. -1 skips the size check.
		assertPlace(v_view, 10, 20, -1, -1);
		LBHelper.setVideoRect(100f, 50f, 480f, 360f);
		idle();
		// The expected numbers match a 640x360 view centred on the 480-wide rect: 100 + (480 −
		// 640) / 2 = 20, with the top at 50.
		assertPlace(v_view, 20, 50, 640, 360);
		LBHelper.setVideoDimension(320, 180);
		idle();
		// Setting the dimension changes the size and keeps the margins.
		assertPlace(v_view, 20, 50, 320, 180);
		LBHelper.setOriginalVideoDimensions(640f, 360f);
		LBHelper.setScaleAndRotation(1.5f, 0f);
		idle();
		// Scale 1.5 on the 640x360 original gives 960x540, and the margins are unchanged.
		assertPlace(v_view, 20, 50, 960, 540);
	}

	private static void assertPlace(View p_view, int p_x, int p_y, int p_width, int p_height) {
		FrameLayout.LayoutParams v_params = (FrameLayout.LayoutParams) p_view.getLayoutParams();
		assertEquals(p_x, v_params.leftMargin);
		assertEquals(p_y, v_params.topMargin);
		// A width of 0 or less means the size is not checked, only the margins.
		if (p_width > 0) {
			assertEquals(p_width, p_view.getMeasuredWidth());
			assertEquals(p_height, p_view.getMeasuredHeight());
		}
	}
}
