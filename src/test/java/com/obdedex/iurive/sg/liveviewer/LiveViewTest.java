package com.obdedex.iurive.sg.liveviewer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.*;
import android.media.AudioTrack;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obdedex.iurive.sg.*;
import com.obdedex.iurive.sg.accountsetting.SetupXMLManager;
import com.obdedex.iurive.sg.util.ULAW;

import java.io.File;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.*;

/** Live view of a saved recorder, opened from the launcher, against the stand-in recorder. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = LiveViewTest.Track.class)
public class LiveViewTest {
	/**
	 * Integer.MIN_VALUE means nothing has been played yet. An AtomicInteger is used because
	 * playback writes arrive on a thread other than the test's.
	 */
	static final AtomicInteger got = new AtomicInteger(Integer.MIN_VALUE);

	/** Robolectric's AudioTrack drops 16-bit writes: this one keeps the first sample played. */
	@Implements(AudioTrack.class)
	public static class Track extends ShadowAudioTrack {
		@Implementation
		protected int native_write_short(short[] data, int off, int n, int format, boolean blocking) {
			// compareAndSet from the sentinel keeps only the very first sample. Returning n
			// reports every sample as written.
			got.compareAndSet(Integer.MIN_VALUE, data[off]);
			return n;
		}
	}

	@BeforeClass
	public static void startRecorder() throws Exception {
		TestRecorder.start();
		// liveViewFromLauncher later expects the web-setup URL to carry this HTTP port.
		System.setProperty("http.port", String.valueOf(TestRecorder.httpPort));
	}

	@AfterClass
	public static void stopRecorder() {
		TestRecorder.stop();
	}

	@Test
	public void liveViewFromLauncher() throws Exception {
		DBHandler db = DBHandler.open(RuntimeEnvironment.getApplication());
		db.deviceInsert("DVR-Car", "DVR-Car", TestRecorder.livePort, "admin", "1234", 4);
		db.close();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = (ListView) main.findViewById(R.id.list_device);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		// Item 0 of the device dialog is the entry whose started intent builds LiveView.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent intent = shadowOf(main).getNextStartedActivity();
		ActivityController<LiveView> c = Robolectric.buildActivity(LiveView.class, intent).setup();
		LiveView lv = c.get();
		TextView date = (TextView) lv.findViewById(R.id.timeLable_port);
		// The date label only takes the yyyy/MM/dd form once the status timer is running after
		// connecting.
		waitFor(() -> date.getText().toString().matches("\\d{4}/\\d\\d/\\d\\d"));
		assertEquals(" ", ((TextView) lv.findViewById(R.id.status_message)).getText().toString());
		assertEquals(View.INVISIBLE, lv.findViewById(R.id.connectProgress).getVisibility());
		String clock = date.getText() + " " + ((TextView) lv.findViewById(R.id.timeLable_port2)).getText();
		long at = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").parse(clock).getTime(); // this machine's local time
		assertTrue(clock, Math.abs(System.currentTimeMillis() - at) < 60000);

		// Views with ids 0 to 3 are the four split screens. Each centre pixel must be non-black
		// and different from the others, which shows every channel drew its own picture.
		int[] colours = new int[4];
		for (int i = 0; i < 4; i++) {
			colours[i] = centre(lv.findViewById(i));
			assertNotEquals(Color.BLACK, colours[i]);
			for (int k = 0; k < i; k++) assertNotEquals(colours[k], colours[i]);
		}
		// A tap at offset 0 also resets base, the shared down time for the following touches.
		tap(lv.findViewById(3), 0); // select split 3
		// Advances the main looper clock so the tap's delayed handling runs before the selection
		// is checked.
		idle(400);
		assertEquals(3, LiveView.selected_split);
		View split = lv.findViewById(3);
		// Two taps on the same base, 150 ms apart (downs at 0 and 150), count as a double tap and
		// switch to full screen.
		tap(split, 0);
		touch(split, MotionEvent.ACTION_DOWN, 150); // double tap: full screen
		touch(split, MotionEvent.ACTION_UP, 200);
		assertTrue(SelectedDeviceInfor.fullscreenMode);
		MySurfaceView full = (MySurfaceView) lv.findViewById(LiveView.FULL_SCREEN_PARAM);
		idle(50);
		// The full-screen view shows the same picture that split 3 showed.
		assertEquals(colours[3], centre(full));
		tap(full, 0);
		idle(400);
		// A single tap in full screen reveals the channel move buttons.
		assertEquals(View.VISIBLE, lv.findViewById(R.id.CHANNEL_MOVE_LAYOUT).getVisibility());
		int[] steps = { R.id.BTN_NEXT_CHANNEL, R.id.BTN_NEXT_CHANNEL, R.id.BTN_PRE_CHANNEL, R.id.BTN_PRE_CHANNEL };
		int[] shown = { 0, 1, 0, 3 }; // from 3: next wraps to 0, previous from 0 wraps to 3
		for (int i = 0; i < steps.length; i++) {
			lv.findViewById(steps[i]).performClick();
			assertEquals(shown[i], full.getIndex());
			assertEquals(shown[i], LiveView.selected_split);
			assertEquals(colours[shown[i]], centre(full));
		}

		File dir = new File(new SetupXMLManager(lv).loadSavePath());
		// The screenshot must be the only file in the save folder, and its centre pixel must match
		// channel 3, the channel shown after the steps above.
		lv.findViewById(R.id.ptz_screenshot).performClick();
		File[] shots = dir.listFiles();
		assertEquals(1, shots.length);
		byte[] b;
		Bitmap shot = BitmapFactory.decodeByteArray(b = java.nio.file.Files.readAllBytes(shots[0].toPath()), 0, b.length);
		assertEquals(colours[3], shot.getPixel(shot.getWidth() / 2, shot.getHeight() / 2));

		short said = 1000;
		// u-law is lossy, so the sample expected at the speaker is 1000 after one encode and one
		// decode, not 1000 itself.
		short heard = ULAW.ulaw2linear(ULAW.linear2ulaw(said));
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			public int readInShortArray(short[] buf, int off, int n, boolean blocking) {
				// The 20 ms sleep paces reads like a real microphone instead of spinning.
				SystemClock.sleep(20);
				java.util.Arrays.fill(buf, off, off + n, said);
				return n;
			}
		});
		lv.deviceConnect(1); // connecting again restarts the recorder's sound
		TextView mic = (TextView) lv.findViewById(R.id.BTN_MIC);
		mic.performClick();
		// While talking, the mic button's label reads stop, and it goes back to mic after the
		// second click.
		assertEquals("stop", mic.getText().toString());
		// Waits until the Track shadow has captured the first played sample.
		waitFor(() -> got.get() != Integer.MIN_VALUE);
		mic.performClick();
		assertEquals("mic", mic.getText().toString());
		assertEquals(heard, got.get());

		// Menu item 1 starts RemoteSetup with the URL in the REMOTE_URL extra.
		shadowOf(lv).clickMenuItem(1);
		Intent setup = shadowOf(lv).getNextStartedActivity();
		String url = setup.getStringExtra("REMOTE_URL");
		assertEquals("http://127.0.0.1:" + TestRecorder.httpPort + "/index.html?client", url);
		RemoteSetup page = Robolectric.buildActivity(RemoteSetup.class, setup).setup().get();
		assertEquals(url, shadowOf(page.webView).getLastLoadedUrl());
		// A real HTTP request to that URL must answer 200.
		assertEquals(200, ((HttpURLConnection) new URL(url).openConnection()).getResponseCode());
		// Destroying the activity releases its connections before the next test.
		c.pause().stop().destroy();
	}

	/** Four channels: leaving and coming back, then turning the phone. */
	@Test
	public void resumeAndRotation() throws Exception {
		ActivityController<LiveView> c = open(4, null);
		LiveView lv = c.get();
		// Pausing and resuming must rebuild the views. Each split container holds exactly one
		// child again afterwards.
		c.pause().resume();
		idle(100);
		assertEquals(1, ((android.view.ViewGroup) lv.findViewById(R.id.sur4_1)).getChildCount());
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		TextView date = (TextView) lv.findViewById(R.id.timeLable_port);
		date.setText("");
		// The date is cleared and must come back, which shows the status timer restarted after
		// resume.
		waitFor(() -> date.getText().length() > 0); // the status timer ticks again

		// Switches to landscape and delivers the configuration change. Every split must still have
		// a laid-out width afterwards.
		RuntimeEnvironment.setQualifiers("+land");
		c.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
		idle(100);
		for (int i = 0; i < 4; i++) assertTrue(lv.findViewById(i).getWidth() > 0);
		c.pause().stop().destroy();
	}

	/** One-channel mode leaves and comes back; playback mode opens. */
	@Test
	public void oneChannelAndPlaybackModes() throws Exception {
		try {
			// ONE_CHANNEL_MODE is static, so the finally block resets it and plabackMode for later
			// tests.
			ChannelSelect.ONE_CHANNEL_MODE = true;
			ActivityController<LiveView> c = open(2, null);
			c.pause().resume();
			idle(100);
			// In one-channel mode, the full-screen container holds exactly one child after resume.
			assertEquals(1, ((android.view.ViewGroup) c.get().findViewById(R.id.fullscreenlinear)).getChildCount());
			c.pause().stop().destroy();
			ChannelSelect.ONE_CHANNEL_MODE = false;
			ChannelSelect.plabackMode = true;
			c = open(2, new Intent().putExtra("PlayBackDate", new PlayBackDate(2024)));
			// Playback mode hides the zoom controls.
			assertEquals(View.GONE, c.get().findViewById(R.id.zoom_parent).getVisibility());
			c.pause().stop().destroy();
		} finally {
			ChannelSelect.ONE_CHANNEL_MODE = false;
			ChannelSelect.plabackMode = false;
		}
	}

	static ActivityController<LiveView> open(int channels, Intent intent) throws Exception {
		SelectedDeviceInfor.ip = "127.0.0.1";
		SelectedDeviceInfor.port = TestRecorder.livePort;
		SelectedDeviceInfor.max_ch = channels;
		ActivityController<LiveView> c = Robolectric.buildActivity(LiveView.class, intent).setup();
		TextView date = (TextView) c.get().findViewById(R.id.timeLable_port);
		waitFor(() -> date.getText().toString().matches("\\d{4}/\\d\\d/\\d\\d"));
		return c;
	}

	@Test
	public void noRecorderShowsFailure() throws Exception {
		// Binding port 0 picks a free port. Closing the socket leaves that port with nothing
		// listening, so connecting fails.
		ServerSocket s = new ServerSocket(0);
		s.close();
		SelectedDeviceInfor.ip = "127.0.0.1";
		SelectedDeviceInfor.port = s.getLocalPort();
		LiveView lv = Robolectric.buildActivity(LiveView.class).setup().get();
		TextView status = (TextView) lv.findViewById(R.id.status_message);
		// The status line must end up showing CONNECT_STATUS_MSG_4.
		waitFor(() -> lv.getString(R.string.CONNECT_STATUS_MSG_4).equals(status.getText().toString()));
	}

	@Test
	public void webSetupUrlFollowsDeviceType() throws Exception {
		SelectedDeviceInfor.ip = "127.0.0.1";
		// Built without setup, so onCreate never runs and no connection is attempted.
		LiveView lv = Robolectric.buildActivity(LiveView.class).get();
		Method m = LiveView.class.getDeclaredMethod("getWebSetupURL", int.class, int.class);
		m.setAccessible(true);
		// getWebSetupURL(type, port): 150 gives index.html?client with the port, 200 gives
		// cgi-bin/websetup.cgi with the port, and 100 gives index.html?setup with no port.
		assertEquals("http://127.0.0.1:81/index.html?client", m.invoke(lv, 150, 81));
		assertEquals("http://127.0.0.1:81/cgi-bin/websetup.cgi", m.invoke(lv, 200, 81));
		assertEquals("http://127.0.0.1/index.html?setup", m.invoke(lv, 100, 81));
		SelectedDeviceInfor.ip = null;
		// A null ip gives "ERR" instead of a URL.
		assertEquals("ERR", m.invoke(lv, 150, 81));
	}

	@Test
	public void ulawRoundTrip() {
		for (int c = 0; c < 256; c++) {
			// Every code except 0x7f must decode and re-encode to itself, masked to 0 to 255.
			if (c != 0x7f) assertEquals(c, ULAW.linear2ulaw(ULAW.ulaw2linear((byte) c)) & 0xff);
		}
		for (int x = -32768; x < 32768; x += 7) {
			int err = Math.abs(ULAW.ulaw2linear(ULAW.linear2ulaw((short) x)) - x);
			// The error may grow with magnitude. For example, x = 1000 allows up to 1000/16 + 16 =
			// 78. Stepping by 7 samples the whole signed 16-bit range.
			assertTrue(x + " -> " + err, err <= Math.abs(x) / 16 + 16);
		}
	}

	/**
	 * Polls for up to 10 seconds of wall time. Each round sleeps 50 ms so background threads can
	 * progress, then runs up to one simulated second of main-looper work so their posted UI
	 * updates land.
	 */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(50);
			ShadowLooper.idleMainLooper(1000, java.util.concurrent.TimeUnit.MILLISECONDS);
		}
	}

	private static void idle(long ms) {
		// Advances the paused main looper's clock and runs everything due in that span.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private static void tap(View v, long at) {
		touch(v, MotionEvent.ACTION_DOWN, at);
		// The up event comes 50 ms after the down, on the same base.
		touch(v, MotionEvent.ACTION_UP, at + 50);
	}

	/**
	 * Down time shared by the touches of one gesture sequence. It is reset only by a touch at
	 * offset 0.
	 */
	private static long base;

	private static void touch(View v, int action, long at) {
		if (at == 0) base = SystemClock.uptimeMillis();
		// The touch lands at the view's centre, with event time base plus the offset and no meta
		// keys.
		MotionEvent e = MotionEvent.obtain(base, base + at, action, v.getWidth() / 2f, v.getHeight() / 2f, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	/**
	 * Draws the view into an ARGB bitmap of its own size and returns the centre pixel. The view
	 * must already be laid out, because a zero-size bitmap cannot be created.
	 */
	private static int centre(View v) {
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		return b.getPixel(v.getWidth() / 2, v.getHeight() / 2);
	}
}
