/*
 * Runs a small tile-based game on a 128x128 canvas. A background thread requests a repaint about
 * every 50 ms, and paint drives each stage in turn: the startup splash, the menu, story text, the
 * end screens and, during play, each object's tick, depth-sorted drawing and the HUD. Key presses
 * and soft-key commands only set the shared action field, which the next paint reads and usually
 * clears. Level objects live in objectData as two-byte records split per level by levelOffsets.
 * The player's position, stats, timer and story progress live in userInfo, and both arrays are
 * saved to RMS record stores. Sprite reaches this canvas through the static Sprite.game set in the
 * constructor.
 */
package MB1;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import game.Main;

public class GameCanvas extends Canvas implements Runnable, CommandListener {
	/**
	 * Replaced by a new Player on every playVibra call.
	 */
	Player vibraPlayer = null;
	Player melodyPlayer = null;
	
	/**
	 * Stops only the melody; any player error is ignored.
	 */
	public void stopMusic() {
		try { if (melodyPlayer != null) melodyPlayer.stop();
		} catch (Exception e) {}
	}	
	/**
	 * Runs only when settings[1] is 1, and plays the bundled iMelody resource once through a newly
	 * created player.
	 */
	public void playVibra() {
		if (settings[1] == 1) {
			try {
				vibraPlayer = Manager.createPlayer(getClass().getResourceAsStream("/vib.imy"), "audio/imelody");
				vibraPlayer.realize();
				vibraPlayer.setLoopCount(1);
				vibraPlayer.prefetch();
				vibraPlayer.start();
			} catch (Exception e) {}
		}
	}
	
	// A shot has hit the player; Sprite lowers the player's health itself.
	public void hurtPlayer() {
		playVibra();
	}

	/**
	 * Gated by settings[0]. Any nonzero note plays the same fixed 50 ms tone, so the value passed
	 * is not used as a pitch. Zero starts the MIDI melody unless the current melody player is in
	 * any state other than PREFETCHED (for example, while it is still playing). This stops
	 * drawMenu's call on every frame from restarting it, and the melody is recreated once it has
	 * finished.
	 */
	public void playSound(int note) {
		if (settings[0] == 1) {
			try {
				if (note != 0) {
					Manager.playTone(50, 50, 100);
				} else {
					if (melodyPlayer != null && melodyPlayer.getState() != Player.PREFETCHED) return;
					melodyPlayer = Manager.createPlayer(getClass().getResourceAsStream("/melody.mid"), "audio/midi");
					melodyPlayer.realize();
					melodyPlayer.setLoopCount(1);
					melodyPlayer.prefetch();
					melodyPlayer.start();
				}
			} catch (Exception e) {}
		}
	}

	// state 0: menu
	// state 1: intro story
	// state 2: game
	// state 3: you died
	// state 4: you did it
	public byte state = 0;
	/**
	 * Last game action from keys or commands; 0 means none, and the code that handles an action
	 * resets it.
	 */
	private int action = 0;
	public boolean stopped = true;
	public int level = 0;
	/**
	 * Off-screen image holding the current level's tiles and baked-in objects, rebuilt by
	 * changeLevel and also drawn by the end screen.
	 */
	public Image buffer = null;
	/**
	 * Subtracted when the level buffer is blitted; the win screen reuses scrollX as its scroll
	 * position.
	 */
	public int scrollX = 0;
	public int scrollY = 0;
	public Sprite player = null;
	/**
	 * Index 0 is always the player, so the loops over other objects start at 1.
	 */
	public Vector objects = new Vector();
	/**
	 * Certain dead sprites kept here so they are still written back into objectData when the level
	 * is stored.
	 */
	public Vector pending = new Vector();
	public Image objects1Image = null;
	public Image objects2Image = null;
	public Image tilesImage = null;
	public Image fontImage = null;
	private int menuIndex = 0;
	private boolean menuDrawn = false;
	private Vector menuItems = new Vector();
	/**
	 * Countdown in milliseconds; 0 means no timer is running.
	 */
	public long timeLeft = 0;
	public long lastTime = 0;
	/**
	 * Counts frames down from 120 through three 40-frame splash stages.
	 */
	public int introTimer = 120;
	/**
	 * 64 levels of 16x16 tiles, one byte per tile, so 64*256 = 16384 bytes.
	 */
	public byte[] mapData = new byte[16384];
	/**
	 * 97-byte save record. Bytes 0-1 hold the level, 2-3 the player position, 4 health, 5-14 props
	 * and 15-18 a checkpoint copy of bytes 0-3. Bytes 19-20 hold the seconds left, and other bytes
	 * are per-script story progress indexed by scriptIndex.
	 */
	public byte[] userInfo = null;
	public byte[] objectData = null;
	/**
	 * Level i's records occupy objectData[levelOffsets[i]] up to levelOffsets[i+1]; entry 64 is
	 * the total length.
	 */
	public int[] levelOffsets = new int[65];
	/**
	 * [0] is sound and [1] is vibration; 1 means on.
	 */
	public byte[] settings = {1,1};
	/**
	 * Index into userInfo of the current script's progress byte; the script's text is
	 * scriptOffsets entry scriptIndex - 21.
	 */
	public int scriptIndex = 0;
	public int textX = 0;
	public int textY = 0;
	/**
	 * Start offset of each zero-terminated string in script.dat.
	 */
	public int[] scriptOffsets = new int[77];

