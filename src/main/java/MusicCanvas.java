/*
 * Holds the shared fonts, looks up text by fixed index from TextResources, maps key codes to game
 * actions and manages nine prefetched MIDI players. loadSounds must run before playTrack, because
 * it fills GameCanvas.soundLoaded and the players array from the sound resources named in
 * GameCanvas.soundNames. playTrack stops the current player before starting another, so at most
 * one track plays through currentPlayer. Sound exceptions are caught and ignored, and a track that
 * failed to load is skipped.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class MusicCanvas extends Canvas
{
    public static Player currentPlayer;
    public static Player[] players; 
    
    public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static final Font smallBoldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public static final Font mediumBoldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    
    
    public static final String getControlsText()
    {
        return TextResources.getText(24);
    }

    public static final String getSubtitle()
    {
        return TextResources.getText(29);
    }
    
    public static final String getPrompt()
    {
        return TextResources.getText(36);
    }
            
    public MusicCanvas()
    {        
        setFullScreenMode(true);
    }
    
    public void paint(Graphics g)
    {
    }

    /**
     * Device soft and direction codes and the number keys give the same action, so both -1 and
     * KEY_NUM2 return UP.
     */
    public final int getGameAction(int keyCode)
    {
        switch(keyCode)
        {
            case -1:         
            case KEY_NUM2:        
                return UP;
            case -5:         
            case KEY_NUM5:  
                return FIRE;
            case -2:         
            case KEY_NUM8:        
                return DOWN;
            case -3:         
            case KEY_NUM4:         
                return LEFT;
            case -4:         
            case KEY_NUM6:         
                return RIGHT;
            case -11:
                // custom action code for key -11
                return 4194304;
        }
        // unmapped keys get a code outside the standard game actions
        return 65536;
    }
    
    /**
     * Each player is realized and prefetched here so that a later start has less to do. A slot
     * whose load throws keeps soundLoaded false, and playTrack skips it.
     */
    public static void loadSounds()
    {
        GameCanvas.openResource("/sounds");
        GameCanvas.soundLoaded = new boolean[9];
        MusicCanvas.players = new Player[9];
        for(int i = 0; i < 9; i++)
        {
            GameCanvas.soundLoaded[i] = false;
            try
            {
                MusicCanvas.players[i] = Manager.createPlayer(new ByteArrayInputStream(GameCanvas.readResource(GameCanvas.soundNames[i] + ".mid")), "audio/midi");
                MusicCanvas.players[i].realize();
                MusicCanvas.players[i].prefetch();
                GameCanvas.soundLoaded[i] = true;
            } catch (Exception e) { }
        }
        GameCanvas.closeResource(true);
    }
    
    /**
     * looping goes straight to setLoopCount. An id outside 0 to 8, or a call made before
     * loadSounds, throws inside the try and is ignored.
     */
    public static void playTrack(final int id, final int looping)
    {
        try
        {
            if(GameCanvas.soundLoaded[id])
            {
                // The previous track is stopped first so two tracks never overlap.
                if(MusicCanvas.currentPlayer != null)
                    MusicCanvas.stopTrack();
                MusicCanvas.currentPlayer = MusicCanvas.players[id];
                MusicCanvas.currentPlayer.setLoopCount(looping);
                MusicCanvas.currentPlayer.start();
            }
        }
        catch (Exception e) { }
    }
    
    public static void stopTrack()
    {
        try
        {
            if(MusicCanvas.currentPlayer != null)
            {
                MusicCanvas.currentPlayer.stop();
                // Clearing the reference makes a repeated stopTrack call do nothing.
                MusicCanvas.currentPlayer = null;
            }
        }
        catch (Exception e) { }
    }
}
