/*
 * Wraps an LCDUI Image with its size and an optional clip window, loading images from resources
 * through a static cache keyed by file name so each file is decoded once and then shared. When
 * clipped is true, drawWithAnchor shows only a width-by-height window of the image, offset by
 * offsetX and offsetY, and restores the caller's clip afterwards. loadFrames builds numbered frame
 * arrays from a base file name.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteImage {

	public Image image;

	public int width;
	public int height;

	public boolean clipped;

	public int offsetX;
	public int offsetY;

	/**
	 * Wraps an existing image directly, without using the cache.
	 */
	public SpriteImage( Image image ) {
		
		width = image.getWidth();
		height = image.getHeight();
		this.image = image;
		
		clipped = false;
		
	}

	public static Hashtable imageCache = new Hashtable();

	public SpriteImage( String fileName ) {

		image = ( Image ) imageCache.get( fileName );
		if( image == null ) {
			byte[] bs = GameCanvas.readResource( fileName );
			image = Image.createImage( bs, 0, bs.length );
			imageCache.put( fileName, image );
		}

		width = image.getWidth();
		height = image.getHeight();

		clipped = false;

	}

	public final void draw( Graphics graphics, int x, int y ) {
		drawWithAnchor( graphics, x, y, Graphics.TOP | Graphics.LEFT );
	}
	
	public final void drawWithAnchor( Graphics graphics, int x, int y, int anchor ) {
		
		if( clipped ) {
			
			int clipX = graphics.getClipX();
			int clipY = graphics.getClipY();
			int clipWidth = graphics.getClipWidth();
			int clipHeight = graphics.getClipHeight();
			
			// clipRect intersects with the current clip, and the image is shifted up and left by
			// the offsets so that the wanted region lands at (x, y).
			graphics.clipRect( x, y, width, height );
			graphics.drawImage( image, x - offsetX, y - offsetY, anchor ); 
			graphics.setClip( clipX, clipY, clipWidth, clipHeight );

		} else

			graphics.drawImage( image, x, y, anchor ); 
		
	}

	public static final SpriteImage[] loadFrames( String fileName, int count ) {

		SpriteImage[] frames = new SpriteImage[ count ];

		for( int i = 0; i < frames.length; i++ ) {

			// The 1-based index is padded to two digits: frame 0 loads name_01.png and frame 11
			// loads name_12.png.
			String suffix = i < 9 ? "0" + ( i + 1 ) : ( "" + ( i + 1 ) );

			frames[ i ] = new SpriteImage( fileName + "_" + suffix + ".png" );

		}

		return frames;
		
	}

}