	/**
	 * Loads the map, indexes the script file, builds the level offsets and restores settings.
	 * "Load" is offered only when MB1ObjInfo already exists, because opening it without creation
	 * throws otherwise.
	 */
	public GameCanvas() {
		InputStream stream = null;
		try {
			while (stream == null) stream = getClass().getResourceAsStream("/map.dat");
			stream.read(mapData, 0, 16384);
			stream.close();
			stream = null;
			while (stream == null) stream = getClass().getResourceAsStream("/script.dat");
			boolean done = false;
			int scriptNum = 1;
			int index = 0;
			int ch;
			scriptOffsets[0] = 0;
			// Each zero byte ends a string, and the next string starts one byte later. For
			// "AB\0C\0" the offsets become 0, 3, 5. The loop ends at end of stream (-1).
			while (!done) {
				ch = stream.read();
				if (ch == 0) {
					scriptOffsets[scriptNum] = index + 1;
					++scriptNum;
				}
				if (ch == -1) done = true;
				++index;
			}
			stream.close();
			stream = null;
			while (stream == null) stream = getClass().getResourceAsStream("/obj.dat");
			index = 0;
			// The first 64 bytes of obj.dat are per-level record counts, and each record is two
			// bytes. Counts 3 then 0 give offsets 0, 6, 6.
			for (int i = 0; i < 64;i++) {
				levelOffsets[i] = index;
				ch = stream.read() * 2;
				index += ch;
			}
			levelOffsets[64] = index;
			stream.close();
			buffer = Image.createImage(128, 128);
			fontImage = Image.createImage("/Alpha.png");
			RecordStore record = RecordStore.openRecordStore("MB1GameInfo", true);
		    // Settings are taken from the first record found, replacing the defaults.
		    if (record.getNumRecords() != 0) settings = record.getRecord(record.enumerateRecords(null, null, true).nextRecordId());
		    record.closeRecordStore();
	        System.gc();
		} catch (Exception e) {}
		// Must be set before any Sprite is built, since sprites reach the game through it.
		Sprite.game = this;
		objectData = null;
		userInfo = null;
		try {
			RecordStore record = RecordStore.openRecordStore("MB1ObjInfo", false);
			record.closeRecordStore();
			menuItems.addElement("Load");
		} catch (Exception e) {}
		menuItems.addElement("New");
		menuItems.addElement("Quit");
		setCommandListener(this);
		addCommand(selectCommand);
        System.gc();
	}

	public void startLoop() {
		new Thread(this).start();
	}
	
	/**
	 * Paces repaint requests to about 50 ms apart. If 12 ms passed since the last request, it
	 * sleeps 38 ms. Anything over 50 ms gives no sleep, and the first pass (then = 0) never
	 * sleeps.
	 */
	public void run() {
		long then = 0;
		long now = 0;
		long sleep = 0;
		stopped = false;
		while(!stopped) {
			now  = System.currentTimeMillis();
			// did rendering take more than 50 ms?
			sleep = 50 - (now - then);
			if (sleep < 0) {
				sleep = 0;
			}
			try {
				Thread.sleep(sleep);
			} catch (Exception x) {}
			then = System.currentTimeMillis();
			repaint();
		}
	} 
	
