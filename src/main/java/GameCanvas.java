/*
 * Runs a MIDP canvas that drives the whole game from one static hub. The thread started by
 * startGame loops at a fixed frame rate, feeding the held key to the current Game screen and
 * repainting it, except while the canvas is hidden or paused. Platform callbacks feed that loop:
 * key events become one-bit key flags, and hide and show notifications pause the game and mark it
 * for a redraw. The class also keeps settings and a three-by-ten highscore table in record stores,
 * uploads scores over HTTP, reads named entries from packed resource files, and offers integer
 * trigonometry and geometry helpers. Most state is static and reached through instance, so the
 * constructor and startGame must run before anything else uses it.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * Creating a second canvas repoints instance to it, and every static helper then works on the
 * newer object.
 */
public final class GameCanvas extends MusicCanvas implements Runnable, CommandListener
{
	/**
	 * Set by the constructor before any other work, because static helpers such as showLoading and
	 * setGameScreen reach the canvas only through it.
	 */
	public static GameCanvas instance;
	/**
	 * Only the middle entry, 100, is read in the shown code.
	 */
	public static final int[] scalePercents = {75, 100, 150};
	public static final int[] tintColors = {0xffcfdd, 0xc5e05d, 0xb1d3d3};
	/**
	 * The Game that receives update and paint each frame; setGameScreen replaces it.
	 */
	public Game screen;
	public static GameScreen activeGame;
	public static Game menuScreen;
	public static Game introScreen;
	/**
	 * Also decides the role of each thread in run(): the first thread becomes the frame loop, and
	 * any later one sees true and runs an upload.
	 */
	public boolean running;															// main thread active
	public static int frameRate = 22;												// frames per second
	/**
	 * Computed once when the class loads: 1000 / 22 = 45 ms with integer division, so later
	 * changes to frameRate leave this at 45.
	 */
	public static int frameDelay = 1000 / GameCanvas.frameRate;						// milliseconds between frames
	/**
	 * Holds the flag of at most one held key, as mapped by mapKeyCode, or 0 when none is held.
	 */
	public static int keyState = 0;
	/**
	 * setGameScreen clears it so the next drawFrame skips one paint, and drawFrame then sets it
	 * back.
	 */
	public static boolean screenReady = true;										// current screen is initialized
	/**
	 * While true, drawFrame paints nothing from the screen; handleResponse keeps it set around the
	 * ranking dialog.
	 */
	public static boolean showingResult = false;
	public static boolean resumePending = false;									// need to repaint on resume
	public static boolean repaintRequested = false;									// call repaint on next frame
	public static boolean showingLoading = false;
	public static boolean paused = false;
	public static boolean englishLocale = false;
	public static Command leftCommand;
	public static Command backCommand;
	public static Command rightCommand;
	public static Random random = new Random();
	public static String[] levelTitles;
	public static int selectedLevel;

	// sound option, and the hints not yet shown
	public static boolean soundOn;
	/**
	 * Stored with soundOn as one byte each, 1 meaning true, in the rms_settings record;
	 * loadGameData sets all three to true before reading.
	 */
	public static boolean showLevelHint;
	public static boolean showBonusHint;
	// sound resource data
	public static final String[] soundNames =
	{
		"theme",
		"background",
		"background_bonus",
		"background_intermission",
		"balloon_pop",
		"pickup",
		"pickup_friend",
		"die",
		"level_complete"
	};
	/**
	 * Indexed like soundNames. playSound passes only types 0 and 2 to the music engine, so it
	 * plays no type 1 entry.
	 */
	public static final int[] soundTypes =
	{
		2,			// theme
		0,			// background
		0,			// background_bonus
		2,			// background_intermission
		1,			// balloon_pop
		1,			// pickup
		1,			// pickup_friend
		2,			// die
		2,			// level_complete
	};
	public static boolean[] soundLoaded;
	public static String appVersion;
	public static boolean softKeysSwapped = false;
	public static boolean screenSwitched = false;
	public boolean showingText = false;
	public String[] textLines;
	public long lastFrameTime = 0;
	/**
	 * The three highscore arrays are indexed [difficulty 0..2][rank 0..9], with rank 0 holding the
	 * highest score.
	 */
	public static String[][] highscoreNames;
	public static int[][] highscoreScores;
	public static short[][] highscoreLevels;
	public String[] rankingTexts;
	/**
	 * Written first in the rms_highscore record; it defaults to text 51.
	 */
	public static String recordHeader;
	public static boolean highscoreUpload;
	public String highscoreUrl;
	public String gameCode;
	public String portalCode;
	public String userId;
	public int uploadMode;
	public String[] difficultyLabels = {"Easy", "Medium", "Hard"};
	public String[] difficultyKeys = {"easy", "medium", "hard"};
	/**
	 * Byte count of the mode, game and portal fields; sendRequest leaves these bytes as they are
	 * and XORs only the bytes after them.
	 */
	private int uploadHeaderLength;
	public static boolean uploading = false;
	/**
	 * Built by submitScore and read and closed by sendRequest; because they are static, only one
	 * request can be prepared at a time.
	 */
	private static ByteArrayOutputStream requestBuffer;
	private static DataOutputStream requestStream;
	/**
	 * When set before sendRequest finishes, the response is dropped and the flag is reset.
	 */
	public boolean uploadCancelled = false;
	public static String[] resourceNames;
	public static String resourceFile;
	public static DataInputStream resourceStream;
	/**
	 * Absolute byte offsets from the start of the packed file, with the header size already added.
	 * Sizes are shorts, so one resource holds at most 32767 bytes.
	 */
	public static int[] resourceOffsets;
	public static short[] resourceSizes;
	/**
	 * The byte position the open resource stream has reached; readResource compares it with an
	 * offset to choose between skipping forward and reopening.
	 */
	public static int resourcePosition;
	/**
	 * Holds 360 entries, each about 1024 times the sine of one whole degree.
	 */
	private static short[] sinTable;
	/**
	 * A 10×10 table read by angleBetween at row * 10 + column, where row and column are tenths of
	 * the |dx| and |dy| share.
	 */
	private static final byte[] angleTable =
	{
		45, 27, 18, 14, 11, 9, 8, 7, 6, 6,
		63, 45, 34, 27, 22, 18, 16, 14, 13, 11,
		72, 56, 45, 37, 31, 27, 23, 21, 18, 17,
		76, 63, 53, 45, 39, 34, 30, 27, 24, 22,
		79, 68, 59, 51, 45, 40, 36, 32, 29, 27,
		81, 72, 63, 56, 50, 45, 41, 37, 34, 31,
		82, 74, 67, 60, 54, 49, 45, 41, 38, 35,
		83, 76, 69, 63, 58, 53, 49, 45, 42, 39,
		84, 77, 72, 66, 61, 56, 52, 48, 45, 42,
		84, 79, 73, 68, 63, 59, 55, 51, 48, 45
	};
	/**
	 * Set by hideNotify and cleared by showNotify; while true the loop neither updates nor paints,
	 * but it keeps its frame timing.
	 */
	private boolean hidden;

