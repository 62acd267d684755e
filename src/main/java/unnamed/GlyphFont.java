/*
 * Draws text from a bitmap font: glyphImage is a grid of cells, columns wide, each cellWidth by
 * lineHeight, holding the characters of glyphChars in order. Advances and sheet positions are kept
 * in tables indexed by character code, advances built at construction and positions on first
 * lookup. It also drives two small oscillating values, pulse and wobble, which step only after
 * reset and once more than 50 units of SaboresCanvas.frameTime have passed.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class GlyphFont {
	private String glyphChars;
	private int columns;
	private int cellWidth;
	private int lineHeight;
	private int[][] glyphMetrics;
	private int ascent;
	private int spacing;
	private Image glyphImage;
	private int[] charAdvances;

	/**
	 * glyphMetrics[i] holds the left and right blank widths of glyph i, so with cellWidth 12 and
	 * metrics {2, 3} the advance is 7. The table is sized to the highest character code plus one,
	 * so lower codes with no glyph stay at 0.
	 */
	private void buildCharAdvances() {
		char maxValue = 0;
		int length = glyphChars.length();

		for ( int idx = 0 ; idx < length ; idx++ ) {
			if ( ( int ) glyphChars.charAt( idx ) > maxValue ) {
				maxValue = glyphChars.charAt( idx );
			}
		}

		charAdvances = new int[maxValue + 1];

		char currentChar = 'a';
		for ( int idx = 0 ; idx < length ; idx++ ) {
			try {
				currentChar = glyphChars.charAt( idx );
				charAdvances[currentChar] = cellWidth - glyphMetrics[idx][0] - glyphMetrics[idx][1];
			}catch(ArrayIndexOutOfBoundsException e){
				  System.out.println("error en "+currentChar + ", no esta definido en mapeo de achos");
			}catch(Exception e){
				System.out.println("maxValue "+(int)maxValue );
				 System.out.println("error en "+currentChar + " con un valor de " + (int)currentChar);
			}
		}
	}

	public GlyphFont( String imagePath, String glyphChars, int ignored, int columns, int cellWidth, int lineHeight, int[][] glyphMetrics, int ascent, int spacing,
			int spaceAdvance ) {

		this.glyphChars = glyphChars;
		this.columns = columns;
		this.cellWidth = cellWidth;
		this.lineHeight = lineHeight;
		this.glyphMetrics = glyphMetrics;
		this.ascent = ascent;
		this.spacing = spacing;
		 
		this.spaceWidth = spaceAdvance;
		try {
			this.glyphImage = Image.createImage( imagePath );
		} catch ( Exception e ) {
		}
		buildCharAdvances();
	}

	public final int getLineHeight() {
		return lineHeight;
	}

	public final int getCharSpacing() {
		return ascent;
	}

	private int spaceWidth;

	public final int getSpaceWidth() {
		return spaceWidth;
	}

	public final int getHeight() {
		return lineHeight + spacing;
	}

	public final Image getImage() {
		return glyphImage;
	}

	/**
	 * Space uses its own width, and a code beyond the table falls back to the full cellWidth.
	 */
	public final int getCharWidth( char ch ) {
		if ( ch == ' ' )
			return spaceWidth;
		try {
			return charAdvances[ch];
		} catch ( Exception e ) {
			return cellWidth;
		}
	}

	public final void release() {
		glyphMetrics = null;
		glyphChars = null;
		glyphImage = null;
	}

	private int[][] glyphPositions;
	public Font font = null;

	/**
	 * Positions are built on the first call from glyphChars and glyphMetrics, so this must run
	 * once before release clears them. With 10 columns, glyph 13 sits in column 3, row 1: x is 3
	 * times cellWidth plus its left trim, and y is lineHeight. Space and codes beyond the table
	 * give null.
	 */
	public final int[] getGlyphRegion( char ch ) {
		if ( ch == ' ' ){
			return null;
		}
		if ( glyphPositions == null ) {
			glyphPositions = new int[charAdvances.length][2];

			int posX = 0;
			int posY = 0;
			int col = 0;
			int metricIdx = 0;

			for ( int idx = 0 ; idx < glyphChars.length() ; idx++ ) {
				int left = glyphMetrics[metricIdx][0];
				char gc = glyphChars.charAt( idx );
				glyphPositions[gc][0] = posX + left;
				glyphPositions[gc][1] = posY;

				posX += cellWidth;
				metricIdx++;
				col++;

				if ( col >= columns ) {
					col = 0;
					posX = 0;
					posY = posY + lineHeight;
				}
			}
		}
		try {
			return glyphPositions[ch];
		} catch ( Exception e ) {
			return null;
		}
	}

	public final boolean isSystemFont() {
		return false;
	}

	/**
	 * Static, so every font instance shares one 50-unit clock, and pulse and wobble share it too.
	 */
	private static long lastPulseTime = SaboresCanvas.frameTime;
	private int pulseValue;
	private boolean pulseRising = false;
	private int wobbleValue;
	private boolean wobbleRising;
	private boolean wobbleRisingCopy;
	private int wobbleValueCopy;

	/**
	 * After starting at 0 the pulse runs 1 to 5 and back, and each turn spends one step flipping
	 * direction without changing the value.
	 */
	public final int getExtraSpacing( boolean oneShot ) {
		if ( ( oneShot ) && tickPending ){
			tickPending = false;
			if ( SaboresCanvas.frameTime - lastPulseTime > 50 ) {
				lastPulseTime = SaboresCanvas.frameTime;
			}else{
				return pulseValue;
			}
			if ( pulseRising ) {
				if ( pulseValue >= 5 ) {
					pulseRising = false;
				} else {
					pulseValue++;
				}
			} else if ( pulseValue <= 1 ) {
				pulseRising = true;
			} else {
				pulseValue--;
			}
		}
		return pulseValue;
	}

	public final int getSystemCharSpacing() {
		return pulseValue;
	}

	/**
	 * Between real steps each call moves only the copy, so repeated calls keep it swinging within
	 * -3 to 3; the next tick resets the copy to the real value.
	 */
	public final int getVerticalOffset( boolean oneShot ) {
		if ( oneShot && tickPending ) {
			tickPending = false;
			if ( SaboresCanvas.frameTime - lastPulseTime > 50 ) {
				lastPulseTime = SaboresCanvas.frameTime;
				if ( wobbleRising ) {
					if ( wobbleValue <= -3 ) {
						wobbleRising = false;
					} else {
						wobbleValue--;
					}
				} else if ( wobbleValue >= 3 ) {
					wobbleRising = true;
				} else {
					wobbleValue++;
				}
			}
			wobbleValueCopy = wobbleValue;
			wobbleRisingCopy = wobbleRising;
		} else {
			if ( wobbleRisingCopy ) {
				if ( wobbleValueCopy <= -3 ) {
					wobbleRisingCopy = false;
				} else {
					wobbleValueCopy--;
				}
			} else if ( wobbleValueCopy >= 3 ) {
				wobbleRisingCopy = true;
			} else {
				wobbleValueCopy++;
			}
		}
		return wobbleValueCopy;
	}

	/**
	 * Also static, so the first pulse or wobble call after reset consumes it for every
	 * instance.
	 */
	private static boolean tickPending = false;

	public static void reset() {
		tickPending = true;
	}
}
