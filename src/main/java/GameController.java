/*
 * Drives the game's menu screens, settings and unlock progress, and keeps them in a 19-byte record
 * in the RecordStore "GDTRStates", while race times go through ScoreStore, which is opened per
 * level and track. loadPart must be called with stages 1 to 7 in order, because each stage uses
 * fields built by earlier ones: stage 3 reads the save slots filled in stage 2, and stage 5 adds
 * entries to screens made in stage 4. After that, handleState reacts to game states by showing a
 * screen and then blocking in a frame-paced loop until the game leaves its paused state or the
 * controller shuts down. While that loop runs, handleKey turns key presses into ListView moves,
 * and selectChild carries out whichever menu entry was chosen. setScreen is the single point where
 * the visible screen changes, and it also refreshes the ranking, result and start screens as they
 * are entered.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Keeps exactly one instance of every screen and menu entry. selectChild, handleKey and setScreen
 * tell them apart by object identity with ==, so each must be built once in loadPart and never
 * replaced.
 */
public class GameController implements GameHost {

	// Slots 0..15 hold settings and progress, slots 16..18 the player name; -127 marks an unset slot.
	private byte[] saveData;
	/**
	 * The game object, reached for its board (track names and loading), rider (simulation state
	 * and bike class) and view (canvas size, repaint and control scheme).
	 */
	private Micro game;
	/**
	 * Holds race times for one level and track at a time. Each open call here is matched by a
	 * close, either within the same call or later in finishTrack.
	 */
	private ScoreStore scores;

	/**
	 * null is used as the shutdown signal: shutdown sets it, paint and handleKey then do nothing,
	 * and the handleState loop ends and stops Micro.running.
	 */
	public ListView currentScreen;

	private ListView mainMenu, startMenu, settingsMenu, aboutMenu, helpMenu;
	private ListView clearRecordsScreen, resetScreen, resultScreen;

	private ListView gameMenuScreen;
	private TickTask startGameLink, settingsLink, helpLink;
	/**
	 * Each option entry is paired with the list screen from its getMenu, which is fetched again
	 * each time the option is clicked.
	 */
	private MenuItem levelOption;
	private ListView levelList;
	private MenuItem trackOption;
	/**
	 * Set when the track list is opened, so that setScreen can tell a return from this list and
	 * store the chosen track for the level.
	 */
	private ListView trackList;
	private MenuItem classOption;
	private ListView classList;

	private ListView rankingScreen;
	private TickTask rankingLink;
	private MenuItem startCommand;

	private MenuItem perspectiveOption;
	private ListView perspectiveList;
	private MenuItem shadowOption;
	private ListView shadowList;
	private MenuItem playerDetailOption;
	private ListView playerDetailList;
	private MenuItem bikeDetailOption;
	private ListView bikeDetailList;
	private MenuItem controlOption;
	private ListView controlList;
	private MenuItem frontViewOption;
	private ListView frontViewList;

	private TickTask clearRecordsLink, resetAllLink;
	private MenuItem yesCommand, noCommand;
	private MenuItem saveSettingsCommand;

	private ListView hintScreen;

	private TickTask aboutLink;
	private ListView introScreen;
	private TickTask introLink;
	private ListView keyHelpScreen;
	private TickTask keyHelpLink;
	private ListView unlockScreen;
	private TickTask unlockLink;
	private ListView rankingInfoScreen;
	private TickTask rankingInfoLink;
	private ListView supportScreen;
	private TickTask supportLink;
	private ListView settingsInfoScreen;
	private TickTask settingsInfoLink;

	private ListView nameInputScreen;

	private MenuItem backCommand;
	private MenuItem backToStartCommand, continueCommand, backToMenuCommand, exitCommand, restartCommand, nextTrackCommand;

	private MenuItem okCommand, nameCommand;

	/**
	 * Finishing time in hundredths of a second, given by setRaceTime and shown through formatTime.
	 * It starts at -1 in stage 1.
	 */
	private long raceTime;
	/**
	 * Working fields for formatTime, holding -1 until the first time is formatted.
	 */
	private int seconds, hundredths;
	private String timeText;
	/**
	 * Three ASCII bytes, "AAA" (65, 65, 65) by default. It is replaced by the name input screen's
	 * characters whenever the result screen is shown, and it is saved to slots 16 to 18.
	 */
	private byte[] playerName;

	byte[] trackLimits = new byte[3];

	/**
	 * The highest selectable bike class index. It reaches 3 only after the last level is completed.
	 */
	byte classLimit = 0;
	/**
	 * Highest selectable level index, from 0 to 2. Once built, the level option's visible limit is
	 * what actually gates play and is what saveSettings stores.
	 */
	byte levelLimit = 0;

	/**
	 * The track last chosen for each level, indexed by level, so switching levels brings back that
	 * level's previous track selection.
	 */
	int[] trackIndices = { 0, 0, 0 };

	/**
	 * Shares the board's per-level track name arrays from stage 3 onward. Its row lengths give the
	 * track count of each level.
	 */
	String[][] trackNames;
	/**
	 * Either the three-entry or the four-entry label array, depending on whether bike class 3 is
	 * unlocked.
	 */
	String[] classLabels = new String[3];
	String[] allClassLabels;

	private RecordStore recordStore;
	/**
	 * Id of the settings record, or -1 when none was found. saveSettings then adds a record and
	 * stores the new id.
	 */
	private int recordId = -1;
	/**
	 * When false, writeSetting, writeRecord and the record write in saveSettings do nothing, so
	 * changes remain only in memory.
	 */
	private boolean storeOpen;

	private Image background;

	/**
	 * The level and track of the run in progress, captured in handleState states 1 and 2. Restart,
	 * back-to-start and the result screen titles use these rather than the options, which may have
	 * moved on.
	 */
	private int savedLevel = 0, savedTrack = 0;
	/**
	 * Set by finishTrack when the last track of a level was finished. It decides whether the
	 * next-track entry is offered and how it moves the selection.
	 */
	private boolean levelComplete = false;
	/**
	 * One-shot flag that consumeTransition reads and clears.
	 */
	private boolean transitionPending = false;

	/**
	 * Monitor used only to time out the frame wait in handleState while the rider steps.
	 */
	private Object lock;

	/**
	 * Bike class shown on the ranking screen. handleKey keeps it between 0 and the class option's
	 * visible limit.
	 */
	public int rankingClass = 0;

	private String[] levelNames = { "\u83dc\u9e1f", "\u719f\u7ec3", "\u5927\u5e08" };

	/**
	 * For the on/off options, index 0 means on. For example, LevelLoader.perspective is set from
	 * perspectiveSetting == 0.
	 */
	private byte perspectiveSetting = 0;
	private byte shadowSetting = 0;
	private byte playerDetailSetting = 0;
	private byte bikeDetailSetting = 0;
	private byte controlSetting = 0;
	private byte frontViewSetting = 0;

	/**
	 * Level, track and bike class selection restored from slots 10, 11 and 12 at load.
	 */
	private byte trackSaved = 0;
	private byte levelSaved = 0;
	private byte classSaved = 0;

	private byte spareSetting = 0;

	private String[] onOffLabels = null;
	private String[] controlSchemes = null;

	private TextLine blankLine = null;

	/**
	 * paint draws nothing while this is true. setScreen and handleState always clear it.
	 */
	public boolean inputBlocked = false;

	/**
	 * Key that sends the select action to the current screen, but only while okVisible is set.
	 */
	private int okKeyCode = -6;
	private boolean okVisible = false;
	/**
	 * Key that acts as back only while backVisible is set. handleKey treats -11 the same way.
	 */
	private int backKeyCode = -7;
	private boolean backVisible = false;

	/**
	 * Stores only the game and a shared empty line, so no other member is usable until loadPart
	 * has run every stage.
	 */
	public GameController(Micro game) {
		this.game = game;
		this.blankLine = new TextLine("", game);
	}

