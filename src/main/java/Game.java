/*
 * Drives two front-end screens of a J2ME game from one class, chosen by screenType. The first is
 * an intro sequence: two centred logos, then a blinking prompt over a splash picture. The second
 * is a menu screen that shows scrolling item lists and text dialogs inside a panel. The host calls
 * update once per frame with the current key flags and then calls paint; both dispatch on
 * screenType and then on state. In the menu, showItems and showDialog lay out a panel and usually
 * enter state 2, where updateMenu resizes the panel 20 pixels per frame down to zero and back up
 * before switching to the list (state 0) or the dialog (state 1); handleSelect and handleBack
 * choose the next view by comparing the shown title or first wrapped line with TextResources
 * texts.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class Game
{
    /**
     * screenType picks splash (0) or menu (1). state is the sub-screen within it, and nextState is
     * where a menu transition lands once the panel reaches its target size.
     */
    public int
    screenType,
    state,
    nextState;
    
    /**
     * Static, so shared by every Game. They must hold the screen size before createMenu runs,
     * because construction clamps menuWidth and maxDialogWidth against screenWidth.
     */
    public static int
    screenWidth,
    screenHeight;
    
    /**
     * Counts update calls; the intro prompt toggles its blink whenever this is a multiple of 7.
     */
    public int frameCounter;
    /**
     * Sum of GameCanvas.frameDelay over all update calls. It is never reset when the state
     * changes, so every intro threshold is measured from construction.
     */
    public long elapsedTime;
    
    public SpriteImage
    logoImage,
    brandImage,
    splashImage;
    
    private boolean blinkOn;
    
    /**
     * Static pixel gaps shared by all instances: itemGap is the top and bottom padding inside the
     * panel, and lineGap is the space between rows. showItems and showDialog reset them to 10 and
     * 5 before layout, and showItems raises itemGap to 16 for a scrolling list.
     */
    public static int
    itemGap = 10,
    lineGap = 5;
    
    public Font menuFont;
    public int
    menuWidth,
    menuHeight,
    scrollTop;
    
    /**
     * Animated balloon sprite kept just left of the selected list item.
     */
    public Sprite cursor;
    public static SpriteImage backgroundImage;
    
    public static SpriteImage[] balloonFrames;
    
    public static SpriteImage
    portraitImage,
    menuImage;
    
    public SpriteImage
    okImage,
    backImage;
    
    public SpriteImage[] arrowFrames;
    
    public int selectedIndex;
    public String[] items;
    
    /**
     * Holds the most recent direction letters entered on the main menu, trimmed to cheatLength
     * characters by checkCheatCode.
     */
    private StringBuffer cheatBuffer;
    
    private final int cheatLength;
    
    /**
     * Field initialisers run before any constructor body, so these arrays exist for both screen
     * types; the menu constructor rebuilds menuItems. Entries are later matched with == against
     * getText results, so those matches hold only when getText hands back the same String object
     * each time.
     */
    public String[]
    menuItems      = { TextResources.getText(3), TextResources.getText(4), TextResources.getText(5), TextResources.getText(7), TextResources.getText(6), TextResources.getText(8) },
    highscoreItems = { TextResources.getText(16), TextResources.getText(17) },
    levelItems     = { TextResources.getText(52), TextResources.getText(53), TextResources.getText(54) };
    
    public Font smallFont;
    
    public String title;
    public String subtitle;
    public String[] wrappedLines;
    /**
     * Dialog layout filled in by showDialog. wrappedLines and lineScroll hold the message and its
     * first shown line, and textX/textY place it. The box and inner fields, together with
     * scrollThumbHeight, describe the scrollbar track and thumb. dialogWidth/dialogMaxHeight size
     * untitled messages, while maxDialogWidth/dialogHeight size titled dialogs.
     */
    public int
    lineScroll,
    visibleLines,
    textX,
    textY,
    textWrapWidth,
    textAreaHeight,
    boxX,
    boxY,
    boxBorder,
    boxHeight,
    innerX,
    innerY,
    innerWidth,
    scrollThumbHeight,
    scrollSteps,
    dialogChoice,
    maxDialogWidth,
    dialogHeight,
    dialogWidth,
    dialogMaxHeight,
    offsetY;
    
    /**
     * Current panel rectangle and the size it animates toward in state 2. panelX and panelY are
     * recomputed so the panel stays centred.
     */
    public int 
    panelX, 
    panelY,
	panelWidth,
	panelHeight,
	targetWidth,
	targetHeight;
    
    public int
	leftArrowX,
	rightArrowX,
	arrowY;
    
    /**
     * Set for highscore dialogs, where left and right presses cycle dialogChoice through 0..2.
     */
    public boolean hasArrows;
    
    public boolean showsOnline;
    
    /**
     * showOk and showBack are recomputed at the end of every updateMenu. pendingConfirm and
     * confirmed gate handleSelect in dialogs: select acts only when one of them is set, and back
     * is ignored while pendingConfirm is set.
     */
    public boolean
    scrollable,
    showOk,
    showBack,
    pendingConfirm,
    confirmed;
    
    /**
     * Shared setup for both screen types. cheatLength comes from the sequence checkCheatCode
     * searches for, so it is 8.
     */
    public Game()
    {
    	menuFont = MusicCanvas.mediumBoldFont;
    	smallFont = MusicCanvas.smallFont;
    	cheatBuffer = new StringBuffer();
    	cheatLength = "UUDDLRLR".length();
    }
    
    public Game(int type)
    {
    	this();
    
        screenType = type;
        
        switch(screenType)
        {
        	case 0:
        		// Images are read between an open and a close of the same resource pack, so
        		// closeResource must come after the last load.
        		GameCanvas.openResource("/pak1");
        		
        		logoImage = new SpriteImage("ms_logo.png");
        		brandImage = new SpriteImage("brand_logo.png");
        		splashImage = new SpriteImage("splash.png");
        		
        		GameCanvas.closeResource(true);
        		
        		// The intro runs state 1 (brand image), then state 0 (logo), then state 2
        		// (prompt).
        		setState(1);
        		
        		break;
        		
        	case 1:
        		GameCanvas.openResource("/pak1");
        		
        		arrowFrames        = SpriteImage.loadFrames("arrows", 4);
        		backImage          = new SpriteImage("back.png");
        		balloonFrames      = SpriteImage.loadFrames("balloons", 12);
        		backgroundImage    = new SpriteImage("bg_00.png");
        		menuImage          = new SpriteImage("menu.png");
        		okImage            = new SpriteImage("ok.png");
        		portraitImage      = new SpriteImage("portrait.png");
        		
        		GameCanvas.closeResource(true);
        		
        		// Rebuilt so that index 2 can carry text 5 plus text 14 or 15, depending on
        		// GameCanvas.soundOn; handleSelect rewrites the same index later.
        		menuItems = new String[] { TextResources.getText(3), TextResources.getText(4), TextResources.getText(5), TextResources.getText(7), TextResources.getText(6), TextResources.getText(8) };
        		
        		menuItems[2] = TextResources.getText(5) + (GameCanvas.soundOn? TextResources.getText(14) : TextResources.getText(15));
        		
        		// menuWidth fits the widest label in either list plus 20 pixels, clamped to
        		// screenWidth - 4. For example, labels up to 90 pixels give 110, but on a
        		// 100-pixel screen that is cut to 96.
        		int maxWidth = 0;
        		
        		for(int i = 0; i < menuItems.length; i++)
        		{
    				int w = menuFont.stringWidth(menuItems[i]);
        			
        			if(w > maxWidth) maxWidth = w;
        		}
        		
        		for(int i = 0; i < highscoreItems.length; i++)
        		{
    				int w = menuFont.stringWidth(highscoreItems[i]);
        			
        			if(w > maxWidth) maxWidth = w;
        		}
        		
        		menuWidth = maxWidth + 20;
        		
        		if(menuWidth > screenWidth - 4)
        		{
        			menuWidth = screenWidth - 4;
        		}
        		
        		boxBorder    = 6;
        		
        		// Width for titled dialogs: the screen minus two thirds of the portrait width and
        		// the border, kept no wider than screenWidth - boxBorder.
        		maxDialogWidth = Math.min(screenWidth  - ((portraitImage.width << 1) / 3) - boxBorder, screenWidth  - boxBorder);
        		
        		// The cursor animates a random group of three balloon frames: frameIndex is a
        		// multiple of three and frameEnd is two past it. alternateFrame is offset from
        		// frameStart by one plus a random amount.
        		cursor = new Sprite(2, 0, 0, balloonFrames);
        		
        		cursor.frameIndex = 3 * GameCanvas.randomPositive(4);
        		cursor.frameStart = cursor.frameIndex;
        		cursor.frameEnd   = cursor.frameIndex + 2;
        		
        		if(cursor.frameIndex == cursor.frameStart)
        		{
        			cursor.alternateFrame = cursor.frameStart + 1 + GameCanvas.randomPositive(2);
        		}
        		
        		// Shows the main menu immediately (transition 0) with the first item selected.
        		showItems(menuItems, 0, 1);
        		
        		break;
        }
    }
    
    public static final Game createSplash()
    {
    	return new Game(0);
    }
    
    public static final Game createMenu()
    {
    	return new Game(1);
    }
    
    /**
     * Counters advance before dispatch, so the intro timers already include this frame's delay.
     */
    public void update(int key)
    {
        frameCounter++;
        elapsedTime += GameCanvas.frameDelay;
        
        switch(screenType)
        {
        	case 0:
        		updateSplash(key);
        		
        		break;
        		
        	case 1:
        		updateMenu(key);
        }
    }
    
    public void paint(Graphics g)
    {
        switch(screenType)
        {
        	case 0:
        		paintSplash(g);
        		
        		break;
        		
        	case 1:
        		paintMenu(g);
        }
    }
    
    /**
     * Only stores the new state. elapsedTime is not reset here, which makes the intro thresholds
     * cumulative.
     */
    public void setState(int s)
    {
        state = s;
    }
    
    public final void updateSplash(int key)
    {
        switch(state)
        {
            case 0:
                // The logo shows from the 2000 ms brand threshold until 4000 ms total. Clearing
                // keyState drops any key recorded so far before the prompt starts watching for a
                // press.
                if(elapsedTime > 4000L)
                {
                    setState(2);
                    GameCanvas.keyState = 0;
                    
                    GameCanvas.playStateSound();
                }
                
                break;
                
            case 1:
                if (elapsedTime > 2000L)
                {
                    setState(0);
                }
                
                break;
                
            case 2:
                if(frameCounter % 7 == 0)
                {
                    blinkOn = !blinkOn;
                }
                
                // Any held key ends the intro. The intro images are nulled and System.gc is called
                // before the menu images load, with the loading indicator shown around that work.
                if(GameCanvas.isAnyKeyHeld())
                {
                    GameCanvas.keyState = 0;
                    
                    GameCanvas.showLoading(true);
                    
                    logoImage        = null;
                    brandImage       = null;
                    splashImage      = null;
                    
                    System.gc();
                    
                    // The menu is kept in GameCanvas.menuScreen, which later code uses to set
                    // confirmed and show dialogs on it.
                    GameCanvas.menuScreen = createMenu();
                    
                    GameCanvas.hideLoading();
                    GameCanvas.setGameScreen(GameCanvas.menuScreen);
                }
                
                break;
        }
    }
    
    public final void paintSplash(Graphics g)
    {
        switch(state)
        {
        	case 0:
        		GameCanvas.setColor(g, 0xFFFFFF);
        		
        		g.fillRect(0, 0, screenWidth, screenHeight);
        		
        		if(logoImage != null)
        		{
        			// Subtraction binds tighter than >>, so this centres the image at (screenWidth
        			// - width) / 2.
        			logoImage.draw(g, screenWidth - logoImage.width >> 1, screenHeight - logoImage.height >> 1);
        		}
        		
        		break;
        		
        	case 1:
        		GameCanvas.setColor(g, 0xFFFFFF);
        		
        		g.fillRect(0, 0, screenWidth, screenHeight);
        		
        		if(brandImage != null)
        		{
        			brandImage.draw(g, screenWidth - brandImage.width >> 1, screenHeight - brandImage.height >> 1);
        		}
        		
        		break;
        		
        	case 2:
        		splashImage.draw(g, 0, 0);
        		
        		if(blinkOn)
        		{
        			// Prompt text 1 is drawn centred at the top, only on frames where blinkOn is
        			// set.
        			GameCanvas.drawText(g, TextResources.getText(1), screenWidth >> 1, 3, MusicCanvas.mediumBoldFont, 0xFFFFFF, true, Graphics.HCENTER | Graphics.TOP);
        		}
        }	
    }
    
    /**
     * Reads key flags as bits of input: 1024 is back, 512 or 256 is select, 2 and 4 move up and
     * down, and 8 and 16 move left and right. Back and select run first, then the handling for
     * whatever state results; each flag it acts on is passed to GameCanvas.releaseKey.
     */
    public final void updateMenu(int input)
    {
        if(GameCanvas.hasFlag(input, 1024))
        {
            GameCanvas.releaseKey(1024);
            handleBack();
        }
        
        if ((GameCanvas.hasFlag(input, 512)) || GameCanvas.hasFlag(input, 256))
        {
            GameCanvas.keyState = 0;
            handleSelect();
        }
        
        if(state == 0)
        {
            if(GameCanvas.hasFlag(input, 4))
            {
                GameCanvas.releaseKey(4);
                
               // Down wraps from the last item to 0. The window scrolls one line when the
               // selection passes its bottom row and jumps back to the top after a wrap.
               ++selectedIndex;
               
               if (selectedIndex > items.length - 1)
               {
                   selectedIndex = 0;
               }
            
               if (selectedIndex >= scrollTop + visibleLines)
               {
                   ++scrollTop;
               }
               else if (selectedIndex < scrollTop)
               {
                   scrollTop = 0;
               }
            }
            
            if(GameCanvas.hasFlag(input, 2))
            {
                GameCanvas.releaseKey(2);
                
                // Up wraps to the last item. After a wrap, scrollTop is set so that item becomes
                // the bottom visible row; for example, 8 items with 5 visible gives scrollTop 3.
                --selectedIndex;
                
                if (selectedIndex < 0)
                {
                    selectedIndex = items.length - 1;
                }
                
                if (selectedIndex < scrollTop)
                {
                    --scrollTop;
                }
                else if (selectedIndex >= scrollTop + visibleLines)
                {
                    scrollTop = selectedIndex - visibleLines + 1;
                }
            }
            
            if(GameCanvas.hasFlag(input, 2) || GameCanvas.hasFlag(input, 4))
            {
                // The cursor x is the screen centre minus half the label width minus one frame
                // width. Its y is panelY plus itemGap plus the visible row times (baseline +
                // lineGap), plus half a baseline to centre it on the text.
                cursor.setPosX((screenWidth >> 1) - (menuFont.stringWidth(items[selectedIndex]) >> 1) - cursor.frameWidth);
                cursor.setPosY(panelY + itemGap + ((selectedIndex - scrollTop) * (menuFont.getBaselinePosition() + lineGap)) + (menuFont.getBaselinePosition() >> 1));
            }
            
            cursor.update(0);
            
            // Direction presses are recorded only on the main menu while activeGame exists and is
            // in state 1. This reads the same input as the navigation above, so an up or down
            // press both moves the selection and adds a letter. At most one letter is added per
            // frame, checked in U, D, L, R order.
            if(GameCanvas.activeGame != null && GameCanvas.activeGame.state == 1 && items == menuItems)
            {
        		if(GameCanvas.hasFlag(input, 2) || GameCanvas.hasFlag(input, 4) || GameCanvas.hasFlag(input, 8) || GameCanvas.hasFlag(input, 16))
        		{
        			if(GameCanvas.hasFlag(input, 2))
        			{
        				GameCanvas.releaseKey(2);
        				
        				cheatBuffer.append("U");
        			}
        			else if(GameCanvas.hasFlag(input, 4))
        			{
        				GameCanvas.releaseKey(4);
        				
        				cheatBuffer.append("D");
        			}
        			else if(GameCanvas.hasFlag(input, 8))
        			{
        				GameCanvas.releaseKey(8);
        				
        				cheatBuffer.append("L");
        			}
        			else if(GameCanvas.hasFlag(input, 16))
        			{
        				GameCanvas.releaseKey(16);
        				
        				cheatBuffer.append("R");
        			}
        			
        			checkCheatCode();
        		}
            }
        }
        else if(state == 1)
        {
            // Up and down scroll the dialog by one line, keeping lineScroll between 0 and
            // wrappedLines.length - visibleLines.
            if(GameCanvas.hasFlag(input, 2))
            {
                GameCanvas.releaseKey(2);
                
                if(lineScroll > 0)
                {
                    --lineScroll;
                }
            }
            
            if(GameCanvas.hasFlag(input, 4))
            {
                GameCanvas.releaseKey(4);
                
                if (lineScroll < wrappedLines.length - visibleLines)
                {
                    ++lineScroll;
                }
            }
            
            // Left and right cycle dialogChoice through 0..2 with wraparound and rebuild the
            // dialog instantly (transition 0). With showsOnline set, it shows GameCanvas rankingTexts
            // under title 17; otherwise it shows the formatted local highscores under title 16 or
            // 4.
            if(hasArrows && (GameCanvas.hasFlag(input, 8) || GameCanvas.hasFlag(input, 16)))
            {
            	if(GameCanvas.hasFlag(input, 8))
            	{
            		GameCanvas.releaseKey(8);
            		
            		--dialogChoice;
                
            		if (dialogChoice < 0)
            		{
            			dialogChoice = 2;
            		}
            	}
            	
            	if(GameCanvas.hasFlag(input, 16))
            	{
            		GameCanvas.releaseKey(16);
                
            		++dialogChoice;
            		
            		if (dialogChoice > 2)
            		{
            			dialogChoice = 0;
            		}
            	}
            	
            	if(showsOnline)
            	{
                    showDialog(TextResources.getText(17), GameCanvas.levelTitles[dialogChoice], GameCanvas.instance.rankingTexts[dialogChoice], 0);
            	}
            	else
            	{
                    showDialog(GameCanvas.highscoreUpload? TextResources.getText(16) : TextResources.getText(4), GameCanvas.levelTitles[dialogChoice], GameCanvas.formatHighscores(dialogChoice), 0);
            	}
            }
            
            if((GameCanvas.hasFlag(input, 2) || GameCanvas.hasFlag(input, 4)) && scrollable)
            {
                // fixed-point (<< 5) thumb step per scrolled line
                int
                thumbMaxOffset = boxHeight - 2 - scrollThumbHeight << 5,
                scrollAmount = thumbMaxOffset / scrollSteps;
                
                // The shift binds after the subtraction, so the whole thumb travel is scaled by 32
                // before dividing by scrollSteps. For example, boxHeight 60 and thumb 10 give 48
                // << 5 = 1536; with 4 steps that is 384 per line, so lineScroll 2 puts the thumb
                // 768 >> 5 = 24 pixels below boxY + 2. The min keeps the thumb inside the track,
                // and reaching the last line snaps it flush to the bottom.
                innerY = Math.min(boxY + 2 + (lineScroll * scrollAmount >> 5), boxY + boxHeight - scrollThumbHeight - 1);
                
                if(lineScroll + visibleLines == wrappedLines.length)
                {
                	innerY = boxY + boxHeight - scrollThumbHeight - 1;
                }
            }
        }
        else if(state == 2)
        {
            // During a transition, width and height each move 20 pixels per frame toward their
            // targets without overshooting.
            if(panelWidth < targetWidth)
            {
                panelWidth += 20;
                if(panelWidth > targetWidth)
                {
                	panelWidth = targetWidth;
                }
            }
            else if (panelWidth > targetWidth)
            {
                panelWidth -= 20;
                if (panelWidth < targetWidth)
                {
                	panelWidth = targetWidth;
                }
            }
            
            if(panelHeight < targetHeight)
            {
                panelHeight += 20;
                if(panelHeight > targetHeight)
                {
                	panelHeight = targetHeight;
                }
            }
            else if (panelHeight > targetHeight)
            {
                panelHeight -= 20;
                if (panelHeight < targetHeight)
                {
                	panelHeight = targetHeight;
                }
            }
            
            panelX = screenWidth - panelWidth >> 1;
            panelY = screenHeight - panelHeight >> 1;
            
            // Once the old panel has collapsed to zero, the target becomes the next view's size.
            // The zero check comes first, so a panel that starts at zero with zero targets grows
            // instead of ending. Reaching the new target ends the transition in nextState.
            if(panelWidth == 0 && panelHeight == 0)
            {
                if(nextState == 0)
                {
                    targetWidth = menuWidth;
                    targetHeight = menuHeight;
                }
                else if(nextState == 1)
                {
                    if(title == null && subtitle == null)
                    {
                        targetWidth = dialogWidth;
                        targetHeight = dialogMaxHeight;
                    }
                    else
                    {
                        targetWidth = maxDialogWidth;
                        targetHeight = dialogHeight;
                    }
                }
            }
            else if (panelWidth == targetWidth && panelHeight == targetHeight)
            {
                state = nextState;
            }
        }
        
        // && binds before ||. OK shows on lists, and on dialogs only when select will act. Back
        // shows on the main menu only while a game is in progress, on every other list, and on
        // dialogs that are confirmed or not awaiting confirmation.
        showOk   = state == 0 || state == 1 && (confirmed || pendingConfirm);
        showBack = state == 0 && GameCanvas.activeGame != null && GameCanvas.activeGame.state != 0 && items == menuItems || state == 0 && items != menuItems || state == 1 && (confirmed || !pendingConfirm);
    }
    
    public void paintMenu(Graphics g)
    {
        // offsetY shifts the whole panel and its content; realY is the panel top on screen.
        int realY = panelY + offsetY;
        
        // A game whose state is not 0 is painted underneath as the backdrop. Otherwise the screen
        // is filled with the first tint colour, and the background image is drawn centred
        // horizontally and flush with the bottom edge.
        if(GameCanvas.activeGame != null && GameCanvas.activeGame.state != 0)
        {
        	GameCanvas.activeGame.paint(g);
        }
        else
        {
            GameCanvas.setColor(g, GameCanvas.tintColors[0]);
            
            g.fillRect(0, 0, screenWidth, screenHeight);
            
            backgroundImage.draw(g, screenWidth - backgroundImage.width >> 1, screenHeight - backgroundImage.height);
        }
        
        GameCanvas.setColor(g, 0x40002A);
        
        g.fillRect(panelX, realY, panelWidth, panelHeight);
        
        GameCanvas.setColor(g, 0xFFCFDD);
        
        // The border is inset 3 pixels. The extra -1 accounts for MIDP drawRect covering width + 1
        // pixels, keeping the outline inside the fill.
        g.drawRect(panelX + 3, realY + 3, panelWidth - 6 - 1, panelHeight - 6 - 1);
        
        if(state == 0)
        {
        	// Up and down arrows appear only while items exist above or below the visible window.
        	if(this.scrollTop > 0)
            {
            	arrowFrames[2].draw(g, screenWidth - arrowFrames[2].width >> 1, (realY + boxBorder - 3 + 7) - arrowFrames[2].height);
            }
            
            if(this.scrollTop < items.length - visibleLines)
            {
            	arrowFrames[3].draw(g, screenWidth - arrowFrames[3].width >> 1, realY + menuHeight - (boxBorder - 3) - 7);
            }
            
            // Draws at most visibleLines items starting at scrollTop, with the selected one in
            // white.
            for (int itemNumber = this.scrollTop, line = 0; line < visibleLines && itemNumber < items.length; ++itemNumber, ++line)
            {
            	GameCanvas.drawText(g, items[itemNumber], screenWidth >> 1, realY + itemGap + (line * (menuFont.getBaselinePosition() + lineGap)), menuFont, itemNumber == selectedIndex? 0xFFFFFF : 0xFFCFDD, false, Graphics.HCENTER | Graphics.TOP);
            }
            
            cursor.draw(g, 0, offsetY);
        }
        else if(state == 1)
        {
        	if(!hasArrows)
        	{
        		// The portrait is drawn on every dialog except highscore dialogs, shifted up and
        		// left by a third of its size.
        		portraitImage.draw(g, panelX - (portraitImage.width / 3), realY - (portraitImage.height / 3));
        	}
            
            if(title != null)
            {
                GameCanvas.drawText(g, title, screenWidth >> 1, realY + itemGap, menuFont, 0xFFCFDD, false, Graphics.HCENTER | Graphics.TOP);
            }
            
            if(subtitle != null)
            {
                GameCanvas.drawText(g, subtitle, screenWidth >> 1, realY + itemGap + menuFont.getBaselinePosition() + lineGap, menuFont, 0xFFCFDD, false, Graphics.HCENTER | Graphics.TOP);
            
                if(hasArrows)
                {
                	arrowFrames[0].draw(g, leftArrowX, arrowY + offsetY);
                	arrowFrames[1].draw(g, rightArrowX, arrowY + offsetY);
                }
            }
            
            // Draws up to visibleLines wrapped lines from lineScroll, one row per smallFont
            // baseline + lineGap. textX was already moved left by boxBorder when a scrollbar is
            // present.
            for(int line = 0, startLine = this.lineScroll; startLine < wrappedLines.length && line < visibleLines; ++startLine, ++line)
            {
            	GameCanvas.drawText(g, wrappedLines[startLine], textX, realY + textY + (line * (smallFont.getBaselinePosition() + lineGap)), smallFont, 0xFFFFFF, false, Graphics.HCENTER | Graphics.TOP);
            }
            
            if(scrollable)
            {
                GameCanvas.setColor(g, 0xFFCFDD);
                
                g.drawRect(boxX, realY + boxY, boxBorder, boxHeight);
                g.fillRect(innerX, realY + innerY, innerWidth, scrollThumbHeight);
            }
        }
        
        // Soft-key images are skipped while the panel is animating.
        if(state == 2)
        {
        	return;
        }
        
        if (showOk)
        {
            // softKeysSwapped mirrors the OK and back images between the two bottom corners.
            if (GameCanvas.softKeysSwapped)
            {
                okImage.draw(g, screenWidth - okImage.width, screenHeight - okImage.height);
            }
            else
            {
                okImage.draw(g, 0, screenHeight - okImage.height);
            }
        }
        
        if (showBack)
        {
            if (GameCanvas.softKeysSwapped)
            {
                backImage.draw(g, 0, screenHeight - backImage.height);
            }
            else
            {
                backImage.draw(g, screenWidth - backImage.width, screenHeight - backImage.height);
            }
        }
    }
    
    /**
     * Stops the engine, then either creates a GameScreen or resets the existing activeGame, and
     * starts round 0. The level is selectedIndex, which showDialog leaves untouched, so starting
     * from message 13 reuses the choice made in levelItems.
     */
    public final void startGame()
    {
        GameCanvas.suspendEngine();
        
        GameCanvas.showLoading(false);
        
        if(GameCanvas.activeGame == null)
        {
            GameCanvas.activeGame = new GameScreen();
        }
        else
        {
            GameCanvas.activeGame.resetGame();
        }
        
        GameCanvas.selectedLevel = selectedIndex;
        GameCanvas.activeGame.startRound(0);
        
        GameCanvas.hideLoading();
        
        GameCanvas.setGameScreen(GameCanvas.activeGame);
    }
    
    /**
     * Select has an effect in a dialog only when confirmed or pendingConfirm is set, and both are
     * cleared before branching. Titles are matched with ==; untitled messages are matched by which
     * text starts with the first wrapped line.
     */
    public final void handleSelect()
    {
        if(state == 1)
        {
            if(this.confirmed || this.pendingConfirm)
            {
                this.pendingConfirm = false;
                this.confirmed = false;
                
                // Titles 20 or 22 return to the running game; the highscore titles go back to the
                // main menu with a transition.
                if(this.title == TextResources.getText(20) || this.title == TextResources.getText(22))
                {
                    GameCanvas.setGameScreen(GameCanvas.activeGame);
                    
                    return;
                }
                
                if(this.title == TextResources.getText(4) || this.title == TextResources.getText(16) || this.title == TextResources.getText(17))
                {
                    showItems(menuItems, 0, 2);
                    
                    GameCanvas.playStateSound();
                    
                    return;
                }
                
                if(this.title == null && this.subtitle == null)
                {
                    // Message 55 or 56 switches to message 57 and submits the score. Exceptions
                    // from submitScore are dropped, so the dialog stays up.
                    if(TextResources.getText(55).startsWith(wrappedLines[0]) || TextResources.getText(56).startsWith(wrappedLines[0]))
                    {
                        showDialog(null, null, TextResources.getText(57), 2);
                        
                		try
						{
                    		GameCanvas.instance.submitScore(GameCanvas.instance.highscoreUrl, 1, GameCanvas.instance.gameCode, GameCanvas.instance.portalCode, GameCanvas.recordHeader, GameCanvas.instance.difficultyKeys[GameCanvas.selectedLevel], "" + GameCanvas.activeGame.score, "" + (GameCanvas.activeGame.level + 1));
						}
						catch (Exception e)
						{}

                        return;
                    }
                    
                    // Messages 11 or 12 set running to false on GameCanvas.instance; message 13
                    // starts a new game.
                    if(TextResources.getText(11).startsWith(wrappedLines[0]) || TextResources.getText(12).startsWith(wrappedLines[0]))
                    {
    					GameCanvas.instance.running = false;
                        
                        return;
                    }
                    
                    if (TextResources.getText(13).startsWith(wrappedLines[0]))
                    {
                        this.startGame();
                        
                        return;
                    }
                }
            }
        }
        else if(state == 0)
        {
            // The entry equal to text 3 opens levelItems with index 1 preselected.
            if(items[selectedIndex] == TextResources.getText(3))
            {
                showItems(levelItems, 1, 2);
                
                return;
            }
            
            // Any levelItems entry picks the level by its index. With a game in progress, it
            // first shows message 13 marked confirmed, so the next select reaches startGame
            // through the dialog branch.
            if(items == levelItems)
            {
                if(GameCanvas.activeGame != null && GameCanvas.activeGame.state != 0)
                {
                    showDialog(null, null, TextResources.getText(13), 2);
                    
                    GameCanvas.menuScreen.confirmed = true;
                    
                    return;
                }
                
                this.startGame();
                
                return;
            }
            
            // Shows message 11 or 12 at random, already confirmed, so the next select clears
            // running.
            if(items[selectedIndex] == TextResources.getText(8))
            {
            	String message;
            	
                if(GameCanvas.randomPositive(2) == 0)
                {
                	message = TextResources.getText(11);
                }
                else
                {
                	message = TextResources.getText(12);
                }
                
                showDialog(null, null, message, 2);
                GameCanvas.menuScreen.confirmed = true;
                
                return;
            }
            if(items[selectedIndex] == TextResources.getText(7))
            {
                // Fills the five placeholders of text 18. The last one depends on softKeysSwapped,
                // matching where the soft-key images are drawn.
                String[] args = new String[] { MusicCanvas.getControlsText(), MusicCanvas.getSubtitle(), MusicCanvas.getSubtitle(), null, null };
                args[3] = TextResources.getText(19);
                
                if(GameCanvas.softKeysSwapped)
                {
                	args[4] = TextResources.getText(35);
                }
                else
                {
                	args[4] = TextResources.getText(34);
                }
                
                showDialog(TextResources.getText(7), null, TextResources.formatText(18, args), 2);
                
                return;
            }
            
            if(items[selectedIndex] == TextResources.getText(6))
            {
                showDialog(TextResources.getText(6), null, TextResources.formatText(38, new String[] { GameCanvas.appVersion }), 2);
                
                return;
            }
            
            if(items[selectedIndex] == TextResources.getText(4))
            {
            	// With highscoreUpload set, this entry opens highscoreItems. Otherwise it shows
            	// the local table for the last selected level.
            	if(GameCanvas.highscoreUpload)
            	{
            		showItems(highscoreItems, 0, 2);
            		
            		return;
            	}
            	
                dialogChoice = GameCanvas.selectedLevel;
                
                showDialog(TextResources.getText(4), GameCanvas.levelTitles[dialogChoice], GameCanvas.formatHighscores(dialogChoice), 2);
                
                return;
            }
            
            // Matched with startsWith because the label carries a suffix. Sound off suspends the
            // engine and sound on restarts the state sound. The cursor is moved because the
            // rebuilt label at index 2 changes width, and then settings are saved.
            if(items[selectedIndex].startsWith(TextResources.getText(5)))
            {
                GameCanvas.soundOn = !GameCanvas.soundOn;
                
                if(!GameCanvas.soundOn)
                {
                	GameCanvas.suspendEngine();
                }
                else
                {
                	GameCanvas.playStateSound();
                }
                
                menuItems[2] = TextResources.getText(5) + (GameCanvas.soundOn? TextResources.getText(14) : TextResources.getText(15));
                
                cursor.setPosX((screenWidth >> 1) - (menuFont.stringWidth(items[selectedIndex]) >> 1) - cursor.frameWidth);
                
                GameCanvas.saveSettings();
                
                return;
            }
            
            if(items[selectedIndex].startsWith(TextResources.getText(16)))
            {
            	dialogChoice = GameCanvas.selectedLevel;
                showDialog(TextResources.getText(16), GameCanvas.levelTitles[dialogChoice], GameCanvas.formatHighscores(dialogChoice), 2);
            	
    			return;
            }
            
            if(items[selectedIndex].startsWith(TextResources.getText(17)))
            {
                // Shows message 58 and calls submitScore in mode 2 with null record fields; any
                // exception is dropped.
                showDialog(null, null, TextResources.getText(58), 2);
        		try
				{
                    GameCanvas.instance.submitScore(GameCanvas.instance.highscoreUrl, 2, GameCanvas.instance.gameCode, GameCanvas.instance.portalCode, null, null, null, null);
				}
				catch (Exception e)
				{}
                
                return;
            }
        }
    }
    
    /**
     * Back is ignored while pendingConfirm is set. In lists it steps back one level, or returns to
     * a running game from the main menu. In dialogs the title or first wrapped line picks the
     * destination, falling back to the main menu at the current index.
     */
    public final void handleBack()
    {
        if(pendingConfirm)
        {
        	return;
        }
        
        if(state == 0)
        {
            if(items == highscoreItems)
            {
                // Index 1 reselects the main-menu entry that opened highscoreItems.
                showItems(menuItems, 1, 2);
                
                return;
            }
            
            if(items == levelItems)
            {
                showItems(menuItems, 0, 2);
                
                return;
            }
            
            if(GameCanvas.activeGame != null && GameCanvas.activeGame.state != 0)
            {
                GameCanvas.setGameScreen(GameCanvas.activeGame);
                
                return;
            }
        }
        else if(state == 1)
        {            	
        	if(title == TextResources.getText(7) || title == TextResources.getText(6))
        	{
        		showItems(menuItems, selectedIndex, 2);
        		
        		return;
        	}
            	
            // From message 55 or 56, back shows the title-16 highscore table with pendingConfirm
            // set. Further back presses are then ignored, and select returns to the main menu.
            if(TextResources.getText(55).startsWith(wrappedLines[0]) || TextResources.getText(56).startsWith(wrappedLines[0]))
            {
            	pendingConfirm = true;
            	confirmed = false;
            	
                showDialog(TextResources.getText(16), GameCanvas.levelTitles[GameCanvas.selectedLevel], GameCanvas.formatHighscores(GameCanvas.selectedLevel), 2);
                
                return;
            }
            
            // Cancelling message 57 sets uploadCancelled and puts menuScreen on message 56,
            // marked confirmed so that select acts on it.
            if(TextResources.getText(57).startsWith(wrappedLines[0]))
            {
            	GameCanvas.instance.uploadCancelled = true;
            	
            	GameCanvas.menuScreen.pendingConfirm = false;
            	GameCanvas.menuScreen.confirmed = true;
            	
                GameCanvas.menuScreen.showDialog(null, null, TextResources.getText(56), 2);
                
                return;
            }
            
            if(TextResources.getText(58).startsWith(wrappedLines[0]))
            {
            	GameCanvas.instance.uploadCancelled = true;
            	
                showItems(highscoreItems, selectedIndex, 2);
                
                return;
            }
            
            if (TextResources.getText(59).startsWith(wrappedLines[0]))
            {
                showItems(highscoreItems, selectedIndex, 2);
            	
            	return;
            }
            
            if(TextResources.getText(56).startsWith(wrappedLines[0]))
            {
                showItems(menuItems, 0, 2);
                
                return;
            }
            
            if (TextResources.getText(11).startsWith(this.wrappedLines[0]) || TextResources.getText(12).startsWith(this.wrappedLines[0]))
            {
            	this.confirmed = false;
            	
                // Index 5 is where the text 8 entry sits in menuItems, the entry that opened
                // message 11 or 12.
                showItems(menuItems, 5, 2);
                
                return;
            }
            
            if (TextResources.getText(13).startsWith(this.wrappedLines[0]))
            {
                showItems(levelItems, selectedIndex, 2);
                
                return;
            }
            
            if(TextResources.getText(4).startsWith(title) || TextResources.getText(16).startsWith(title) || TextResources.getText(17).startsWith(title))
            {
            	if(GameCanvas.highscoreUpload)
            	{
            		showItems(highscoreItems, selectedIndex, 2);
            		
            		return;
            	}
            	
                showItems(menuItems, selectedIndex, 2);
                
                return;
            }
            
            showItems(menuItems, selectedIndex, 2);
        }
    }
    
    /**
     * Lays out a list panel and selects selIndex. transType 2 collapses the current panel before
     * growing the new one, 1 starts from zero size, and 0 shows the list at once in state 0.
     */
    public final void showItems(String[] itemList, int selIndex, int transType)
    {
        itemGap = 10;
        lineGap = 5;
        
        items = itemList;
        selectedIndex = selIndex;
        
        // With baseline 12 and lineGap 5, six items give 6*17 - 5 + 20 = 117 pixels. If that
        // exceeds the space left by the border and one menuImage height, it is cut to leave two
        // menuImage heights.
        menuHeight = items.length * (menuFont.getBaselinePosition() + lineGap) - lineGap + (itemGap << 1);
        
        if (menuHeight > screenHeight - boxBorder - menuImage.height)
        {
            menuHeight = screenHeight - boxBorder - (menuImage.height << 1);
        }
        
        if(selectedIndex == 0)
        {
        	// scrollTop is reset only for index 0; any other index keeps the previous window.
        	scrollTop = 0;
        }
        
        // Rows that fit: (117 - 20 + 5) / 17 = 6 in the example. Any mismatch with the list length
        // marks the list scrollable with padding 16, and menuHeight is rebuilt from whole rows.
        visibleLines = (menuHeight - (itemGap << 1) + lineGap) / (menuFont.getBaselinePosition() + lineGap);
        
        if (visibleLines != itemList.length)
        {
            scrollable = true;
            itemGap = 16;
        }
        else
        {
            scrollable = false;
            itemGap = 10;
        }
        
        menuHeight = (itemGap << 1) + (visibleLines * (menuFont.getBaselinePosition() + lineGap)) - lineGap;
        
        cursor.setPosX((screenWidth >> 1) - (menuFont.stringWidth(items[selectedIndex]) >> 1) - cursor.frameWidth);
        // Uses the centred top the panel will have once fully grown, because panelY may still be
        // animating.
        cursor.setPosY((screenHeight - menuHeight >> 1) + itemGap + ((selectedIndex - scrollTop) * (menuFont.getBaselinePosition() + lineGap)) + (menuFont.getBaselinePosition() >> 1));
        
        if(transType == 2)
        {
            targetWidth = 0;
            targetHeight = 0;
            
            state = 2;
            nextState = 0;
            
            return;
        }
        
        if(transType == 1)
        {
            panelWidth = targetWidth = 0;
            panelHeight = targetHeight = 0;
            
            state = 2;
            nextState = 0;
            
            return;
        }
        
        if(transType == 0)
        {
            panelWidth = targetWidth = menuWidth;
            panelHeight = targetHeight = menuHeight;
            
            panelX = screenWidth - panelWidth >> 1;
            panelY = screenHeight - panelHeight >> 1;
            
            state = 0;
        }
    }
    
    /**
     * With neither a title nor a subtitle it lays out a narrower message box beside the portrait;
     * otherwise it uses a maxDialogWidth panel with one or two header lines.
     * It wraps the text, sizes the panel, fits lines, places the text and optional scrollbar, then
     * starts a transition coded like showItems.
     */
    public final void showDialog(String title, String subtitle, String text, int transition)
    {
    	int verticalOffset = 0;
    	
        itemGap = 10;
        lineGap = 5;
        
        offsetY = 0;
        
        if(title == null && subtitle == null)
        {
            dialogWidth = screenWidth - ((2 * portraitImage.width) / 3) - boxBorder;
            
            textWrapWidth = dialogWidth - (itemGap << 1) - 15;
        }
        else
        {
            textWrapWidth = maxDialogWidth - (itemGap << 1) - boxBorder - 6;
        }
        
        wrappedLines = GameCanvas.wrapText(text, textWrapWidth, smallFont);
        
        if(title == null && subtitle == null)
        {
        	if(wrappedLines.length == 1)
        	{
        		// A single-line message shrinks the box to the text width plus 60, capped at
        		// screenWidth.
        		dialogWidth = Math.min(screenWidth, smallFont.stringWidth(wrappedLines[0]) + 60);
        	}
        	
            // Height is padding plus rows, capped to leave two menuImage heights and the border.
            dialogMaxHeight = Math.min(screenHeight - (menuImage.height << 1) - boxBorder, (itemGap << 1) + (wrappedLines.length * (smallFont.getBaselinePosition() + lineGap)) - lineGap);
            textAreaHeight = dialogMaxHeight - (itemGap << 1);
        }
        else if(subtitle == null)
        {
            dialogHeight = Math.min(screenHeight - (menuImage.height << 1) - boxBorder, (itemGap << 1) + (wrappedLines.length * (smallFont.getBaselinePosition() + lineGap)) + menuFont.getBaselinePosition());
            textAreaHeight = dialogHeight - (itemGap << 1) - menuFont.getBaselinePosition() - lineGap;
            
            verticalOffset = itemGap + menuFont.getBaselinePosition() + lineGap;
        }
        else
        {
            dialogHeight = Math.min(screenHeight - (menuImage.height << 1) - boxBorder, (itemGap << 1) + (wrappedLines.length * (smallFont.getBaselinePosition() + lineGap)) + lineGap + menuFont.getBaselinePosition() + menuFont.getBaselinePosition());
            textAreaHeight = dialogHeight - (itemGap << 1) - menuFont.getBaselinePosition() - menuFont.getBaselinePosition() - lineGap - lineGap;
            
            verticalOffset = itemGap + menuFont.getBaselinePosition() + menuFont.getBaselinePosition() + lineGap + lineGap;
        }
        
        // textAreaHeight is rounded down to whole rows. For example, 72 pixels with baseline 10
        // and lineGap 5 fits (72 + 5) / 15 = 5 rows and becomes 70.
        visibleLines = (textAreaHeight + lineGap) / (smallFont.getBaselinePosition() + lineGap);
        textAreaHeight = visibleLines * (smallFont.getBaselinePosition() + lineGap) - lineGap;
        
        // Titled dialogs centre the text area in the space left below the header and above the
        // bottom padding.
        int textAreaEdge = dialogHeight - verticalOffset - itemGap;
        int leftoverMargin = textAreaEdge - textAreaHeight;
        leftoverMargin >>= 1;
        
        if(title == null && subtitle == null)
        {
            textY = dialogMaxHeight - textAreaHeight >> 1;
        }
        else
        {
            textY = verticalOffset + leftoverMargin;
        }
        
        if(visibleLines < wrappedLines.length)
        {
            scrollable = true;
        }
        else
        {
            scrollable = false;
        }
        
        textX = screenWidth >> 1;
        
        if(scrollable)
        {
            // Moves the centred text left to leave room for the scrollbar.
            textX -= boxBorder;
        }
        
        this.title = title;
        this.subtitle = subtitle;
        lineScroll = 0;
        
        if(scrollable)
        {
            if(title == null && subtitle == null)
            {
                boxX = (screenWidth - dialogWidth >> 1) + dialogWidth - 3 - boxBorder - 5;
            }
            else
            {
                boxX = (screenWidth - maxDialogWidth >> 1) + maxDialogWidth - 3 - boxBorder - 5;
            }
            
            boxY = textY;
            boxHeight = textAreaHeight;
            
            innerX = boxX + 2;
            innerY = boxY + 2;
            
            innerWidth = boxBorder - 3;
            // The thumb height divides the track into scrollSteps + 1 parts, at least 1 pixel; for
            // example, a 64-pixel box with 3 steps gives 60 / 4 = 15. With no steps the scrollbar
            // is dropped.
            scrollSteps = wrappedLines.length - visibleLines;
            
            if(scrollSteps > 0)
            {
                scrollThumbHeight = Math.max(1, (boxHeight - 4) / (scrollSteps + 1));
            }
            else
            {
                scrollable = false;
            }
        }
        
        if(title != null && (title.startsWith(TextResources.getText(16)) || title.startsWith(TextResources.getText(4)) || title.startsWith(TextResources.getText(17))))
        {
            // Highscore titles get arrows 6 pixels either side of the subtitle, vertically centred
            // on the subtitle line; title 17 also sets showsOnline.
            leftArrowX = (screenWidth >> 1) - (menuFont.stringWidth(subtitle) >> 1) - arrowFrames[0].width - 6;
            rightArrowX = (screenWidth >> 1) + (menuFont.stringWidth(subtitle) >> 1) + 6;
            arrowY = (screenHeight - dialogHeight >> 1) + itemGap + menuFont.getBaselinePosition() + lineGap + (menuFont.getHeight() - arrowFrames[0].height >> 1) + 0;
            
            hasArrows = true;
            
            if(title.startsWith(TextResources.getText(17)))
            {
                showsOnline = true;
            }
            else
            {
                showsOnline = false;
            }
        }
        else
        {
            hasArrows = false;
        }
        
        // transition 2 collapses the current panel first, and 1 starts from zero size; both end in
        // state 1 through state 2.
        if(transition == 2)
        {
            targetWidth = 0;
            targetHeight = 0;
            
            state = 2;
            nextState = 1;
            
            return;
        }
        
        if(transition == 1)
        {
            targetWidth = 0;
            targetHeight = 0;
            
            panelWidth = 0;
            panelHeight = 0;
            
            state = 2;
            nextState = 1;
            
            return;
        }
        
        if(title == null && subtitle == null)
        {
            targetWidth = dialogWidth;
            targetHeight = dialogMaxHeight;
            panelWidth = dialogWidth;
            panelHeight = dialogMaxHeight;
        }
        else
        {
            targetWidth = maxDialogWidth;
            targetHeight = dialogHeight;
            panelWidth = maxDialogWidth;
            panelHeight = dialogHeight;
        }
        
        panelX = screenWidth - panelWidth >> 1;
        panelY = screenHeight - panelHeight >> 1;
        
        state = 1;
    }
    
    /**
     * Trims the buffer to the last cheatLength letters (nine letters drop the first) and prints
     * it. When the sequence is present, it clears the buffer and calls player.update on
     * activeGame.
     */
    private void checkCheatCode()
    {
    	// keep only as many recent inputs as the code is long
    	if(cheatBuffer.length() > cheatLength)
    	{
    		cheatBuffer.delete(0, cheatBuffer.length() - cheatLength);
    	}
    	
    	System.out.println(cheatBuffer.toString());
    	
    	if(cheatBuffer.toString().indexOf("UUDDLRLR") != -1)
    	{
    		clearCheatBuffer();
    		
    		GameCanvas.activeGame.player.update(1800000);
    	}
    }
    
    public final void clearCheatBuffer()
    {
    	// Empties the buffer so a later match needs the full sequence again.
    	cheatBuffer.delete(0, cheatBuffer.length());
    }
}