	/**
	 * A nonzero direction first writes the current level's objects back into its objectData slice.
	 * It then moves to the next level, records it in userInfo, spawns that level's objects and
	 * redraws the tile buffer. Zero only loads the current level.
	 */
	public void changeLevel(int direction) {
		try {
			if (direction != 0) {
				int offset = levelOffsets[level];
				int offsetEnd = levelOffsets[level + 1];
				// Pops sprites from the end of objects, skipping the player and not writing kind
				// 24. Then it pops from pending and pads the rest of the slice with zero records,
				// so the old level's sprites leave the list.
				while (offset != offsetEnd) {
					if (objects.size() > 1) {
						Sprite sprite = (Sprite) objects.elementAt(objects.size() - 1);
						if (sprite.kind != 24) {
							objectData[offset++] = sprite.typeCode;
							objectData[offset++] = sprite.positionCode;
						}
						objects.removeElementAt(objects.size() - 1);
					} else {
						if (pending.size() != 0) {
							Sprite sprite = (Sprite) pending.elementAt(pending.size() - 1);
							objectData[offset++] = sprite.typeCode;
							objectData[offset++] = sprite.positionCode;
							pending.removeElementAt(pending.size() - 1);
						} else {
							objectData[offset++] = 0;
							objectData[offset++] = 0;
						}
					}
				}
			}
			
			level += direction;
	
			// write level and player position to user info
			userInfo[0] = (byte) (level % 128);
			userInfo[1] = (byte) (level / 128);
			userInfo[2] = (byte) player.x;
			userInfo[3] = (byte) player.y;

			int offset = levelOffsets[level];
			int count = (levelOffsets[level + 1] - offset) / 2;
			for (int i = 0;i < count; ++i) {
				byte typeCode = objectData[offset++];
				byte positionCode = objectData[offset++];
				// A type code of 0 marks an empty slot and spawns nothing.
				if (typeCode != 0) {
					objects.addElement(new Sprite(typeCode, positionCode));
				}
			}

			Graphics graphics = buffer.getGraphics();
			int tileNum = 0;
			int tileX;
			int tileY;
			// The tile sheet is 12 tiles (96 px) wide. Tile 25 comes from column 25 % 12 = 1
			// (offset 8) and row 25 / 12 = 2 (offset 16).
			for (tileY = 0; tileY < 16; ++tileY) {
				for (tileX = 0; tileX < 16; ++tileX) {
					graphics.setClip(tileX * 8, tileY * 8, 8, 8);
					tileNum =  mapData[level * 256 + tileY * 16 + tileX];
					// Bytes are signed, so adding 256 maps them to tile numbers 0..255.
					if (tileNum < 0) tileNum += 256;
					graphics.drawImage(tilesImage, tileX * 8 - ((tileNum * 8) % 96), tileY * 8 - ((tileNum / 12) * 8), 0);
				}
			}
			Sprite sprite;
			// Kinds 1, 4, 8, 16 and 32 are drawn once into the buffer here. Paint's per-frame list
			// takes only kinds 128 and 24.
			for (int i = 1; i < objects.size(); ++i) {
				sprite = (Sprite) objects.elementAt(i);
				switch (sprite.kind) {
					case 1: case 4: case 8: case 16: case 32:
						graphics.setClip(sprite.x, sprite.y, sprite.width, sprite.height);
						graphics.drawImage(objects2Image, sprite.x - sprite.imageOffsetX, sprite.y - sprite.imageOffsetY, 0);
						break;
					default:
						break;
				}
			}
	
			Sprite.alerted = false;
			player.command(action);
		} catch (Exception e) {}
	}
	
