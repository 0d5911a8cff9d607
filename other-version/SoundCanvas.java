/*
 * Loads nine tone sounds and plays at most one tracked sound at a time, alongside shared fonts,
 * label lookups and a backlight switch. loadSounds must run before playSound, because playSound
 * reads the loaded flags and the sound array that loadSounds builds.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class SoundCanvas extends FullCanvas
{
	public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, 0, Font.SIZE_SMALL);
	
	public static final Font boldSmallFont = Font.getFont(Font.FACE_SYSTEM, 1, Font.SIZE_SMALL);
	public static final Font boldMediumFont = Font.getFont(Font.FACE_SYSTEM, 1, Font.SIZE_MEDIUM);
	
	private static Sound currentSound;
	
	private static Sound[] sounds;
	
	public static final String getLabelOne()
	{
		return Strings.get(24);
	}
	
	public static final String getLabelTwo()
	{
		return Strings.get(29);
	}
	
	public static final String getLabelThree()
	{
		return Strings.get(36);
	}
	
	public void paint(Graphics g) {}
	
	public static void loadSounds()
	{
		StubContext.setBasePath("/sounds");

		// If opening or building a sound throws, its flag stays false, so playSound skips it
		// instead of failing.
		StubContext.loaded = new boolean[9];
		sounds = new Sound[9];
		
		for(int i = 0; i < 9; i++)
		{
			try
			{
				sounds[i] = new Sound(StubContext.openStream(StubContext.names[i]+".ott"), Sound.FORMAT_TONE);
				StubContext.loaded[i] = true;
			}
			catch(Exception e) {}
		}
		
	}
	public static void playSound(int number, int loops)
	{
		// number must lie in 0 to 8, and loadSounds must already have run.
		if(StubContext.loaded[number])
		{
			try
			{
				if(currentSound!=null) stopSound();
				
				currentSound = sounds[number];
				currentSound.play(loops);
				
			}
			catch(Exception e) {}
		}
	}
	
	public static void stopSound()
	{
		try
		{
			if(currentSound!=null)
			{
				currentSound.stop();
				// Clearing the field makes a later stopSound call do nothing.
				currentSound = null;
			}
		}
		catch(Exception e) {}
	}
	
	public static final void setLightsOn()
	{
		DeviceControl.setLights(0, 100);
	}
}