	// constructor
	public GameCanvas()
	{
		GameCanvas.instance = this;
		// The screen size is captured once here, and Game code reads these copies.
		Game.screenWidth = this.getWidth();
		Game.screenHeight = this.getHeight();
		// Any error from loading lang.dat is swallowed, so construction always completes.
		try
		{
			TextResources.loadTable("/lang.dat");
		}
		catch (final Exception error) {}
	}

	// start the game
	public final void startGame()
	{
		GameCanvas.initEngine();										// initialize sound engine
		this.buildSinTable();											// build trigonometry lookup table
		// This must follow the constructor's text loading, because the default highscore names and
		// header come from text 51.
		GameCanvas.loadGameData();										// load persisted settings and highscores
		GameCanvas.levelTitles = new String[]							// build level selection menu labels
		{
			TextResources.getText(52),
			TextResources.getText(53),
			TextResources.getText(54)
		};
		// Index 1 picks the second of the three level titles.
		GameCanvas.selectedLevel = 1;									// default to medium difficulty
		this.readAppProperties();										// read JAD/manifest properties
		GameCanvas.englishLocale = TextResources.getText(0).startsWith("en");																	// detect English locale
		GameCanvas.appVersion = GameMidlet.midlet.getAppProperty("MIDlet-Version");
		try
		{
			// A value of 1 swaps the soft keys in mapKeyCode and in commandAction. A missing or
			// non-numeric property makes parseInt throw, which leaves the keys unswapped.
			GameCanvas.softKeysSwapped = Integer.parseInt(GameMidlet.midlet.getAppProperty("ms-skPos")) == 1;
		}
		catch (Exception ex) {}
		GameCanvas.introScreen = Game.createSplash();					// create the intro
		// The screen is set before the loop thread starts so that its first frame has one.
		// setGameScreen also clears screenReady, so that first paint is skipped.
		GameCanvas.setGameScreen(GameCanvas.introScreen);
		GameCanvas.hideLoading();
		(new Thread(this)).start();										// start main game thread
	}

	// show loading screen
	public static final void showLoading(boolean startMusic)
	{
		// repaint followed by serviceRepaints blocks until paint has run, so the loading text is
		// drawn before this method returns.
		GameCanvas.showingLoading = true;
		GameCanvas.repaintRequested = true;
		GameCanvas.instance.repaint();
		GameCanvas.instance.serviceRepaints();
	}

	// hide loading screen
	public static final void hideLoading()
	{
		GameCanvas.showingLoading = false;
	}

	// scale a pixel value based on configured scale percentage
	public static final int scalePercent(int value)
	{
		// Only the 100% entry is used, so the result equals the input after integer math, for
		// example 37 * 100 / 100 = 37. Inputs above about 21 million overflow the multiplication.
		return GameCanvas.scalePercents[1] * value / 100;
	}

	// scale a short pixel value based on configured scale percentage
	public static final short scaleShort(short value)
	{
		// The short is widened to int before the multiplication, so only the final cast can
		// truncate.
		return (short)(GameCanvas.scalePercents[1] * value / 100);
	}

	// set color for a graphics context
	public static final void setColor(Graphics g, int color)
	{
		if (g == null)
		{
			return;
		}
		g.setColor(color);
	}

	// switch active display screen
	public static final void showScreen(Displayable screen)
	{
		Displayable current = GameMidlet.midlet.display.getCurrent();
		// Nothing happens when the screen is already current. screenSwitched tells hideNotify that
		// the canvas is leaving because of this call, so the game is not paused.
		if (current != screen)
		{
			if (current == GameCanvas.instance)
			{
				GameCanvas.screenSwitched = true;
			}
			GameMidlet.midlet.display.setCurrent(screen);
		}
	}

	// read application properties from JAD or MIDlet manifest
	public final void readAppProperties()
	{
		try
		{
			String value;
			// game code
			if ((value = GameMidlet.midlet.getAppProperty("ProvisionX-Highscore-gameCode")) != null)
			{
				this.gameCode = value.trim();
			}
			// portal code
			if ((value = GameMidlet.midlet.getAppProperty("ProvisionX-Highscore-portalCode")) != null)
			{
				this.portalCode = value.trim();
			}
			// highscore server URL
			if ((value = GameMidlet.midlet.getAppProperty("ProvisionX-Highscore-Url")) != null)
			{
				this.highscoreUrl = value.trim();
			}
			// check if highscore uploading is allowed
			if ((value = GameMidlet.midlet.getAppProperty("ms-highscoreUpload")) != null)
			{
				// Only the value 1 enables uploads; any other number disables them.
				GameCanvas.highscoreUpload = Integer.parseInt(value.trim()) == 1;
			}
			// read user id from the property named by "ms-uid"
			if ((value = GameMidlet.midlet.getAppProperty("ms-uid")) != null)
			{
				String key = value.trim();
				value = GameMidlet.midlet.getAppProperty(key);
				if (value != null)
				{
					this.userId = value.trim();
				}
				else
				{
					this.userId = "";
				}
			}
			else
			{
				// An empty string, rather than null, can still be written by writeUTF in
				// submitScore.
				this.userId = "";
			}
		}
		catch (final Exception error) {}
	}

	// check if a score qualifies for the highscore list
	public static final boolean isHighscore(int levelIndex, int score)
	{
		// The score is compared with the tenth entry and must be strictly greater, so a score
		// equal to the last one does not enter the list.
		return score > GameCanvas.highscoreScores[levelIndex][9];
	}

	// insert a new highscore entry into the ranking
	public static final void insertHighscore(int levelIndex, int score, String name, int levelReached)
	{
		// Entries are shifted from the bottom up so each is copied before it is overwritten; the
		// old tenth entry drops off.
		int rank = GameCanvas.findRank(levelIndex, score);
		for (int i = 9; i > rank; i--)
		{
			GameCanvas.highscoreScores[levelIndex][i] = GameCanvas.highscoreScores[levelIndex][i - 1];
			GameCanvas.highscoreNames[levelIndex][i] = GameCanvas.highscoreNames[levelIndex][i - 1];
			GameCanvas.highscoreLevels[levelIndex][i] = GameCanvas.highscoreLevels[levelIndex][i - 1];
		}
		GameCanvas.highscoreScores[levelIndex][rank] = score;
		GameCanvas.highscoreNames[levelIndex][rank] = name;
		GameCanvas.highscoreLevels[levelIndex][rank] = (short)levelReached;
	}

	// find insertion rank in the highscore list
	public static final int findRank(int levelIndex, int score)
	{
		// The loop finds the slot below every equal or higher score. With scores 100, 80, 60, ...,
		// a score of 70 stops at i = 2 (70 > 60 and 70 <= 80). A score above entry 0 falls through
		// to rank 0.
		for (int i = 9; i > 0; i--)
		{
			if (score > GameCanvas.highscoreScores[levelIndex][i] && score <= GameCanvas.highscoreScores[levelIndex][i - 1])
			{
				return i;
			}
		}
		return 0;
	}