	/**
	 * While introTimer is nonzero, each frame counts it down. The credit text, the first logo and
	 * the title are drawn only on frames 119, 79 and 39.
	 */
	protected void paint(Graphics graphics) {
		if (introTimer != 0) {
			--introTimer;
			if (introTimer > 40) {
				if (introTimer > 80) {
					if (introTimer == 119) {
						graphics.setColor(0x00000000);
						graphics.fillRect(0, 0, 128, 128);
						System.gc();
						drawText(graphics, "Licensed to", 27, 57);
						drawText(graphics, "Northwind", 36, 64);
						drawText(graphics, "Toy Works", 27, 71);
					}
				} else {
					if (introTimer == 79) {
						graphics.setColor(0x00000000);
						graphics.fillRect(0, 0, 128, 128);
						try {
							graphics.drawImage(Image.createImage("/PP.png"), 18, 53, 0);
						} catch (Exception e) {}
					}
				}
			} else {
				 if (introTimer == 39) {
					 graphics.setColor(0x00000000);
					 graphics.fillRect(0, 0, 128, 128);
					 try {
						 graphics.drawImage(Image.createImage("/MB1.png"), 20, 54, 0);
						 System.gc();
						 // The sprite sheets and tiles load only here, so menus and play depend on
						 // the splash having reached its third stage.
						 objects1Image = Image.createImage("/Objects1.png");
						 tilesImage = Image.createImage("/Tiles.png");
						 objects2Image = Image.createImage("/Objects2.png");
					 } catch (Exception e) {}
				}
			}
			drawText(graphics, "v1.05", 93, 121);
			return;
		}
		// Keeps lastTime current outside play so drawHud does not subtract time spent in menus or
		// story screens.
		if (state != 2) lastTime = System.currentTimeMillis();
		switch (state) {
			case 0:
				drawMenu(graphics);
				return;
			case 1:
				drawStory(graphics);
				return;
			case 3: case 4:
				drawEndScreen(graphics, state == 4);
				return;
			default:
				break;
		}
		
		// draw sprites
		Vector spritesV = new Vector();
		spritesV.addElement(player);
		for (int i = 1; i < objects.size(); ++i) {
			Sprite sprite = (Sprite) objects.elementAt(i);
			sprite.tick(graphics);
			// Removing shifts later elements down, so i is stepped back to avoid skipping the next
			// sprite.
			if (sprite.health <= 0) {
				if (sprite.kind == 128 && sprite.props[5] == 3) pending.addElement(sprite);
				if (sprite.kind == 64 && sprite.props[0] == 25) pending.addElement(sprite);
				objects.removeElementAt(i);
				--i;
			} else if (sprite.kind == 128 || sprite.kind == 24) {
				// store sprite in spritesV, sorted by y
				int n;
				for (n = 0; n < spritesV.size(); ++n) if (sprite.y <= ((Sprite) spritesV.elementAt(n)).y) break;
				spritesV.insertElementAt(sprite, n);
			}
		}
		player.command(action);
		
		// copy player stats to user info on each screen repaint
		userInfo[ 4] = (byte) player.health;
		userInfo[ 5] = (byte) player.props[ 0];
		userInfo[ 6] = (byte) player.props[ 1];
		userInfo[ 7] = (byte) player.props[ 2];
		userInfo[ 8] = (byte) player.props[ 3];
		userInfo[ 9] = (byte) player.props[ 4];
		userInfo[10] = (byte) player.props[ 5];
		userInfo[11] = (byte) player.props[ 6];
		userInfo[12] = (byte) player.props[ 7];
		userInfo[13] = (byte) player.props[ 8];
		
		graphics.drawImage(buffer, 0 - scrollX, 0 - scrollY, 0);
		
		for (int i = 0; i < spritesV.size(); ++i) {
			((Sprite) spritesV.elementAt(i)).render(graphics, scrollX, scrollY);
		}
		
		// State 3 takes effect on the next frame.
		if (player.health <= 0) {
			state = 3;
			player.health = 0;
		}
		drawHud(graphics);
	}

	/**
	 * Select and Fire both act as FIRE. Menu leaves play only when the game is running, and swaps
	 * the soft keys back to Select.
	 */
	public void commandAction(Command command, Displayable displayable) {
		if (command == selectCommand) {
			action = FIRE;
		}
		if (command == fireCommand) {
			action = FIRE;
		}
		if (command == menuCommand) {
			if (state == 2) {
				state = 0;
				action = 0;
				removeCommand(fireCommand);
				removeCommand(menuCommand);
				addCommand(selectCommand);
			}
		}
	}

	public void keyPressed(int keyCode) {
		action = getGameAction(keyCode);
		// Star during play acts like the Menu command.
		if (keyCode == KEY_STAR && state == 2) {
			state = 0;
			action = 0;
			removeCommand(fireCommand);
			removeCommand(menuCommand);
			addCommand(selectCommand);
		}
	}

	protected void keyRepeated(int keyCode) {
		keyPressed(keyCode);
	}

    /**
     * Any key release clears the action, so a press is handled only if a frame runs before the
     * release.
     */
    protected void keyReleased(int keyCode) {
		action = 0;
	}
    
	public void drawHud(Graphics graphics) {
		// Full health 100 gives 100*256/800 = 32, clamped to 31 to stay inside the bar; health 50
		// gives 16.
		int w = player.health * 256 / 800;
		if (w == 32) w = 31;
		graphics.setClip(1, 118, 38, 9);
		graphics.drawImage(objects2Image, -53, 78, 0);
		graphics.setColor(0x00ddffb9);
		graphics.drawLine(4, 121, 4 + w, 121);
		graphics.setColor(0x0082ff00);
		graphics.drawLine(4, 122, 4 + w, 122);
		graphics.drawLine(4, 123, 4 + w, 123);
		graphics.setClip(72, 1, 55, 9);
		graphics.drawImage(objects2Image, 72, -39, 0);
		for (int i = 0; i < 6;++i) {
			// userInfo 5..10 mirror player.props 0..5; each nonzero value shows one icon.
			if (userInfo[5 + i] == 0) continue;
			graphics.setClip(76 + 8 * i, 4, 7, 3);
			graphics.drawImage(objects2Image, 76 + 8 * i - (121 + 7 * (i % 2)), -36 - (i / 2) * 3, 0);
		}
		// Counts the timer down by real elapsed time. It vibrates whenever the 5-second bucket
		// changes (10020 to 9970 ms goes from 2 to 1). Whole seconds are stored split in 7 bits:
		// 180 s gives 52 and 1.
		if (timeLeft != 0) {
			long last = timeLeft;
			long now = System.currentTimeMillis();
			timeLeft -= now - lastTime;
			lastTime = now;
			if (timeLeft <= 0) {
				state = 3;
				timeLeft = 0;
			}
			if (timeLeft / 5000 != last / 5000) playVibra();
			int time = (int) (timeLeft / 1000);
			userInfo[19] = (byte) (time % 128);
			userInfo[20] = (byte) (time / 128);
			drawText(graphics, "" + time, 108, 118);
		}
	}