	/**
	 * Builds the controller in numbered stages: 1 allocates state and opens storage, 2 reads the
	 * saved record, 3 turns save slots into settings and limits, and 4 to 7 build the screens.
	 * Unknown stage numbers do nothing.
	 */
	public void loadPart(int part) {
		switch (part) {
			case 1:
				this.lock = new Object();
				this.playerName = new byte[] { 65, 65, 65 };
				this.onOffLabels = new String[] { "\u5f00", "\u5173" };
				this.controlSchemes = new String[] { "\u65b9\u6848 1", "\u65b9\u6848 2", "\u65b9\u6848 3" };
				this.scores = new ScoreStore();
				this.raceTime = -1L;
				this.seconds = -1;
				this.hundredths = -1;
				this.timeText = null;
				this.storeOpen = false;
				// All slots start at -127, so readSetting yields its default for any slot that the
				// stored record is too short to cover.
				this.saveData = new byte[19];
				for (int i = 0; i < 19; i++) {
					this.saveData[i] = -127;
				}
				try {
					// Passing true creates the store when it does not exist. If opening fails,
					// storeOpen stays false and the game runs with defaults and does not save.
					this.recordStore = RecordStore.openRecordStore("GDTRStates", true);
					this.storeOpen = true;
				} catch (RecordStoreException e) {
					this.storeOpen = false;
				}
				break;
			case 2: {
				this.recordId = -1;
				RecordEnumeration it = null;
				try {
					if (this.storeOpen) {
						// All records are enumerated with no filter or ordering, and only the
						// first one is used as the settings record.
						it = this.recordStore.enumerateRecords(null, null, false);
					}
				} catch (RecordStoreNotOpenException e) {
					return;
				}
				if (it != null && it.numRecords() > 0) {
					byte[] save;
					try {
						// After the first record is read, the enumeration is reset so that
						// nextRecordId returns the id of that same record. The finally block
						// destroys the enumeration on both the success and the error path.
						save = it.nextRecord();
						it.reset();
						this.recordId = it.nextRecordId();
					} catch (RecordStoreException e) {
						return;
					} finally {
						it.destroy();
					}
					// A record longer than 19 bytes is ignored and the defaults stay. A shorter
					// record overwrites only its own prefix of slots.
					if (save.length <= 19) {
						System.arraycopy(save, 0, this.saveData, 0, save.length);
					}
				} else if (it != null) {
					it.destroy();
				}
				// A default of -1 turns an unset first byte into -1, so the check below keeps
				// "AAA" when no name was saved.
				byte[] nameBytes = this.readPlayerRecord(16, (byte) -1);
				if (nameBytes != null && nameBytes[0] != -1) {
					for (int i = 0; i < 3; i++) {
						this.playerName[i] = nameBytes[i];
					}
				}
				// The player name "RKE" unlocks every level and track.
				if (this.playerName[0] == 82 && this.playerName[1] == 75 && this.playerName[2] == 69) {
					this.classLimit = 3;
					this.levelLimit = 2;
					// trackLimits holds the highest selectable track index for each level. The
					// value -1 means the level is still locked.
					this.trackLimits[0] = (byte) (this.game.board.trackNames[0].length - 1);
					this.trackLimits[1] = (byte) (this.game.board.trackNames[1].length - 1);
					this.trackLimits[2] = (byte) (this.game.board.trackNames[2].length - 1);
				} else {
					// Without the name unlock, only level 0 and its track 0 are open. The real
					// values are read from the save slots in stage 3.
					this.classLimit = 0;
					this.levelLimit = 0;
					this.trackLimits[0] = 0;
					this.trackLimits[1] = -1;
					this.trackLimits[2] = -1;
				}
				break;
			}
			case 3: {
				// Each read keeps the field's current value when its slot still holds -127.
				this.perspectiveSetting = this.readSetting(0, this.perspectiveSetting);
				this.shadowSetting = this.readSetting(1, this.shadowSetting);
				this.playerDetailSetting = this.readSetting(2, this.playerDetailSetting);
				this.bikeDetailSetting = this.readSetting(3, this.bikeDetailSetting);
				this.controlSetting = this.readSetting(14, this.controlSetting);
				this.frontViewSetting = this.readSetting(4, this.frontViewSetting);
				this.trackSaved = this.readSetting(11, this.trackSaved);
				this.levelSaved = this.readSetting(10, this.levelSaved);
				this.classSaved = this.readSetting(12, this.classSaved);
				this.spareSetting = this.readSetting(15, this.spareSetting);
				this.savedLevel = this.levelSaved;
				this.savedTrack = this.trackSaved;
				// For the special name, the full unlock set in stage 2 is kept instead of being
				// overwritten by the saved limits.
				if (this.playerName[0] != 82 || this.playerName[1] != 75 || this.playerName[2] != 69) {
					this.classLimit = this.readSetting(5, this.classLimit);
					this.levelLimit = this.readSetting(6, this.levelLimit);
					for (int i = 0; i < 3; i++) {
						this.trackLimits[i] = this.readSetting(7 + i, this.trackLimits[i]);
					}
				}
				// A saved level outside 0 to 2, negative included, throws here. Level and track
				// then fall back to 0.
				try {
					this.trackIndices[this.levelSaved] = this.trackSaved;
				} catch (ArrayIndexOutOfBoundsException e) {
					this.levelSaved = 0;
					this.trackSaved = 0;
					this.trackIndices[this.levelSaved] = this.trackSaved;
				}
				// The saved settings take effect at once on the renderer, the rider's look-ahead
				// and the view's control scheme.
				LevelLoader.perspective = this.perspectiveSetting == 0;
				LevelLoader.shadows = this.shadowSetting == 0;
				this.game.rider.setLookAhead(this.frontViewSetting == 0);
				this.game.view.setControlScheme(this.controlSetting);
				String[] firstClassLabels = { "100", "175", "220" };
				this.allClassLabels = new String[] { "100", "175", "220", "325" };
				this.trackNames = this.game.board.trackNames;
				// Three bike class labels are shown until class 3 is unlocked, then four.
				if (this.classLimit < 3) {
					this.classLabels = firstClassLabels;
				} else {
					this.classLabels = this.allClassLabels;
				}
				this.rankingClass = this.classSaved;
				break;
			}
			case 4:
				// Creates the top-level screens. The main menu is the only one built with a null
				// third argument, and back navigation elsewhere goes to the current screen's
				// getParent().
				this.mainMenu = new ListView("\u4e3b\u83dc\u5355", this.game, null, null);
				this.startMenu = new ListView("\u5f00\u59cb\u6e38\u620f", this.game, this.mainMenu, null);
				this.settingsMenu = new ListView("\u8bbe\u7f6e", this.game, this.mainMenu, null);
				this.aboutMenu = new ListView("\u5173\u4e8e", this.game, this.mainMenu, null);
				this.helpMenu = new ListView("\u5e2e\u52a9", this.game, this.mainMenu, null);
				// Plain command entries. Their behaviour comes from selectChild, which matches
				// them by identity.
				this.backCommand = new MenuItem("\u8fd4\u56de", 0, this, null, false, this.game, this.mainMenu, true);
				this.backToMenuCommand = new MenuItem("\u8fd4\u56de\u4e3b\u83dc\u5355", 0, this, null, false, this.game, this.mainMenu, true);
				this.continueCommand = new MenuItem("\u7ee7\u7eed\u6e38\u620f", 0, this, null, false, this.game, this.mainMenu, true);
				this.backToStartCommand = new MenuItem("\u8fd4\u56de\u5230\u5f00\u59cb\u6e38\u620f", 0, this, null, false, this.game, this.mainMenu, true);
				this.rankingScreen = new ListView("\u6392\u884c\u699c", this.game, this.startMenu, null);
				this.resultScreen = new ListView("\u5b8c\u6210!", this.game, this.startMenu, null);
				break;
			case 5:
				// The name input screen receives the playerName array. setScreen later reads the
				// edited characters back through getNameChars when the result screen is entered.
				this.gameMenuScreen = new ListView("\u6e38\u620f\u83dc\u5355", this.game, this.startMenu, null);
				this.nameInputScreen = new ListView("\u8f93\u5165\u540d\u79f0", this.game, this.resultScreen, this.playerName);
				this.clearRecordsScreen = new ListView("\u786e\u8ba4\u6e05\u9664", this.game, this.settingsMenu, null);
				this.resetScreen = new ListView("\u786e\u8ba4\u91cd\u7f6e", this.game, this.clearRecordsScreen, null);
				this.startGameLink = new TickTask("\u5f00\u59cb\u6e38\u620f", this.startMenu, this);
				this.settingsLink = new TickTask("\u8bbe\u7f6e", this.settingsMenu, this);
				this.helpLink = new TickTask("\u5e2e\u52a9", this.helpMenu, this);
				this.aboutLink = new TickTask("\u5173\u4e8e", this.aboutMenu, this);
				this.exitCommand = new MenuItem("\u9000\u51fa\u6e38\u620f", 0, this, null, false, this.game, this.mainMenu, true);
				this.mainMenu.addItem(this.startGameLink);
				this.mainMenu.addItem(this.settingsLink);
				this.mainMenu.addItem(this.helpLink);
				this.mainMenu.addItem(this.aboutLink);
				this.mainMenu.addItem(this.exitCommand);
				// The options start at the level, track and class restored in stage 3, so stage 3
				// must have run first.
				this.levelOption = new MenuItem("\u7ea7\u522b", this.levelSaved, this, this.levelNames, false, this.game,
						this.startMenu, false);
				this.trackOption = new MenuItem("\u8d5b\u9053", this.trackIndices[this.levelSaved], this,
						this.trackNames[this.levelSaved], false, this.game, this.startMenu, false);
				this.classOption = new MenuItem("\u6392\u91cf", this.classSaved, this, this.classLabels, false, this.game,
						this.startMenu, false);
				// Uses the same out-of-range fallback as stage 3, limiting the track option to
				// track 0.
				try {
					this.trackOption.setVisibleLimit(this.trackLimits[this.levelSaved]);
				} catch (ArrayIndexOutOfBoundsException e) {
					this.trackOption.setVisibleLimit(0);
				}
				// Visible limits cap how far each option can be unlocked. selectChild refuses to
				// start a run beyond them.
				this.levelOption.setVisibleLimit(this.levelLimit);
				this.classOption.setVisibleLimit(this.classLimit);
				this.rankingLink = new TickTask("\u6392\u884c\u699c", this.rankingScreen, this);
				this.rankingScreen.addItem(this.backCommand);
				this.startCommand = new MenuItem("\u5f00\u59cb", 0, this, null, false, this.game, this.mainMenu, true);
				this.startMenu.addItem(this.startCommand);
				this.startMenu.addItem(this.levelOption);
				this.startMenu.addItem(this.trackOption);
				this.startMenu.addItem(this.classOption);
				this.startMenu.addItem(this.rankingLink);
				this.startMenu.addItem(this.backToMenuCommand);
				this.perspectiveOption = new MenuItem("\u900f\u89c6\u56fe", this.perspectiveSetting, this, this.onOffLabels, false, this.game,
						this.settingsMenu, false);
				this.shadowOption = new MenuItem("\u9634\u5f71\u6548\u679c", this.shadowSetting, this, this.onOffLabels, false, this.game,
						this.settingsMenu, false);
				this.playerDetailOption = new MenuItem("\u73a9\u5bb6\u7ec6\u8282", this.playerDetailSetting, this, this.onOffLabels, false,
						this.game, this.settingsMenu, false);
				this.bikeDetailOption = new MenuItem("\u6469\u6258\u8f66\u7ec6\u8282", this.bikeDetailSetting, this, this.onOffLabels, false, this.game,
						this.settingsMenu, false);
				this.controlOption = new MenuItem("\u64cd\u4f5c", this.controlSetting, this, this.controlSchemes, false,
						this.game, this.settingsMenu, false);
				this.frontViewOption = new MenuItem("\u524d\u89c6\u56fe", this.frontViewSetting, this, this.onOffLabels, false, this.game,
						this.settingsMenu, false);
				this.clearRecordsLink = new TickTask("\u6e05\u9664\u6392\u884c\u699c\u8bb0\u5f55", this.clearRecordsScreen, this);
				this.saveSettingsCommand = new MenuItem("\u4fdd\u5b58\u8bbe\u7f6e", 0, this, null, false, this.game, this.mainMenu, true);
				break;
			// Adds the settings entries. yesCommand and noCommand are shared by both confirmation
			// screens, and selectChild uses currentScreen to tell which confirmation was answered.
			case 6:
				this.settingsMenu.addItem(this.perspectiveOption);
				this.settingsMenu.addItem(this.shadowOption);
				this.settingsMenu.addItem(this.playerDetailOption);
				this.settingsMenu.addItem(this.bikeDetailOption);
				this.settingsMenu.addItem(this.controlOption);
				this.settingsMenu.addItem(this.frontViewOption);
				this.settingsMenu.addItem(this.clearRecordsLink);
				this.settingsMenu.addItem(this.saveSettingsCommand);
				this.settingsMenu.addItem(this.backCommand);
				this.noCommand = new MenuItem("\u5426", 0, this, null, false, this.game, this.mainMenu, true);
				this.yesCommand = new MenuItem("\u662f", 0, this, null, false, this.game, this.mainMenu, true);
				this.resetAllLink = new TickTask("\u5b8c\u5168\u91cd\u7f6e", this.resetScreen, this);
				this.appendText(this.clearRecordsScreen, "\u3000\u3000\u6e05\u9664\u6392\u884c\u699c\u8bb0\u5f55\u5c06\u5220\u9664\u6240\u6709\u8d5b\u9053\u7684\u73a9\u5bb6\u65f6\u95f4\u8bb0\u5f55\uff0c\u4e0d\u80fd\u64a4\u9500\u3002");
				this.appendText(this.clearRecordsScreen, "\u4f60\u60f3\u6e05\u9664\u6392\u884c\u699c\u8bb0\u5f55\u5417\uff1f");
				this.clearRecordsScreen.addItem(this.noCommand);
				this.clearRecordsScreen.addItem(this.yesCommand);
				this.clearRecordsScreen.addItem(this.resetAllLink);
				this.appendText(this.resetScreen, "\u3000\u3000\u5b8c\u5168\u91cd\u7f6e\u5c06\u91cd\u65b0\u9501\u5b9a\u6240\u6709\u8d5b\u9053\u548c\u8f66\u578b\uff0c\u5e76\u4e14\u6062\u590d\u6240\u6709\u8bbe\u7f6e\u5230\u9ed8\u8ba4\u503c\uff0c\u4e0d\u80fd\u64a4\u9500\u3002\u8be5\u64cd\u4f5c\u5c06\u4f7f\u6e38\u620f\u5f3a\u5236\u9000\u51fa\u3002");
				this.appendText(this.resetScreen, "\u4f60\u60f3\u5168\u90e8\u91cd\u7f6e\u5417\uff1f");
				this.resetScreen.addItem(this.noCommand);
				this.resetScreen.addItem(this.yesCommand);
				this.introScreen = new ListView("\u7b80\u4ecb", this.game, this.helpMenu, null);
				this.introLink = new TickTask("\u7b80\u4ecb", this.introScreen, this);
				// Reads the first 3 INTRO_TEXT entries. The key help loops below read fixed counts
				// of 8, 4 and 4 entries from the scheme arrays.
				for (int i = 0; i < 3; i++) {
					this.appendText(this.introScreen, TickTask.INTRO_TEXT[i]);
				}
				this.introScreen.addItem(this.backCommand);
				this.helpMenu.addItem(this.introLink);
				this.keyHelpScreen = new ListView("\u6309\u952e\u8bf4\u660e", this.game, this.helpMenu, null);
				this.keyHelpLink = new TickTask("\u6309\u952e\u8bf4\u660e", this.keyHelpScreen, this);
				this.appendText(this.keyHelpScreen, "\u5de6\u8f6f\u952e \u786e\u5b9a");
				this.appendText(this.keyHelpScreen, "\u53f3\u8f6f\u952e \u8fd4\u56de/\u83dc\u5355");
				this.keyHelpScreen.addItem(this.blankLine);
				// Each key scheme block is headed by its label from controlSchemes, so the help
				// matches the names in the control option.
				this.appendText(this.keyHelpScreen, "- " + this.controlSchemes[0] + " -");
				for (int j = 0; j < 8; j++) {
					this.appendText(this.keyHelpScreen, TickTask.SCHEME_1_KEYS[j]);
				}
				this.keyHelpScreen.addItem(this.blankLine);
				this.appendText(this.keyHelpScreen, "- " + this.controlSchemes[1] + " -");
				for (int j = 0; j < 4; j++) {
					this.appendText(this.keyHelpScreen, TickTask.SCHEME_2_KEYS[j]);
				}
				this.keyHelpScreen.addItem(this.blankLine);
				this.appendText(this.keyHelpScreen, "- " + this.controlSchemes[2] + " -");
				for (int j = 0; j < 4; j++) {
					this.appendText(this.keyHelpScreen, TickTask.SCHEME_3_KEYS[j]);
				}
				this.keyHelpScreen.addItem(this.backCommand);
				this.helpMenu.addItem(this.keyHelpLink);
				this.unlockScreen = new ListView("\u89e3\u9664\u9501\u5b9a", this.game, this.helpMenu, null);
				this.unlockLink = new TickTask("\u89e3\u9664\u9501\u5b9a", this.unlockScreen, this);
				this.appendText(this.unlockScreen, "\u3000\u3000\u5f53\u901a\u8fc7\u5f53\u524d\u96be\u5ea6\u7684\u6240\u6709\u5173\u5361\u540e\uff0c\u5c31\u53ef\u4ee5\u9009\u53d6\u540e\u9762\u66f4\u9ad8\u96be\u5ea6\u7684\u6a21\u5f0f\uff0c\u8fd8\u53ef\u4ee5\u9009\u53d6\u4e0d\u540c\u6027\u80fd\u7684\u9ad8\u7ea7\u6469\u6258\u8f66\u3002");
				this.unlockScreen.addItem(this.backCommand);
				this.helpMenu.addItem(this.unlockLink);
				this.rankingInfoScreen = new ListView("\u6392\u884c\u699c", this.game, this.helpMenu, null);
				this.rankingInfoLink = new TickTask("\u6392\u884c\u699c", this.rankingInfoScreen, this);
				this.appendText(this.rankingInfoScreen, "\u3000\u3000\u6e38\u620f\u4fdd\u5b58\u6bcf\u5173\u6bcf\u79cd\u8f66\u578b\u7684\u524d\u4e09\u540d\u7684\u6210\u7ee9\u3002\u5f53\u4f60\u7684\u6210\u7ee9\u8d85\u8d8a\u4e4b\u524d\u7684\u4fdd\u7559\u6210\u7ee9\u7684\u65f6\u5019\uff0c\u7cfb\u7edf\u4f1a\u8981\u6c42\u8f93\u5165\u5e76\u4fdd\u7559\u5f53\u524d\u73a9\u5bb6\u4fe1\u606f\u3002\u6392\u540d\u4f1a\u663e\u793a\u5728\u6307\u5b9a\u5173\u5361\u7684\u6392\u884c\u699c\u4e2d\u3002\u901a\u8fc7\u5de6\u53f3\u952e\uff0c\u53ef\u4ee5\u67e5\u770b\u5230\u4e0d\u540c\u8f66\u578b\u7684\u5f97\u5206\u3002\u5f97\u5206\u8bb0\u5f55\u53ef\u4ee5\u5728\u6e38\u620f\u83dc\u5355\u9009\u9879\u4e2d\u6e05\u9664\u3002");
				this.rankingInfoScreen.addItem(this.backCommand);
				this.helpMenu.addItem(this.rankingInfoLink);
				break;
			case 7:
				// Builds the help pages for settings and support, the hint screen, the about text
				// and the in-game menu, then shows the main menu.
				this.settingsInfoScreen = new ListView("\u8bbe\u7f6e", this.game, this.helpMenu, null);
				this.settingsInfoLink = new TickTask("\u8bbe\u7f6e", this.settingsInfoScreen, this);
				this.appendText(this.settingsInfoScreen, "\u900f\u89c6\u56fe: \u5f00/\u5173");
				this.appendText(this.settingsInfoScreen, "\u9ed8\u8ba4: <\u5f00>\u3002 \u6253\u5f00\u6216\u8005\u5173\u95ed\u8d5b\u9053\u7684\u900f\u89c6\u56fe\u6548\u679c\u3002");
				this.settingsInfoScreen.addItem(this.blankLine);
				this.appendText(this.settingsInfoScreen, "\u9634\u5f71\u6548\u679c: \u5f00/\u5173");
				this.appendText(this.settingsInfoScreen, "\u9ed8\u8ba4: <\u5f00>\u3002 \u6253\u5f00\u6216\u8005\u5173\u95ed\u9634\u5f71\u6548\u679c\u3002");
				this.settingsInfoScreen.addItem(this.blankLine);
				this.appendText(this.settingsInfoScreen, "\u73a9\u5bb6\u7ec6\u8282: \u5f00/\u5173");
				this.appendText(this.settingsInfoScreen, "\u9ed8\u8ba4: <\u5f00>\u3002 <\u5f00> \u4f7f\u7528\u56fe\u7247\u63cf\u8ff0\u73a9\u5bb6\u3002 <\u5173> \u4f7f\u7528\u7ebf\u6761\u63cf\u8ff0\u73a9\u5bb6\u3002");
				this.settingsInfoScreen.addItem(this.blankLine);
				this.appendText(this.settingsInfoScreen, "\u6469\u6258\u8f66\u7ec6\u8282: \u5f00/\u5173");
				this.appendText(this.settingsInfoScreen, "\u9ed8\u8ba4: <\u5f00>\u3002 <\u5f00> \u4f7f\u7528\u56fe\u7247\u63cf\u8ff0\u6469\u6258\u8f66\u3002 <\u5173> \u4f7f\u7528\u7ebf\u6761\u63cf\u8ff0\u6469\u6258\u8f66\u3002");
				this.settingsInfoScreen.addItem(this.blankLine);
				this.appendText(this.settingsInfoScreen, "\u8f93\u5165: \u6309\u952e\u65b9\u6848 1\uff0c2\uff0c3");
				this.appendText(this.settingsInfoScreen, "\u9ed8\u8ba4: <1>\u3002 \u51b3\u5b9a\u4f7f\u7528\u54ea\u4e00\u79cd\u6309\u952e\u65b9\u5f0f\u6765\u73a9\u6e38\u620f\u3002 \u5728\u5e2e\u52a9\u83dc\u5355\u4e2d\u67e5\u770b\u6309\u952e\u8bf4\u660e\u53ef\u4ee5\u83b7\u5f97\u66f4\u8be6\u7ec6\u7684\u4fe1\u606f\u3002");
				this.settingsInfoScreen.addItem(this.blankLine);
				this.appendText(this.settingsInfoScreen, "\u524d\u89c6\u56fe: \u5f00/\u5173");
				this.appendText(this.settingsInfoScreen, "\u9ed8\u8ba4: <\u5f00>\u3002 \u6253\u5f00\u6216\u8005\u5173\u95ed\u6444\u50cf\u673a\u7684\u5411\u524d\u504f\u79fb\u3002");
				this.settingsInfoScreen.addItem(this.blankLine);
				this.appendText(this.settingsInfoScreen, "\u6e05\u9664\u6392\u884c\u699c\u8bb0\u5f55");
				this.appendText(this.settingsInfoScreen, "\u4f60\u5c06\u6e05\u9664\u6392\u884c\u699c\u8bb0\u5f55\u3002 \u4f60\u4e5f\u53ef\u4ee5\u9009\u62e9\"\u5b8c\u5168\u91cd\u7f6e\"\u7684\u65b9\u5f0f\u6765\u6062\u590d\u6240\u6709\u8bb0\u5f55\u548c\u8bbe\u7f6e\u7684\u521d\u59cb\u503c\u3002");
				this.settingsInfoScreen.addItem(this.blankLine);
				this.settingsInfoScreen.addItem(this.backCommand);
				this.helpMenu.addItem(this.settingsInfoLink);
				this.supportScreen = new ListView("\u5ba2\u670d\u4fe1\u606f", this.game, this.helpMenu, null);
				this.supportLink = new TickTask("\u5ba2\u670d\u4fe1\u606f", this.supportScreen, this);
				for (int i = 0; i < TickTask.SUPPORT_TEXT.length; i++) {
					this.appendText(this.supportScreen, TickTask.SUPPORT_TEXT[i]);
				}
				this.helpMenu.addItem(this.supportLink);
				this.supportScreen.addItem(this.backCommand);
				this.helpMenu.addItem(this.backCommand);
				this.hintScreen = new ListView("\u63d0\u793a", this.game, this.startMenu, null);
				this.appendText(this.hintScreen, "\u8bf7\u5b8c\u6210\u66f4\u591a\u7684\u8d5b\u9053\u6765\u89e3\u9664\u9501\u5b9a\u3002");
				this.hintScreen.addItem(this.backCommand);
				for (int i = 0; i < TickTask.ABOUT_TEXT.length; i++) {
					this.appendText(this.aboutMenu, TickTask.ABOUT_TEXT[i]);
				}
				this.aboutMenu.addItem(this.backCommand);
				// These titles are placeholders built from tracks (0, 1) and (0, 0). handleState
				// and finishTrack set the real titles before these entries are shown.
				this.nextTrackCommand = new MenuItem("\u8d5b\u9053: " + this.game.board.getTrackName(0, 1), 0, this, null, false, this.game, this.mainMenu, true);
				this.restartCommand = new MenuItem("\u91cd\u65b0\u5f00\u59cb: " + this.game.board.getTrackName(0, 0), 0, this, null, false, this.game, this.mainMenu, true);
				this.gameMenuScreen.addItem(this.continueCommand);
				this.gameMenuScreen.addItem(this.restartCommand);
				this.gameMenuScreen.addItem(this.settingsLink);
				this.gameMenuScreen.addItem(this.helpLink);
				this.gameMenuScreen.addItem(this.backToStartCommand);
				// okCommand and nameCommand appear only on the result screen after a top-three
				// time.
				this.okCommand = new MenuItem("\u786e\u5b9a", 0, this, null, false, this.game, this.mainMenu, true);
				this.nameCommand = new MenuItem("\u59d3\u540d - " + new String(this.playerName), 0, this, null, false, this.game,
						this.mainMenu, true);
				// The main menu is shown as the last step, after every screen it can lead to
				// exists.
				this.setScreen(this.mainMenu, false);
				try {
					this.background = Image.createImage("/raster.png");
				} catch (IOException e) {
					// A missing image is replaced by a 1x1 image, so drawBackground still has a
					// tile to work with.
					this.background = Image.createImage(1, 1);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Word-wraps the text into TextLines with TextLine.wrap and adds them to the screen in order.
	 */
	private void appendText(ListView screen, String text) {
		TextLine[] lines = TextLine.wrap(text, this.game);
		for (int i = 0; i < lines.length; i++) {
			screen.addItem(lines[i]);
		}
	}

	public int getLevelIndex() {
		return this.levelOption.getSelectedIndex();
	}

	public int getTrackIndex() {
		return this.trackOption.getSelectedIndex();
	}

	/**
	 * Returns true once for each time transitionPending is set, then clears the flag so later
	 * calls return false.
	 */
	public boolean consumeTransition() {
		if (this.transitionPending) {
			this.transitionPending = false;
			return true;
		}
		return false;
	}

	/**
	 * Builds the result screen after a run. It stores the time under the selected bike class,
	 * updates unlock progress, and sets up the restart and next-track entries. The score store
	 * must already be open, as handleState stage 2 leaves it, and it is closed here.
	 */
	private void finishTrack() {
		// The time is inserted and flushed before formatTimes runs, so the new time appears in the
		// list shown below.
		this.scores.insertRecord(this.classOption.getSelectedIndex(), this.playerName, this.raceTime);
		this.scores.flush();
		this.levelComplete = false;
		this.resultScreen.clear();
		this.resultScreen.addItem(new TextLine("\u65f6\u95f4: " + this.timeText, this.game));
		System.gc();
		// Empty places come back as null and are skipped. Places are numbered from 1.
		String[] times = this.scores.formatTimes(this.classOption.getSelectedIndex());
		for (int index = 0; index < times.length; index++) {
			if (times[index] != null) {
				this.resultScreen.addItem(new TextLine(index + 1 + "." + times[index], this.game));
			}
		}
		this.scores.close();
		int newTier = -1;
		// Unlocks the track after the one finished, provided the finished track was already within
		// the visible limit. The limit becomes the larger of selected + 1 and trackLimits for the
		// level. For example, with limit 2, selected track 2 and trackLimits 2, it becomes 3, and
		// trackLimits is raised to 3 as well.
		if (this.trackOption.getVisibleLimit() >= this.trackOption.getSelectedIndex()) {
			this.trackOption.setVisibleLimit(this.trackOption.getSelectedIndex() + 1 < this.trackLimits[this.levelOption.getSelectedIndex()]
					? (int) this.trackLimits[this.levelOption.getSelectedIndex()] : this.trackOption.getSelectedIndex() + 1);
			this.trackLimits[this.levelOption.getSelectedIndex()] = (byte) this.trackOption.getVisibleLimit() < this.trackLimits[this.levelOption.getSelectedIndex()] ? this.trackLimits[this.levelOption.getSelectedIndex()] : (byte) this.trackOption.getVisibleLimit();
		}
		// Finishing the last track of a level raises the bike class limit to that level's index
		// plus one. It also unlocks the next level and opens its track 0 if it was at -1.
		if (this.trackOption.getSelectedIndex() == this.trackOption.getMaxIndex()) {
			this.levelComplete = true;
			switch (this.levelOption.getSelectedIndex()) {
				case 0:
					if (this.classLimit < 1) {
						newTier = 1;
						this.classLimit = 1;
						this.classOption.setVisibleLimit(this.classLimit);
					}
					break;
				case 1:
					if (this.classLimit < 2) {
						newTier = 2;
						this.classLimit = 2;
						this.classOption.setVisibleLimit(this.classLimit);
					}
					break;
				case 2:
					if (this.classLimit < 3) {
						newTier = 3;
						this.classLimit = 3;
						// The labels must be switched to the four-entry allClassLabels before
						// classLabels[newTier] is read below, because index 3 exists only in that
						// array.
						this.classOption.setLabels(this.allClassLabels);
						this.classLabels = this.allClassLabels;
						this.classOption.setVisibleLimit(this.classLimit);
					}
					break;
				default:
					break;
			}
			// The level limit never goes down. It becomes the selected level + 1 when that is
			// higher.
			this.levelOption.setVisibleLimit(Math.max(this.levelOption.getVisibleLimit(), this.levelOption.getSelectedIndex() + 1));
			if (this.trackLimits[this.levelOption.getVisibleLimit()] == -1) {
				this.trackLimits[this.levelOption.getVisibleLimit()] = 0;
			}
		}
		// The completion line divides the count of score stores for the level by the number of
		// tracks in that level.
		int completed = this.countFinishedTracks(this.levelOption.getSelectedIndex());
		this.appendText(this.resultScreen, "\u5b8c\u6210\u5ea6: " + completed + "/"
				+ this.trackNames[this.levelOption.getSelectedIndex()].length);
		System.gc();
		// For an unfinished level, the next-track entry names the track after the one just played.
		if (!this.levelComplete) {
			this.restartCommand.setTitle("\u91cd\u65b0\u5f00\u59cb: " + this.game.board.getTrackName(this.levelOption.getSelectedIndex(), this.trackOption.getSelectedIndex()));
			this.nextTrackCommand.setTitle("\u4e0b\u4e00\u5173: " + this.game.board.getTrackName(this.savedLevel, this.savedTrack + 1));
		} else {
			// After a completed level other than the last, the selection moves to the next level's
			// first track, using that level's track limit.
			if (this.levelOption.getSelectedIndex() < this.levelOption.getMaxIndex()) {
				this.levelOption.setSelectedIndex(this.levelOption.getSelectedIndex() + 1);
				this.trackOption.setSelectedIndex(0);
				this.trackOption.setVisibleLimit(this.trackLimits[this.levelOption.getSelectedIndex()]);
			}
			// newTier of -1 means no bike class was unlocked by this run.
			if (newTier == -1) {
				boolean fullyUnlocked = true;
				for (int i = 0; i < 3; i++) {
					if (this.trackLimits[i] != this.game.board.trackNames[i].length - 1) {
						fullyUnlocked = false;
					}
				}
				if (!fullyUnlocked) {
					this.appendText(this.resultScreen, "\u4f60\u987a\u5229\u901a\u8fc7\u5f53\u524d\u96be\u5ea6\u7684\u6240\u6709\u5173\u5361\uff01");
				}
			} else {
				this.appendText(this.resultScreen, "\u606d\u559c\uff01\u4f60\u73b0\u5728\u53ef\u4ee5\u9009\u62e9\u65b0\u7684\u8f66\u578b\uff01: " + this.classLabels[newTier]);
				if (newTier == 3) {
					this.resultScreen.addItem(new TextLine("\u5a31\u4e50...", this.game));
				}
			}
		}
		// The next-track entry is added only when the level is not complete. After a completed
		// level, only restart and back-to-start are offered.
		if (!this.levelComplete) {
			this.resultScreen.addItem(this.nextTrackCommand);
		}
		// The restart entry always points at the track just played. This overrides the title set
		// above.
		this.restartCommand.setTitle("\u91cd\u65b0\u5f00\u59cb: " + this.game.board.getTrackName(this.savedLevel, this.savedTrack));
		this.resultScreen.addItem(this.restartCommand);
		this.resultScreen.addItem(this.backToStartCommand);
		this.setScreen(this.resultScreen, false);
	}

	public void repaintCanvas() {
		this.game.view.repaint();
	}

	public int getCanvasHeight() {
		return this.game.view.getHeight();
	}

	public int getCanvasWidth() {
		return this.game.view.getWidth();
	}

	/**
	 * State 0 shows the main menu and pauses the rider, state 1 shows the in-game menu, state 2
	 * handles a finished race, and any other state shows the main menu. After that, the call
	 * blocks in the loop below until the game leaves its paused state, stops running, or the
	 * controller shuts down.
	 */
	public void handleState(int state) {
		this.inputBlocked = false;
		switch (state) {
			case 0:
				this.setScreen(this.mainMenu, false);
				this.game.rider.pause();
				this.transitionPending = true;
				break;
			case 1:
				// Records the run now in play so that the restart entry and back-to-start return
				// to it.
				this.savedLevel = this.levelOption.getSelectedIndex();
				this.savedTrack = this.trackOption.getSelectedIndex();
				this.restartCommand.setTitle("\u91cd\u65b0\u5f00\u59cb: " + this.game.board.getTrackName(this.savedLevel, this.savedTrack));
				this.transitionPending = false;
				this.setScreen(this.gameMenuScreen, false);
				break;
			case 2: {
				this.resultScreen.clear();
				this.savedLevel = this.levelOption.getSelectedIndex();
				this.savedTrack = this.trackOption.getSelectedIndex();
				// The store stays open after this if a name has to be entered, and finishTrack
				// closes it later.
				this.scores.open(this.levelOption.getSelectedIndex(), this.trackOption.getSelectedIndex());
				int rank = this.scores.findRank(this.classOption.getSelectedIndex(), this.raceTime);
				this.timeText = this.formatTime(this.raceTime);
				// A top-three time (rank 0 to 2) first asks for a name. In that case finishTrack,
				// which inserts the score and closes the score store, runs only when okCommand is
				// chosen. Any other rank finishes at once.
				if (rank >= 0 && rank <= 2) {
					TextLine rankLine = new TextLine("", this.game);
					// The rank and time lines are indented past the sprite at index 5 of
					// Canvas2.spriteWidths, which is the same offset that showRanking uses.
					rankLine.setXOffset(Canvas2.spriteWidths[5] + 1);
					switch (rank) {
						case 0:
							rankLine.setText("\u7b2c\u4e00\u540d\uff01");
							rankLine.setHighlight(true, 5);
							break;
						case 1:
							rankLine.setText("\u7b2c\u4e8c\u540d\uff01");
							rankLine.setHighlight(true, 6);
							break;
						case 2:
							rankLine.setText("\u7b2c\u4e09\u540d\uff01");
							rankLine.setHighlight(true, 7);
							break;
						default:
							break;
					}
					this.resultScreen.addItem(rankLine);
					TextLine timeLine = new TextLine("" + this.timeText, this.game);
					timeLine.setXOffset(Canvas2.spriteWidths[5] + 1);
					this.resultScreen.addItem(timeLine);
					this.resultScreen.addItem(this.okCommand);
					this.resultScreen.addItem(this.nameCommand);
					this.setScreen(this.resultScreen, false);
					this.inputBlocked = false;
					System.gc();
					break;
				}
				this.finishTrack();
				break;
			}
			default:
				this.setScreen(this.mainMenu, false);
				break;
		}
		// The time spent in this loop is measured from here and added to the game's start time at
		// the end.
		long loopStart = System.currentTimeMillis();
		this.game.view.gameActive = false;
		long endTime = 0L;
		int frameTime = 50;
		// The rider state is saved before pausing, and again after each step below.
		this.game.rider.saveState();
		this.game.pauseGame();
		while (Micro.paused && Micro.running && this.currentScreen != null) {
			// While the app is in the background, the loop only sleeps in 100 ms steps and does no
			// stepping or painting.
			if (Micro.inBackground) {
				while (Micro.inBackground) {
					try {
						Thread.sleep(100L);
					} catch (InterruptedException error) {
					}
				}
			}
			// While the rider reports itself paused, it is stepped and repainted once per frame. A
			// step result other than 0 or 4 resets its pose, and a NullPointerException from that
			// reset is ignored.
			if (this.game.rider.isPaused()) {
				int ret = this.game.rider.step();
				if (ret != 0 && ret != 4) {
					try {
						this.game.rider.resetPose(true);
					} catch (NullPointerException error) {
					}
				}
				this.game.rider.saveState();
				this.repaintCanvas();
				long now = System.currentTimeMillis();
				// Frames are paced to 50 ms, with a wait of at least 1 ms. For example, if 30 ms
				// have passed since endTime, the wait is 20 ms.
				if (now - endTime < frameTime) {
					try {
						synchronized (this.lock) {
							this.lock.wait(frameTime - (now - endTime) < 1L ? 1L : frameTime - (now - endTime));
						}
					} catch (InterruptedException error) {
					}
					endTime = System.currentTimeMillis();
					continue;
				}
				endTime = now;
				continue;
			}
			frameTime = 50;
			long now = System.currentTimeMillis();
			if (now - endTime < frameTime) {
				try {
					// Waiting on a new, unshared object with a timeout works as a sleep that
					// nothing else can wake.
					Object obj = new Object();
					synchronized (obj) {
						obj.wait(frameTime - (now - endTime) < 1L ? 1L : frameTime - (now - endTime));
					}
				} catch (InterruptedException error) {
				}
				endTime = System.currentTimeMillis();
			} else {
				endTime = now;
			}
			if (Micro.paused) {
				this.repaintCanvas();
			}
		}
		// The game clock is pushed forward by the time spent in the menu. For example, 3000 ms in
		// the loop adds 3000 to startTime, so menu time does not count toward the race.
		this.game.startTime += System.currentTimeMillis() - loopStart;
		this.game.view.gameActive = true;
		// Leaving the loop with no screen means shutdown ran, so the main game loop is told to
		// stop.
		if (this.currentScreen == null) {
			Micro.running = false;
		}
	}

	/**
	 * Synchronized on the controller, as shutdown is, so a frame is never drawn while shutdown
	 * clears the screen.
	 */
	protected synchronized void paint(Graphics g) {
		if (this.currentScreen != null && !this.inputBlocked) {
			this.game.view.prepareFrame(g);
			this.drawBackground(g);
			this.currentScreen.paint(g);
			Font saved = g.getFont();
			// Small plain system font for the soft-key labels.
			g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
			// Soft-key labels are drawn in black 5 pixels above the bottom edge, ok on the left
			// and back on the right. Afterwards the colour is set to white and the font is
			// restored.
			g.setColor(0);
			if (this.okVisible) {
				g.drawString("\u786e\u5b9a", 0, this.getCanvasHeight() - 5, Graphics.BOTTOM | Graphics.LEFT);
			}
			if (this.backVisible) {
				g.drawString("\u8fd4\u56de", this.getCanvasWidth(), this.getCanvasHeight() - 5, Graphics.BOTTOM | Graphics.RIGHT);
			}
			g.setColor(0xFFFFFF);
			g.setFont(saved);
		}
	}

	/**
	 * Steps by the image size in both directions, so tiles at the right and bottom edges are
	 * clipped by the canvas.
	 */
	private void drawBackground(Graphics g) {
		// Tiles the background from the top-left corner.
		for (int y = 0; y < this.getCanvasHeight(); y += this.background.getHeight()) {
			for (int x = 0; x < this.getCanvasWidth(); x += this.background.getWidth()) {
				g.drawImage(this.background, x, y, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	/**
	 * The ok key selects while okVisible is set. The back key, or -11, goes back while backVisible
	 * is set. Every other key, and those two keys when their label is hidden, is mapped through
	 * getGameAction. The screen codes used are 1 for select, 2 for right and 3 for left.
	 */
	protected void handleKey(int key) {
		if (this.currentScreen == null) {
			return;
		}
		if (key == this.okKeyCode && this.okVisible) {
			this.currentScreen.handleKey(1);
		} else if (key != this.backKeyCode && key != -11 || !this.backVisible) {
			switch (this.game.view.getGameAction(key)) {
				case Canvas.UP:
					this.currentScreen.moveUp();
					break;
				case Canvas.LEFT:
					this.currentScreen.handleKey(3);
					// On the ranking screen, left and right page through bike classes. Paging
					// is clamped to 0 and the bike class option's unlocked limit.
					if (this.currentScreen == this.rankingScreen) {
						this.rankingClass--;
						if (this.rankingClass < 0) {
							this.rankingClass = 0;
						}
						this.showRanking(this.rankingClass);
					}
					break;
				case Canvas.RIGHT:
					this.currentScreen.handleKey(2);
					if (this.currentScreen == this.rankingScreen) {
						this.rankingClass++;
						if (this.rankingClass > this.classOption.getVisibleLimit()) {
							this.rankingClass = this.classOption.getVisibleLimit();
						}
						this.showRanking(this.rankingClass);
					}
					break;
				case Canvas.DOWN:
					this.currentScreen.moveDown();
					break;
				case Canvas.FIRE:
					this.currentScreen.handleKey(1);
					break;
				default:
					break;
			}
		} else if (this.currentScreen == this.gameMenuScreen) {
			this.game.resumeGame();
		} else {
			this.setScreen(this.currentScreen.getParent(), true);
		}
	}

	public ListView getCurrentScreen() {
		return this.currentScreen;
	}

	/**
	 * Screen-change callback for GameHost, handled exactly like setScreen.
	 */
	public void onViewChanged(ListView screen, boolean preserveScroll) {
		this.setScreen(screen, preserveScroll);
	}

	/**
	 * Refreshes the screen being entered before making it current. The ranking screen is rebuilt
	 * for the selected class, the result screen takes the edited name, and the start menu resyncs
	 * the track option for the selected level. Back is hidden on the main menu, the result screen
	 * and a null screen. okVisible is not changed here.
	 */
	public void setScreen(ListView screen, boolean preserveScroll) {
		this.backVisible = false;
		if (screen != this.mainMenu && screen != this.resultScreen && screen != null) {
			this.backVisible = true;
		}
		if (screen == this.rankingScreen) {
			this.rankingClass = this.classOption.getSelectedIndex();
			this.showRanking(this.rankingClass);
		} else if (screen == this.resultScreen) {
			// Because the name input screen's parent is the result screen, returning from name
			// entry comes through here and updates the name entry's title.
			this.playerName = this.nameInputScreen.getNameChars();
			this.nameCommand.setTitle("\u59d3\u540d - " + new String(this.playerName));
		} else if (screen == this.startMenu) {
			this.trackOption.setLabels(this.game.board.trackNames[this.levelOption.getSelectedIndex()]);
			// The track chosen in the track list must be stored before the line below reads
			// trackIndices back, or the choice would be lost.
			if (this.currentScreen == this.trackList) {
				this.trackIndices[this.levelOption.getSelectedIndex()] = this.trackOption.getSelectedIndex();
			}
			this.trackOption.setVisibleLimit(this.trackLimits[this.levelOption.getSelectedIndex()]);
			this.trackOption.setSelectedIndex(this.trackIndices[this.levelOption.getSelectedIndex()]);
		}
		// The rider is paused whenever one of the top menus is shown.
		if (screen == this.mainMenu || screen == this.startMenu) {
			this.game.rider.pause();
		}
		this.currentScreen = screen;
		// A screen scrolls to the top unless preserveScroll is set. Back navigation passes true so
		// the parent keeps its position.
		if (this.currentScreen != null && !preserveScroll) {
			this.currentScreen.scrollToTop();
		}
		this.inputBlocked = false;
	}

	/**
	 * Rebuilds the ranking screen for the selected level and track. paneIndex picks both the bike
	 * class label and the score table, so it must be a valid label index. The score store is
	 * opened and closed within this call.
	 */
	public void showRanking(int paneIndex) {
		// The track name and bike class label are written at the top, followed by up to the stored
		// places in order.
		this.rankingScreen.clear();
		this.scores.open(this.levelOption.getSelectedIndex(), this.trackOption.getSelectedIndex());
		this.rankingScreen.addItem(new TextLine(this.game.board.getTrackName(this.levelOption.getSelectedIndex(), this.trackOption.getSelectedIndex()), this.game));
		this.rankingScreen.addItem(new TextLine("\u6392\u91cf: " + this.classOption.getLabels()[paneIndex], this.game));
		String[] times = this.scores.formatTimes(paneIndex);
		for (int index = 0; index < times.length; index++) {
			if (times[index] != null) {
				TextLine line = new TextLine(index + 1 + "." + times[index], this.game);
				line.setXOffset(Canvas2.spriteWidths[5] + 1);
				if (index == 0) {
					line.setHighlight(true, 5);
				} else if (index == 1) {
					line.setHighlight(true, 6);
				} else if (index == 2) {
					line.setHighlight(true, 7);
				}
				this.rankingScreen.addItem(line);
			}
		}
		this.scores.close();
		// times[0] is null when the table has no entries, and a placeholder line is shown instead.
		if (times[0] == null) {
			this.rankingScreen.addItem(new TextLine("\u6ca1\u6709\u5f97\u5206\u8bb0\u5f55", this.game));
		}
		this.rankingScreen.addItem(this.backCommand);
		System.gc();
	}

	/**
	 * Settings are saved before the store is closed, because saveSettings writes only while
	 * storeOpen is true. Clearing currentScreen ends the handleState loop and stops painting.
	 */
	public synchronized void shutdown() {
		if (this.storeOpen) {
			this.saveSettings();
			try {
				this.recordStore.closeRecordStore();
				this.storeOpen = false;
			} catch (RecordStoreException exception) {
			}
		}
		this.currentScreen = null;
	}

	/**
	 * Copies the name and every option into the save slots, then writes all 19 bytes as a single
	 * record. Slot 5 stores the bike class limit, and slot 6 stores the level limit. Storage
	 * errors are ignored and leave the earlier record in place.
	 */
	public void saveSettings() {
		// Slots 13 and 15 are not written here, so they keep whatever value was loaded.
		this.writeRecord(16, this.playerName);
		this.writeSetting(0, (byte) this.perspectiveOption.getSelectedIndex());
		this.writeSetting(1, (byte) this.shadowOption.getSelectedIndex());
		this.writeSetting(2, (byte) this.playerDetailOption.getSelectedIndex());
		this.writeSetting(3, (byte) this.bikeDetailOption.getSelectedIndex());
		this.writeSetting(14, (byte) this.controlOption.getSelectedIndex());
		this.writeSetting(4, (byte) this.frontViewOption.getSelectedIndex());
		this.writeSetting(5, (byte) this.classOption.getVisibleLimit());
		this.writeSetting(6, (byte) this.levelOption.getVisibleLimit());
		this.writeSetting(10, (byte) this.levelOption.getSelectedIndex());
		this.writeSetting(11, (byte) this.trackOption.getSelectedIndex());
		this.writeSetting(12, (byte) this.classOption.getSelectedIndex());
		// Slots 7 to 9 hold the track limit of levels 0 to 2.
		for (int i = 0; i < 3; i++) {
			this.writeSetting(7 + i, this.trackLimits[i]);
		}
		// With no record found at load, a new one is added, and its id is kept for later
		// overwrites. A store that did not open takes nothing.
		if (!this.storeOpen) {
			return;
		}
		if (this.recordId == -1) {
			try {
				this.recordId = this.recordStore.addRecord(this.saveData, 0, 19);
			} catch (RecordStoreNotOpenException exception) {
				return;
			} catch (RecordStoreException exception) {
				return;
			}
		} else {
			try {
				this.recordStore.setRecord(this.recordId, this.saveData, 0, 19);
			} catch (RecordStoreNotOpenException exception) {
				return;
			} catch (RecordStoreException exception) {
				return;
			}
		}
	}

	/**
	 * Carries out the menu entry passed in, matching it by identity against each known entry. An
	 * entry that matches none of them does nothing.
	 */
	public void selectChild(Item command) {
		if (command == this.startCommand) {
			// A level, track or bike class chosen beyond its unlocked limit is refused, and the
			// hint screen is shown instead of starting.
			if (this.levelOption.getSelectedIndex() > this.levelOption.getVisibleLimit() || this.trackOption.getSelectedIndex() > this.trackOption.getVisibleLimit() || this.classOption.getSelectedIndex() > this.classOption.getVisibleLimit()) {
				this.setScreen(this.hintScreen, false);
				return;
			}
			// transitionPending is set before resumeGame, so consumeTransition reports the start
			// exactly once.
			this.game.rider.resume();
			this.game.board.loadTrack(this.levelOption.getSelectedIndex(), this.trackOption.getSelectedIndex());
			this.game.rider.setBikeClass(this.classOption.getSelectedIndex());
			this.transitionPending = true;
			this.game.resumeGame();
		} else if (command == this.yesCommand) {
			// The shared yes entry clears the scores on the clear-records screen and does a full
			// reset on the reset screen. resetGame also stops the game.
			if (this.currentScreen == this.clearRecordsScreen) {
				this.scores.deleteAll();
			} else if (this.currentScreen == this.resetScreen) {
				this.resetGame();
			}
			this.setScreen(this.currentScreen.getParent(), false);
		} else if (command == this.noCommand) {
			this.setScreen(this.currentScreen.getParent(), false);
		} else if (command == this.backCommand) {
			this.setScreen(this.currentScreen.getParent(), true);
		} else if (command == this.backToStartCommand) {
			// Returns the options to the last run. The saved level's track limit is applied before
			// its track is selected.
			this.levelOption.setSelectedIndex(this.savedLevel);
			this.trackOption.setVisibleLimit(this.trackLimits[this.savedLevel]);
			this.trackOption.setSelectedIndex(this.savedTrack);
			this.setScreen(this.currentScreen.getParent(), false);
		} else if (command == this.backToMenuCommand) {
			this.setScreen(this.mainMenu, false);
		} else if (command == this.exitCommand) {
			this.setScreen(this.currentScreen.getParent(), false);
		} else if (command == this.restartCommand) {
			// A bike class beyond the unlocked limit makes the restart entry do nothing.
			if (this.classOption.getSelectedIndex() > this.classOption.getVisibleLimit()) {
				return;
			}
			this.levelOption.setSelectedIndex(this.savedLevel);
			this.trackOption.setVisibleLimit(this.trackLimits[this.savedLevel]);
			this.trackOption.setSelectedIndex(this.savedTrack);
			this.game.rider.setBikeClass(this.classOption.getSelectedIndex());
			this.transitionPending = true;
			this.game.resumeGame();
		} else if (command == this.nextTrackCommand) {
			if (!this.levelComplete) {
				// When the level is not complete, this moves the track selection one step, using
				// the same code the right key sends. After a completed level, finishTrack has
				// already moved the selection to the next level's first track.
				this.trackOption.handleKey(2);
			}
			this.game.board.loadTrack(this.levelOption.getSelectedIndex(), this.trackOption.getSelectedIndex());
			this.game.rider.setBikeClass(this.classOption.getSelectedIndex());
			// Saving here stores the progress unlocked by the run just finished before the next
			// track starts.
			this.saveSettings();
			this.transitionPending = true;
			this.game.resumeGame();
		} else if (command == this.continueCommand) {
			this.repaintCanvas();
			this.game.resumeGame();
		} else if (command == this.nameCommand) {
			this.nameInputScreen.scrollToTop();
			this.setScreen(this.nameInputScreen, false);
		} else if (command == this.okCommand) {
			// Carries out the finishing step that handleState state 2 put off until a name was
			// entered.
			this.finishTrack();
		} else if (command == this.trackOption) {
			// The list screen is built and shown only when consumeClicked reports true. In every
			// case, the current track is stored as the remembered track for the level.
			if (this.trackOption.consumeClicked()) {
				this.trackOption.setVisibleLimit(this.trackLimits[this.levelOption.getSelectedIndex()]);
				this.trackOption.buildChildren();
				this.trackList = this.trackOption.getMenu();
				this.setScreen(this.trackList, false);
				this.trackList.scrollToIndex(this.trackOption.getSelectedIndex());
			}
			this.trackIndices[this.levelOption.getSelectedIndex()] = this.trackOption.getSelectedIndex();
		} else if (command == this.levelOption) {
			if (this.levelOption.consumeClicked()) {
				this.levelList = this.levelOption.getMenu();
				this.setScreen(this.levelList, false);
				this.levelList.scrollToIndex(this.levelOption.getSelectedIndex());
			}
			// A level change gives the track option that level's names and limit and brings back
			// the level's remembered track.
			this.trackOption.setLabels(this.game.board.trackNames[this.levelOption.getSelectedIndex()]);
			this.trackOption.setVisibleLimit(this.trackLimits[this.levelOption.getSelectedIndex()]);
			this.trackOption.setSelectedIndex(this.trackIndices[this.levelOption.getSelectedIndex()]);
			this.trackOption.buildChildren();
		} else if (command == this.classOption) {
			if (this.classOption.consumeClicked()) {
				this.classList = this.classOption.getMenu();
				// The class list is given the current screen as its parent view before it is
				// shown.
				this.classOption.setParentView(this.currentScreen);
				this.setScreen(this.classList, false);
				this.classList.scrollToIndex(this.classOption.getSelectedIndex());
			}
		} else if (command == this.perspectiveOption) {
			if (this.perspectiveOption.consumeClicked()) {
				this.perspectiveList = this.perspectiveOption.getMenu();
				this.setScreen(this.perspectiveList, false);
				this.perspectiveList.scrollToIndex(this.perspectiveOption.getSelectedIndex());
			}
		} else if (command == this.shadowOption) {
			if (this.shadowOption.consumeClicked()) {
				this.shadowList = this.shadowOption.getMenu();
				this.setScreen(this.shadowList, false);
				this.shadowList.scrollToIndex(this.shadowOption.getSelectedIndex());
			}
		} else if (command == this.playerDetailOption) {
			if (this.playerDetailOption.consumeClicked()) {
				this.playerDetailList = this.playerDetailOption.getMenu();
				this.setScreen(this.playerDetailList, false);
				this.playerDetailList.scrollToIndex(this.playerDetailOption.getSelectedIndex());
			}
		} else if (command == this.bikeDetailOption) {
			if (this.bikeDetailOption.consumeClicked()) {
				this.bikeDetailList = this.bikeDetailOption.getMenu();
				this.setScreen(this.bikeDetailList, false);
				this.bikeDetailList.scrollToIndex(this.bikeDetailOption.getSelectedIndex());
			}
		} else if (command == this.controlOption) {
			if (this.controlOption.consumeClicked()) {
				this.controlList = this.controlOption.getMenu();
				this.setScreen(this.controlList, false);
				this.controlList.scrollToIndex(this.controlOption.getSelectedIndex());
			}
		} else if (command == this.frontViewOption) {
			if (this.frontViewOption.consumeClicked()) {
				this.frontViewList = this.frontViewOption.getMenu();
				this.setScreen(this.frontViewList, false);
				this.frontViewList.scrollToIndex(this.frontViewOption.getSelectedIndex());
			}
		} else if (command == this.saveSettingsCommand) {
			// shiftBodies runs only when the perspective setting actually changes. The comparison
			// must read the old flag before the next line updates it.
			if (LevelLoader.perspective != (this.perspectiveOption.getSelectedIndex() == 0)) {
				this.game.rider.shiftBodies(this.perspectiveOption.getSelectedIndex() == 0);
			}
			LevelLoader.perspective = this.perspectiveOption.getSelectedIndex() == 0;
			LevelLoader.shadows = this.shadowOption.getSelectedIndex() == 0;
			this.playerDetailOption.setSelectedIndex(this.playerDetailOption.getSelectedIndex());
			this.bikeDetailOption.setSelectedIndex(this.bikeDetailOption.getSelectedIndex());
			this.controlOption.setSelectedIndex(this.controlOption.getSelectedIndex());
			this.game.view.setControlScheme(this.controlOption.getSelectedIndex());
			this.game.rider.setLookAhead(this.frontViewOption.getSelectedIndex() == 0);
			this.saveSettings();
			this.setScreen(this.currentScreen.getParent(), true);
		} else if (command == this.settingsLink) {
			// Reloads every option from the last saved values when the settings menu is opened, so
			// changes made without the save entry are dropped.
			this.perspectiveSetting = this.readSetting(0, this.perspectiveSetting);
			this.shadowSetting = this.readSetting(1, this.shadowSetting);
			this.playerDetailSetting = this.readSetting(2, this.playerDetailSetting);
			this.bikeDetailSetting = this.readSetting(3, this.bikeDetailSetting);
			this.controlSetting = this.readSetting(14, this.controlSetting);
			this.frontViewSetting = this.readSetting(4, this.frontViewSetting);
			this.perspectiveOption.setSelectedIndex(this.perspectiveSetting);
			this.shadowOption.setSelectedIndex(this.shadowSetting);
			this.playerDetailOption.setSelectedIndex(this.playerDetailSetting);
			this.bikeDetailOption.setSelectedIndex(this.bikeDetailSetting);
			this.controlOption.setSelectedIndex(this.controlSetting);
			this.frontViewOption.setSelectedIndex(this.frontViewSetting);
		}
	}

	/**
	 * Packs the detail options into bits, where bit 1 means bike detail on and bit 2 means player
	 * detail on. For example, both on gives 3.
	 */
	public int getDetailFlags() {
		int flags = 0;
		if (this.playerDetailOption.getSelectedIndex() == 0) {
			flags |= 2;
		}
		if (this.bikeDetailOption.getSelectedIndex() == 0) {
			flags |= 1;
		}
		return flags;
	}

	/**
	 * The inverse of getDetailFlags. Both options are first set to off (index 1), then each set bit
	 * turns one back on.
	 */
	public void setDetailFlags(int flags) {
		this.bikeDetailOption.setSelectedIndex(1);
		this.playerDetailOption.setSelectedIndex(1);
		if ((flags & 1) > 0) {
			this.bikeDetailOption.setSelectedIndex(0);
		}
		if ((flags & 2) > 0) {
			this.playerDetailOption.setSelectedIndex(0);
		}
	}

	/**
	 * Given in hundredths of a second, the unit that formatTime expects.
	 */
	public void setRaceTime(long time) {
		this.raceTime = time;
	}

	/**
	 * Only index 16 is supported, and any other index returns null. Only the first byte takes the
	 * default when unset, while bytes 17 and 18 are copied as they are.
	 */
	private byte[] readPlayerRecord(int index, byte defaultValue) {
		switch (index) {
			case 16: {
				byte[] result = new byte[3];
				for (int i = 0; i < 3; i++) {
					result[i] = this.saveData[16 + i];
				}
				if (result[0] == -127) {
					result[0] = defaultValue;
				}
				return result;
			}
			default:
				return null;
		}
	}

	/**
	 * -127 is the unset marker, so a real setting can never hold -127.
	 */
	private byte readSetting(int index, byte defaultValue) {
		if (this.saveData[index] == -127) {
			return defaultValue;
		}
		return this.saveData[index];
	}

	/**
	 * Copies three name bytes into slots 16 to 18, so the payload needs at least three bytes.
	 * Nothing is copied when the store is not open.
	 */
	private void writeRecord(int index, byte[] payload) {
		if (!this.storeOpen) {
			return;
		}
		if (index == 16) {
			for (int i = 0; i < 3; ++i) {
				this.saveData[16 + i] = payload[i];
			}
		}
	}

	/**
	 * Formats hundredths of a second as " mm:ss.hh" with a leading space. For example, 12345 gives
	 * seconds 123 and hundredths 45, then minutes 2 and seconds 3, and finally " 02:03.45".
	 * Synchronized because it works through the shared seconds and hundredths fields.
	 */
	synchronized String formatTime(long time) {
		String entry = "";
		this.seconds = (int) (time / 100L);
		this.hundredths = (int) (time % 100L);
		if (this.seconds / 60 < 10) {
			entry = entry + " 0" + this.seconds / 60;
		} else {
			entry = entry + " " + this.seconds / 60;
		}
		if (this.seconds % 60 < 10) {
			entry = entry + ":0" + this.seconds % 60;
		} else {
			entry = entry + ":" + this.seconds % 60;
		}
		if (this.hundredths < 10) {
			entry = entry + ".0" + this.hundredths;
		} else {
			entry = entry + "." + this.hundredths;
		}
		return entry;
	}

	/**
	 * Changes the in-memory slot only while the store is open, so a write without storage is
	 * dropped.
	 */
	private void writeSetting(int index, byte value) {
		if (!this.storeOpen) {
			return;
		}
		this.saveData[index] = value;
	}

	/**
	 * Puts every option, limit and the name back to their defaults before saveSettings, because
	 * saveSettings reads the options. It then deletes all scores and stops the game.
	 */
	private void resetGame() {
		this.perspectiveOption.setSelectedIndex(0);
		this.shadowOption.setSelectedIndex(0);
		this.playerDetailOption.setSelectedIndex(0);
		this.bikeDetailOption.setSelectedIndex(0);
		this.frontViewOption.setSelectedIndex(0);
		this.classOption.setSelectedIndex(0);
		this.classOption.setVisibleLimit(0);
		this.levelOption.setSelectedIndex(0);
		this.levelOption.setVisibleLimit(0);
		this.trackOption.setSelectedIndex(0);
		this.playerName[0] = 65;
		this.playerName[1] = 65;
		this.playerName[2] = 65;
		this.controlOption.setSelectedIndex(0);
		this.trackLimits[0] = 0;
		this.trackLimits[1] = -1;
		this.trackLimits[2] = -1;
		this.classLimit = 0;
		this.saveSettings();
		this.scores.deleteAll();
		Micro.running = false;
	}

	/**
	 * Hides both soft-key labels. showSoftKeys or setScreen brings them back.
	 */
	public void hideSoftKeys() {
		this.okVisible = false;
		this.backVisible = false;
	}

	/**
	 * Shows ok always. Back is shown under the same rule that setScreen uses.
	 */
	public void showSoftKeys() {
		if (this.currentScreen != this.mainMenu && this.currentScreen != this.resultScreen && this.currentScreen != null) {
			this.backVisible = true;
		}
		this.okVisible = true;
	}

	/**
	 * Counts the record stores whose name starts with the level number. For level 1, each store
	 * name beginning with "1" counts once, while "GDTRStates" never matches. When no stores exist,
	 * listRecordStores returns null and the count is 0.
	 */
	private int countFinishedTracks(int level) {
		String[] names = RecordStore.listRecordStores();
		if (this.scores == null || names == null) {
			return 0;
		}
		int count = 0;
		for (int i = 0; i < names.length; i++) {
			if (!names[i].startsWith("" + level)) continue;
			++count;
		}
		return count;
	}

}