	// format highscore list as display string
	public static final String formatHighscores(int levelIndex)
	{
		String result = "";
		for (int i = 0; i < 10; i++)
		{
			result = result + GameCanvas.formatEntry(i, GameCanvas.highscoreNames[levelIndex][i], GameCanvas.highscoreScores[levelIndex][i], GameCanvas.highscoreLevels[levelIndex][i]);
		}
		return result;
	}

	// format a single highscore entry
	public static final String formatEntry(int rank, String name, int score, short level)
	{
		// Ranks and levels are stored 0-based and shown 1-based. For example, rank 0 at level 2
		// with score 500 gives "1. name (" + text 44 + "3) 500" plus a newline.
		return String.valueOf(rank + 1) + ". " + name + " (" + TextResources.getText(44) + (level + 1) + ") " + score + "\n";
	}

	// submit score to highscore server
	public final void submitScore(String host, int mode, String portal, String game, String playerName, String category, String score, String level) throws Exception
	{
		// uploading stays true until sendRequest finishes, and while it is true hideNotify does
		// not pause the game.
		GameCanvas.uploading = true;
		this.uploadCancelled = false;
		this.uploadMode = mode;
		this.highscoreUrl = host;
		GameCanvas.requestBuffer = new ByteArrayOutputStream();
		GameCanvas.requestStream = new DataOutputStream(GameCanvas.requestBuffer);
		// The request starts with the int mode and the game and portal strings, all unmodified.
		// Then come key/value pairs as UTF strings.
		GameCanvas.requestStream.writeInt(mode);
		GameCanvas.requestStream.writeUTF(game);
		GameCanvas.requestStream.writeUTF(portal);
		this.uploadHeaderLength = GameCanvas.requestBuffer.size();
		// Only mode 1 sends the player, score group, score, level and user id pairs; other modes
		// send just the trailing options.
		if (mode == 1)
		{
			GameCanvas.requestStream.writeUTF("playerName");
			GameCanvas.requestStream.writeUTF(playerName);
			GameCanvas.requestStream.writeUTF("scoreGroup");
			GameCanvas.requestStream.writeUTF(category);
			GameCanvas.requestStream.writeUTF("score");
			GameCanvas.requestStream.writeUTF(score);
			GameCanvas.requestStream.writeUTF("ep-Macrospace-Level");
			GameCanvas.requestStream.writeUTF(level);
			GameCanvas.requestStream.writeUTF("ms-uid");
			GameCanvas.requestStream.writeUTF(this.userId);
		}
		GameCanvas.requestStream.writeUTF("ap-returnScoreGroup");
		GameCanvas.requestStream.writeUTF("All");
		GameCanvas.requestStream.writeUTF("ap-detailedResponse");
		// The worker thread started next enters run() while running is already true, so it calls
		// sendRequest. The frame loop must therefore already be running, or that thread would
		// become a second frame loop.
		GameCanvas.requestStream.writeUTF("Yes");
		(new Thread(this)).start();
	}

	// send highscore request
	public final void sendRequest()
	{
		byte[] responseData = null;
		HttpConnection httpConnection = null;
		try
		{
			// The bytes are copied out before the static streams are closed; both wrap a byte
			// array, so nothing is lost.
			byte[] requestData = GameCanvas.requestBuffer.toByteArray();
			GameCanvas.requestBuffer.close();
			GameCanvas.requestStream.close();
			httpConnection = (HttpConnection)Connector.open(this.highscoreUrl);
			if ("XOR_KEY_PLACEHOLDER".length() > 0)
			{
				// obfuscate the request body after the header
				byte[] keyBytes = "XOR_KEY_PLACEHOLDER".getBytes();
				// Bytes from uploadHeaderLength onward are XORed with the key. The key byte is
				// chosen by the absolute index i, not by the offset from the header.
				for (int i = this.uploadHeaderLength; i < requestData.length; i++)
				{
					requestData[i] ^= keyBytes[i % keyBytes.length];
				}
			}
			httpConnection.setRequestMethod(HttpConnection.POST);
			// XOR keeps the byte count, so the length set here matches the body written below.
			httpConnection.setRequestProperty("Content-Length", Integer.toString(requestData.length));
			httpConnection.setRequestProperty("Connection", "close");
			OutputStream outputStream = httpConnection.openOutputStream();
			outputStream.write(requestData);
			outputStream.flush();
			outputStream.close();
			DataInputStream dataInputStream = httpConnection.openDataInputStream();
			// Any status other than 200 throws. The catch below then leaves responseData null.
			int responseCode = httpConnection.getResponseCode();
			if (responseCode != HttpConnection.HTTP_OK)
			{
				dataInputStream.close();
				throw new Exception(String.valueOf(responseCode));
			}
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			int b = 0;
			// The body is read one byte at a time until end of stream.
			while ((b = dataInputStream.read()) != -1)
			{
				buffer.write(b);
			}
			responseData = buffer.toByteArray();
			buffer.close();
			dataInputStream.close();
		}
		catch (final Exception error) {}
		finally
		{
			// The connection is closed whether the exchange succeeded or not.
			if (httpConnection != null)
			{
				try
				{
					httpConnection.close();
				}
				catch (final Exception ex) {}
			}
		}
		// uploading is cleared before the cancel check, so a cancelled upload also ends the
		// hideNotify exemption.
		GameCanvas.uploading = false;
		if (this.uploadCancelled)
		{
			this.uploadCancelled = false;
			return;
		}
		// Failures still reach handleResponse, but with null data.
		this.handleResponse(this.uploadMode, responseData);
	}