	/**
	 * A new game resets both stores from obj.dat and a fresh userInfo, then opens the first story
	 * script in state 1. Loading reads the first record of each store and goes straight to play.
	 * Both paths then rebuild the player from userInfo and load the level.
	 */
	void startGame(boolean newGame) {
		try {
			RecordStore record = null;
			int index;
			if (newGame) {
				try {
					RecordStore.deleteRecordStore("MB1ObjInfo");
					RecordStore.deleteRecordStore("MB1UserInfo");
				} catch (Exception e) {}
				// reset object info to original values
				record = RecordStore.openRecordStore("MB1ObjInfo", true);
				objectData = new byte[levelOffsets[64]];
				InputStream stream = null;
				while (stream == null) stream = getClass().getResourceAsStream("/obj.dat");
				// Skips the 64-byte count header that the constructor already read into
				// levelOffsets.
				stream.skip(64);
				stream.read(objectData, 0, levelOffsets[64]);
				record.addRecord(objectData, 0, levelOffsets[64]);
				record.closeRecordStore();
				stream.close();
				record = null;
				// add new user info record
				record = RecordStore.openRecordStore("MB1UserInfo", true);
				userInfo = new byte[97];
				for (int i = 0; i < userInfo.length; ++i) userInfo[i] = 0;
				// start position
				userInfo[0] = 0;
				userInfo[1] = 0;
				userInfo[2] = 48;
				userInfo[3] = 64;
				userInfo[4] = 100;

				// Checkpoint copy of the level and position; the end screen restores bytes 0-3
				// from here.
				userInfo[15] = userInfo[0];
				userInfo[16] = userInfo[1];
				userInfo[17] = userInfo[2];
				userInfo[18] = userInfo[3];

				userInfo[19] = 0;
				userInfo[20] = 0;
				
				record.addRecord(userInfo, 0, userInfo.length);
				record.closeRecordStore();
				
				scrollX = 0;
				scrollY = 0;
				// Script 64 in scriptOffsets (85 - 21).
				scriptIndex = 85;
				
				state = 1;
			} else {
				record = RecordStore.openRecordStore("MB1ObjInfo", true);
			    index =  record.enumerateRecords(null, null, true).nextRecordId();
				objectData = record.getRecord(index);
				record.closeRecordStore();
				record = RecordStore.openRecordStore("MB1UserInfo", true);
				userInfo = record.getRecord(record.enumerateRecords(null, null, true).nextRecordId());
				record.closeRecordStore();
				state = 2;
			}
		} catch (Exception e) {}
		
		objects.removeAllElements();
		pending.removeAllElements();
		player = new Sprite((byte) 0, (byte) 85);
		objects.addElement(player);
		level = userInfo[0];
		level += userInfo[1]* 128;
		player.x = userInfo[2];
		player.y = userInfo[3];
		player.health = userInfo[4];
		player.props[0] = userInfo[5];
		player.props[1] = userInfo[6];
		player.props[2] = userInfo[7];
		player.props[3] = userInfo[8];
		player.props[4] = userInfo[9];
		player.props[5] = userInfo[10];
		player.props[6] = userInfo[11];
		player.props[7] = userInfo[12];
		player.props[8] = userInfo[13];
		player.props[9] = userInfo[14];
		
		// Seconds to milliseconds: 52 + 1*128 = 180 gives 180000.
		timeLeft = userInfo[19];
		timeLeft += userInfo[20] * 128;
		timeLeft *= 1000;
		changeLevel(0);
		
		removeCommand(selectCommand);
		addCommand(fireCommand);
		addCommand(menuCommand);
	}

