/*
 * Shared static toolkit for the game's front end. It loads fonts, images and text resources, and
 * several resource formats are unmasked with a byte-wise XOR. It holds a byte buffer that
 * serializes values into a single RecordStore record, and reading pops values back from the
 * buffer's end. It draws and drives the table-based menus, the scrolling text dialog, the sound
 * prompt and the loading screen. The loops runMenu and runTextScreen consume GameState.keyCode
 * each frame. The draw methods turn pointer taps and drags into the same key codes, so input from
 * keys and from touch takes one path. init must run before anything touches fonts, and
 * createInstance must run before loadBytes, loadStrings or any text dialog, since those go through
 * the resources instance.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class Common
{
	/**
	 * Packed name of the marquee sprite, unpacked with decode when loadEndingSprite runs.
	 */
	static final int[] imageNameCodes;
	static int[] labelPrefixCodes;
	static int sparkCount;
	static int redColor;
	static int yellowColor;
	static int arrowNudge;
	static int lineLength;
	static Image[] sparkImages;
	static int sparkImageCount;
	/**
	 * Lazily allocated by drawSparks on its first call with images present, then advanced every
	 * frame.
	 */
	static int[][] sparkState;
	static boolean needsBaselineDraw;
	static boolean isScrollable;
	/**
	 * Incremented once per runTextScreen pass; drawArrow uses its low four bits to make animated
	 * arrows bob.
	 */
	private static int frameTick;
	static int animFrame;
	static int arrowMargin;
	static Font[] fonts;
	static int[] classNameCodes;
	static GameState gameCanvas = null;
	static int screenHeight;
	static int marqueeGap;
	static int marqueeStep;
	static int[] marqueeOffsets;
	static int endingSpriteHeight;
	static Image endingSprite;
	static int[] marqueeXOffsets;
	static int endingSpriteWidth;
	static int progressColor;
	static int progressMax;
	static boolean needsTitleDraw;
	static int progressHeight;
	static int progressCurrent;
	static int progressBarWidth;
	static int progressPercent;
	static Image titleImage;
	static String titleText;
	static long lastTickMs;
	static int progressBarMaxWidth;
	static int progressX;
	static int progressY;
	static boolean clipToTextArea;
	static byte pendingCode;
	static boolean[] itemSelected;
	static boolean pageWrapped;
	static int boxHeight;
	static long lastActionMs;
	static int lineCount;
	static boolean prefixNewline;
	static int dialogFont;
	static int markerWidth;
	static String[] wrappedLines;
	static int wrappedHeight;
	/**
	 * Scroll position of the text dialog in 1/256 px units; it grows by at least 256 per frame
	 * while auto-scrolling.
	 */
	static int scrollAccum;
	static int scrollDelta;
	static int scrollSpeed;
	static int boxWidth;
	static int textAreaHeight;
	static int textWidth;
	static int textAreaX;
	static int textAreaY;
	static int boxX;
	static int boxY;
	static int textPadBottom;
	static int textPadLeft;
	static int textPadRight;
	static int textPadTop;
	static int sparkAreaHeight;
	/**
	 * Menu slide animation offset in 1/256 px, set by runMenu on a cursor move and eased back to
	 * zero by drawMenu.
	 */
	static int listOffset;
	/**
	 * Pixel offset of the list while it is being dragged; zero means the list is drawn row by row
	 * from topIndex.
	 */
	static int dragOffset;
	static int[] extensionCodes;
	private static Random rng = new Random();
	/**
	 * Serialization buffer. bufferPos is the write end during saving, and the read cursor when
	 * loading, because readers pop values from the tail.
	 */
	static byte[] buffer;
	static int bufferPos;
	static int sparkHeight;
	static long frameStartMs;
	static long frameEndMs;
	public static Common resources;
	/**
	 * Menu table. A menu row holds its item count in [2], its saved cursor in [3] and item ids
	 * from [4] on. An item row's [0] gives its kind: 1 is an action enabled when [2] is not 0; 2
	 * is an option whose current value is [2], value count is [1], enabled flag is [3] and labels
	 * start at [4]; 3 links to menu [2]. Ids at or past the table length denote level entries.
	 */
	static byte[][] menuData;
	static boolean inListMode;
	static int listVisibleHeight;
	/**
	 * Index of the first visible row of the current menu.
	 */
	static byte topIndex;
	static int menuAreaHeight;
	static byte currentMenu;
	static byte menuCursor;
	static byte visibleRows;
	static byte visibleCount;
	static int rowSpacing;
	static int rowHeight;
	static String[] itemLabels;
	static int wrapWidth;
	static int itemInset;
	static int menuWidth;
	static int halfWidth;
	static int panelX;
	static int panelY;
	static int panelBaseY;
	static int screenWidth;
	static int marqueeX;
	/**
	 * Starting key that xorBytesRolling uses for resources in the rolling-XOR format.
	 */
	static int defaultXorKey;
	// flags entered on the credits screen, and the stage and time of the sequence being typed
	static boolean[] cheats = new boolean[4];
	static int cheatStage;
	static long cheatTime;

	static
	{
		// The int arrays hold packed ASCII names, which decode unpacks at the point of use.
		classNameCodes = new int[] { 1668246830, 1852795753, 1630432617, 1680766313, 776369516, 1816355182, 1986097920 };
		extensionCodes = new int[] { 779120231 };
		itemInset = 5;
		labelPrefixCodes = new int[] { 795698176 };
		arrowMargin = 6;
		sparkCount = 3;
		lineLength = 11;
		redColor = 16711680;
		yellowColor = 16776960;
		marqueeStep = 15;
		marqueeGap = 30;
		marqueeXOffsets = (new int[] { -8, 4, 14, 24 });
		bufferPos = 0;
		defaultXorKey = 100;
		imageNameCodes = new int[] { 1701576704 };
	}
	
	public static int abs(int value)
	{
		return value < 0 ? -value : value;
	}
	
	/**
	 * Copies data in full at bufferPos or not at all. For example, with a 10-byte buffer at
	 * position 8, a 4-byte write returns false and leaves both the buffer and bufferPos unchanged.
	 */
	public static final boolean write(byte[] data)
	{
		if (buffer.length - bufferPos < data.length)
		{
			return false;
		}
		
		int offset = bufferPos + data.length;
		int i = bufferPos;
		
		while (i < offset)
		{
			buffer[i] = data[i - bufferPos];
			i++;
		}
		
		bufferPos = offset;
		return true;
	}
	
	private static long unsignedToLong(int value)
	{
		// Adds 65536 to negative values and passes non-negative ones through; readLong calls it on
		// the second byte's product.
		return value < 0 ? 65536 + value : value;
	}
	
	private static int toUnsigned(byte value)
	{
		// Reads a byte as unsigned, so (byte) -1 gives 255.
		return 255 & value;
	}
	
	/**
	 * Handles left/right on the selected item. Only enabled option items react. The volume items
	 * move the value index and the volume together, and the other options cycle forward whatever
	 * the direction.
	 */
	private static void adjustSlider(boolean increase)
	{
		// Stores the cursor in the menu row first, so the menu reopens on this item.
		menuData[currentMenu][3] = menuCursor;
		byte itemId;
		
		// Ids at or beyond the table length are level entries, and they have no value to change.
		if ((itemId = menuData[currentMenu][menuCursor + 4]) >= menuData.length)
		{
			return;
		}
		
		switch (menuData[itemId][0])
		{
		case 2:
		{
			// A zero in [3] marks the option as disabled.
			if (menuData[itemId][3] == 0)
			{
				return;
			}
			
			int oldVolume = GameState.volume;
			
			// With repeatOn, a left press on an option already at value 0 acts as a right press.
			if (GameState.repeatOn && !increase && menuData[itemId][2] == 0)
			{
				increase = true;
			}
			
			// The volume option is item 8 in the main menus and item 1 in list mode. Each step
			// moves the volume by 10 within 0..100, so 95 raised gives 100 and 5 lowered gives 0.
			if (itemId == 8 && !inListMode || itemId == 1 && inListMode)
			{
				if (increase)
				{
					if (menuData[itemId][2] < menuData[itemId][1] - 1)
					{
						++menuData[itemId][2];
					}
					
					GameState.volume += 10;
					
					if (GameState.volume > 100)
					{
						GameState.volume = 100;
					}
					
					Sound.volume = GameState.volume;
					
					// Rising from exactly 0 turns sound on; the player is prepared if there is none
					// yet.
					if (oldVolume == 0 && GameState.volume > 0)
					{
						GameState.soundOn = true;
						
						if (Sound.player == null)
						{
							Sound.init(gameCanvas);
						}
					}
				}
				else
				{
					if (menuData[itemId][2] > 0)
					{
						--menuData[itemId][2];
					}
					
					GameState.volume -= 10;
					
					if (GameState.volume < 0)
					{
						GameState.volume = 0;
					}
					
					Sound.volume = GameState.volume;
					
					// Sound is turned off only on the step that reaches 0, not on later presses
					// while already at 0.
					if (oldVolume != 0 && GameState.volume == 0)
					{
						GameState.soundOn = false;
						GameState.suspendSound();
					}
				}
			}
			
			// The vibration, followTriggers and difficulty options wrap from their last value back
			// to 0, so left and right both advance them. Value 0 means vibration on and
			// followTriggers on, but hardMode off for item 21.
			if (itemId == 9 && !inListMode || itemId == 12 && GameState.paused)
			{
				if (menuData[itemId][2] < menuData[itemId][1] - 1)
				{
					++menuData[itemId][2];
				}
				else
				{
					menuData[itemId][2] = 0;
				}
				
				if (menuData[itemId][2] == 0)
				{
					GameState.vibrationOn = true;
					GameState.vibrateMedium = true;
				}
				else
				{
					GameState.vibrationOn = false;
				}
			}
			
			if (itemId == 31 && !inListMode || inListMode && itemId == 11)
			{
				if (menuData[itemId][2] < menuData[itemId][1] - 1)
				{
					++menuData[itemId][2];
				}
				else
				{
					menuData[itemId][2] = 0;
				}
				
				if (menuData[itemId][2] == 0)
				{
					GameState.followTriggers = true;
				}
				else
				{
					GameState.followTriggers = false;
				}
			}
			
			if (itemId == 21 && !inListMode)
			{
				if (menuData[itemId][2] < menuData[itemId][1] - 1)
				{
					++menuData[itemId][2];
				}
				else
				{
					menuData[itemId][2] = 0;
				}
				
				if (menuData[itemId][2] == 0)
				{
					GameState.hardMode = false;
				}
				else
				{
					GameState.hardMode = true;
				}
				
				// Copies the difficulty value into menu 19's saved cursor, so the difficulty text
				// screen opens on the matching entry.
				menuData[19][3] = menuData[itemId][2];
			}
			
			break;
		}
		
		default:
			break;
		}
	}
	
	/**
	 * Removes characters from the end until the text fits. If more than three remain, it swaps the
	 * last three for "...". Text that already fits comes back unchanged, and a width of zero or
	 * less yields just "...".
	 */
	private static String truncateText(String text, int maxWidth, int fontIndex)
	{
		if (maxWidth <= 0)
		{
			return "...";
		}
		else
		{
			StringBuffer buffer = new StringBuffer(text);
			
			if (fonts[fontIndex].textWidth(text) > maxWidth)
			{
				while (fonts[fontIndex].textWidth(buffer.toString()) > maxWidth)
				{
					buffer.delete(buffer.length() - 1, buffer.length());
				}
				
				if (buffer.length() > 3)
				{
					for (int i = 0; i < 3; ++i)
					{
						buffer.delete(buffer.length() - 1, buffer.length());
					}
					
					buffer.append("...");
				}
			}
			
			return buffer.toString();
		}
	}
	
	/**
	 * Loads two fonts named "0" and "1". A load failure is swallowed and leaves that slot null.
	 */
	private static void loadFonts()
	{
		fonts = new Font[2];
		
		for (int i = 0; i < 2; ++i)
		{
			try
			{
				fonts[i] = Font.load(Integer.toString(i), Integer.toString(i));
			}
			catch (Exception localException)
			{
			}
			
			// A missing second font sends the softkey text to font 0 instead. Screens at least 176
			// px wide get 2 px line spacing and narrower ones get 1 px.
			if (i == 1 && fonts[i] == null)
			{
				GameState.softkeyFont = 0;
			}
			else if (screenWidth >= 176)
			{
				fonts[i].lineSpacing = 2;
			}
			else
			{
				fonts[i].lineSpacing = 1;
			}
		}
	}
	
	/**
	 * Tries three encodings of the same bytes in turn: plain image data, the rolling-XOR format
	 * with defaultXorKey, and a signed-key format with a 3-byte header. Returns null only when the
	 * resource cannot be read.
	 */
	static final Image loadImage(String name)
	{
		byte[] data;
		
		if ((data = loadBytes(name, -1)) == null)
		{
			return null;
		}
		else
		{
			try
			{
				return Image.createImage(data, 0, data.length);
			}
			catch (Exception localException)
			{
				try
				{
					// xorBytesRolling changes data in place, so the bytes are no longer the
					// original ones if this attempt fails.
					return Image.createImage(xorBytesRolling(data, defaultXorKey), 0, data.length);
				}
				catch (Exception localException2)
				{
					// undo the rolling XOR, then try the signed-key variant with a 3-byte header
					xorBytesRolling(data, defaultXorKey);
					// The key for this format comes from the third byte of the data. An exception
					// from this last attempt is not caught here.
					return Image.createImage(xorBytesSigned(data, data[2] - 3), 3, data.length - 3);
				}
			}
		}
	}
	
	/**
	 * Resets all progress state for a new loading screen. needsTitleDraw makes drawLoading paint
	 * the static parts once. If the marquee sprite loads, it replaces the plain bar.
	 */
	public static void initLoading(int total, int color, int x, int y, int barWidth, int barHeight, Image image, String title)
	{
		progressMax = total;
		progressBarWidth = 0;
		progressCurrent = 0;
		titleText = title;
		progressColor = color;
		progressX = x;
		progressY = y;
		progressBarMaxWidth = barWidth;
		progressHeight = barHeight;
		titleImage = image;
		needsTitleDraw = true;
		progressBarWidth = 0;
		progressPercent = 0;
		// Reloads the marquee sprite and resets its animation each time a loading screen starts.
		loadEndingSprite();
		GameState.endPointerFrame();
	}
	
	/**
	 * Loads the four-frame marquee sprite strip if it exists. Errors are swallowed, and
	 * endingSprite then stays null, which makes drawLoading use a plain bar.
	 */
	static void loadEndingSprite()
	{
		try
		{
			endingSprite = loadImage(decode(imageNameCodes));
		}
		catch (Exception localException)
		{
		}
		
		if (endingSprite != null)
		{
			// The strip holds four frames side by side. A 64 px wide strip gives 16 px frames at
			// offsets 0, 16, 32 and 48.
			endingSpriteWidth = endingSprite.getWidth() >> 2;
			endingSpriteHeight = endingSprite.getHeight();
			marqueeOffsets = new int[4];
			marqueeOffsets[0] = 0;
			marqueeOffsets[1] = endingSpriteWidth;
			marqueeOffsets[2] = endingSpriteWidth << 1;
			marqueeOffsets[3] = endingSpriteWidth * 3;
		}
		
		needsBaselineDraw = true;
		animFrame = 0;
		// Starts the sprite one frame width left of the screen, so it walks in from the left edge.
		marqueeX = -endingSpriteWidth;
	}
	
	/**
	 * Starts a fresh write buffer of the given size with bufferPos at 0. Returns false if the
	 * allocation throws an Exception, for example on a negative size.
	 */
	public static final boolean beginRecord(int size)
	{
		try
		{
			// Dropping the old array before allocating lets it be collected first.
			buffer = null;
			buffer = new byte[size];
			bufferPos = 0;
			return true;
		}
		catch (Exception localException)
		{
			return false;
		}
	}
	
	/**
	 * XORs in place with a byte key that rises by one per byte and wraps through the byte range,
	 * 127 to -128.
	 */
	private static final byte[] xorBytesSigned(byte[] data, int key)
	{
		int len = data.length;
		byte b = (byte) key;
		
		for (int i = 0; i < len; ++i)
		{
			data[i] ^= b;
			++b;
		}
		
		return data;
	}
	
	/**
	 * XORs in place with a key that counts up and wraps from 255 to 0. Starting at 100, the bytes
	 * are XORed with 100, 101, …, 255, 0, 1 and so on. Running it twice with the same start key
	 * restores the data.
	 */
	private static byte[] xorBytesRolling(byte[] data, int key)
	{
		int len = data.length;
		
		for (int i = 0; i < len; ++i)
		{
			data[i] ^= key;
			
			if (++key > 255)
			{
				key = 0;
			}
		}
		
		return data;
	}
	
	/**
	 * Failures, such as a store that does not exist, are ignored.
	 */
	public static final void deleteRecord(String name)
	{
		try
		{
			RecordStore.deleteRecordStore(name);
			return;
		}
		catch (Exception localException)
		{
			return;
		}
	}
	
	/**
	 * Releases the wrapped lines and selection flags of the text dialog opened by openTextScreen.
	 */
	public static void closeTextScreen()
	{
		wrappedLines = null;
		itemSelected = null;
	}
	
	/**
	 * With progressMax at 0, advanceLoading does nothing until initLoading sets a new total.
	 */
	public static void reset()
	{
		titleText = null;
		titleImage = null;
		progressCurrent = 0;
		progressMax = 0;
		needsTitleDraw = true;
		endingSprite = null;
	}
	
	/**
	 * Discards the buffer after a save or load; the read* methods must not be called after this.
	 */
	public static final void closeRecord()
	{
		buffer = null;
		bufferPos = 0;
	}
	
	/**
	 * Direction 0 is up, 1 is down, 2 is left and 3 is right. The arrow comes from sprite icons
	 * when sprite sheet 9 is loaded; otherwise it is built from lines.
	 */
	private static void drawArrow(Graphics graphics, int direction, int x, int y, int color, int edgeColor, boolean animate)
	{
		// When animated, the arrow shifts 2 px outward on ticks 9 to 15 of every 16, so it bobs.
		if (animate && (frameTick & 15) > 8)
		{
			switch (direction)
			{
			case 0:
				y -= 2;
				break;
			
			case 1:
				y += 2;
				break;
			
			case 2:
				x -= 2;
				break;
			
			case 3:
				x += 2;
				break;
			
			default:
				break;
			}
		}
		
		// arrowNudge is a one-frame kick set by a cursor move. It moves only the arrow matching
		// the move's direction and is cleared once used.
		if (arrowNudge != 0 && !inListMode && (arrowNudge < 0 && direction == 0 || arrowNudge > 0 && direction == 1))
		{
			y += arrowNudge;
			arrowNudge = 0;
		}
		
		graphics.setClip(0, 0, screenWidth, screenHeight);
		
		// The left and right arrow sprites also act as touch buttons and yield the left/right key
		// codes 52 and 54, which the menu and text loops handle.
		if (GameState.spriteSheets[9] != null)
		{
			switch (direction)
			{
			case 0:
				GameState.drawSprite(graphics, 53, x - (GameState.spriteWidth[53] >> 1), y - GameState.spriteHeight[53]);
				return;
			
			case 1:
				GameState.drawSprite(graphics, 55, x - (GameState.spriteWidth[53] >> 1), y);
				return;
			
			case 2:
				GameState.drawSprite(graphics, 56, x - GameState.spriteWidth[56], y - (GameState.spriteHeight[56] >> 1));
				
				if (GameState.isTapIn(x - GameState.spriteWidth[56], y - (GameState.spriteHeight[56] >> 1), GameState.spriteWidth[56], GameState.spriteHeight[56]))
				{
					GameState.keyCode = 52;
					return;
				}
				
				break;
			
			case 3:
				GameState.drawSprite(graphics, 54, x, y - (GameState.spriteHeight[54] >> 1));
				
				if (GameState.isTapIn(x, y - (GameState.spriteHeight[54] >> 1), GameState.spriteWidth[54], GameState.spriteHeight[54]))
				{
					GameState.keyCode = 54;
				}
				
				break;
			
			default:
				break;
			}
			
			return;
		}
		
		// no icon images: draw the arrow as a stack of shrinking lines
		int x1 = 0;
		int y1 = 0;
		int x2 = 0;
		int y2 = 0;
		
		// Draws rows of 11, 9, 7, 5, 3 and 1 pixels, each one pixel further from the base, which
		// forms a triangle with its tip pointing in the chosen direction.
		for (int size = lineLength; size > 0; size -= 2)
		{
			switch (direction)
			{
			case 0:
				x2 = -(x1 = -(size >> 1));
				y1 = y2 = -(lineLength - size >> 1);
				break;
			
			case 1:
				x2 = -(x1 = -(size >> 1));
				y1 = y2 = lineLength - size >> 1;
				break;
			
			case 2:
				x1 = x2 = -(lineLength - size >> 1);
				y2 = -(y1 = -(size >> 1));
				break;
			
			case 3:
				x1 = x2 = lineLength - size >> 1;
				y2 = -(y1 = -(size >> 1));
				break;
			
			default:
				break;
			}
			
			graphics.setColor(color);
			graphics.drawLine(x + x1, y + y1, x + x2, y + y2);
			
			// Every row after the base is redrawn one pixel shorter at each end in edgeColor,
			// leaving color as the outline. The single-pixel tip row ends the loop once its inner
			// start reaches 0.
			if (size != lineLength)
			{
				switch (direction)
				{
				case 0:
				case 1:
					if (x1 == 0)
					{
						return;
					}
					
					x1++;
					x2--;
					break;
				
				case 2:
				case 3:
					if (y1 == 0)
					{
						return;
					}
					
					y1++;
					y2--;
					break;
				
				default:
					break;
				}
				
				graphics.setColor(edgeColor);
				graphics.drawLine(x + x1, y + y1, x + x2, y + y2);
			}
		}
	}
	
	/**
	 * Moves sparkCount spark images back and forth across the header band, one step per call. Each
	 * spark reverses when it passes its target x, and then picks a new target, speed and height.
	 */
	private static void drawSparks(Graphics graphics)
	{
		if (sparkImages == null)
		{
			return;
		}
		
		if (sparkImageCount == 0)
		{
			return;
		}
		
		// Keeping y between half a spark height and the band height minus half a spark height
		// keeps each centred spark inside the header band.
		sparkHeight = sparkImages[sparkImageCount - 1].getHeight();
		
		if (GameState.menuImages[1] != null)
		{
			sparkAreaHeight = GameState.menuImages[1].getHeight();
		}
		else
		{
			sparkAreaHeight = screenHeight >> 3;
		}
		
		// Speeds run from 1/16 to 1/4 of the screen width per frame; on a 176 px screen that is 11
		// to 44 px.
		int minY = sparkHeight >> 1;
		int maxY = sparkAreaHeight - (sparkHeight >> 1);
		int minSpeed = screenWidth >> 4;
		int maxSpeed = screenWidth >> 2;
		
		// per spark: x, y, target x, speed, image index
		if (sparkState == null)
		{
			sparkState = new int[sparkCount][5];
			
			for (int i = 0; i < sparkCount; i++)
			{
				// Sparks start off-screen to the right, moving left toward a target between one
				// screen width left of the edge and a quarter width in.
				sparkState[i][0] = random(screenWidth, screenWidth << 1);
				sparkState[i][1] = random(minY, maxY);
				sparkState[i][2] = random(-screenWidth, screenWidth >> 2);
				sparkState[i][3] = -random(minSpeed, maxSpeed);
				sparkState[i][4] = random(0, sparkImageCount - 1);
			}
		}
		
		graphics.setClip(0, 0, screenWidth, screenHeight);
		
		for (int i = 0; i < sparkCount; i++)
		{
			graphics.drawImage(sparkImages[sparkState[i][4]], sparkState[i][0], sparkState[i][1], 3);
			sparkState[i][0] += sparkState[i][3];
			
			// A spark moving right turns back once it reaches a target that lies one to two screen
			// widths right. A spark moving left turns once it passes a target that lies in the
			// first quarter of the screen.
			if (sparkState[i][3] > 0)
			{
				if (sparkState[i][0] >= sparkState[i][2])
				{
					sparkState[i][3] = -random(minSpeed, maxSpeed);
					sparkState[i][2] = random(0, screenWidth >> 2);
					sparkState[i][1] = random(minY, maxY);
				}
			}
			else if (sparkState[i][0] < sparkState[i][2])
			{
				sparkState[i][3] = random(minSpeed, maxSpeed);
				sparkState[i][2] = random(screenWidth, screenWidth << 1);
				sparkState[i][1] = random(minY, maxY);
			}
		}
	}
	
	/**
	 * Draws a decorative border from two icons. Icon 2 is a corner strip two frames wide, and icon
	 * 3 is an edge strip two frames tall. Does nothing if either icon is missing.
	 */
	private static void drawFrame(Graphics graphics)
	{
		if (GameState.menuIcons != null && GameState.menuIcons[2] != null && GameState.menuIcons[3] != null)
		{
			int cornerW = GameState.menuIcons[2].getWidth() >> 1;
			int cornerH = GameState.menuIcons[2].getHeight();
			int cornerInset = cornerW;
			// Each half-frame is chosen by clipping to one frame and shifting the image. Left
			// corners show the left half and right corners the right half; top edges show the
			// upper half and bottom edges the lower half.
			graphics.setClip(0, cornerInset, cornerW, cornerH);
			graphics.drawImage(GameState.menuIcons[2], 0, cornerW, 20);
			graphics.setClip(0, screenHeight - cornerInset - cornerH, cornerW, cornerH);
			graphics.drawImage(GameState.menuIcons[2], 0, screenHeight - cornerW - cornerH, 20);
			graphics.setClip(screenWidth - cornerW, cornerInset, cornerW, cornerH);
			graphics.drawImage(GameState.menuIcons[2], screenWidth - cornerW - cornerW, cornerW, 20);
			graphics.setClip(screenWidth - cornerW, screenHeight - cornerInset - cornerH, cornerW, cornerH);
			graphics.drawImage(GameState.menuIcons[2], screenWidth - cornerW - cornerW, screenHeight - cornerW - cornerH, 20);
			int edgeW = GameState.menuIcons[3].getWidth();
			int edgeH = GameState.menuIcons[3].getHeight() >> 1;
			graphics.setClip(cornerInset, 0, edgeW, edgeH);
			graphics.drawImage(GameState.menuIcons[3], cornerInset, 0, 20);
			graphics.setClip(cornerInset, screenHeight - edgeH, edgeW, edgeH);
			graphics.drawImage(GameState.menuIcons[3], cornerInset, screenHeight - edgeH - edgeH, 20);
			graphics.setClip(screenWidth - cornerInset - edgeW, 0, edgeW, edgeH);
			graphics.drawImage(GameState.menuIcons[3], screenWidth - cornerInset - edgeW, 0, 20);
			graphics.setClip(screenWidth - cornerInset - edgeW, screenHeight - edgeH, edgeW, edgeH);
			graphics.drawImage(GameState.menuIcons[3], screenWidth - cornerInset - edgeW, screenHeight - edgeH - edgeH, 20);
			return;
		}
		else
		{
			return;
		}
	}
	
	/**
	 * Paints the common menu backdrop: black, the full-screen image, the header band with its
	 * centred image, the sparks and the red dotted rule under the header, then the top overlay
	 * image.
	 */
	static void drawBackdrop(Graphics graphics)
	{
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.setColor(0);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		
		if (GameState.menuImages[0] != null)
		{
			graphics.drawImage(GameState.menuImages[0], 0, 0, 20);
		}
		
		if (GameState.menuImages[1] != null)
		{
			// The header band is cleared to black before its image and the sparks are drawn, so
			// the moving sparks leave no trails.
			graphics.fillRect(0, 0, screenWidth, GameState.menuImages[1].getHeight());
			graphics.drawImage(GameState.menuImages[1], screenWidth >> 1, 0, 17);
			drawSparks(graphics);
			drawDashedLine(graphics, GameState.menuImages[1].getHeight());
		}
		
		if (GameState.menuImages[2] != null)
		{
			graphics.drawImage(GameState.menuImages[2], screenWidth >> 1, 0, 17);
		}
	}
	
	/**
	 * Draws a label box built from two end caps (the halves of icon 0) and icon 1 tiled under the
	 * text. align 0 places it bottom-left, 1 bottom-right, 2 at screen centre and 3 centred one
	 * softkey height above the bottom. With -1, the text starts at posX, posY.
	 */
	public static void drawSoftkey(Graphics graphics, int fontIndex, String text, int align, int posX, int posY, boolean drawBg, boolean interactive)
	{
		graphics.setClip(0, 0, screenWidth, screenHeight);
		int width = fonts[fontIndex].textWidth(text);
		int height = fonts[fontIndex].lineHeight();
		// Centres the text vertically in the softkey height; a 20 px softkey with 12 px text gives
		// a 4 px offset.
		int textOffset = softkeyHeight() - height >> 1;
		int sideW = 0;
		
		if (GameState.menuIcons[0] != null)
		{
			sideW = GameState.menuIcons[0].getWidth() >> 1;
		}
		
		int x = 0;
		int y = 0;
		
		switch (align)
		{
		case 0:
			x = 0;
			y = screenHeight - softkeyHeight();
			break;
		
		case 1:
		{
			x = screenWidth - width - (sideW << 1);
			y = screenHeight - softkeyHeight();
			break;
		}
		
		case 2:
		{
			x = (screenWidth - width >> 1) - sideW;
			y = (screenHeight - height >> 1) - textOffset;
			break;
		}
		
		case 3:
		{
			x = (screenWidth - width >> 1) - sideW;
			y = screenHeight - (softkeyHeight() << 1);
			break;
		}
		
		default:
			break;
		}
		
		if (align == -1)
		{
			x = posX - sideW;
			y = posY;
		}
		
		if (drawBg)
		{
			graphics.setColor(0);
			graphics.setClip(0, y, screenWidth, softkeyHeight());
			
			// The optional background spans the full screen width at the box's row, translucent
			// when alpha is supported.
			if (GameState.alphaSupported)
			{
				GraphicsUtil.fillAlphaRect(graphics, 0, y, screenWidth, softkeyHeight(), 0, 144);
			}
			else
			{
				graphics.fillRect(0, y, screenWidth, softkeyHeight());
			}
		}
		
		if (GameState.menuIcons[0] != null)
		{
			graphics.setClip(x, y, GameState.menuIcons[0].getWidth() >> 1, softkeyHeight());
			graphics.drawImage(GameState.menuIcons[0], x, y, /*Graphics::LEFT|Graphics::TOP*/20);
		}
		
		int sideX = x + sideW;
		
		if (GameState.menuIcons[1] != null)
		{
			graphics.setClip(sideX, y, width, GameState.menuIcons[1].getHeight());
			
			for (int i = sideX; i < sideX + width; i += GameState.menuIcons[1].getWidth())
			{
				graphics.drawImage(GameState.menuIcons[1], i, y, /*Graphics::LEFT|Graphics::TOP*/20);
			}
		}
		
		if (GameState.menuIcons[0] != null)
		{
			graphics.setClip(sideX + width, y, GameState.menuIcons[0].getWidth() >> 1, softkeyHeight());
			graphics.drawImage(GameState.menuIcons[0], sideX + width - (GameState.menuIcons[0].getWidth() >> 1), y, /*Graphics::LEFT|Graphics::TOP*/20);
		}
		
		graphics.setClip(0, 0, screenWidth, screenHeight);
		y += textOffset;
		
		// The text itself is drawn only for interactive calls; non-interactive calls draw just the
		// box.
		if (interactive)
		{
			fonts[fontIndex].drawText(graphics, text, sideX, y, /*Graphics::LEFT|Graphics::TOP*/20);
			
			int boxW = width + (sideW << 1);
			int boxH = softkeyHeight();
			
			switch (align)
			{
			case 0:
				
				// Only the bottom-left and bottom-right boxes are touch targets. They yield 21
				// (select in runMenu, close in runTextScreen) and 22 (back).
				if (GameState.isTapIn(0, screenHeight - boxH, boxW, boxH))
				{
					GameState.keyCode = 21;
					GameState.vibrateShort = true;
					return;
				}
				
				break;
			
			case 1:
				
				if (GameState.isTapIn(screenWidth - boxW, screenHeight - boxH, boxW, boxH))
				{
					GameState.keyCode = 22;
					GameState.vibrateShort = true;
				}
				
				break;
			
			default:
				break;
			}
		}
	}
	
	/**
	 * Draws a red rule with every other pixel lit, then restores the full-screen clip.
	 */
	private static void drawDashedLine(Graphics graphics, int y)
	{
		graphics.setColor(16711680);
		graphics.setClip(0, y, screenWidth, 1);
		
		for (int x = 0; x < screenWidth; x += 2)
		{
			graphics.fillRect(x, y, 1, 1);
		}
		
		graphics.setClip(0, 0, screenWidth, screenHeight);
	}
	
	/**
	 * Makes a resource path absolute by adding a leading slash. When no dot appears anywhere in
	 * the path, a decoded default extension is appended. On any exception, the path built so far
	 * is returned.
	 */
	private static String withResourcePath(String path)
	{
		try
		{
			if (path.length() > 0)
			{
				if (path.charAt(0) != 47)
				{
					path = new String(new StringBuffer().append('/').append(path).toString());
				}
			}
			else
			{
				path = new String(new StringBuffer().append('/').append(path).toString());
			}
			
			// The dot check scans the whole path, so a dot in a directory part also counts as an
			// extension.
			boolean noDot = true;
			
			for (int i = 0; i < path.length(); ++i)
			{
				if (path.charAt(i) == 46)
				{
					noDot = false;
				}
			}
			
			if (noDot)
			{
				path = new StringBuffer().append(path).append(decode(extensionCodes)).toString();
			}
			
			return path;
		}
		catch (Exception localException)
		{
		}
		
		return path;
	}
	
	// Dotted diagonal hatch over a clipped rectangle; alpha only gates drawing.
	static void fillDitheredRect(Graphics graphics, int x, int y, int width, int height, int color, int alpha)
	{
		// Nothing is drawn for an empty rectangle or a non-positive alpha.
		if (width > 0 && height > 0 && alpha > 0)
		{
			try
			{
				// The rectangle is intersected with the current clip, and that clip is restored at
				// the end.
				int clipX = graphics.getClipX();
				int clipY = graphics.getClipY();
				int clipW = graphics.getClipWidth();
				int clipH = graphics.getClipHeight();
				int drawX = x;
				int drawY = y;
				
				if (drawX < clipX)
				{
					width -= clipX - drawX;
					drawX = clipX;
				}
				
				if (drawY < clipY)
				{
					height -= clipY - drawY;
					drawY = clipY;
				}
				
				if (drawX + width > clipX + clipW)
				{
					width = clipX + clipW - drawX;
				}
				
				if (drawY + height > clipY + clipH)
				{
					height = clipY + clipH - drawY;
				}
				
				if (width > 0 && height > 0 && x >= -width)
				{
					graphics.setClip(drawX, drawY, width, height);
					int sx = 0;
					int sy = 0;
					
					// When x + y is odd, the lines start one pixel later. Every drawn pixel then
					// has an even x + y, giving a checkerboard whose phase matches between
					// neighbouring rectangles.
					if ((x != x >> 1 << 1) ^ (y != y >> 1 << 1))
					{
						++sx;
						++sy;
					}
					
					// Diagonals of length min(width, height) start every 2 px along the top edge
					// and along the left edge. Together they cover the whole rectangle.
					int len = width;
					
					if (width > height)
					{
						len = height;
					}
					
					graphics.setColor(color);
					
					for (int i = x + sx; i < x + width; i += 2)
					{
						graphics.drawLine(i, y, i + len, y + len);
					}
					
					for (int i = y + sy; i < y + height; i += 2)
					{
						graphics.drawLine(x, i, x + len, i + len);
					}
				}
				
				graphics.setClip(clipX, clipY, clipW, clipH);
				return;
			}
			catch (Exception localException)
			{
				return;
			}
		}
	}
	
	/**
	 * Packs each value into two little-endian bytes, keeping 16 bits. For example, [1, -2] becomes
	 * 01 00 FE FF.
	 */
	public static final byte[] intsToBytes(int[] values)
	{
		byte[] data = new byte[values.length * 2];
		int i = 0;
		int j = 0;
		
		while (i < values.length)
		{
			byte[] pair = intToBytes(values[i]);
			data[j] = pair[0];
			data[j + 1] = pair[1];
			i++;
			j += 2;
		}
		
		return data;
	}
	
	/**
	 * Splits the value by repeated division into four little-endian bytes. For example, 0x01020304
	 * becomes 04 03 02 01, which readLong reassembles.
	 */
	public static final byte[] longToBytes(long value)
	{
		long b3 = (int) (value / 16777216L);
		long rest = value - b3 * 16777216L;
		long b2 = (int) (rest / 65536L);
		rest = rest - b2 * 65536L;
		long b1 = (int) (rest / 256L);
		return new byte[] { (byte) (rest - b1 * 256L), (byte) b1, (byte) b2, (byte) b3 };
	}
	
	/**
	 * Stores the low 16 bits little-endian. Negative values are first offset by 65536, so -2
	 * becomes 65534, stored as FE FF.
	 */
	public static final byte[] intToBytes(int value)
	{
		long unsigned = value >= 0 ? value : 65536 + value;
		int hi = (int) (unsigned >> 8);
		return new byte[] { (byte) (unsigned - (hi << 8)), (byte) hi };
	}
	
	public static final byte[] booleanToBytes(boolean value)
	{
		return new byte[] { value ? (byte) 1 : (byte) 0 };
	}
	
	/**
	 * Measures a resource by reading it byte by byte. Returns -1 when it is missing or unreadable.
	 */
	private int resourceSize(String name)
	{
		String path = withResourcePath(name);
		int read = 0;
		int size = -1;
		
		try
		{
			InputStream stream;
			
			if ((stream = getClass().getResourceAsStream(path)) == null)
			{
				return -1;
			}
			
			// size starts at -1 so that the final end-of-stream read is not counted. A 3-byte
			// resource increments four times and yields 3.
			while (read != -1)
			{
				read = stream.read();
				size++;
			}
			
			stream.close();
			return size;
		}
		catch (Exception localException)
		{
			size = -1;
		}
		
		return size;
	}
	
	/**
	 * Returns null when fewer than 2 * count bytes remain.
	 */
	public static final int[] readInts(int count)
	{
		if (count * 2 > bufferPos)
		{
			return null;
		}
		
		int[] values = new int[count];
		
		// Each readInt pops from the end of the buffer, so the array is filled from its last
		// slot down. The values then come back in the order they were written.
		for (int i = count - 1; i >= 0; i--)
		{
			values[i] = readInt(0);
		}
		
		return values;
	}
	
	/**
	 * Pops four little-endian bytes from the tail of the buffer. With fewer than four left, it
	 * returns defaultValue and consumes nothing.
	 */
	public static final long readLong(long defaultValue)
	{
		if (bufferPos < 4)
		{
			return defaultValue;
		}
		
		bufferPos -= 4;
		return toUnsigned(buffer[bufferPos]) + unsignedToLong(256 * toUnsigned(buffer[bufferPos + 1])) + 65536 * toUnsigned(buffer[bufferPos + 2]) + 16777216 * toUnsigned(buffer[bufferPos + 3]);
	}
	
	/**
	 * Pops two little-endian bytes and restores the sign written by intToBytes: FE FF gives 65534,
	 * which is above 32767 and so becomes -2. Values must be read in reverse write order; an int
	 * written before a boolean is read after it.
	 */
	public static final int readInt(int defaultValue)
	{
		if (bufferPos < 2)
		{
			return defaultValue;
		}
		
		bufferPos -= 2;
		int value;
		
		if ((value = toUnsigned(buffer[bufferPos]) + 256 * toUnsigned(buffer[bufferPos + 1])) > 32767)
		{
			value -= 65536;
		}
		
		return value;
	}
	
	/**
	 * Pops one byte, or returns the default when the buffer is exhausted.
	 */
	private static byte readByte(byte defaultValue)
	{
		if (bufferPos == 0)
		{
			return defaultValue;
		}
		
		bufferPos--;
		return buffer[bufferPos];
	}
	
	public static final boolean readBoolean()
	{
		if (readByte((byte) 0) == 0)
		{
			return false;
		}
		
		return true;
	}
	
	/**
	 * The softkey height is the height of the end-cap icon, or 10 px without it; most layout in
	 * this class is measured in these units.
	 */
	public static int softkeyHeight()
	{
		if (GameState.menuIcons != null && GameState.menuIcons[0] != null)
		{
			return GameState.menuIcons[0].getHeight();
		}
		
		return 10;
	}
	
	/**
	 * Must run before any drawing, because loadFonts reads screenWidth and every text call uses
	 * fonts.
	 */
	public static void init(GameState canvas, int width, int height)
	{
		gameCanvas = canvas;
		screenWidth = width;
		screenHeight = height;
		loadFonts();
	}
	
	// Unpacks up to four characters per int (high byte first), stopping at a zero byte.
	public static final String decode(int[] codes)
	{
		String s = new String();
		
		for (int i = 0; i < codes.length; i++)
		{
			long code;
			
			// Negative ints are shifted into the unsigned 32-bit range so that the top byte masks
			// out correctly.
			if ((code = codes[i]) < 0L)
			{
				code += 4294967296L;
			}
			
			s = new StringBuffer().append(s).append((char) ((code & 0xff000000L) >> 24)).toString();
			byte second;
			
			if ((second = (byte) ((code & 0xff0000L) >> 16)) == 0)
			{
				break;
			}
			
			s = new StringBuffer().append(s).append((char) second).toString();
			byte third;
			
			if ((third = (byte) ((code & 0xff00L) >> 8)) == 0)
			{
				break;
			}
			
			s = new StringBuffer().append(s).append((char) third).toString();
			byte fourth;
			
			if ((fourth = (byte) (code & 0xffL)) == 0)
			{
				break;
			}
			
			s = new StringBuffer().append(s).append((char) fourth).toString();
		}
		
		return s;
	}
	
	/**
	 * Opens without creating; any exception, such as a missing store, means false.
	 */
	public static final boolean recordExists(String name)
	{
		boolean exists = true;
		
		try
		{
			RecordStore.openRecordStore(name, false).closeRecordStore();
		}
		catch (Exception localException)
		{
			exists = false;
		}
		
		return exists;
	}
	
	/**
	 * Tells option items apart from actions, links and level entries, so drawListItem can turn a
	 * tap on them into a left or right press.
	 */
	private static boolean isToggleItem(int index)
	{
		byte itemId = menuData[currentMenu][index + 4];
		
		// Level entries have ids past the menu table and are never option items.
		if (itemId < menuData.length && menuData[itemId][0] == 2)
		{
			return true;
		}
		
		return false;
	}
	
	/**
	 * Lays out the text dialog box and its padded text area, then loads and wraps the named text
	 * resource.
	 */
	public static void openTextScreen(int fontIndex, String name, int x, int y, int width, int height, boolean withMarker, boolean prefix)
	{
		GameState.keyCode = 0;
		GameState.endPointerFrame();
		dialogFont = fontIndex;
		markerWidth = 11;
		// The side padding is the width of one "P". When withMarker is set, the right side also
		// reserves markerWidth plus 3 px.
		textPadLeft = fonts[dialogFont].textWidth("P");
		textPadRight = withMarker ? markerWidth + textPadLeft + 3 : textPadLeft;
		textPadTop = 3;
		textPadBottom = 3;
		boxX = x;
		boxY = y;
		boxWidth = width;
		boxHeight = height;
		textAreaX = x + textPadLeft;
		textAreaY = boxY + textPadTop;
		textWidth = width - textPadLeft - textPadRight;
		textAreaHeight = height - textPadTop - textPadBottom;
		
		// Outside menu 19, a title bar and a softkey bar each take one softkey height. With a 200
		// px box and 20 px softkeys, the text area is 200 - 6 - 40 = 154 px tall.
		if (currentMenu != 19)
		{
			textAreaY += softkeyHeight();
			textAreaHeight -= softkeyHeight() << 1;
		}
		
		scrollAccum = 0;
		pageWrapped = false;
		prefixNewline = prefix;
		setDialogText(name, true);
		itemSelected = new boolean[] { false, false, false, false };
	}
	
	/**
	 * Replaces the dialog text, either loaded as a resource or given directly, and re-wraps it to
	 * the text width.
	 */
	private static void setDialogText(String text, boolean isResource)
	{
		wrappedLines = null;
		String content;
		
		if (isResource)
		{
			content = resources.readText(text);
		}
		else
		{
			content = text;
		}
		
		if (prefixNewline)
		{
			// The extra leading line becomes wrappedLines[0], which drawTextScreen skips.
			content = new StringBuffer().append(" \r\n").append(content).toString();
		}
		
		wrappedLines = resources.wrapLines(content, fonts[GameState.mainFont], textWidth, true);
		lineCount = wrappedLines.length;
		// Total wrapped height is lines × (height + spacing) minus one spacing. Ten 12 px lines
		// with 2 px spacing give 138 px, which runTextScreen uses to detect when the text has
		// scrolled off.
		wrappedHeight = lineCount * (fonts[GameState.mainFont].lineSpacing + fonts[GameState.mainFont].lineHeight()) - fonts[GameState.mainFont].lineSpacing;
	}
	
	/**
	 * Draws the text dialog. Lines are laid out from the bottom of the text area upward by the
	 * scroll position, so the text scrolls up as scrollAccum grows. Menu 19 also gets a title row
	 * and a left/right selector.
	 */
	public static void drawTextScreen(Graphics graphics)
	{
		drawMenuBackground(graphics);
		
		// Menu 19 shows a title, then a row with the current choice's label between two arrows.
		// Tapping the left or right half of that row yields 52 or 54.
		if (currentMenu == 19)
		{
			graphics.setClip(0, 0, screenWidth, screenHeight);
			int smallH = fonts[GameState.softkeyFont].lineHeight();
			int largeH = fonts[GameState.mainFont].lineHeight();
			int gap;
			
			if (GameState.menuImages[1] != null)
			{
				// The gap is a quarter of the space above the box left after the header image and
				// two small lines.
				gap = boxY - GameState.menuImages[1].getHeight() - (smallH << 1) >> 2;
			}
			else
			{
				gap = boxY - (smallH << 1) >> 2;
			}
			
			int titleY = gap;
			
			if (GameState.menuImages[1] != null)
			{
				titleY += GameState.menuImages[1].getHeight();
			}
			
			GameState.fillTranslucentRect(graphics, 0, titleY, screenWidth, largeH, 0, 144);
			fonts[GameState.mainFont].drawText(graphics, GameState.texts[0][9], screenWidth >> 1, titleY, 17);
			int rowY = titleY + (gap + smallH);
			GameState.fillTranslucentRect(graphics, 0, rowY, screenWidth, smallH, 0, 144);
			
			if (GameState.isTapIn(0, rowY, screenWidth >> 1, smallH))
			{
				GameState.keyCode = 52;
				GameState.vibrateShort = true;
			}
			
			if (GameState.isTapIn(screenWidth >> 1, rowY, screenWidth >> 1, smallH))
			{
				GameState.keyCode = 54;
				GameState.vibrateShort = true;
			}
			
			// Dragging below the selector row moves the text live; drawMenuBackground commits the
			// movement on release.
			if (GameState.isDraggingIn(0, rowY + smallH, screenWidth, screenHeight - (rowY + smallH + softkeyHeight())))
			{
				scrollDelta = GameState.pointerY - GameState.pressY << 8;
			}
			
			byte type = getLabelIndex(menuCursor);
			int labelW = fonts[GameState.softkeyFont].textWidth(itemLabels[getLabelIndex((byte) 1)]);
			// Centres each arrow between the screen edge and the label. With a 176 px screen, a 60
			// px label and a 10 px arrow: (58 - 10) / 2 + 10 = 34, so the left arrow is at 34 and
			// the right arrow at 142.
			int arrowX = ((screenWidth - labelW >> 1) - GameState.spriteWidth[56] >> 1) + GameState.spriteWidth[56];
			fonts[GameState.softkeyFont].drawText(graphics, itemLabels[type], screenWidth >> 1, rowY, 17);
			int diff = smallH - GameState.spriteHeight[56];
			int arrowOffset = (diff < 0 ? -diff : diff) >> 1;
			drawArrow(graphics, 2, arrowX, rowY + arrowOffset + (GameState.spriteHeight[56] >> 1), redColor, yellowColor, true);
			drawArrow(graphics, 3, screenWidth - arrowX, rowY + arrowOffset + (GameState.spriteHeight[56] >> 1), redColor, yellowColor, true);
		}
		
		int lineX = textAreaX;
		// The scroll value is shifted right by 8 to turn 1/256 px units into pixels, with any live
		// drag delta added.
		int lineY = textAreaY + textAreaHeight - (scrollAccum + scrollDelta >> 8);
		int count = lineCount;
		int bottom = textAreaY + textAreaHeight;
		
		// Auto-scrolling dialogs clip to the text area, so lines slide in and out at its edges.
		if (clipToTextArea)
		{
			graphics.setClip(textAreaX, textAreaY, textWidth, textAreaHeight);
		}
		
		// line 0 holds the title, the text starts at line 1
		for (int i = 1; i < count; i++)
		{
			if (lineY >= textAreaY - fonts[0].lineHeight() && lineY <= bottom && wrappedLines[i] != null)
			{
				fonts[dialogFont].drawText(graphics, wrappedLines[i], lineX, lineY, 20);
			}
			
			lineY += fonts[dialogFont].lineHeight() + fonts[dialogFont].lineSpacing;
		}
		
		// Non-selector dialogs get a back softkey, which is hidden for auto-closing credits, and a
		// rule above the softkey bar.
		if (currentMenu != 19)
		{
			if (!GameState.showingCredits || !GameState.autoClose)
			{
				drawSoftkey(graphics, GameState.softkeyFont, GameState.texts[1][1], 1, 0, 0, true, true);
			}
			
			drawDashedLine(graphics, screenHeight - softkeyHeight());
			return;
		}
		
		drawSoftkey(graphics, GameState.softkeyFont, GameState.texts[0][2], 0, -1, -1, true, true);
		drawSoftkey(graphics, GameState.softkeyFont, GameState.texts[0][3], 1, -1, -1, false, true);
		
		if (GameState.footerImage != null)
		{
			graphics.drawImage(GameState.footerImage, screenWidth >> 1, screenHeight - (softkeyHeight() >> 1), 3);
		}
	}
	
	/**
	 * Runs the text dialog loop at about 50 ms per frame until a confirm, select or back code
	 * arrives, and returns that code. Up and down change the scroll speed, and in menu 19 left and
	 * right change the selected entry.
	 */
	public static int runTextScreen(boolean autoScroll)
	{
		long frameDelay = 50L;
		clipToTextArea = autoScroll;
		GameState.keyCode = 0;
		gameCanvas.redraw();
		
		while (true)
		{
			markFrameStart();
			frameTick++;
			
			// Auto-closing credits ignore input and end once the text has scrolled fully through.
			if (GameState.showingCredits && GameState.autoClose)
			{
				if (pageWrapped)
				{
					GameState.keyCode = 53;
				}
				else
				{
					GameState.keyCode = 0;
				}
			}
			
			switch (GameState.keyCode)
			{
			case 1:
			case 50:
				// Each up press lowers the speed by one pixel per frame in 1/256 units, down to
				// -1280.
				scrollSpeed -= 256;
				
				if (scrollSpeed < -1280)
				{
					scrollSpeed = -1280;
				}
				
				break;
			
			case 2:
			case 52:
				
				if (currentMenu == 19)
				{
					arrowNudge = -2;
					menuCursor--;
					
					if (menuCursor < 0)
					{
						// Menu 19 cycles through the [2] entries of its own row and reloads the
						// text for the new index. The chosen index is also written to option 21,
						// so hardMode follows it.
						menuCursor = (byte) (menuData[19][2] - 1);
					}
					
					menuData[21][2] = menuCursor;
					
					if (menuData[21][2] == 0)
					{
						GameState.hardMode = false;
					}
					else
					{
						GameState.hardMode = true;
					}
					
					setDialogText(new StringBuffer().append(decode(labelPrefixCodes)).append(menuCursor).append(decode(GameState.suffixCodes)).toString(), true);
					GameState.keyCode = 0;
				}
				
				break;
			
			case 5:
			case 54:
				
				if (currentMenu == 19)
				{
					arrowNudge = 2;
					menuCursor++;
					
					if (menuCursor >= menuData[19][2])
					{
						menuCursor = 0;
					}
					
					menuData[21][2] = menuCursor;
					
					if (menuData[21][2] == 0)
					{
						GameState.hardMode = false;
					}
					else
					{
						GameState.hardMode = true;
					}
					
					setDialogText(new StringBuffer().append(decode(labelPrefixCodes)).append(menuCursor).append(decode(GameState.suffixCodes)).toString(), true);
					GameState.keyCode = 0;
				}
				
				break;
			
			case 6:
			case 56:
				scrollSpeed += 256;
				
				if (scrollSpeed > 1280)
				{
					scrollSpeed = 1280;
				}
				
				break;
			
			case 20:
			case 21:
			case 22:
			case 53:
				// These actions end the dialog, and the action is returned to runMenu.
				return GameState.keyCode;
			
			default:
				break;
			}
			
			
			// A key released during the frame is cleared after one pass, so a tap acts only once.
			if (GameState.keyReleasePending)
			{
				GameState.keyCode = 0;
				GameState.keyReleasePending = false;
			}
			
			gameCanvas.redraw();
			
			if (autoScroll)
			{
				// The base rate is 1 px per frame. At speed -1280 the text moves back 4 px per
				// frame, and at +1280 forward 6 px.
				scrollAccum += 256 + scrollSpeed;
				
				// The text wraps once it has passed the whole area plus its own height. With a 154
				// px area and 138 px of text, that is after 292 px, about 14.6 s at the base rate.
				if (scrollAccum >> 8 > textAreaHeight + wrappedHeight)
				{
					pageWrapped = true;
					scrollAccum = 0;
				}
				
				if (scrollAccum < 0)
				{
					scrollAccum = 0;
				}
				
				// The speed decays by 128 per frame toward zero, so one 256 press lasts two
				// frames.
				if (scrollSpeed != 0)
				{
					if (scrollSpeed < 0)
					{
						scrollSpeed += 128;
					}
					else
					{
						scrollSpeed -= 128;
					}
				}
			}
			
			sleepFrame(frameDelay);
		}
	}
	
	/**
	 * Loads spark images a0.png to a9.png only once and counts the ones found. The image array
	 * stays allocated afterward, so later calls do nothing.
	 */
	static void loadSparks()
	{
		if (sparkImages == null)
		{
			sparkImages = new Image[10];
			
			for (int i = 0; i < sparkImages.length; i++)
			{
				sparkImages[i] = loadImage(new StringBuffer().append("a").append(i).append(".png").toString());
				
				if (sparkImages[i] != null)
				{
					sparkImageCount++;
				}
			}
			
			return;
		}
	}
	
	/**
	 * Loads a store's single record into a new buffer of the given size for popping with read*
	 * calls. Returns false when the store does not hold exactly one record.
	 */
	public static final boolean openRecord(String name, int size)
	{
		boolean ok = false;
		buffer = null;
		RecordStore store = null;
		
		try
		{
			// Opening with create set makes an empty store when none exists. Such a store has zero
			// records, so false is returned without writing one.
			if ((store = RecordStore.openRecordStore(name, true)).getNumRecords() == 1)
			{
				beginRecord(size);
				store.getRecord(1, buffer, 0);
				// Reading starts at the end of the whole buffer, since every read pops from the
				// tail.
				bufferPos = buffer == null ? 0 : buffer.length;
				ok = true;
			}
			
			store.closeRecordStore();
		}
		catch (Exception localException)
		{
			// If opening or reading fails, the store is closed and a new one is written from a
			// fresh buffer of the requested size, and false is returned.
			try
			{
				store.closeRecordStore();
			}
			catch (Exception closeException)
			{
			}
			
			beginRecord(size);
			commitRecord(name);
			closeRecord();
		}
		
		return ok;
	}
	
	/**
	 * Reads a "="-separated table resource through the resources instance.
	 */
	public static final String[][] loadStrings(String name)
	{
		return resources.readTable(name);
	}
	
	/**
	 * Splits the text on explicit line breaks only, since wrapLines is called without measuring,
	 * and then splits each line on the separator. "a=b=" gives ["a", "b", ""], and an empty line
	 * gives [""].
	 */
	private String[][] parseTable(String name, int separator)
	{
		String text = readText(name);
		String[] lines = wrapLines(text, null, 0, false, false);
		String[][] table = new String[lines.length][];
		
		for (int i = 0; i < table.length; i++)
		{
			if (lines[i] != null)
			{
				String line = lines[i];
				int maxCells;
				
				// A line of n characters has at most n + 1 cells; the count is capped at 256.
				if ((maxCells = line.length() + 1) > 256)
				{
					maxCells = 256;
				}
				
				String[] cells = new String[maxCells];
				int count = 0;
				int start = 0;
				
				// Treating the position past the end as a separator closes the last cell.
				for (int j = 0; j <= line.length(); j++)
				{
					int ch = separator;
					
					if (j < line.length())
					{
						ch = line.charAt(j);
					}
					
					if (ch == separator && count < maxCells)
					{
						cells[count] = line.substring(start, j);
						start = j + 1;
						count++;
					}
				}
				
				table[i] = new String[count];
				System.arraycopy(cells, 0, table[i], 0, count);
			}
		}
		
		return table;
	}
	
	public final String[][] readTable(String name)
	{
		return parseTable(name, 61);
	}
	
	/**
	 * Reads a resource into a byte array. A negative size means the size is measured first, and a
	 * size of zero or less returns null.
	 */
	protected final byte[] readFile(String name, int size)
	{
		if (size < 0)
		{
			size = resourceSize(name);
		}
		
		String path = withResourcePath(name);
		
		if (size <= 0)
		{
			return null;
		}
		
		try
		{
			// If the decoded class can be loaded, the bytes are read in a loop; otherwise the
			// ClassNotFoundException leads to a single read call.
			Class.forName(decode(classNameCodes));
			return readStreamBytes(path, size);
		}
		catch (Exception localException)
		{
			byte[] data = new byte[size];
			
			try
			{
				InputStream stream = getClass().getResourceAsStream(path);
				stream.read(data);
				stream.close();
				return data;
			}
			catch (Exception localException2)
			{
				return null;
			}
		}
	}
	
	public static final byte[] loadBytes(String name, int size)
	{
		return resources.readFile(name, size);
	}

	/**
	 * Reads until the array is full or the stream ends. A missing stream yields a zero-filled
	 * array instead of null.
	 */
	private final byte[] readStreamBytes(String path, int size)
	{
		byte[] data = new byte[size];
		
		try
		{
			InputStream inputStream = getClass().getResourceAsStream(path);
			
			if (inputStream == null)
			{
				return data;
			}
			
			DataInputStream stream = new DataInputStream(inputStream);
			int totalLoaded = 0;
			int loaded;
			
			do
			{
				loaded = stream.read(data, totalLoaded, data.length - totalLoaded);
				totalLoaded += loaded;
			}
			while ((loaded != -1) && (totalLoaded < data.length));
			
			stream.close();
			return data;
		}
		catch (Exception e)
		{
		}
		
		return data;
	}
	
	/**
	 * Reads a text resource as a String. The bytes may be XOR-masked, and the text may be UTF-16
	 * or a single-byte encoding. Returns null when the resource is missing or empty.
	 */
	private String loadText(String name, char separator)
	{
		int size = resourceSize(name);
		String text = new String();
		byte[] data;
		
		if ((data = readFile(name, size)) != null && data.length > 0)
		{
			// Two fixed leading byte pairs mark the rolling-XOR format, which is unmasked in place
			// with defaultXorKey.
			if (data.length > 1 && data[0] == 59 && data[1] == 67)
			{
				data = xorBytesRolling(data, defaultXorKey);
			}
			else if (data.length > 1 && data[0] == -101 && data[1] == -101)
			{
				data = xorBytesRolling(data, defaultXorKey);
			}
			
			int skip = 0;
			
			// A leading byte of 95 marks a 2-byte header that is skipped.
			if (data.length >= 1 && data[0] == 95)
			{
				skip = 2;
			}
			
			// a byte order mark means the text is UTF-16
			if (data.length >= 2 && data[0] == -1 && data[1] == -2)
			{
				return decodeUtf16(data);
			}
			
			int j = skip;
			int len = data.length - skip;
			int end = len + skip;
			
			// The single-byte text ends at the first zero byte, and size is cut to that point so
			// the second pass stops there too.
			for (int i = skip; i < end; ++i)
			{
				if (data[i] == 0)
				{
					len = i - skip;
					size = i;
					break;
				}
			}
			
			char[] chars = new char[len];
			
			for (int i = 0; i < len; ++i)
			{
				int ch = data[i + skip];
				
				if (ch < 0)
				{
					ch += 256;
				}
				
				chars[i] = (char) ch;
			}
			
			// The second pass replaces the separator and control codes below 10 with spaces. Byte
			// 192 becomes char 1040.
			for (; j < size; ++j)
			{
				int ch;
				
				if ((ch = data[j]) < 0)
				{
					ch = 256 + ch;
				}
				
				if (ch == 0)
				{
					break;
				}
				
				if (ch == separator)
				{
					chars[j - skip] = ' ';
				}
				
				if (ch < 10)
				{
					chars[j - skip] = ' ';
				}
				
				// single-byte Cyrillic range mapped to Unicode
				if (ch >= 192 && ch <= 255)
				{
					chars[j - skip] = (char) (ch + 848);
				}
			}
			
			try
			{
				text = new String(chars);
			}
			catch (Exception localException)
			{
			}
			
			return text;
		}
		
		return null;
	}
	
	/**
	 * With a space as the separator, the separator rule leaves spaces as they are.
	 */
	public final String readText(String name)
	{
		return loadText(name, ' ');
	}
	
	/**
	 * Adds to the loading progress and redraws, clamped to progressMax. Does nothing when loading
	 * is hidden or no total is set.
	 */
	public static void advanceLoading(int delta)
	{
		if (!GameState.showLoading)
		{
			return;
		}
		else if (progressMax != 0)
		{
			progressCurrent += delta;
			
			if (progressCurrent > progressMax)
			{
				progressCurrent = progressMax;
			}
			
			// With a maximum of 40, a current value of 10 and a 120 px bar, this gives 25% and a
			// 30 px fill.
			progressPercent = progressCurrent * 100 / progressMax;
			progressBarWidth = progressCurrent * progressBarMaxWidth / progressMax;
			gameCanvas.redraw();
			return;
		}
		else
		{
			return;
		}
	}
	
	/**
	 * Installs a menu table and its labels, and opens menu 0 on its saved cursor. The two unused
	 * ints are ignored.
	 */
	public static void openMenu(byte[][] data,
			String[] labels, int x, int y, int width, int areaHeight, int rowH, int spacing, int unused1, int unused2, boolean listMode)
	{
		menuData = data;
		itemLabels = labels;
		panelX = x;
		panelY = y;
		panelBaseY = y;
		menuWidth = width;
		halfWidth = width >> 1;
		menuAreaHeight = areaHeight;
		rowHeight = rowH;
		rowSpacing = spacing;
		// The inset comes from the arrow half-width, replacing the default of 5; level names are
		// truncated to the width left inside both insets.
		itemInset = GameState.menuArrowHalfWidth;
		wrapWidth = menuWidth - 2 * itemInset;
		currentMenu = 0;
		menuCursor = menuData[currentMenu][3];
		inListMode = listMode;
		refreshMenu();
	}
	
	/**
	 * Drops the menu table and the three backdrop images; drawMenu does nothing until openMenu
	 * runs again.
	 */
	public static void resetMenu()
	{
		menuAreaHeight = 0;
		menuWidth = 0;
		menuData = null;
		itemLabels = null;
		currentMenu = 0;
		
		for (int i = 0; i < 3; ++i)
		{
			GameState.menuImages[i] = null;
		}
	}
	
	/**
	 * Draws the current menu, maps touches to key codes and applies drag scrolling. Taps above the
	 * list mean up (50) and taps below it mean down (56); rows handle their own taps in
	 * drawListItem.
	 */
	public static void drawMenu(Graphics g)
	{
		if (menuData == null)
		{
			return;
		}
		
		g.setClip(0, 0, screenWidth, screenHeight);
		
		if (inListMode)
		{
			GameState.fillTranslucentRect(g, panelX, panelY, menuWidth, listVisibleHeight, 0, 112);
			g.setColor(0xff0000);
			g.drawRect(panelX, panelY, menuWidth - 1, listVisibleHeight - 1);
		}
		else
		{
			drawBackdrop(g);
		}
		
		int itemHeight = rowHeight + rowSpacing;
		int baseY = panelY;
		
		if (GameState.isTapIn(0, 0, screenWidth, baseY))
		{
			GameState.keyCode = 50;
			GameState.vibrateShort = true;
		}
		
		// Dragging applies only when the menu has more rows than fit.
		if (isScrollable)
		{
			if (GameState.isDraggingIn(0, baseY, screenWidth, listVisibleHeight))
			{
				if (dragOffset == 0)
				{
					// On the first frame of a drag, the cursor jumps to the row under the pointer.
					menuCursor = (byte) (topIndex + (GameState.pointerY - baseY) / itemHeight);
				}
				
				dragOffset = GameState.pressY - GameState.pointerY;
				// The drag is clamped so the list can't be pulled past its first row or its last
				// row.
				int maxOffset = topIndex * itemHeight + itemHeight;
				int minOffset = (menuData[currentMenu][2] - topIndex) * itemHeight + itemHeight - rowSpacing;
				
				if (dragOffset > maxOffset)
				{
					dragOffset = maxOffset;
				}
				
				if (dragOffset < -minOffset + listVisibleHeight)
				{
					dragOffset = -minOffset + listVisibleHeight;
				}
			}
			else
			{
				// On release, the drag is turned into whole rows: with 20 px rows, an offset of
				// -45 moves topIndex by 2. The result is clamped to 0 through count minus visible
				// rows.
				if (dragOffset != 0)
				{
					topIndex += -dragOffset / itemHeight;
					
					if (topIndex < 0)
					{
						topIndex = 0;
					}
					
					if (topIndex > menuData[currentMenu][2] - visibleRows)
					{
						topIndex = (byte) (menuData[currentMenu][2] - visibleRows);
					}
				}
				
				dragOffset = 0;
			}
		}
		else
		{
			dragOffset = 0;
		}
		
		byte maxVisible = visibleRows;
		byte topIdx = topIndex;
		
		if (isScrollable)
		{
			drawArrow(g, 0, panelX + halfWidth, baseY - 1 - arrowMargin, redColor, yellowColor, false);
		}
		
		// The slide offset halves each frame and snaps to 0 once under one pixel: 5120 goes to
		// 2560, 1280, 640, 320, 160 and then 0.
		if (listOffset <= 255 && listOffset >= -255)
		{
			listOffset = 0;
		}
		else
		{
			listOffset -= listOffset >> 1;
		}
		
		byte type;
		String label;
		
		// Level entries show as "n. name", truncated to fit the width; other entries show their
		// plain label.
		if ((type = getLabelIndex(menuCursor)) >= 0)
		{
			label = itemLabels[type];
		}
		else
		{
			// Negative types are level entries; see getLabelIndex for the mapping to levelNames.
			int levelIdx = -type - menuData.length;
			label = truncateText(new StringBuffer().append(levelIdx + 1).append(". ").append(GameState.levelNames[levelIdx]).toString(), wrapWidth, GameState.mainFont);
		}
		
		g.setClip(0, baseY, screenWidth, listVisibleHeight);
		
		// Outside list mode, a bar built from the softkey icons is drawn behind the selected row
		// and sized to its label. Ordinary labels are centred, while level entries are
		// left-aligned at the inset.
		if (!inListMode)
		{
			int labelX;
			
			if (type >= 0)
			{
				labelX = panelX + halfWidth - (fonts[GameState.mainFont].textWidth(label) >> 1);
			}
			else
			{
				labelX = panelX + itemInset;
			}
			
			int ox = g.getClipX();
			int oy = g.getClipY();
			int ow = g.getClipWidth();
			int oh = g.getClipHeight();
			int strW = fonts[GameState.mainFont].textWidth(label);
			int arrowW = 0;
			
			if (GameState.menuIcons[0] != null)
			{
				arrowW = GameState.menuIcons[0].getWidth() >> 1;
			}
			
			int barX = labelX - arrowW;
			int barY = baseY + (menuCursor - topIndex) * itemHeight + (listOffset >> 8) + dragOffset;
			g.setColor(0);
			
			if (GameState.alphaSupported)
			{
				GraphicsUtil.fillAlphaRect(g, 0, barY, screenWidth, softkeyHeight(), 0, 144);
			}
			else
			{
				g.fillRect(0, barY, screenWidth, softkeyHeight());
			}
			
			if (GameState.menuIcons[0] != null)
			{
				g.setClip(barX, oy, GameState.menuIcons[0].getWidth() >> 1, oh);
				g.drawImage(GameState.menuIcons[0], barX, barY, 20);
				g.setClip(ox, oy, ow, oh);
			}
			
			int startX = barX + arrowW;
			
			if (GameState.menuIcons[1] != null)
			{
				g.setClip(startX, oy, strW, oh);
				
				for (int ix = startX; ix < startX + strW; ix += GameState.menuIcons[1].getWidth())
				{
					g.drawImage(GameState.menuIcons[1], ix, barY, 20);
				}
				
				g.setClip(ox, oy, ow, oh);
			}
			
			if (GameState.menuIcons[0] != null)
			{
				g.setClip(startX + strW, oy, GameState.menuIcons[0].getWidth() >> 1, oh);
				g.drawImage(GameState.menuIcons[0], startX + strW - (GameState.menuIcons[0].getWidth() >> 1), barY, 20);
				g.setClip(ox, oy, ow, oh);
			}
		}
		
		// Unselected rows are drawn 1 to 3 px higher depending on screen height, which sets the
		// highlighted row apart.
		int gap = 0;
		
		if (!inListMode)
		{
			if (screenHeight >= 300)
			{
				gap = 3;
			}
			else if (screenHeight >= 200)
			{
				gap = 2;
			}
			else
			{
				gap = 1;
			}
		}
		
		g.setClip(0, baseY, screenWidth, listVisibleHeight);
		
		// Without a drag, only the visible window from topIndex is drawn. During a drag, every row
		// from the first is drawn at its dragged position until the list area is full.
		if (dragOffset == 0)
		{
			for (int i = 0; i < maxVisible; ++i)
			{
				drawListItem(g, panelX, topIdx == menuCursor ? baseY : baseY - gap, menuWidth, topIdx, topIdx == menuCursor);
				++topIdx;
				baseY += itemHeight;
			}
		}
		else
		{
			int listY = baseY + dragOffset - topIndex * itemHeight;
			
			for (byte i = 0; listY < panelY + listVisibleHeight && i < menuData[currentMenu][2]; listY += itemHeight, ++i)
			{
				drawListItem(g, panelX, listY, menuWidth, i, i == menuCursor);
			}
			
			baseY += listVisibleHeight + rowSpacing;
		}
		
		if (isScrollable)
		{
			baseY -= rowSpacing;
			g.setClip(0, 0, screenWidth, screenHeight);
			drawArrow(g, 1, panelX + halfWidth, baseY + arrowMargin, redColor, yellowColor, false);
		}
		
		// The area between the list and the softkeys acts as a down button.
		if (GameState.isTapIn(0, baseY, screenWidth, screenHeight - baseY - softkeyHeight()))
		{
			GameState.keyCode = 56;
			GameState.vibrateShort = true;
		}
		
		if (!GameState.paused)
		{
			drawSoftkey(g, GameState.softkeyFont, GameState.texts[0][2], 0, -1, -1, true, true);
			drawSoftkey(g, GameState.softkeyFont, GameState.texts[0][3], 1, -1, -1, false, true);
			
			if (GameState.footerImage != null)
			{
				g.drawImage(GameState.footerImage, screenWidth >> 1, screenHeight - (softkeyHeight() >> 1), 3);
			}
		}
	}
	
	/**
	 * Runs the menu loop at 70 ms per frame. It returns the id of a chosen level entry or enabled
	 * action item, or -1 when back is pressed in list mode while exiting is not allowed. Other
	 * keys move the cursor, change options or switch menus.
	 */
	public static byte runMenu()
	{
		while (true)
		{
			// Menu 19 is shown as a text dialog instead of a list. The code that closed the dialog
			// is then handled by the switch below in the same pass.
			if (currentMenu == 19)
			{
				GameState.screen = 6;
				int dialogW = screenWidth - (softkeyHeight() << 1);
				int dialogX = screenWidth - dialogW >> 1;
				int itemH = fonts[GameState.softkeyFont].lineHeight();
				int dialogH = screenHeight - itemH * 7 - softkeyHeight();
				int dialogY = itemH * 6;
				
				if (GameState.menuImages[1] != null)
				{
					dialogH -= GameState.menuImages[1].getHeight();
					dialogY += GameState.menuImages[1].getHeight();
				}
				
				// The dialog is at most half the screen minus one line and one softkey tall. Extra
				// height is removed from the top, so the bottom edge stays put.
				if (dialogH > (screenHeight >> 1) - itemH - softkeyHeight())
				{
					dialogY += dialogH - ((screenHeight >> 1) - itemH - softkeyHeight());
					dialogH = (screenHeight >> 1) - itemH - softkeyHeight();
				}
				
				int minH = itemH << 2;
				
				// Example on a 176×208 screen with 20 px softkeys and 12 px lines: the height
				// starts at 104 with the top at 72. The cap of 72 moves the top to 104. The
				// minimum is four lines, 48 px.
				if (dialogH < minH)
				{
					dialogY -= minH - dialogH;
					dialogH = minH;
				}
				
				// The text resource name joins a decoded prefix, the cursor number and a decoded
				// suffix, so each entry has its own text.
				openTextScreen(GameState.mainFont, new StringBuffer().append(decode(labelPrefixCodes)).append(menuCursor).append(decode(GameState.suffixCodes)).toString(), dialogX, dialogY, dialogW, dialogH, false, true);
				GameState.keyCode = runTextScreen(true);
				closeTextScreen();
				GameState.screen = 1;
			}
			
			markFrameStart();
			boolean relayout = false;
			
			switch (GameState.keyCode)
			{
			case 1:
			case 50:
				arrowNudge = -2;
				--menuCursor;
				
				// Moving up from the first row wraps to the last one. The window is scrolled so
				// the last row is at the bottom, and a full-page slide is started.
				if (menuCursor < 0)
				{
					menuCursor = (byte) (menuData[currentMenu][2] - 1);
					topIndex = (byte) (menuCursor - visibleRows + 1);
					
					if (topIndex < 0)
					{
						topIndex = 0;
					}
					
					listOffset = -(visibleRows * (rowHeight + rowSpacing) << 8);
				}
				else if (menuCursor < topIndex)
				{
					// Moving above the window scrolls it by one row without animation; a move
					// inside the window slides by one row instead.
					--topIndex;
				}
				else
				{
					// The offset is in 1/256 px: one row height shifted left by 8. drawMenu
					// halves it each frame until it is within one pixel.
					listOffset = rowHeight + rowSpacing << 8;
				}
				
				GameState.keyCode = 0;
				break;
			
			case 2:
			case 52:
				adjustSlider(false);
				GameState.keyCode = 0;
				break;
			
			case 5:
			case 54:
				adjustSlider(true);
				GameState.keyCode = 0;
				break;
			
			case 6:
			case 56:
				arrowNudge = 2;
				++menuCursor;
				
				// Moving down mirrors moving up: past the last row it wraps to row 0, and leaving
				// the window scrolls it by one.
				if (menuCursor >= menuData[currentMenu][2])
				{
					menuCursor = 0;
					topIndex = 0;
					listOffset = visibleRows * (rowHeight + rowSpacing) << 8;
				}
				else if (menuCursor - topIndex >= visibleRows)
				{
					++topIndex;
				}
				else
				{
					listOffset = -(rowHeight + rowSpacing << 8);
				}
				
				GameState.keyCode = 0;
				break;
			
			// Select, confirm and the other activation codes act on the current item according to
			// its kind.
			case 20:
			case 21:
			case 42:
			case 53:
			{
				GameState.keyCode = 0;
				menuData[currentMenu][3] = menuCursor;
				byte itemId;
				
				// Level entries are returned as their raw id, which lies past the table length.
				if ((itemId = menuData[currentMenu][menuCursor + 4]) >= menuData.length)
				{
					return itemId;
				}
				
				switch (menuData[itemId][0])
				{
				case 1:
					
					// Action items are returned only when enabled, that is when [2] is not 0.
					if (menuData[itemId][2] != 0)
					{
						return itemId;
					}
					
					break;
				
				case 2:
					
					if (menuData[itemId][3] == 0)
					{
						break;
					}
					
					// The volume option goes through adjustSlider, so that the sound state changes
					// with it.
					if (itemId == 8 && !inListMode || itemId == 1 && GameState.paused)
					{
						adjustSlider(true);
						break;
					}
					
					// Other options step to their next value and wrap to 0, then apply the same
					// settings as adjustSlider.
					if (menuData[itemId][2] < menuData[itemId][1] - 1)
					{
						++menuData[itemId][2];
					}
					else
					{
						menuData[itemId][2] = 0;
					}
					
					if (itemId == 9 && !inListMode || itemId == 12 && GameState.paused)
					{
						if (menuData[itemId][2] == 0)
						{
							GameState.vibrationOn = true;
							GameState.vibrateMedium = true;
						}
						else
						{
							GameState.vibrationOn = false;
						}
					}
					
					if (itemId == 31 && !inListMode || inListMode && itemId == 11)
					{
						if (menuData[itemId][2] == 0)
						{
							GameState.followTriggers = true;
						}
						else
						{
							GameState.followTriggers = false;
						}
					}
					
					if (itemId == 21 && !inListMode)
					{
						if (menuData[itemId][2] == 0)
						{
							GameState.hardMode = false;
						}
						else
						{
							GameState.hardMode = true;
						}
						
						menuData[19][3] = menuData[itemId][2];
					}
					
					break;
					
				case 3:
					
					if (menuData[itemId][3] == 0)
					{
						break;
					}
					
					// Leaving a submenu resets its saved cursor to 0, while menu 0 keeps its own.
					if (currentMenu > 0)
					{
						menuData[currentMenu][3] = 0;
					}
					
					currentMenu = menuData[itemId][2];
					
					// The target menu opens on its saved cursor, except that a non-root menu with
					// no saved position starts at 0.
					if (currentMenu != 0 && menuData[currentMenu][3] <= 0)
					{
						menuData[currentMenu][3] = 0;
						menuCursor = 0;
					}
					else
					{
						menuCursor = menuData[currentMenu][3];
					}
					
					relayout = true;
					break;
				
				default:
					break;
				}
				
				break;
			}
			
			// Back codes leave list mode with -1 unless exiting is allowed, in which case they are
			// ignored. In the full menus, back switches between menu 0 and menu 3.
			case 22:
			case 35:
			case 48:
				GameState.keyCode = 0;
				
				if (inListMode)
				{
					if (GameState.exitAllowed)
					{
						break;
					}
					
					return -1;
				}
				
				if (currentMenu == 0)
				{
					currentMenu = 3;
				}
				else
				{
					currentMenu = 0;
				}
				
				menuCursor = menuData[currentMenu][3];
				relayout = true;
				break;
			
			default:
				break;
			}
			
			if (relayout)
			{
				refreshMenu();
			}
			
			// Menu 19's dialog redraws itself, so the menu is redrawn only for other menus.
			if (currentMenu != 19)
			{
				gameCanvas.redraw();
			}
			
			sleepFrame(70L);
		}
	}
	
	/**
	 * Draws the two-line sound prompt over the backdrop, with select and back softkeys.
	 */
	public static void drawSoundPrompt(Graphics graphics)
	{
		drawBackdrop(graphics);
		byte labelFont = GameState.softkeyFont;
		int centerY = screenHeight >> 1;
		
		if (GameState.menuImages[1] != null)
		{
			centerY += GameState.menuImages[1].getHeight() - softkeyHeight();
		}
		
		// If the first line is too wide for the softkey font, both lines use the main font
		// instead.
		if (fonts[GameState.softkeyFont].textWidth(GameState.texts[0][0]) >= screenWidth)
		{
			labelFont = GameState.mainFont;
		}
		
		int letterHeight = fonts[labelFont].lineHeight();
		
		// The dark band is twice the line height plus margin, centred on centerY, with the two
		// lines drawn above and below it.
		if (GameState.alphaSupported)
		{
			GraphicsUtil.fillAlphaRect(graphics, 0, centerY - letterHeight - arrowMargin, screenWidth, letterHeight + arrowMargin << 1, 0, 144);
		}
		else
		{
			graphics.setColor(0);
			graphics.setClip(0, centerY - letterHeight - arrowMargin, screenWidth, letterHeight + arrowMargin << 1);
			graphics.fillRect(0, centerY - letterHeight - arrowMargin, screenWidth, letterHeight + arrowMargin << 1);
		}
		
		fonts[labelFont].drawText(graphics, GameState.texts[0][0], screenWidth >> 1, centerY, 33);
		fonts[labelFont].drawText(graphics, GameState.texts[0][1], screenWidth >> 1, centerY + letterHeight, 33);
		drawSoftkey(graphics, GameState.softkeyFont, GameState.texts[0][2], 0, 0, 0, true, true);
		drawSoftkey(graphics, GameState.softkeyFont, GameState.texts[0][3], 1, 0, 0, false, true);
		
		if (GameState.footerImage != null)
		{
			graphics.drawImage(GameState.footerImage, screenWidth >> 1, screenHeight - (softkeyHeight() >> 1), 3);
		}
	}
	
	/**
	 * Draws the loading screen. If no total is set but a title is, it is a plain coloured screen
	 * with the title at the bottom. Otherwise the static parts are drawn once and the percentage
	 * and bar or marquee are drawn every call. Each call is throttled to about 150 ms.
	 */
	public static void drawLoading(Graphics g)
	{
		if (progressMax == 0 && titleText != null)
		{
			g.setColor(progressColor);
			g.setClip(0, 0, screenWidth, screenHeight);
			g.fillRect(0, 0, screenWidth, screenHeight);
			fonts[0].drawText(g, titleText, screenWidth >> 1, screenHeight - fonts[0].lineHeight(), 17);
			return;
		}
		
		// The title image and text are cleared after the one-time draw, so they are painted only
		// once.
		if (needsTitleDraw)
		{
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			
			if (titleImage != null)
			{
				g.drawImage(titleImage, screenWidth >> 1, screenHeight, 33);
			}
			
			drawFrame(g);
			fonts[GameState.mainFont].drawText(g, titleText, screenWidth >> 1, progressY + (screenHeight - progressY >> 1), 3);
			int topY = softkeyHeight();
			
			if (GameState.currentLevel >= 0)
			{
				String levelText = new StringBuffer().append(GameState.texts[0][4]).append(" ").append(GameState.currentLevel + 1).toString();
				drawSoftkey(g, GameState.softkeyFont, levelText, -1, screenWidth - fonts[GameState.softkeyFont].textWidth(levelText) >> 1, topY, false, true);
				int nameY = topY + (softkeyHeight() + fonts[GameState.mainFont].lineHeight());
				fonts[GameState.mainFont].drawText(g, GameState.levelNames[GameState.currentLevel], screenWidth >> 1, nameY, 17);
			}
			
			if (endingSprite == null)
			{
				g.setColor(16777215);
				g.drawRect(progressX - 1, progressY - 1, progressBarMaxWidth + 1, progressHeight + 1);
			}
			
			titleImage = null;
			titleText = null;
			needsTitleDraw = false;
		}
		
		// The percentage sits halfway between the top text block and the bar, and its line is
		// cleared to black before each redraw.
		int textTop = (softkeyHeight() << 1) + fonts[GameState.mainFont].lineHeight();
		int pctY = textTop + (progressY - textTop >> 1);
		g.setColor(0);
		g.fillRect(0, pctY - fonts[GameState.mainFont].lineHeight(), screenWidth, fonts[GameState.mainFont].lineHeight());
		String pctText = new StringBuffer().append(Integer.toString(progressPercent)).append("%").toString();
		fonts[GameState.mainFont].drawText(g, pctText, screenWidth >> 1, pctY, 33);
		
		if (endingSprite != null)
		{
			drawMarquee(g, progressY + progressHeight, false);
		}
		else
		{
			g.setColor(0xff0000);
			g.fillRect(progressX, progressY, progressBarWidth, progressHeight);
		}
		
		try
		{
			Thread.sleep(7L);
		}
		catch (Exception localException_0)
		{
		}
		
		long now;
		
		// Each call sleeps until 150 ms have passed since the previous one; a call 40 ms later
		// sleeps 110 ms more after the 7 ms pause.
		if ((now = System.currentTimeMillis()) - lastTickMs <= 150L)
		{
			try
			{
				Thread.sleep(150L - (now - lastTickMs));
			}
			catch (Exception localException_1)
			{
			}
		}
		
		lastTickMs = now;
	}
	
	/**
	 * Walks the four-frame sprite across the screen above baseY. Each call shows the next frame,
	 * and the sprite advances after every fourth frame. With noWrap set, it keeps going past the
	 * right edge.
	 */
	private static void drawMarquee(Graphics g, int baseY, boolean noWrap)
	{
		if (endingSprite == null)
		{
			return;
		}
		
		// animFrame & 3 picks the frame, and marqueeXOffsets adds a per-frame shift so that the
		// gait lines up.
		int frame = animFrame & 3;
		int offset = marqueeOffsets[frame];
		
		// Every fourth call, except the first, moves the sprite forward by marqueeStep +
		// marqueeGap, which is 45 px.
		if (frame == 0 && animFrame != 0)
		{
			marqueeX += marqueeStep + marqueeGap;
			
			if (!noWrap && marqueeX > screenWidth)
			{
				marqueeX = -endingSpriteWidth;
			}
		}
		
		g.setColor(0);
		g.fillRect(0, baseY - endingSpriteHeight, screenWidth, endingSpriteHeight);
		
		// The dotted baseline is drawn only once after loadEndingSprite. Later frames clear only the
		// strip above it.
		if (needsBaselineDraw)
		{
			needsBaselineDraw = false;
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(0xff0000);
			
			for (int ix = 0; ix < screenWidth; ix += 2)
			{
				g.fillRect(ix, baseY, 1, 1);
			}
		}
		
		// The clip is one frame wide, and the image is shifted left by the frame's offset. With 16
		// px frames, frame 2 clips at marqueeX + 14 and draws at marqueeX + 14 - 32, showing
		// columns 32 to 47.
		g.setClip(marqueeX + marqueeXOffsets[frame], baseY - endingSpriteHeight, endingSpriteWidth, endingSpriteHeight);
		g.drawImage(endingSprite, marqueeX + marqueeXOffsets[frame] - offset, baseY, /*Graphics::LEFT|Graphics::BOTTOM*/36);
		++animFrame;
	}
	
	/**
	 * Draws the dialog background and title bar, and turns touches on the text area into confirm
	 * (53) or a drag of the text.
	 */
	private static void drawMenuBackground(Graphics g)
	{
		if (currentMenu == 19)
		{
			g.setClip(0, 0, screenWidth, screenHeight);
		}
		else
		{
			g.setClip(boxX, boxY, boxWidth, boxHeight);
			g.setColor(0);
			g.fillRect(boxX, boxY, boxWidth, boxHeight);
		}
		
		if (GameState.menuImages != null && GameState.menuImages[0] != null)
		{
			g.drawImage(GameState.menuImages[0], 0, 0, 20);
		}
		
		if (currentMenu != 19)
		{
			drawSoftkey(g, GameState.softkeyFont, wrappedLines[0], -1, screenWidth - fonts[GameState.softkeyFont].textWidth(wrappedLines[0]) >> 1, 0, true, true);
			drawDashedLine(g, softkeyHeight());
		}
		else
		{
			drawBackdrop(g);
			
			if (GameState.alphaSupported)
			{
				GraphicsUtil.fillAlphaRect(g, boxX, boxY, boxWidth, boxHeight, 0, 144);
			}
			else
			{
				g.setColor(0);
				g.setClip(boxX, boxY, boxWidth, boxHeight);
				g.fillRect(boxX, boxY, boxWidth, boxHeight);
			}
			
			g.setClip(boxX, boxY, boxWidth, boxHeight);
			g.setColor(0xff0000);
			g.drawRect(boxX, boxY, boxWidth - 1, boxHeight - 1);
		}
		
		// A tap anywhere in the text area acts as confirm.
		if (GameState.isTapIn(textAreaX, textAreaY, textWidth, textAreaHeight))
		{
			GameState.keyCode = 53;
			GameState.vibrateShort = true;
		}
		
		// Drag distance is kept in 1/256 px units, the same as scrollAccum.
		if (GameState.isDraggingIn(textAreaX, textAreaY, textWidth, textAreaHeight))
		{
			scrollDelta = GameState.pointerY - GameState.pressY << 8;
		}
		
		// Drag movement is added to the scroll position only once the pointer is released.
		if (GameState.pointerUp)
		{
			scrollAccum += scrollDelta;
			scrollDelta = 0;
		}
	}
	
	public static int random(int min, int max)
	{
		// Both bounds are inclusive. For example, random(2, 5) returns one of 2, 3, 4 or 5.
		return abs(rng.nextInt()) % (max - min + 1) + min;
	}
	
	/**
	 * Saves the whole buffer as the store's only record. Returns false if there is no buffer or
	 * any record store call fails.
	 */
	public static final boolean commitRecord(String name)
	{
		if (buffer == null)
		{
			return false;
		}
		
		boolean ok = false;
		
		try
		{
			RecordStore store = RecordStore.openRecordStore(name, true);
			
			// An existing record is replaced by deleting and recreating the store, so that the new
			// record takes id 1, which openRecord reads.
			if (store.getNumRecords() == 1)
			{
				store.closeRecordStore();
				
				if (RecordStore.listRecordStores() != null)
				{
					RecordStore.deleteRecordStore(name);
				}
				
				store = RecordStore.openRecordStore(name, true);
			}
			
			// The full buffer is stored, not just the first bufferPos bytes.
			store.addRecord(buffer, 0, buffer.length);
			store.closeRecordStore();
			ok = true;
		}
		catch (Exception localException)
		{
		}
		
		return ok;
	}
	
	/**
	 * Greedy word wrap. Each character's width is added to the line and to the tail since the last
	 * break point. A space sets a break point after itself, and a newline forces a break. Without
	 * measure, only explicit breaks split lines. With 5 px chars and a 15 px limit, "ab cd" gives
	 * "ab" and "cd".
	 */
	private static String[] wrapLines(String text, Font font, int maxWidth, boolean measure, boolean trim)
	{
		int len = text.length();
		// A text of n characters yields at most n + 1 lines; the result is trimmed to the real
		// count at the end.
		String[] lines = new String[len + 1];
		int tailWidth = 0;
		int lineWidth = 0;
		int charsSinceBreak = 0;
		int lineIdx = 0;
		int lineStart = 0;
		int breakPos = 1;
		int nextStart = 0;
		
		// The extra pass treats the end of the text as a newline, which flushes the last line.
		for (int i = 0; i < len + 1; ++i)
		{
			char cur;
			
			if (i >= len)
			{
				cur = '\n';
			}
			else
			{
				cur = text.charAt(i);
			}
			
			char original = cur;
			int charW;
			
			if (measure)
			{
				charW = font.charWidth(cur);
			}
			else
			{
				charW = 5;
			}
			
			// Break characters add no width.
			if (cur != '\n' && cur != '\r')
			{
				lineWidth += charW;
				tailWidth += charW;
			}
			
			switch (original)
			{
			case '\n':
			case '\r':
				breakPos = i;
				lineWidth = maxWidth + 1;
				tailWidth = 0;
				
				if (i < len)
				{
					char next;
					
					// treat "\r\n" and "\n\r" as a single break
					if (++i < len && ((next = text.charAt(i)) == '\n' || next == '\r') && next != cur)
					{
						++i;
					}
					
					nextStart = i;
					--i;
				}
				else
				{
					nextStart = len;
				}
				
				cur = '\n';
				break;
			
			// A space is a break point, and the tail width restarts after it.
			case ' ':
				breakPos = i + 1;
				tailWidth = 0;
				break;
			
			default:
				break;
			}
			
			// Breaks when the measured line overflows or at a newline.
			if (lineWidth > maxWidth && measure || cur == '\n')
			{
				// With no space on the line, it breaks hard after the characters counted so far.
				// The width of the carried-over tail is then measured again.
				if (breakPos == lineStart && charsSinceBreak > 0)
				{
					breakPos = lineStart + charsSinceBreak;
					tailWidth = 0;
					
					if (i < len && i + 1 > breakPos)
					{
						tailWidth = font.textWidth(text.substring(breakPos, i + 1));
					}
				}
				
				if (breakPos > lineStart)
				{
					lines[lineIdx] = text.substring(lineStart, breakPos);
				}
				else
				{
					lines[lineIdx] = "";
				}
				
				lineStart = breakPos;
				
				// After an explicit break, the next line starts beyond the newline characters, not
				// on them.
				if (breakPos < nextStart)
				{
					lineStart = nextStart;
				}
				
				breakPos = lineStart;
				lineWidth = tailWidth;
				charsSinceBreak = i - breakPos + 1;
				
				// Trailing spaces left at the break are removed when trim is set.
				if (trim && lines[lineIdx] != null && lines[lineIdx].length() > 0)
				{
					while (lines[lineIdx].length() > 0 && lines[lineIdx].charAt(lines[lineIdx].length() - 1) == ' ')
					{
						lines[lineIdx] = lines[lineIdx].substring(0,
								lines[lineIdx].length() - 1);
					}
				}
				
				++lineIdx;
			}
			else
			{
				++charsSinceBreak;
			}
		}
		
		String[] result = new String[lineIdx];
		System.arraycopy(lines, 0, result, 0, lineIdx);
		return result;
	}

	/**
	 * Word-wraps with trailing spaces trimmed from each line.
	 */
	final String[] wrapLines(String text, Font font, int maxWidth, boolean measure)
	{
		return wrapLines(text, font, maxWidth, measure, true);
	}
	
	/**
	 * Marks the start of a frame for sleepFrame.
	 */
	private static void markFrameStart()
	{
		frameStartMs = System.currentTimeMillis();
	}
	
	/**
	 * Sleeps at least 7 ms each frame, then tops up to the target since frame start. A 70 ms
	 * target with 20 ms of work sleeps 7 ms plus 43 ms.
	 */
	private static void sleepFrame(long targetFrameMs)
	{
		try
		{
			Thread.sleep(7L);
		}
		catch (Exception localException)
		{
		}
		
		frameEndMs = System.currentTimeMillis();
		
		// The top-up is skipped when the frame already took as long as the target.
		if (frameEndMs - frameStartMs < targetFrameMs)
		{
			try
			{
				Thread.sleep(targetFrameMs - frameEndMs + frameStartMs);
			}
			catch (Exception localException_0)
			{
			}
		}
		
		// The next frame is timed from the end of this one.
		frameStartMs = frameEndMs;
	}
	
	/**
	 * Decodes little-endian UTF-16 after an optional byte-order mark, stopping at the first zero
	 * code unit.
	 */
	private static String decodeUtf16(byte[] bytes)
	{
		String s;
		int start = 0;
		
		if (bytes.length >= 2 && bytes[0] == -1 && bytes[1] == -2)
		{
			start = 2;
		}
		
		int count = 0;
		
		// Counts 2-byte units up to a unit whose two bytes are both zero.
		for (int i = start; i < bytes.length && (bytes[i] != 0 || i + 1 < bytes.length && bytes[i + 1] != 0); i += 2)
		{
			++count;
		}
		
		char[] chars = new char[count];
		int i = start;
		
		for (int j = 0; j < count; ++j)
		{
			int lo = bytes[i];
			
			if (lo < 0)
			{
				lo += 256;
			}
			
			++i;
			int hi = bytes[i];
			
			if (hi < 0)
			{
				hi += 256;
			}
			
			++i;
			// The low byte comes first, so bytes 41 00 give char 0x0041.
			chars[j] = (char) (hi * 256 + lo);
		}
		
		// Drops the first two characters when they match a fixed marker pair.
		if ((s = new String(chars)).length() >= 2 && s.charAt(0) == 95 && s.charAt(1) == 38)
		{
			s = s.substring(2, s.length());
		}
		
		return s;
	}
	
	static void collectGarbage()
	{
		System.gc();
	}
	
	public static final void releaseInstance()
	{
		resources = null;
	}
	
	/**
	 * Creates the instance that loadBytes, loadStrings and the text dialog go through.
	 */
	public static final void createInstance()
	{
		resources = new Common();
	}
	
	/**
	 * Works out how many rows fit, centres the list vertically in its area and scrolls so the
	 * cursor is visible. Must run after a change of menu or area.
	 */
	public static void refreshMenu()
	{
		visibleCount = 0;
		topIndex = 0;
		int totalHeight = -rowSpacing;
		int itemHeight = rowHeight + rowSpacing;
		byte itemCount = menuData[currentMenu][2];
		int areaH = menuAreaHeight;
		int count = 0;
		
		// n rows take n × (row + spacing) - spacing px. With a 150 px area, 20 px rows and 5 px
		// spacing, 6 rows fit (145 px), and panelY moves down by 2.
		while (totalHeight + itemHeight <= areaH && count < itemCount)
		{
			++count;
			totalHeight += itemHeight;
			++visibleCount;
		}
		
		visibleRows = visibleCount;
		panelY = panelBaseY + (areaH - totalHeight >> 1);
		listVisibleHeight = totalHeight;
		
		// A cursor below the window makes it the last visible row.
		if (menuCursor >= visibleRows)
		{
			topIndex = (byte) (menuCursor - visibleRows + 1);
		}
		
		if (itemCount > visibleRows)
		{
			isScrollable = true;
		}
		else
		{
			isScrollable = false;
		}
	}
	
	/**
	 * Draws one row, vertically centred, and turns a tap on it into a key code.
	 */
	private static void drawListItem(Graphics g, int x, int y, int w, byte itemIndex, boolean selected)
	{
		byte type = getLabelIndex(itemIndex);
		int ox = g.getClipX();
		int oy = g.getClipY();
		int ow = g.getClipWidth();
		int oh = g.getClipHeight();
		int textX = x + itemInset;
		int textH = fonts[GameState.mainFont].lineHeight();
		// Text is anchored at its bottom edge, so adding textH plus half the free space centres it
		// in the row.
		int textY = y + textH + (rowHeight - textH >> 1);
		g.setColor(0xff0000);
		
		if (inListMode && selected)
		{
			GameState.fillTranslucentRect(g, x, y, w, rowHeight, 0xff0000, 144);
			g.drawRect(x, y, w - 1, rowHeight - 1);
		}
		
		if (type >= 0)
		{
			fonts[GameState.mainFont].drawText(g, itemLabels[type], panelX + halfWidth, textY, 33);
		}
		else
		{
			// negative types index the level names
			int levelIdx = -type - menuData.length;
			String text = new StringBuffer().append(levelIdx + 1).append(". ").append(GameState.levelNames[levelIdx]).toString();
			text = truncateText(text, wrapWidth, GameState.mainFont);
			fonts[GameState.mainFont].drawText(g, text, textX, textY, 36);
		}
		
		// A tap selects the row. An option item is changed left or right according to which half
		// of the menu was tapped, and any other item is confirmed.
		if (GameState.isTapIn(0, y - (rowSpacing >> 1), screenWidth, rowHeight + rowSpacing))
		{
			menuCursor = itemIndex;
			
			if (isToggleItem(menuCursor))
			{
				if (GameState.pointerX < panelX + halfWidth)
				{
					GameState.keyCode = 52;
					GameState.vibrateTap = true;
				}
				else
				{
					GameState.keyCode = 54;
					GameState.vibrateTap = true;
				}
			}
			else
			{
				GameState.keyCode = 53;
				GameState.vibrateTap = true;
			}
			
		}
		
		g.setClip(ox, oy, ow, oh);
	}
	
	/**
	 * Returns the label index of a row. Actions and links use [1], and options use their label for
	 * the current value. A level entry returns minus its id; with a 40-row table, id 43 gives -43,
	 * which callers map to level 3, shown as "4. name". Other kinds return -1.
	 */
	private static byte getLabelIndex(byte index)
	{
		byte itemId = menuData[currentMenu][index + 4];
		byte type = -1;
		
		if (menuData.length <= itemId)
		{
			return (byte) (-itemId);
		}
		
		switch (menuData[itemId][0])
		{
		case 1:
			type = menuData[itemId][1];
			break;
		
		case 2:
			type = menuData[itemId][menuData[itemId][2] + 4];
			break;
		
		case 3:
			type = menuData[itemId][1];
			break;
		
		default:
			break;
		}
		
		return type;
	}
}
