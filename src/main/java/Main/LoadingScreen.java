/*
 * Runs numbered loading steps that fill GameCanvas static fields with images, the menu sprite and
 * sound players. Each method picks its work by the state number and frees memory with System.gc
 * afterwards. Any exception is swallowed, so a failed step leaves earlier fields set, the rest
 * unchanged, and the gc call skipped.
 */
package Main;

import javax.microedition.lcdui.Image;

import unnamed.Sprite;

public final class LoadingScreen {
	public static int step;

	public static void loadImages( int state ) {
		try
		{
			switch ( state ) {
				case 1:
					GameCanvas.backgroundImage = Image.createImage( "/kitmaker.png" );
					break;
				case 2:
					GameCanvas.selectorOnImage = GameCanvas.loadImage( "/selector_on.png" );
					GameCanvas.selectorOffImage = GameCanvas.loadImage( "/selector_off.png" );
					GameCanvas.softKeyBarImage = GameCanvas.loadImage( "/softKeyBar.png" );
					break;
				case 3:
					GameCanvas.bottomBarImage = GameCanvas.loadImage( "/splash.png" );
					GameCanvas.loadTitleImage();
					break;
				// State 4 reloads the selector, title and soft key bar images together, without the
				// splash background that state 3 loads.
				case 4:
					GameCanvas.selectorOnImage = GameCanvas.loadImage( "/selector_on.png" );
					GameCanvas.selectorOffImage = GameCanvas.loadImage( "/selector_off.png" );
					GameCanvas.loadTitleImage();
					GameCanvas.softKeyBarImage = GameCanvas.loadImage( "/softKeyBar.png" );
					break;
			}
			System.gc();
			return;
		}catch( Exception e){
			
		}
	}

	public static void loadChefSprite( int state ) {
		
		try
		{
			switch ( state ) {
				// Only 4 does anything; other values just reach the gc call.
				case 4:
					GameCanvas.chefSprite = new Sprite( 0, GameData.menuSpritePaths[0], GameData.spriteDataPaths[0], 120, 120, GameData.menuSpriteCount );
					GameCanvas.chefSprite.setAnimation( 0 );
					GameCanvas.chefSprite.load();
					break;
			}
			System.gc();
			return;
		}catch( Exception e){
			
		}
	}

	public static void loadMusic( int state ) {
		
		try
		{
			switch ( state ) {
				case 1:
				case 2:
				case 3:
					GameCanvas.musicPlayer.acquirePlayer( 0 );
					break;
				// States 4 and 5 also raise musicStartPending before taking player 0 or 1.
				case 4:
					GameCanvas.musicStartPending = true;
					GameCanvas.musicPlayer.acquirePlayer( 0 );
					break;
				case 5:
					GameCanvas.musicStartPending = true;
					GameCanvas.musicPlayer.acquirePlayer( 1 );
					break;
			}
			System.gc();
			return;
		}catch( Exception e){
			
		}
	}
}