	/**
	 * The fixed seed 11 gives the same 21 stars on every call, placed on an 8-pixel grid and
	 * picked from three 7-pixel-wide variants.
	 */
	void drawStars(Graphics graphics) {
		graphics.setColor(0x00000000);
		graphics.fillRect(0, 0, 128, 128);
		int x,y,i;
		int n = 21;
		Main.random.setSeed(11);
		for (int m = 0; m < n; ++m) {
			x = (Math.abs(Main.random.nextInt()) % 16) * 8;
			y = (Math.abs(Main.random.nextInt()) % 16) * 8;
			i = (Math.abs(Main.random.nextInt()) % 3) * 7;
			graphics.setClip(x, y, 7, 7);
			graphics.drawImage(objects2Image, x - (92 + i), y - 40, 0);
		}
	}

	/**
	 * A "Sound on" or "Vibra on" label shows the current setting, and selecting it switches that
	 * setting off.
	 */
	void drawMenu(Graphics graphics) {
		playSound(0);
		// With no key pressed, the menu is drawn once and later frames skip redrawing. After a
		// selection, menuDrawn is false, so the next frame draws the new list.
		if (action == 0) {
			if (menuDrawn) return;
		}
		menuDrawn = true;
		if (action == FIRE) {
			action = 0;
			menuDrawn = false;
			String selected = (String) menuItems.elementAt(menuIndex);
			menuItems.removeAllElements();
			menuIndex = 0;
			if (selected.equals("New") || selected.equals("Load")) {
				graphics.setColor(0x00000000);
				graphics.fillRect(0, 0, 128, 128);
				startGame(selected.equals("New"));
				menuItems.addElement("Resume");
				menuItems.addElement("Options");
				menuItems.addElement("Main menu");
				menuItems.addElement("Quit");
			} else if (selected.equals("Quit")) {
				Main.instance.destroyApp(false);
				Main.instance.notifyDestroyed();
			} else if (selected.equals("Options")) {
				if (settings[0] == 1) {
					menuItems.addElement("Sound on");
				} else {
					menuItems.addElement("Sound off");
				}
				if (settings[1] == 1) {
					menuItems.addElement("Vibra on");
				} else {
					menuItems.addElement("Vibra off");
				}
				menuItems.addElement("Back");
			} else if (selected.equals("Sound on")) {
				settings[0] = 0;
				menuItems.addElement("Sound off");
				if (settings[1] == 1) {
					menuItems.addElement("Vibra on");
				} else {
					menuItems.addElement("Vibra off");
				}
				menuItems.addElement("Back");
				stopMusic();
			} else if (selected.equals("Sound off")) {
				settings[0] = 1;
				menuItems.addElement("Sound on");
				if (settings[1] == 1) {
					menuItems.addElement("Vibra on");
				} else {
					menuItems.addElement("Vibra off");
				}
				menuItems.addElement("Back");
				playSound(523);
				playSound(0);
			} else if (selected.equals("Vibra on")) {
				if (settings[0] == 1) {
					menuItems.addElement("Sound on");
				} else {
					menuItems.addElement("Sound off");
				}
				settings[1] = 0;
				menuItems.addElement("Vibra off");
				menuItems.addElement("Back");
				// Leaves the cursor on the Vibra entry just toggled.
				menuIndex = 1;
			} else if (selected.equals("Vibra off")) {
				if (settings[0] == 1) {
					menuItems.addElement("Sound on");
				} else {
					menuItems.addElement("Sound off");
				}
				settings[1] = 1;
				menuItems.addElement("Vibra on");
				menuItems.addElement("Back");
				menuIndex = 1;
				playVibra();
			} else if (selected.equals("Back")) {
				menuItems.addElement("Resume");
				menuItems.addElement("Options");
				menuItems.addElement("Main menu");
				menuItems.addElement("Quit");
				// Puts the cursor on Options, the entry just left.
				menuIndex = 1;
			} else if (selected.equals("Main menu")) {
				saveGame();
				objectData = null;
				userInfo = null;
				menuItems.addElement("Load");
				menuItems.addElement("New");
				menuItems.addElement("Quit");
			} else if (selected.equals("Resume")) {
				menuItems.addElement("Resume");
				menuItems.addElement("Options");
				menuItems.addElement("Main menu");
				menuItems.addElement("Quit");
				state = 2;
				removeCommand(selectCommand);
				addCommand(fireCommand);
				addCommand(menuCommand);
			}
			// Nothing is drawn on the frame that handles FIRE; menuDrawn is false, so the next
			// frame draws the new list.
			return;
		}
		drawStars(graphics);
		if (action == UP) {
			--menuIndex;
			if (menuIndex < 0) menuIndex = menuItems.size() - 1;
		}
		if (action == DOWN) {
			++menuIndex;
			if (menuIndex == menuItems.size()) menuIndex = 0;
		}
		action = 0;
		for (int i = 0; i < menuItems.size(); ++i) {
			String str;
			if (i == menuIndex) {
				str = ">" + menuItems.elementAt(i) + "<";
			} else {
				str = (String) menuItems.elementAt(i);
			}
			// Centres on 7-pixel glyphs and 8-pixel lines. ">New<" (5 chars) starts at x 64 - 17 =
			// 47, and three items start at y 52.
			drawText(graphics, str, 64 - str.length() * 7 / 2, 64 - menuItems.size() * 4 + i * 8);
		}
	}
	
