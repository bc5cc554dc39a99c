/*
 * Drives the game MIDlet under MicroEmulator without a window. startPhone boots the emulator once,
 * stops the canvas's own loop and keeps a 128x128 off-screen Graphics, and restart gives each test
 * a fresh GameCanvas 120 frames in. The helpers send key events and call paint directly, so one
 * paint call is one frame and most timing is counted in frames, not wall time. hold, read and
 * choose stop on the canvas's state and level, and field reads private menu fields by reflection.
 * Later tests call earlier ones to reach far screens, so changing one route shifts every test
 * built on it.
 */
package MB1;

import static org.junit.Assert.*;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayComponent;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.EmulatorContext;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

import game.Main;

/** Plays MB1 as MicroEmulator's headless phone starts it, frame by frame with the player's keys. */
public class PlayTest {
	/**
	 * Shared by every helper; restart replaces it before each test and points Main.instance.canvas
	 * at the same object.
	 */
	static GameCanvas canvas;
	/**
	 * Off-screen target that paint draws into in place of the device display.
	 */
	static Graphics screen;

	@BeforeClass
	public static void startPhone() throws Exception {
		// Supplies a no-UI display component with J2SE input, display and fonts; resources load
		// through the current MIDlet's class, and platform requests return false.
		EmulatorContext context = new EmulatorContext() {
			DisplayComponent display = new NoUiDisplayComponent();
			InputMethod input = new J2SEInputMethod();
			DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
			FontManager fonts = new J2SEFontManager();
			public DisplayComponent getDisplayComponent() { return display; }
			public InputMethod getDeviceInputMethod() { return input; }
			public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
			public FontManager getDeviceFontManager() { return fonts; }
			public InputStream getResourceAsStream(String name) {
				return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
			}
			public boolean platformRequest(String url) { return false; }
		};
		Common emulator = new Common(context);
		// Arguments keep record stores in memory, load classes through the system loader so game
		// classes come from the test classpath, and name game.Main as the MIDlet to start.
		List params = new ArrayList();
		params.add("--rms");
		params.add("memory");
		params.add("--appclassloader");
		params.add("system");
		params.add("game.Main");
		emulator.initParams(params, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
		emulator.initMIDlet(true);
		// The phone's own loop paints the splash; stop it as pauseApp does, then drive the frames here.
		while (Main.instance == null || Main.instance.canvas.introTimer == 120) Thread.sleep(10);
		// The wait above ends once introTimer leaves 120, so at least one splash frame has been
		// painted before the loop is told to stop.
		Main.instance.canvas.stopped = true;
		// Gives the emulator's loop thread time to see the flag, so it does not paint the canvas
		// while the test thread drives frames.
		Thread.sleep(300);
		screen = Image.createImage(128, 128).getGraphics();
	}

	/** A new start of the MIDlet's canvas, as Main builds it, past the splash. */
	@Before
	public void restart() {
		// Registered in Main so code that reaches the canvas through Main.instance sees this
		// instance; the 120 frames below get past the splash.
		canvas = new GameCanvas();
		Main.instance.canvas = canvas;
		frames(120);
	}

	static void frames(int n) {
		// Each paint call is one frame of game time.
		for (int i = 0; i < n; ++i) canvas.paint(screen);
	}

	static void press(int gameAction) {
		// The key stays down for exactly one painted frame before release.
		canvas.keyPressed(canvas.getKeyCode(gameAction));
		frames(1);
		canvas.keyReleased(canvas.getKeyCode(gameAction));
	}

	/** Holds a direction until the screen changes, a text shows or the frames run out. */
	static void hold(int gameAction, int n) {
		// Saved so the loop below notices a screen change.
		int level = canvas.level;
		canvas.keyPressed(canvas.getKeyCode(gameAction));
		// Stops early once state leaves 2 (a text opens or the game ends) or the level changes;
		// otherwise it runs all n frames against walls.
		for (int i = 0; i < n && canvas.state == 2 && canvas.level == level; ++i) frames(1);
		canvas.keyReleased(canvas.getKeyCode(gameAction));
	}

	/** Types out each text with Fire and goes on with a key, until the texts end. */
	static void read() {
		// Loops until state leaves 1, so a text that never closes would hang the test.
		while (canvas.state == 1) {
			press(Canvas.FIRE);
			frames(1);
			press(Canvas.FIRE);
		}
	}

	static void choose(String item) {
		int from = ((Integer) field("menuIndex")).intValue();
		// Steps i from the target back to the current index, one press per step. From 0 to target
		// 2: i=2 presses DOWN, i=1 presses DOWN, i=0 stops. A missing item gives -1 and one UP
		// from index 0.
		for (int i = menuItems().indexOf(item); i != from; i += i < from ? 1 : -1) press(i < from ? Canvas.UP : Canvas.DOWN);
		press(Canvas.FIRE);
	}

	static java.util.Vector menuItems() {
		return (java.util.Vector) field("menuItems");
	}

	/**
	 * Wraps reflection errors in RuntimeException so a renamed field fails the test with its
	 * cause.
	 */
	static Object field(String name) {
		try {
			java.lang.reflect.Field f = GameCanvas.class.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(canvas);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static void newGame() {
		choose("New");
		read();
	}

	static int kinds(int kind) {
		int n = 0;
		// Starts at index 1, so element 0 is never counted; kind is matched by equality.
		for (int i = 1; i < canvas.objects.size(); ++i) if (((Sprite) canvas.objects.elementAt(i)).kind == kind) ++n;
		return n;
	}

	@Test
	public void startShowsSplashThenMenu() throws Exception {
		// With every record store gone there is no save, so the menu must not offer Load.
		for (String store : RecordStore.listRecordStores()) RecordStore.deleteRecordStore(store);
		// Runs again because @Before already built a canvas while the old stores existed.
		restart();
		assertTrue(Main.instance.canvas.introTimer < 120);
		assertEquals(0, canvas.state);
		assertNotNull(canvas.tilesImage);
		frames(1);
		assertFalse(menuItems().contains("Load"));
		assertEquals("New", menuItems().elementAt(0));
	}

	@Test
	public void newGameTypesTheStoryThenPlays() {
		choose("New");
		assertEquals(1, canvas.state);
		assertEquals(85, canvas.scriptIndex);
		frames(1);
		// After one frame the first text's flag is 1; the Fire press below turns it to -1.
		assertEquals(1, canvas.userInfo[85]);
		press(Canvas.FIRE);
		assertEquals(-1, canvas.userInfo[85]);
		frames(1);
		press(Canvas.UP);
		assertEquals(86, canvas.scriptIndex);
		read();
		assertEquals(2, canvas.state);
		assertEquals(0, canvas.level);
		// Starting position on level 0 is (48, 64).
		assertEquals(48, canvas.player.x);
		assertEquals(64, canvas.player.y);
	}

	@Test
	public void wallsStopAndEdgesLeadToTheNextScreen() {
		newGame();
		hold(Canvas.UP, 60);
		// Holding UP for up to 60 frames stops at y 8, so the wall holds the player there.
		assertEquals(8, canvas.player.y);
		hold(Canvas.DOWN, 28);
		hold(Canvas.RIGHT, 60);
		assertEquals(1, canvas.level);
		assertTrue(canvas.player.x < 8);
		assertEquals(1, kinds(16));
	}

	@Test
	public void pickUpsHealArmAndGiveKeysAndStayTaken() {
		newGame();
		// Lowered so the pickup's effect shows as a return to 100.
		canvas.player.health = 90;
		hold(Canvas.DOWN, 30);
		assertEquals(78, canvas.scriptIndex);
		assertEquals(100, canvas.player.health);
		read();
		hold(Canvas.UP, 16);
		// Preset to 6 before the pickup; the assert after shows the pickup leaves 6 unchanged.
		canvas.player.props[8] = 6;
		hold(Canvas.LEFT, 30);
		assertEquals(77, canvas.scriptIndex);
		assertEquals(6, canvas.player.props[8]);
		read();
		hold(Canvas.RIGHT, 100);
		hold(Canvas.RIGHT, 28);
		hold(Canvas.UP, 30);
		assertEquals(21, canvas.scriptIndex);
		assertEquals(1, canvas.player.props[0]);
		read();
		hold(Canvas.DOWN, 21);
		hold(Canvas.LEFT, 100);
		assertEquals(0, canvas.level);
		// Back on level 0 neither kind 8 nor kind 4 reappears, so taken items stay gone.
		assertEquals(0, kinds(8) + kinds(4));
	}

	@Test
	public void doorsOpenToKeysAndShots() {
		newGame();
		hold(Canvas.LEFT, 30);
		assertEquals(69, canvas.scriptIndex);
		read();
		assertEquals(1, canvas.player.props[8]);
		hold(Canvas.RIGHT, 100);
		hold(Canvas.RIGHT, 100);
		assertEquals(29, canvas.scriptIndex);
		read();
		assertEquals(1, kinds(32));
		hold(Canvas.LEFT, 28);
		hold(Canvas.UP, 30);
		read();
		hold(Canvas.DOWN, 21);
		hold(Canvas.RIGHT, 100);
		assertEquals(2, canvas.level);
		assertEquals(0, canvas.player.props[0]);
		press(Canvas.FIRE);
		// Eighty frames give the shot time to reach the door before the count is checked.
		frames(80);
		assertEquals(0, kinds(32));
		hold(Canvas.RIGHT, 100);
		assertEquals(3, canvas.level);
		press(Canvas.FIRE);
		frames(80);
		assertEquals(1, kinds(32));
		hold(Canvas.RIGHT, 28);
		hold(Canvas.UP, 30);
		assertEquals(74, canvas.scriptIndex);
		read();
		hold(Canvas.DOWN, 21);
		press(Canvas.RIGHT);
		frames(5);
		press(Canvas.FIRE);
		frames(80);
		assertEquals(0, kinds(32));
	}

	static byte[] saved(String store) throws Exception {
		// Opened with createIfNecessary false, so a store that was never written makes the test
		// fail here.
		RecordStore record = RecordStore.openRecordStore(store, false);
		// Reads the first record the enumeration returns; an empty store fails on nextRecordId.
		byte[] data = record.getRecord(record.enumerateRecords(null, null, true).nextRecordId());
		record.closeRecordStore();
		return data;
	}

	@Test
	public void menuOptionsSaveAndLoadComeBack() throws Exception {
		newGame();
		hold(Canvas.RIGHT, 100);
		// The star key code is sent directly; state 0 right after shows the menu opens.
		canvas.keyPressed(Canvas.KEY_STAR);
		assertEquals(0, canvas.state);
		frames(1);
		choose("Options");
		byte vibra = canvas.settings[1];
		// Picks whichever item flips the current vibra setting, so the test works from either
		// value.
		choose(vibra == 1 ? "Vibra on" : "Vibra off");
		choose("Back");
		choose("Main menu");
		assertEquals(1, saved("MB1UserInfo")[0]);
		restart();
		// A fresh canvas reads the flipped value back from storage.
		assertEquals(1 - vibra, canvas.settings[1]);
		frames(1);
		assertEquals("Load", menuItems().elementAt(0));
		choose("Load");
		assertEquals(2, canvas.state);
		assertEquals(1, canvas.level);
		assertEquals(1, kinds(32));
	}

	@Test
	public void countdownRunningOutEndsAndTheEndScreenRestoresTheCheckpoint() throws Exception {
		newGame();
		hold(Canvas.RIGHT, 100);
		// One unit left; the wait and single frame below must end the countdown with state 3.
		canvas.timeLeft = 1;
		Thread.sleep(5);
		frames(1);
		assertEquals(3, canvas.state);
		press(Canvas.FIRE);
		assertEquals(0, canvas.state);
		byte[] user = saved("MB1UserInfo");
		assertEquals(0, user[0]);
		// Expected bytes of the saved record after the end screen: byte 2 is 48, byte 4 is 100,
		// bytes 0 and 19 are 0.
		assertEquals(48, user[2]);
		assertEquals(100, user[4]);
		assertEquals(0, user[19]);
		assertEquals("Load", menuItems().elementAt(0));
	}

	@Test
	public void theHostageShotDownLeavesKeyCacheThree() {
		// Runs the door route first to reach this part of the map.
		doorsOpenToKeysAndShots();
		hold(Canvas.RIGHT, 100);
		hold(Canvas.RIGHT, 100);
		assertEquals(77, canvas.scriptIndex);
		read();
		hold(Canvas.RIGHT, 30);
		assertEquals(1, kinds(128));
		press(Canvas.FIRE);
		frames(40);
		assertEquals(0, kinds(128));
		hold(Canvas.RIGHT, 30);
		assertEquals(24, canvas.scriptIndex);
		assertEquals(1, canvas.player.props[3]);
	}

	@Test
	public void monstersChaseAndShootBackUntilGameOver() {
		theHostageShotDownLeavesKeyCacheThree();
		read();
		hold(Canvas.RIGHT, 100);
		assertEquals(5, canvas.level);
		hold(Canvas.RIGHT, 100);
		assertEquals(3, canvas.state);
		assertEquals(0, canvas.player.health);
	}

	@Test
	public void theButtonStartsTheCountdownAndScreen48WinsWithIt() {
		theHostageShotDownLeavesKeyCacheThree();
		read();
		hold(Canvas.RIGHT, 100);
		// Fires up to 80 volleys, three frames apart, while any kind 128 sprite remains.
		for (int k = 0; k < 80 && kinds(128) > 0; ++k) {
			press(Canvas.FIRE);
			frames(3);
		}
		hold(Canvas.RIGHT, 100);
		read();
		hold(Canvas.RIGHT, 100);
		hold(Canvas.RIGHT, 100);
		assertEquals(62, canvas.scriptIndex);
		read();
		// The script just read sets the countdown to 180000.
		assertEquals(180000, canvas.timeLeft);
		hold(Canvas.RIGHT, 4);
		hold(Canvas.DOWN, 100);
		hold(Canvas.DOWN, 31);
		while (canvas.level != 8 && canvas.state == 2) hold(Canvas.LEFT, 100);
		hold(Canvas.LEFT, 100);
		assertEquals(41, canvas.scriptIndex);
		read();
		hold(Canvas.LEFT, 100);
		assertEquals(84, canvas.scriptIndex);
		read();
		hold(Canvas.RIGHT, 13);
		while (canvas.level != 48 && canvas.state == 2) hold(Canvas.DOWN, 100);
		press(Canvas.DOWN);
		assertEquals(94, canvas.scriptIndex);
		read();
		assertEquals(4, canvas.state);
		press(Canvas.FIRE);
		assertEquals(0, canvas.state);
		assertEquals(0, canvas.timeLeft);
	}

	@Test
	public void theFinishWithoutCountdownRefillsLifeAndSavesTheCheckpoint() throws Exception {
		theHostageShotDownLeavesKeyCacheThree();
		read();
		hold(Canvas.RIGHT, 100);
		for (int k = 0; k < 80 && kinds(128) > 0; ++k) {
			press(Canvas.FIRE);
			frames(3);
		}
		hold(Canvas.RIGHT, 100);
		read();
		hold(Canvas.RIGHT, 100);
		hold(Canvas.UP, 12);
		hold(Canvas.RIGHT, 31);
		hold(Canvas.DOWN, 100);
		hold(Canvas.DOWN, 31);
		while (canvas.level != 8 && canvas.state == 2) hold(Canvas.LEFT, 100);
		hold(Canvas.LEFT, 100);
		read();
		// Lowered so the finish's refill shows as a return to 100.
		canvas.player.health = 40;
		hold(Canvas.LEFT, 100);
		assertEquals(83, canvas.scriptIndex);
		assertEquals(100, canvas.player.health);
		byte[] user = saved("MB1UserInfo");
		// Checkpoint bytes saved by the finish: byte 15 is 8 and byte 17 is 32.
		assertEquals(8, user[15]);
		assertEquals(32, user[17]);
	}

	@Test
	public void pauseAndStartAppStopAndRestartTheLoopAndQuitSavesThroughMain() throws Exception {
		canvas = new GameCanvas();
		Main.instance.canvas = canvas;
		// Made current on the real display so the emulator's startApp runs this canvas's loop.
		Display.getDisplay(Main.instance).setCurrent(canvas);
		MIDletAccess phone = MIDletBridge.getMIDletAccess(Main.instance);
		phone.startApp();
		Thread.sleep(500);
		phone.pauseApp();
		Thread.sleep(200);
		int paused = canvas.introTimer;
		Thread.sleep(500);
		assertTrue(paused < 120);
		// After pauseApp the timer holds still across 500 ms, so the loop has stopped.
		assertEquals(paused, canvas.introTimer);
		phone.startApp();
		Thread.sleep(500);
		phone.pauseApp();
		Thread.sleep(200);
		// A second startApp moves the timer on again, below the paused value.
		assertTrue(canvas.introTimer < paused);

		restart();
		newGame();
		hold(Canvas.RIGHT, 100);
		canvas.keyPressed(Canvas.KEY_STAR);
		frames(1);
		choose("Quit");
		// Quitting through the menu clears Main's canvas and leaves a save whose first byte is 1.
		assertNull(Main.instance.canvas);
		assertEquals(1, saved("MB1UserInfo")[0]);
	}
}
