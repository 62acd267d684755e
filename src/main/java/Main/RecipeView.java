/*
 * Loads one recipe text resource, chosen by language code and recipe index, into parallel arrays.
 * The file is read twice: a first pass counts the '+'/'-' rows and the '*' rows so the arrays can
 * be sized exactly, and a second pass fills them. All work happens in the constructor; afterwards
 * the fields are plain data for package code to read.
 */
package Main;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import javax.microedition.lcdui.Image;

import unnamed.ResourceLines;
import unnamed.SaboresCanvas;

public final class RecipeView {
	/**
	 * Per name row: 0 for a '+' line, 1 for a '-' line.
	 */
	public int[] receiptTypes;
	public String[] receiptNames;
	public String[] receiptTexts;
	/**
	 * Per '*' row, the letter after the star as 0 for a through 25 for z, or -1 for any other
	 * character.
	 */
	public int[] receiptIndices;
	public Image stepImage;
	private int recipeIndex;

	public RecipeView( int idx ) {
		recipeIndex = idx;
		loadReceipt();
	}

	/**
	 * Drops the loaded names and texts when the recipe view is left.
	 */
	public void clear() {
		receiptNames = null;
		receiptTexts = null;
	}

	private void loadReceipt() {
		// Starts empty so a failed load leaves a zero-length name list instead of null.
		receiptNames = new String[0];
		// For language code L and index 3 this opens /L_3_receip.txt.
		String path = "/" + SaboresCanvas.languageCode() + "_" + recipeIndex + "_receip.txt";
		Reader r = null;
		try {
			String line;
			int state, rowCount;
			InputStream in = this.getClass().getResourceAsStream( path );
			r = new InputStreamReader( in, "UTF-8" );
			char[] buf = new char[500];

			// The first line is a header and is never counted or stored.
			ResourceLines.readLine( r, buf );
			state = 0;
			rowCount = 0;
			int stepCount = 0;
			// Each pass reads one tag character and then the rest of that line; the loop ends once
			// readLine reports null.
			while ( state == 0 ) {
				try {
					switch ( ResourceLines.readChar( r ) ) {
						case '+':
						case '-':
							rowCount++;
							break;
						case '*':
							stepCount++;
							break;
					}
					line = ResourceLines.readLine( r, buf );
					if ( line == null ) {
						state = 1;
					}
				} catch ( Exception e ) {
					// ignore and keep reading
				}
			}
			in.close();

			in = this.getClass().getResourceAsStream( path );
			r = new InputStreamReader( in, "UTF-8" );
			char[] buffer = new char[500];

			// Skip the first line
			ResourceLines.skipLine( r );

			int row = 0;
			receiptNames = new String[rowCount];
			receiptTypes = new int[rowCount];
			// The second pass takes the next rowCount lines as name rows, so all '+' and '-' lines
			// must come before the '*' lines; a name is the line text after its tag.
			while ( row < rowCount ) {
				switch ( ResourceLines.readChar( r ) ) {
					case '+':
						receiptTypes[row] = 0;
						break;
					case '-':
						receiptTypes[row] = 1;
						break;
					default:
						break;
				}
				receiptNames[row] = ResourceLines.readLine( r, buffer );
				row++;
			}
			row = 0;
			receiptTexts = new String[stepCount];
			receiptIndices = new int[stepCount];
			// A '*' row reads the star, a letter, one separator, then text; for example *c:Salt
			// yields index 2 and text Salt.
			while ( row < stepCount ) {
				ResourceLines.readChar( r ); // skip leading char
				char ind = ResourceLines.readChar( r );
				switch ( ind ) {
					case 'a': receiptIndices[row] = 0; break;
					case 'b': receiptIndices[row] = 1; break;
					case 'c': receiptIndices[row] = 2; break;
					case 'd': receiptIndices[row] = 3; break;
					case 'e': receiptIndices[row] = 4; break;
					case 'f': receiptIndices[row] = 5; break;
					case 'g': receiptIndices[row] = 6; break;
					case 'h': receiptIndices[row] = 7; break;
					case 'i': receiptIndices[row] = 8; break;
					case 'j': receiptIndices[row] = 9; break;
					case 'k': receiptIndices[row] = 10; break;
					case 'l': receiptIndices[row] = 11; break;
					case 'm': receiptIndices[row] = 12; break;
					case 'n': receiptIndices[row] = 13; break;
					case 'o': receiptIndices[row] = 14; break;
					case 'p': receiptIndices[row] = 15; break;
					case 'q': receiptIndices[row] = 16; break;
					case 'r': receiptIndices[row] = 17; break;
					case 's': receiptIndices[row] = 18; break;
					case 't': receiptIndices[row] = 19; break;
					case 'u': receiptIndices[row] = 20; break;
					case 'v': receiptIndices[row] = 21; break;
					case 'w': receiptIndices[row] = 22; break;
					case 'x': receiptIndices[row] = 23; break;
					case 'y': receiptIndices[row] = 24; break;
					case 'z': receiptIndices[row] = 25; break;
					default : receiptIndices[row] = -1; break;
				}
				ResourceLines.readChar( r ); // skip separator char
				receiptTexts[row] = ResourceLines.readLine( r, buffer );
				row++;
			}
		} catch ( Exception e ) {
			e.printStackTrace();
		} finally {
			try {
				r.close();
			} catch ( Exception re ) {
			}
		}
	}
}