	/**
	 * The win screen scrolls the buffer left by one pixel per frame, wrapping at 128, with three
	 * copies covering the screen. On FIRE, either screen returns the save to its checkpoint with
	 * health 100 and no timer, saves, and goes back to the main menu.
	 */
	void drawEndScreen(Graphics graphics, boolean youDidIt) {
		if (youDidIt) {
			--scrollX;
			if (scrollX < 0) scrollX = 127;
			graphics.drawImage(buffer, scrollX - 128, 0, 0);
			graphics.drawImage(buffer, scrollX, 0, 0);
			graphics.drawImage(buffer, scrollX + 128, 0, 0);
			drawText(graphics, "You did it!", 26, 44);
			drawText(graphics, "Press Fire!", 26, 74);
			graphics.setClip(60, 60, 8, 4);
			graphics.drawImage(objects2Image, -53, 20, 0);
		} else {
			drawText(graphics, "Game over!", 29, 60);
		}
		if (action != FIRE) return;
		action = 0;
		userInfo[ 4] = 100;
		userInfo[ 0] = userInfo[15];
		userInfo[ 1] = userInfo[16];
		userInfo[ 2] = userInfo[17];
		userInfo[ 3] = userInfo[18];
		userInfo[19] = 0;
		userInfo[20] = 0;
		// A zero progress byte makes the script at scriptIndex 62 start again from its first
		// character.
		userInfo[62] = 0;
		timeLeft = 0;
		saveGame();
		state = 0;
		objectData = null;
		userInfo = null;
		menuItems.removeAllElements();
		menuItems.addElement("Load");
		menuItems.addElement("New");
		menuItems.addElement("Quit");
		menuIndex = 0;
	}

	/**
	 * The font sheet holds 32 seven-pixel glyphs per row, starting at character 32. 'A' gives (65
	 * - 32)*7 = 231, which is column 231 % 224 = 7 and row 1. A space advances only 4 pixels.
	 */
	public void drawText(Graphics graphics, String str, int x, int y) {
        try {
	        int len = str.length();
	      	char ch;
	        for (int j = 0;j < len; ++j) {
	        	graphics.setClip(x, y, 7, 7);
	  	        ch = str.charAt(j);
	  	        if (ch == ' ') {
		 	    	x += 4;
		 	    	continue;
	  	        }
	  	        int glyph = (ch - 32) * 7;
	  	        graphics.drawImage(fontImage, x - glyph % 224, y - (glyph / 224) * 7 + 1, 0);
	  	        x += 7;
	        }
            // Restores the full-screen clip that each glyph narrowed.
            graphics.setClip(0, 0, 128, 128);
	    } catch (Exception e) {}
	}

	/**
	 * Deletes, then re-adds, each store whose array is non-null, so each store ends up holding one
	 * record. The current level's slice is refreshed from the live objects first.
	 */
	public void saveGame() {
		try {
			try {
				if (objectData != null) RecordStore.deleteRecordStore("MB1ObjInfo");
				if (userInfo != null) RecordStore.deleteRecordStore("MB1UserInfo");
				if (settings != null) RecordStore.deleteRecordStore("MB1GameInfo");
			} catch (Exception e) {}
			if (objectData != null) {
				int spriteI = 1;
				int pendingI = 0;
				Sprite sprite;
				int offset = levelOffsets[level];
				int offsetEnd = levelOffsets[level + 1];
				while (offset != offsetEnd) {
					// Unlike changeLevel, this keeps the live objects in order and does not
					// remove them, so play can continue after saving.
					if (spriteI < objects.size()) {
						sprite = (Sprite) objects.elementAt(spriteI);
						if (sprite.kind != 24) {
							objectData[offset++] = sprite.typeCode;
							objectData[offset++] = sprite.positionCode;
						}
						++spriteI;
					} else {
						if (pendingI < pending.size()) {
							sprite = (Sprite) pending.elementAt(pendingI);
							objectData[offset++] = sprite.typeCode;
							objectData[offset++] = sprite.positionCode;
							++pendingI;
						} else {
							objectData[offset++] = 0;
							objectData[offset++] = 0;
						}
					}
				}
				RecordStore record = RecordStore.openRecordStore("MB1ObjInfo", true);
				record.addRecord(objectData, 0, levelOffsets[64]);
				record.closeRecordStore();
			}
			if (userInfo != null) {
				RecordStore record = RecordStore.openRecordStore("MB1UserInfo", true);
				// Always writes the full 97-byte record that startGame builds.
				record.addRecord(userInfo, 0, 97);
				record.closeRecordStore();				
			}
			if (settings != null) {
				RecordStore record = RecordStore.openRecordStore("MB1GameInfo", true);
			    record.addRecord(settings, 0, 2);
			    record.closeRecordStore();		
			}
		} catch (Exception e) {}		
	}