	// handle server response
	public final void handleResponse(int mode, byte[] data)
	{
		try
		{
			// With null data the ByteArrayInputStream constructor throws, so every network failure
			// ends in the failure dialogs below. The response starts with a skipped long and then
			// an int status.
			DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(data));
			dataInputStream.readLong();
			// Only status 4 is handled. Any other value leaves the switch and falls through to the
			// failure dialogs.
			switch (dataInputStream.readInt())
			{
				case 4: // success
				{
					dataInputStream.readInt();
					// After one skipped int comes the number of score groups; each group is a
					// name, an entry count and the entries.
					int scoreCount = dataInputStream.readInt();
					// Created fresh for each successful response with one slot per difficulty; a
					// difficulty missing from the response stays null.
					this.rankingTexts = new String[3];
					for (int i = 0; i < scoreCount; i++)
					{
						String scoreGroup = dataInputStream.readUTF();
						int levelIndex;
						// Group names are matched by prefix against the fixed labels Easy, Medium
						// and Hard.
						if (scoreGroup.startsWith(this.difficultyLabels[0]))
						{
							levelIndex = 0;
						}
						else if (scoreGroup.startsWith(this.difficultyLabels[1]))
						{
							levelIndex = 1;
						}
						else
						{
							if (!scoreGroup.startsWith(this.difficultyLabels[2]))
							{
								// A group matching no label has its entries read and discarded, at
								// most 10 of them, and then the next group is read.
								int skipCount;
								if ((skipCount = dataInputStream.readInt()) > 10)
								{
									skipCount = 10;
								}
								for (int j = 0; j < skipCount; j++)
								{
									dataInputStream.readUTF();
									dataInputStream.readUTF();
									for (int attr = dataInputStream.readInt(); attr > 0; attr--)
									{
										dataInputStream.readUTF();
										dataInputStream.readUTF();
									}
								}
								continue;
							}
							levelIndex = 2;
						}
						int entryCount;
						// At most 10 entries are formatted, the same as the local list length.
						if ((entryCount = dataInputStream.readInt()) > 10)
						{
							entryCount = 10;
						}
						String entries = "";
						for (int rank = 0; rank < entryCount; rank++)
						{
							String playerName = dataInputStream.readUTF();
							// The score arrives as a decimal string; a non-numeric one throws and
							// ends in the failure dialogs.
							int score = Integer.parseInt(dataInputStream.readUTF());
							int attribCount = dataInputStream.readInt();
							short levelReached = 0;
							for (int attr = 0; attr < attribCount; attr++)
							{
								String attrName = dataInputStream.readUTF();
								String attrValue = dataInputStream.readUTF();
								if (attrName.startsWith("Macrospace-Level"))
								{
									levelReached = (short)(Short.parseShort(attrValue) - 1);	// sent as level + 1 by submitScore
								}
							}
							entries = entries + GameCanvas.formatEntry(rank, playerName, score, levelReached);
						}
						// The formatted text goes into the slot for this difficulty, replacing any
						// earlier group with the same prefix.
						this.rankingTexts[levelIndex] = entries;
					}
					// The ranking shown is always the one for the selected level, whichever groups
					// arrived. Mode 1 marks the menu as awaiting confirmation, and mode 2 clears
					// that mark.
					int levelIndex = GameCanvas.selectedLevel;
					if (mode == 1)
					{
						GameCanvas.menuScreen.pendingConfirm = true;
					}
					else if (mode == 2)
					{
						GameCanvas.menuScreen.pendingConfirm = false;
					}
					GameCanvas.menuScreen.dialogChoice = levelIndex;
					GameCanvas.showingResult = true;
					GameCanvas.menuScreen.showDialog(TextResources.getText(17), GameCanvas.levelTitles[levelIndex], this.rankingTexts[levelIndex], 2);
					GameCanvas.showingResult = false;
					return;
				}
			}
		}
		catch (final Exception ex) {}
		GameCanvas.showingResult = false;								// a ranking that failed to show must not stop the drawing
		// Mode 2 shows text 59. Mode 1 clears the pending confirmation, sets confirmed, and shows
		// text 56.
		if (mode == 2)
		{
			GameCanvas.menuScreen.showDialog(null, null, TextResources.getText(59), 2);
		}
		else if (mode == 1)
		{
			GameCanvas.menuScreen.pendingConfirm = false;
			GameCanvas.menuScreen.confirmed = true;
			GameCanvas.menuScreen.showDialog(null, null, TextResources.getText(56), 2);
		}
	}

	// open a packed resource file
	public static final void openResource(String filename)
	{
		try
		{
			// Reopening the file that is already open does nothing, so the stream and its position
			// are kept.
			if (GameCanvas.resourceFile != null && GameCanvas.resourceFile.equals(filename))
			{
				return;
			}
			// The old stream is closed and its index dropped before the new header is read.
			GameCanvas.closeResource(true);
			GameCanvas.resourceFile = filename;
			GameCanvas.resourceStream = new DataInputStream(GameMidlet.midlet.getClass().getResourceAsStream(GameCanvas.resourceFile));
			// The header holds a short header size, a short entry count, and per entry a UTF name,
			// an int offset relative to the header end, and a short size.
			short headerSize = GameCanvas.resourceStream.readShort();
			GameCanvas.resourceNames = new String[GameCanvas.resourceStream.readShort()];
			GameCanvas.resourceOffsets = new int[GameCanvas.resourceNames.length];
			GameCanvas.resourceSizes = new short[GameCanvas.resourceNames.length];
			for (int i = 0; i < GameCanvas.resourceNames.length; i++)
			{
				GameCanvas.resourceNames[i] = GameCanvas.resourceStream.readUTF();
				GameCanvas.resourceOffsets[i] = GameCanvas.resourceStream.readInt() + headerSize;
				GameCanvas.resourceSizes[i] = GameCanvas.resourceStream.readShort();
			}
			// This assumes the index table takes exactly headerSize bytes, so the stream now sits
			// at the first data byte.
			GameCanvas.resourcePosition = headerSize;
		}
		catch (final Exception ex) {}
	}

	// read resource data by name
	public static final byte[] readResource(String resourceName)
	{
		byte[] result = null;
		int index = -1;
		try
		{
			// find resource by exact name match
			for (int i = 0; i < GameCanvas.resourceNames.length; i++)
			{
				// The first exact match wins. With no file open, resourceNames is null, and the
				// resulting exception makes the method return null.
				if (resourceName.equals(GameCanvas.resourceNames[i]))
				{
					index = i;
					break;
				}
			}
			if (index <= -1)
			{
				return null;
			}
			// reopen the stream only when it cannot seek forward to the resource
			if (GameCanvas.resourceStream == null || GameCanvas.resourcePosition > GameCanvas.resourceOffsets[index])
			{
				// The resource lies behind the current position, or the stream is closed, so the
				// file is reopened and read forward to the absolute offset. For example, position
				// 500 and offset 300 means reopen and skip 300. Passing false keeps the index.
				GameCanvas.closeResource(false);
				GameCanvas.resourceStream = new DataInputStream(GameMidlet.midlet.getClass().getResourceAsStream(GameCanvas.resourceFile));
				GameCanvas.resourceStream.skipBytes(GameCanvas.resourceOffsets[index]);
			}
			else
			{
				if (GameCanvas.resourcePosition <= GameCanvas.resourceOffsets[index])
				{
					// A resource ahead of the position needs only a forward skip: position 200 and
					// offset 300 skip 100 bytes.
					GameCanvas.resourceStream.skip(GameCanvas.resourceOffsets[index] - GameCanvas.resourcePosition);
				}
			}
			// read resource data
			result = new byte[GameCanvas.resourceSizes[index]];
			// readFully throws if the file ends early, and the method then returns null.
			GameCanvas.resourceStream.readFully(result);
			// The position is recorded after the read, so the next resource further on costs only
			// a skip.
			GameCanvas.resourcePosition = GameCanvas.resourceOffsets[index] + GameCanvas.resourceSizes[index];
		}
		catch (final Exception error)
		{
			return null;
		}
		return result;
	}

	// close current resource file
	public static final void closeResource(boolean clearIndex)
	{
		// true forgets the whole file and its index; false only closes the stream so readResource
		// can reopen it. Setting resourceFile to "" keeps it non-null for the equality check in
		// openResource.
		if (clearIndex)
		{
			GameCanvas.resourceFile = "";
			GameCanvas.resourceNames = null;
			GameCanvas.resourceOffsets = null;
			GameCanvas.resourceSizes = null;
		}
		try
		{
			if (GameCanvas.resourceStream != null)
			{
				GameCanvas.resourceStream.close();
				GameCanvas.resourceStream = null;
			}
		}
		catch (final Exception ex) {}
		System.gc();
	}

	// save game settings to persistent storage
	public static final void saveSettings()
	{
		ByteArrayOutputStream buffer = null;
		DataOutputStream out = null;
		try
		{
			buffer = new ByteArrayOutputStream();
			out = new DataOutputStream(buffer);
			// Each flag is one byte, 1 for true and 0 for false, in the order loadGameData reads
			// them.
			out.writeByte(GameCanvas.soundOn ? 1 : 0);
			out.writeByte(GameCanvas.showLevelHint ? 1 : 0);
			out.writeByte(GameCanvas.showBonusHint ? 1 : 0);
			// Any failure is swallowed, so the settings may go unsaved without notice.
			GameCanvas.writeRecord("rms_settings", buffer.toByteArray());
		}
		catch (final Exception ex) {}
		finally
		{
			try
			{
				if (buffer != null)
				{
					buffer.close();
				}
				if (out != null)
				{
					out.close();
				}
			}
			catch (final Exception ex2) {}
		}
	}

	// save highscores to persistent storage
	public static final void saveHighscores()
	{
		ByteArrayOutputStream buffer = null;
		DataOutputStream out = null;
		try
		{
			buffer = new ByteArrayOutputStream();
			out = new DataOutputStream(buffer);
			// The record layout is the header string, then 30 entries of name (UTF), score (int)
			// and level (short), difficulty by difficulty and rank by rank.
			out.writeUTF(GameCanvas.recordHeader);
			for (int levelIndex = 0; levelIndex < 3; levelIndex++)
			{
				for (int rank = 0; rank < 10; rank++)
				{
					out.writeUTF(GameCanvas.highscoreNames[levelIndex][rank]);
					out.writeInt(GameCanvas.highscoreScores[levelIndex][rank]);
					out.writeShort(GameCanvas.highscoreLevels[levelIndex][rank]);
				}
			}
			GameCanvas.writeRecord("rms_highscore", buffer.toByteArray());
		}
		catch (final Exception ex) {}
		finally
		{
			try
			{
				if (buffer != null)
				{
					buffer.close();
				}
				if (out != null)
				{
					out.close();
				}
			}
			catch (final Exception ex2) {}
		}
	}

	// load game settings and highscores from persistent storage
	public static final void loadGameData()
	{
		DataInputStream in = null;
		try
		{
			// set default values
			GameCanvas.soundOn = true;
			GameCanvas.showLevelHint = true;
			GameCanvas.showBonusHint = true;
			GameCanvas.recordHeader = TextResources.getText(51);
			// Defaults are filled in before any read, so whatever is not read keeps them: scores
			// 0, levels 0, names text 51.
			GameCanvas.highscoreNames = new String[3][10];
			GameCanvas.highscoreScores = new int[3][10];
			GameCanvas.highscoreLevels = new short[3][10];
			for (int levelIndex = 0; levelIndex < 3; levelIndex++)
			{
				for (int rank = 0; rank < 10; rank++)
				{
					GameCanvas.highscoreNames[levelIndex][rank] = TextResources.getText(51);
				}
			}
			// load sound setting and hints
			in = new DataInputStream(new ByteArrayInputStream(GameCanvas.readRecord("rms_settings")));
			// readRecord opens the store without creating it, so on a first run this throws and
			// control goes to the catch.
			GameCanvas.soundOn = in.readByte() == 1;
			GameCanvas.showLevelHint = in.readByte() == 1;
			GameCanvas.showBonusHint = in.readByte() == 1;
			// load highscore table
			in = new DataInputStream(new ByteArrayInputStream(GameCanvas.readRecord("rms_highscore")));
			GameCanvas.recordHeader = in.readUTF();
			for (int levelIndex = 0; levelIndex < 3; levelIndex++)
			{
				for (int rank = 0; rank < 10; rank++)
				{
					GameCanvas.highscoreNames[levelIndex][rank] = in.readUTF();
					GameCanvas.highscoreScores[levelIndex][rank] = in.readInt();
					GameCanvas.highscoreLevels[levelIndex][rank] = in.readShort();
				}
			}
		}
		catch (final Exception ex)
		{
			// create default records if loading failed
			GameCanvas.saveSettings();
			// The catch writes whatever is in memory when the failure happens: loaded values where
			// reads succeeded and defaults for everything else. This creates both stores on a
			// first run.
			GameCanvas.saveHighscores();
		}
		finally
		{
			try
			{
				if (in != null)
				{
					in.close();
				}
			}
			catch (final Exception ex2) {}
		}
	}

	// write a record to persistent storage
	public static final void writeRecord(String storeName, byte[] data) throws Exception
	{
		// The store is created if missing; each store holds a single record.
		RecordStore recordStore = RecordStore.openRecordStore(storeName, true);
		try
		{
			// The first write adds the record, which gets id 1 as the first record in a new store;
			// later writes overwrite id 1.
			if (recordStore.getNumRecords() == 0)
			{
				recordStore.addRecord(data, 0, data.length);
			}
			else
			{
				recordStore.setRecord(1, data, 0, data.length);
			}
		}
		finally
		{
			// The store is closed even when the write throws, and the exception still propagates
			// to the caller.
			recordStore.closeRecordStore();
		}
	}

	// read a record from persistent storage
	public static final byte[] readRecord(String storeName) throws Exception
	{
		// The store is opened without creating it, so a missing store throws
		// RecordStoreNotFoundException to the caller.
		RecordStore recordStore = RecordStore.openRecordStore(storeName, false);
		byte[] data = recordStore.getRecord(1);
		recordStore.closeRecordStore();
		return data;
	}

	// initialize sound engine
	public static final void initEngine()
	{
		MusicCanvas.loadSounds();
	}

	// play a sound if enabled in settings
	public static final void playSound(int soundIndex, int loopCount)
	{
		if (!GameCanvas.soundOn)
		{
			return;
		}
		// Only type 0 and type 2 sounds are played here; any other type returns silently.
		if (GameCanvas.soundTypes[soundIndex] == 0 || GameCanvas.soundTypes[soundIndex] == 2)
		{
			MusicCanvas.playTrack(soundIndex, loopCount);
		}
	}

	// stop sound engine
	public static final void suspendEngine()
	{
		MusicCanvas.stopTrack();
	}

	// play appropriate background music for current game state
	public static final void playStateSound()
	{
		if (GameCanvas.paused)
		{
			return;
		}
		if (GameCanvas.activeGame != null && (GameCanvas.activeGame.state != 0 || GameCanvas.activeGame.state == 8))
		{
			if (GameCanvas.activeGame.state == 1 || GameCanvas.activeGame.state == 2 || GameCanvas.activeGame.state == 3 || GameCanvas.activeGame.state == 4 || GameCanvas.activeGame.state == 6)
			{
				// When the player's playerState is 4, no background music is started.
				if (GameCanvas.activeGame.player != null && GameCanvas.activeGame.player.playerState == 4)
				{
					return;
				}
				if (GameCanvas.activeGame.bonusRound)
				{
					// Index 2 is background_bonus, index 1 is background and index 3 is
					// background_intermission, each passed a loop count of -1.
					GameCanvas.playSound(2, -1);
					return;
				}
				GameCanvas.playSound(1, -1);
			}
			else if (GameCanvas.activeGame.state == 8)
			{
				GameCanvas.playSound(3, -1);
				return;
			}
		}
		else if (GameCanvas.instance.screen == GameCanvas.menuScreen || GameCanvas.instance.screen == GameCanvas.introScreen)
		{
			// The menu and intro screens get index 0, the theme, but only when no game is in a
			// non-zero state.
			GameCanvas.playSound(0, -1);
		}
	}

	// main game thread
	public final void run()
	{
		// A thread started while the loop is already running is an upload worker (see
		// submitScore), so it sends the request and exits.
		if (this.running)
		{
			this.sendRequest();
			return;
		}
		this.running = true;
		int deltaTime = 0;
		while (this.running)
		{
			try
			{
				// The start time is taken first so the sleep below can subtract the time spent on
				// this frame.
				this.lastFrameTime = System.currentTimeMillis();
				if (!this.hidden)
				{
					if (GameCanvas.paused)
					{
						if (GameCanvas.resumePending)
						{
							this.refreshScreen();
						}
						// While paused, the loop only redraws on request and watches for the star
						// key flag (32), which resumes the game.
						if (GameCanvas.hasFlag(GameCanvas.keyState, 32)) // star key resumes while paused
						{
							this.resume();
						}
					}
					else
					{
						this.updateScreen();
						this.refreshScreen();
					}
				}
				deltaTime = (int)(System.currentTimeMillis() - this.lastFrameTime);
				// The thread sleeps the rest of the 45 ms budget: a frame that took 30 ms sleeps
				// 15 ms, and a frame that ran over does not sleep.
				if ((deltaTime = GameCanvas.frameDelay - deltaTime) > 0)
				{
					try
					{
						Thread.sleep(deltaTime);
					}
					catch (final Exception ex) {}
				}
			}
			catch (final Exception ex) {}
		}
		// The application quits once running is cleared.
		GameMidlet.quit();
	}

	// called when canvas is hidden
	public final void hideNotify()
	{
		this.hidden = true;
		// The game pauses unless the hide came from showScreen or an upload is in progress; the
		// flag is then reset for the next hide.
		if (!GameCanvas.screenSwitched && !GameCanvas.uploading)
		{
			this.pause();
		}
		// Held keys are cleared, because a release that happens while hidden may never arrive.
		GameCanvas.keyState = 0;
		GameCanvas.screenSwitched = false;
	}

	// called when canvas is shown
	public final void showNotify()
	{
		this.hidden = false;
		if (GameCanvas.paused)
		{
			// A paused game gets its pause screen redrawn by the loop once the canvas is visible
			// again.
			GameCanvas.resumePending = true;
		}
		GameCanvas.repaintRequested = true;
	}

	// pause the game
	public final void pause()
	{
		// Calling this again while already paused does nothing, so the sound engine is stopped
		// only once.
		if (!GameCanvas.paused)
		{
			GameCanvas.paused = true;
			GameCanvas.suspendEngine();
		}
	}

	// resume the game
	public final void resume()
	{
		// The key is cleared so the star press that resumed the game does not also reach the
		// screen.
		GameCanvas.keyState = 0;
		GameCanvas.paused = false;
		GameCanvas.playStateSound();
	}

	// update current game screen
	public final void updateScreen()
	{
		// No update happens while another Displayable is current.
		if (!this.isShown())
		{
			return;
		}
		if (this.screen != null)
		{
			this.screen.update(GameCanvas.keyState);
		}
	}

	// request screen refresh
	public final void refreshScreen()
	{
		try
		{
			// The flag must be set before repaint, because paint ignores calls without it;
			// serviceRepaints makes this call wait for the paint.
			GameCanvas.repaintRequested = true;
			this.repaint();
			this.serviceRepaints();
		}
		catch (final Exception ex) {}
	}

	// draw current frame
	public final void drawFrame(Graphics g)
	{
		if (!this.isShown() || g == null)
		{
			return;
		}
		try
		{
			if (this.showingText)
			{
				GameCanvas.setColor(g, 0xffffff);
				g.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
				for (int i = 0; i < this.textLines.length; i++)
				{
					// The lines are centred vertically: with height 320, font height 16 and 3
					// lines, the baselines fall at 136, 152 and 168.
					GameCanvas.drawText(g, this.textLines[i], Game.screenWidth >> 1, (Game.screenHeight >> 1) - GameCanvas.smallFont.getHeight() * this.textLines.length / 2 + i * GameCanvas.smallFont.getHeight(), GameCanvas.smallFont, 0, false, Graphics.HCENTER | Graphics.BASELINE);
				}
			}
			else
			{
				try
				{
					// Precedence is text lines, then the loading screen, then the pause screen,
					// then the game screen.
					if (GameCanvas.showingLoading)
					{
						GameCanvas.setColor(g, 0xffcfdd);
						g.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
						GameCanvas.drawText(g, TextResources.getText(47), Game.screenWidth >> 1, Game.screenHeight >> 1, GameCanvas.mediumBoldFont, 0x40002a, false, Graphics.HCENTER | Graphics.BASELINE);
						return;
					}
					if (GameCanvas.paused)
					{
						GameCanvas.setColor(g, 0xffcfdd);
						g.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
						GameCanvas.drawText(g, TextResources.formatText(48, new String[] { MusicCanvas.getPrompt() }), Game.screenWidth >> 1, Game.screenHeight >> 1, GameCanvas.mediumBoldFont, 0x40002a, false, Graphics.HCENTER | Graphics.BASELINE);
						return;
					}
					if (GameCanvas.screenReady && !GameCanvas.showingResult && this.screen != null)
					{
						this.screen.paint(g);
					}
					else
					{
						// The first paint after setGameScreen is skipped, which gives the new
						// screen one frame before it is painted.
						GameCanvas.screenReady = true;
					}
				}
				catch (final Exception ex) {}
			}
		}
		catch (final Exception ex2) {}
	}

	// paint callback from LCDUI
	public final void paint(Graphics g)
	{
		// Paints the platform starts on its own, without the flag, draw nothing; only
		// refreshScreen and showLoading set the flag.
		if (!GameCanvas.repaintRequested || g == null)
		{
			return;
		}
		GameCanvas.repaintRequested = false;
		this.drawFrame(g);
	}

	// set current game screen
	public static final void setGameScreen(Game screen)
	{
		GameCanvas.instance.screen = screen;
		GameCanvas.screenReady = false;
	}

	// draw text with optional shadow effect
	public static final void drawText(Graphics g, String text, int x, int y, Font font, int color, boolean shadow, int anchor)
	{
		g.setFont(font);
		if (shadow)
		{
			GameCanvas.setColor(g, 0);
			// The shadow is drawn at (x + 1, y) and the text at (x, y - 1), so the shadow sits one
			// pixel right of and below the text.
			g.drawString(text, x + 1, y, anchor);
		}
		GameCanvas.setColor(g, color);
		g.drawString(text, x, y - 1, anchor);
	}

	// wrap text to fit within specified pixel width
	public static final String[] wrapText(String text, int maxWidth, Font font)
	{
		// Lines are built by adding break segments until one more would be too wide. For "aa bb
		// cc" with room for 5 characters, the segments end at 3, 6 and 8; at 8 the text is too
		// wide, so the line falls back to 6 and gives "aa bb", and the next line is "cc".
		Vector lines = new Vector();
		String currentLine = null;
		int lineStart = 0;
		int textLength = text.length();
		int breakPos;
		do
		{
			breakPos = lineStart;
			int newlinePos = text.indexOf('\n', breakPos);
			do
			{
				int prevBreakPos = breakPos;
				String prevLine = currentLine;
				breakPos = GameCanvas.findLineBreak(text, breakPos);
				// A newline before the next segment end cuts the segment there.
				if (newlinePos > -1 && newlinePos < breakPos)
				{
					breakPos = newlinePos;
				}
				currentLine = text.substring(lineStart, breakPos).trim();
				if (font.stringWidth(currentLine) > maxWidth)
				{
					// Only when the first segment alone is too wide are characters dropped from
					// its end until it fits; otherwise the line reverts to the last segment that
					// fitted.
					if (prevBreakPos == lineStart)
					{
						for (int i = currentLine.length() - 1; i > 0; i--)
						{
							String shorterLine = currentLine.substring(0, i);
							if (font.stringWidth(shorterLine) <= maxWidth)
							{
								breakPos = prevBreakPos + i;
								currentLine = shorterLine;
								break;
							}
						}
					}
					else
					{
						breakPos = prevBreakPos;
						currentLine = prevLine;
					}
					break;
				}
				// A line that reaches a newline ends there, and the next line starts after the
				// newline.
				if (breakPos == newlinePos)
				{
					breakPos++;
					break;
				}
			} while (breakPos < textLength);
			lines.addElement(currentLine);
			lineStart = breakPos;
		} while (breakPos < textLength);
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	// find end of a breakable line segment
	private static int findLineBreak(String text, int start)
	{
		char firstChar;
		// A wide character or a period at the start forms a one-character segment.
		if (GameCanvas.isWideChar((firstChar = text.charAt(start))) || GameCanvas.isSentenceEnd(firstChar))
		{
			return start + 1;
		}
		int lineEnd;
		// This loop only moves on when text starts with a space, where indexOf would return 0.
		while ((lineEnd = text.indexOf(' ', start)) == 0)
		{
			start++;
		}
		if (lineEnd == -1)
		{
			lineEnd = text.length();
		}
		else
		{
			// The space is kept in the segment; wrapText trims it off the line.
			lineEnd++;
		}
		// Inside the word, a period ends the segment just after itself, and a wide character ends
		// it just before itself so it can stand alone.
		for (int i = start + 1; i < lineEnd; i++)
		{
			char ch;
			if (GameCanvas.isSentenceEnd((ch = text.charAt(i))))
			{
				return i + 1;
			}
			if (GameCanvas.isWideChar(ch))
			{
				return i;
			}
		}
		return lineEnd;
	}

	// check if character is sentence-ending punctuation
	private static boolean isSentenceEnd(int ch)
	{
		// 46 is the character '.'.
		return ch == 46;
	}

	// check if character is a wide CJK character
	private static boolean isWideChar(int ch)
	{
		// The ranges are U+2E80 up to but not including U+AC00, U+F900 to U+FAFF, and U+FF00 to
		// U+FFDF.
		return ch >= 11904 && ch < 44032 || ch >= 63744 && ch < 64256 || ch >= 65280 && ch < 65504;
	}

	// handle key press from LCDUI
	public final void keyPressed(int keyCode)
	{
		// Only one key is tracked: a press while another key is held is ignored.
		if (GameCanvas.keyState == 0)
		{
			GameCanvas.keyState = this.mapKeyCode(keyCode);
		}
	}

	// handle key release from LCDUI
	public final void keyReleased(int keyCode)
	{
		// Only releasing the key that is held clears the state.
		if (this.mapKeyCode(keyCode) == GameCanvas.keyState)
		{
			GameCanvas.keyState = 0;
		}
	}

	// check if flag is set in value
	public static final boolean hasFlag(int value, int flag)
	{
		return (value & flag) != 0;
	}

	// check if any key is currently held
	public static final boolean isAnyKeyHeld()
	{
		return GameCanvas.keyState != 0;
	}

	// release a key flag
	public static final void releaseKey(int keyState)
	{
		// Clears the given bits, so screens can consume a press without waiting for the release.
		GameCanvas.keyState &= ~keyState;
	}

	// map platform key code to internal key state
	private int mapKeyCode(int keyCode)
	{
		// Codes -7/7 and -6/-6's pair 6 are the soft keys; ms-skPos swaps which of the 512 and
		// 1024 flags each one gives.
		switch (keyCode)
		{
			case -7: // right soft key
			case 7:
			{
				if (GameCanvas.softKeysSwapped)
				{
					return 512; // left soft key state
				}
				return 1024; // right soft key state
			}
			case -6: // left soft key
			case 6:
			{
				if (GameCanvas.softKeysSwapped)
				{
					return 1024; // right soft key state
				}
				return 512; // left soft key state
			}
		}
		// 512 and 1024 pass through unchanged; commandAction calls keyPressed with these values
		// directly.
		if (keyCode == 512 || keyCode == 1024)
		{
			return keyCode;
		}
		try
		{
			// Game actions are tried before the numeric keypad. getGameAction may throw for codes
			// that are not valid keys, and the catch lets the table below decide.
			switch (super.getGameAction(keyCode))
			{
				case UP:
					return 2;
				case LEFT:
					return 8;
				case RIGHT:
					return 16;
				case DOWN:
					return 4;
				case FIRE:
					return 256;
				case 131072:
					return 2048;
				case 262144:
					return 4096;
				case 524288:
					return 8192;
				case 1048576:
					return 16384;
			}
		}
		catch (final Exception ex) {}
		switch (keyCode)
		{
			case 2097152:
				return 65536;
			case KEY_NUM1:
				return 2048;
			case KEY_NUM3:
				return 4096;
			case KEY_NUM6: // RIGHT alternate
				return 16;
			case KEY_NUM4: // LEFT alternate
				return 8;
			case KEY_NUM5: // FIRE alternate
				return 256;
			case KEY_NUM2: // UP alternate
				return 2;
			case KEY_NUM7:
				return 8192;
			case KEY_NUM9:
				return 16384;
			case KEY_NUM8: // DOWN alternate
				return 4;
			case KEY_STAR:
				return 32;
			// This code maps to 0, which keyPressed stores as no key held.
			case 4194304:
				return 0;
		}
		// Any unrecognised key gives the 65536 flag.
		return 65536;
	}

	/**
	 * The result keeps the sign of nextInt, so it lies between -(bound - 1) and bound - 1; a bound
	 * of 0 throws ArithmeticException.
	 */
	public static final int nextRandom(int bound)
	{
		return GameCanvas.random.nextInt() % bound;
	}

	public static final int randomPositive(int bound)
	{
		// Taking the absolute value of the remainder gives 0 to bound - 1.
		return Math.abs(GameCanvas.random.nextInt() % bound);
	}

	// check if two rectangles overlap
	public static final boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2)
	{
		// Edges are inclusive, so touching counts: (0,0,10,10) and (10,0,5,5) overlap because 10
		// <= 10.
		return y2 + h2 >= y1 && y2 <= y1 + h1 && x2 + w2 >= x1 && x2 <= x1 + w1;
	}

	public static final boolean linesIntersect(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4)
	{
		// Each segment's endpoints must lie on opposite sides of, or on, the other segment's line;
		// touching and collinear overlap count as an intersection.
		return GameCanvas.orientation(x1, y1, x2, y2, x3, y3) * GameCanvas.orientation(x1, y1, x2, y2, x4, y4) <= 0 && GameCanvas.orientation(x3, y3, x4, y4, x1, y1) * GameCanvas.orientation(x3, y3, x4, y4, x2, y2) <= 0;
	}

	public static final int orientation(int x1, int y1, int x2, int y2, int x3, int y3)
	{
		int d1 = x2 - x1;
		int d2 = y2 - y1;
		int d3 = x3 - x1;
		int d4 = y3 - y1;
		// The sign of the cross product (d1, d2) × (d3, d4) gives the side of the line the third
		// point is on. Collinear points behind the start return -1, points past the end return 1,
		// and points between return 0.
		if (d1 * d4 > d2 * d3)
		{
			return 1;
		}
		if (d1 * d4 < d2 * d3)
		{
			return -1;
		}
		if (d1 * d3 < 0 || d2 * d4 < 0)
		{
			return -1;
		}
		if (d1 * d1 + d2 * d2 < d3 * d3 + d4 * d4)
		{
			return 1;
		}
		return 0;
	}

	// build sine lookup table for fast trigonometry
	private void buildSinTable()
	{
		// A rotation stepped by 1/57 radian, about one degree, scaled by 1024. Tracing it: entry 0
		// is 0, sine becomes 1024, and entry 1 is 1024 / 57 = 17.
		GameCanvas.sinTable = new short[360];
		int cosine = 1024 * 57;
		int sine = 0;
		for (int i = 0; i < 360; i++)
		{
			int value = sine / 57;
			GameCanvas.sinTable[i] = (short)value;
			cosine -= value;
			sine += cosine / 57;
		}
	}

	// get sine value for integer degrees
	public static final int sinDegrees(int degrees)
	{
		// Only non-negative degrees index the table, since Java's % keeps the sign of the
		// dividend.
		degrees %= 360;
		return GameCanvas.sinTable[degrees];
	}

	// get cosine value for integer degrees
	public static final int cosDegrees(int degrees)
	{
		// Adding 90 degrees turns the sine lookup into a cosine.
		degrees = (degrees + 90) % 360;
		return GameCanvas.sinTable[degrees];
	}

	// calculate angle between two points (returns degrees 0-359)
	public static final int angleBetween(int x1, int y1, int x2, int y2)
	{
		boolean xPositive = true;
		boolean yPositive = true;
		final int dx = x1 - x2;
		final int dy = y1 - y2;
		if (dy < 0)
		{
			yPositive = false;
		}
		if (dx < 0)
		{
			xPositive = false;
		}
		// Points in line on an axis return directly: dx == 0 gives 0 or 180, and dy == 0 gives 270
		// or 90.
		if (dx == 0)
		{
			if (dy >= 0)
			{
				return 0;
			}
			return 180;
		}
		if (dy == 0)
		{
			if (dx >= 0)
			{
				return 270;
			}
			return 90;
		}
		final int absDx = Math.abs(dx);
		final int absDy = Math.abs(dy);
		// Both differences are non-zero here, so each ratio is 0 to 9 and the index stays within
		// 0..99. For dx = -3 and dy = 1: sum 4, ratioX 30 / 4 = 7, ratioY 10 / 4 = 2, and the
		// index is 72.
		final int sum = absDx + absDy;
		final int ratioX = absDx * 10 / sum;
		final int ratioY = absDy * 10 / sum;
		// Each sign combination picks a row/column order and adds 0, 90, 180 or 270 for its
		// quadrant.
		if (!xPositive && yPositive)
		{
			return GameCanvas.angleTable[ratioX * 10 + ratioY];
		}
		if (!xPositive && !yPositive)
		{
			return GameCanvas.angleTable[ratioY * 10 + ratioX] + 90;
		}
		if (xPositive && !yPositive)
		{
			return GameCanvas.angleTable[ratioX * 10 + ratioY] + 180;
		}
		if (xPositive && yPositive)
		{
			return GameCanvas.angleTable[ratioY * 10 + ratioX] + 270;
		}
		return -1;
	}

	// handle command action (soft keys)
	public final void commandAction(Command command, Displayable displayable)
	{
		// Soft-key commands become synthetic key presses. They are swapped here as well, and the
		// resulting 512 or 1024 then passes through mapKeyCode unchanged.
		if (command == GameCanvas.leftCommand)
		{
			if (GameCanvas.softKeysSwapped)
			{
				this.keyPressed(1024);
			}
			else
			{
				this.keyPressed(512);
			}
		}
		else if (command == GameCanvas.backCommand || command == GameCanvas.rightCommand)
		{
			if (GameCanvas.softKeysSwapped)
			{
				this.keyPressed(512);
			}
			else
			{
				this.keyPressed(1024);
			}
		}
	}

}