	/**
	 * userInfo[scriptIndex] counts the characters already typed: 0 means not started and -1 means
	 * finished. Once finished, a key press either moves to the next script in a chain or starts
	 * play; scriptIndex 64 sets a 180000 ms timer. Script 69 loops back to 65, scripts 77, 83 and
	 * 84 reset so they replay, and 96 starts the win screen.
	 */
	public void drawStory(Graphics graphics) {
		if (userInfo[scriptIndex] == -1) {
			if (action != 0) {
				action = 0;
				switch (scriptIndex) {
					case 40:
					case 42:
					case 38:
					case 37:
					case 48:
					case 46:
					case 43:
					case 39:
					case 50:
					case 44:
					case 52:
					case 53:
					case 59:
					case 58:
					case 55:
					case 60:
					case 62:
					case 63:
					case 91:
					case 85:
					case 94:
					case 95:
					case 88:
					case 90:
					case 92:
					case 89:
					case 87:
					case 86:
						++scriptIndex;
						return;
					case 64:
						state = 2; // start game
						timeLeft = 3 * 60 * 1000;
						return;
					case 69:
						scriptIndex = 65;
						return;
					case 84:
					case 83:
					case 77:
						userInfo[scriptIndex] = 0;
						break;
					case 96:
						drawStars(buffer.getGraphics());
						scrollX = 0;
						state = 4; // play end sequence
						return;
					default:
						break;
				}
				state = 2; // start game
			}
			return;
		}
		// Reads script scriptIndex - 21 without its terminator. Offsets 0 and 3 give count 3, so 2
		// bytes are read.
		if (userInfo[scriptIndex] == 0) {
			graphics.setColor(0x00000000);
			graphics.fillRect(0, 0, 128, 128);
			textX = 3;
			textY = 3;
			InputStream stream = null;
			try {
				while (stream == null) stream = getClass().getResourceAsStream("/script.dat");
				int count = scriptOffsets[scriptIndex - 21 + 1] - scriptOffsets[scriptIndex - 21];
				stream.skip(scriptOffsets[scriptIndex - 21]);
				byte[] buf = new byte[count];
				stream.read(buf, 0, count - 1);
				text = new String(buf, 0, count - 1);
				stream.close();
			} catch (Exception e) {}
		}
		int space;
		// Types one character per frame, while FIRE prints the rest at once; the loop still stops
		// at the end of the text.
		int count = 1;
		if (action == FIRE) {
			count = text.length();
			action = 0;
		}
		for (int i = 0; i < count; ++i) {
			if (userInfo[scriptIndex] == text.length()) {
				userInfo[scriptIndex] = -1;
				return;
			}
			char ch = text.charAt(userInfo[scriptIndex]);
			switch (ch) {
				case ' ':
					// Word wrap measures the upcoming word against x 123. At textX 94 a
					// four-letter word gives 94 + 4*7 = 122 and stays on the line, while at textX
					// 101 it gives 129 and moves to textX 3 on the next 7-pixel line.
					space = text.indexOf(' ', userInfo[scriptIndex] + 1);
					if (space == -1) space = text.length();
					if (textX + ((space - 1) - userInfo[scriptIndex]) * 7 > 123) {
						textX = 3;
						textY += 7;
					} else {
						textX += 7;
					}
					break;
				default:
					graphics.setClip(textX, textY, 7, 7);
					int glyph = (ch - 32) * 7;
					graphics.drawImage(fontImage, textX - glyph % 224, textY - (glyph / 224) * 7 + 1, 0);
					textX += 7;
					break;
			}
			// Progress lives in userInfo, so a save during a story keeps the typing position.
			++userInfo[scriptIndex];
		}
	}
	
	private Command fireCommand = new Command("Fire", Command.SCREEN, 1);
	private Command menuCommand = new Command("Menu", Command.BACK, 1);
	private Command selectCommand = new Command("Select", Command.SCREEN, 1);
	/**
	 * Text of the script currently being typed, reloaded whenever its progress byte is 0.
	 */
	private String text = "";
}
