/*
 * Renders and measures bitmap text on a MIDP Graphics canvas, using up to four glyph sheets held
 * in a static array, one of which is current. setFont selects a slot and builds its sheet on
 * demand through load, from an image path and metrics in Main.fontData; unload and release drop
 * sheets again. The wrapping methods walk the text word by word, summing the current font's glyph
 * widths against maxwidth, and treat the two characters backslash and n as a paragraph break.
 * drawWrappedText hands each assembled line to drawAlignedLine, which places it through
 * alignedOffset. The font selection is static and shared by all instances, so a loaded slot must
 * be current before any measuring or drawing call.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class FontManager {

  // Every sheet holds these characters in this order.
  private static final String GLYPHS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz\u00c0\u00c1\u00c2\u00c3\u00c4\u00c5\u00c6\u00c7\u00c8\u00c9\u00ca\u00a9\u00cc\u00cd\u00ce\u00cf\u00d0\u00d1\u00d2\u00d3\u00d4\u00d5\u00d6\u00d9\u00da\u00db\u00dc\u00dd\u00e0\u00e1\u00e2\u00e3\u00e4\u00e5\u00e6\u00e7\u00e8\u00e9\u00ea\u00eb\u00ec\u00ed\u00ee\u00ef\u00f0\u00f1\u00f2\u00f3\u00f4\u00f5\u00f6\u00f9\u00fa\u00fb\u00fc\u00fd!\"#$%&'()*+,-./0123456789:;<=>?\u00bf\u00a1\u0410\u0411\u0412\u0413\u0414\u0415\u00cb\u0416\u0417\u0418\u0419\u041a\u041b\u041c\u041d\u041e\u041f\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042a\u042b\u042c\u042d\u042e\u042f\u0430\u0431\u0432\u0433\u0434\u0435\u00eb\u0436\u0437\u0438\u0439\u043a\u043b\u043c\u043d\u043e\u043f\u0440\u0441\u0442\u0443\u0444\u0445\u0446\u0447\u0448\u0449\u044a\u044b\u044c\u044d\u044e\u044f\u00df\u0104\u0106\u0118\u0141\u0143\u015a\u0179\u017b\u0105\u0107\u0119\u0142\u0144\u015b\u017a\u017c";

  /**
   * One slot per font id 0 to 3, filled lazily by load; a null slot means that sheet is not in
   * memory.
   */
  private static GlyphFont[] fonts = new GlyphFont[4];

  /**
   * Slot read by every measuring and drawing method, including the instance ones.
   */
  private static int currentFont;
  /**
   * Start of the blink cycle of drawPromptText, in the same units as SaboresCanvas.frameTime.
   */
  private long startTime;

  /**
   * ID is not read; every instance selects slot 1, loading it if needed, and starts its blink
   * clock.
   */
  public FontManager(int ID) { setFont(1);
                               startTime = SaboresCanvas.frameTime; }

  /**
   * GlyphFont.reset is a static call, so it runs once per loaded slot whatever the slot holds.
   */
  public static void update() {
    if (fonts != null)
      for (int i = 0; i < fonts.length; i++)
        if (fonts[i] != null)
          GlyphFont.reset(); }


  /**
   * currentFont is stored before the check, so an index outside 0 to 3 throws
   * ArrayIndexOutOfBoundsException after the selection has already changed.
   */
  public static void setFont(int font) { currentFont = font;
                                            if ( (fonts[currentFont] == null) )
                                              load(font); }


  public static int getFont() { return currentFont; }

  /**
   * Each case builds its sheet only into an empty slot, so repeated calls do nothing, and an
   * unknown number loads nothing. Arguments go to the GlyphFont constructor in this order: metrics
   * 0 to 3, the glyph table, then metrics 4 to 6.
   */
  public static void load(int font) {
    switch (font) {
      case 0:
        if (fonts[0] == null)
          fonts[0] = new GlyphFont("/font_small_white.png", GLYPHS,
                               Main.fontData.smallMetrics[0], Main.fontData.smallMetrics[1], Main.fontData.smallMetrics[2], Main.fontData.smallMetrics[3], Main.fontData.smallGlyphs, Main.fontData.smallMetrics[4], Main.fontData.smallMetrics[5], Main.fontData.smallMetrics[6]);
        break;
      // Slots 1 to 3 share the medium metrics and glyph table and differ only in the sheet image.
      case 1:
        if (fonts[1] == null)
          fonts[1] = new GlyphFont("/font_med_purple.png", GLYPHS,
                                Main.fontData.mediumMetrics[0], Main.fontData.mediumMetrics[1], Main.fontData.mediumMetrics[2], Main.fontData.mediumMetrics[3], Main.fontData.mediumGlyphs, Main.fontData.mediumMetrics[4], Main.fontData.mediumMetrics[5], Main.fontData.mediumMetrics[6]);
        break;
      case 2:
        if (fonts[2] == null)
          fonts[2] = new GlyphFont("/font_med_white.png", GLYPHS,
                                Main.fontData.mediumMetrics[0], Main.fontData.mediumMetrics[1], Main.fontData.mediumMetrics[2], Main.fontData.mediumMetrics[3], Main.fontData.mediumGlyphs, Main.fontData.mediumMetrics[4], Main.fontData.mediumMetrics[5], Main.fontData.mediumMetrics[6]);
        break;
      case 3: // category list header: the medium grid in dark ink
        if (fonts[3] == null)
          fonts[3] = new GlyphFont("/font_med_black.png", GLYPHS,
                                Main.fontData.mediumMetrics[0], Main.fontData.mediumMetrics[1], Main.fontData.mediumMetrics[2], Main.fontData.mediumMetrics[3], Main.fontData.mediumGlyphs, Main.fontData.mediumMetrics[4], Main.fontData.mediumMetrics[5], Main.fontData.mediumMetrics[6]);
        break;
    } }


  /**
   * The sheet gives up its resources before the slot is cleared; a later setFont on this slot
   * loads it again.
   */
  public static void unload(int font) {
    if (fonts[font] != null) { fonts[font].release();
                               fonts[font] = null;
                               System.gc(); } }


  /**
   * currentFont is left as it is, so setFont must run again before the next draw; a garbage
   * collection is requested once per freed slot.
   */
  public static void release() {
    for (int i = 0; i < fonts.length; i++)
      if (fonts[i] != null) { fonts[i].release();
                              fonts[i] = null;
                              System.gc(); } }


  /**
   * Both overloads pass -1 for the unused options. drawWrappedText forwards its text_align as the
   * alignment and its line_align as the id of drawAlignedLine, so the first overload draws with id
   * -1.
   */
  public final int drawWrappedText(Graphics g, String text, int relx, int rely, int text_align, int maxwidth, int margin) { return drawWrappedText(g, text, relx, rely, text_align, maxwidth, margin, -1, -1, -1); }
  public final int drawWrapped(Graphics g, String text, int relx, int rely, int text_align, int maxwidth, int margin, int line_align) { return drawWrappedText(g, text, relx, rely, text_align, maxwidth, margin, line_align, -1, -1); }

  /**
   * Returns the y just below the last line drawn. The outer loop builds one line per pass and the
   * inner loop adds words while the running width tw stays within maxwidth. Example with char
   * width 5, spacing 1, space 3 and maxwidth 50: "ab " gives pw 15 and tw 18 after the extra
   * space, a second such word gives tw 36, and a third would reach 51, so the index rewinds and
   * that word starts the next line.
   */
  private int drawWrappedText(Graphics g, String text, int relx, int rely, int text_align, int maxwidth, int margin, int line_align, int id, int cantlines) {
    // A null text is drawn as a fixed placeholder word.
    if (text == null) text = "vacio"; int i = 0; int wrapToggle = 0;
    String stw = text; // texto a procesar
    String word = ""; String line = ""; // line contiene el texto acumulado de cada linea
    int tw = 0, nw = 0;
    boolean f = false; int line_index = 0; // índice de la línea actual

    try {
      while (i < stw.length()) {
        line = ""; tw = 0; nw = 0;
        while (i < text.length() && text.charAt(i) == ' ') ++i;
        // Procesamos la línea y sumamos el tamaño de cada palabra
        while ( (i < stw.length()) && (tw <= maxwidth) && (f == false) ) {
          // Procesamos cada palabra
          word = "";
          // A break at the start of a word ends the current line at once; f is cleared only after
          // the line is drawn.
          if (stw.charAt(i) == '\\' && i + 1 < stw.length() && stw.charAt(i + 1) == 'n') { i += 2; f = true; }
          int ix = i; int pw = 0; // ix = inicio de la palabra

          while ( (i < stw.length()) && (stw.charAt(i) != ' ') && (f == false) ) {
            if (stw.charAt(i) == '\\' && i + 1 < stw.length() && stw.charAt(i + 1) == 'n') { // fin de párrafo
              i += 2; f = true; }
            else {
              // Each glyph is charged its width plus the font's char spacing.
              pw += fonts[currentFont].getCharWidth(stw.charAt(i));
              if (stw.charAt(i) != ' ')
                pw += fonts[currentFont].getCharSpacing();
              else
                ++nw;

              word += "" + stw.charAt(i);

              ++i; } }
          // The word loop stops at spaces, so nw stays 0 here and wrapToggle becomes 1, which
          // makes the over-long branch below append the word whole.
          if (nw == 0) wrapToggle = 1;
          // Only one following space is consumed, charged at the font's space width.
          if (i < stw.length() && stw.charAt(i) == ' ') { pw += fonts[currentFont].getSpaceWidth(); ++i; }
          tw += pw;
          // si la línea sale de maxwidth se retrocede al inicio de la palabra
          if (tw <= maxwidth) {
            line += word + " "; tw += fonts[currentFont].getSpaceWidth(); }
          else if (pw > maxwidth) { // palabra mayor que maxwidth
            // An over-long word either goes on this line or is rewound to ix, and the toggle flips
            // each time.
            if (wrapToggle != 0)
              line += word;
            else
              i = ix;
            wrapToggle = (wrapToggle == 0 ? 1 : 0);
            f = true; }
          else {
            // The word fits on a line of its own, so it is rewound and starts the next line.
            i = ix;
            f = true; }
        }
        f = false;
        // Dibujamos la línea en la ubicación de relx,rely
        int linesln = 1;
        // line_index starts at 0 and only grows, so every line is drawn.
        if (line_index >= -1)
          linesln = drawAlignedLine(g, line, relx, rely, text_align, line_align);
        // drawAlignedLine returns its row count. Two rows with line height 12 and margin 2 move y
        // by 28.
        rely += (linesln * (fonts[currentFont].getLineHeight() + margin));
        // Any exception, such as a null current slot, ends drawing quietly, and the y reached so
        // far is returned.
        ++line_index; } } catch (Exception ep) {}
    return rely; }

  /**
   * Returns the total pixel height of the wrapped text using the same word rules as
   * drawWrappedText. aligment is overwritten on every line and only flags a line that ended at a
   * break.
   */
  public final int measureWrapped(String text, int maxwidth, int aligment) {
    int height = 0;
    String word = "";
    String line = "";
    int tw = 0, nw = 0;
    boolean f = false;

    // Saltamos los espacios iniciales
    int start = 0;
    while (start < text.length() && text.charAt(start) == ' ') ++start;
    // Leading spaces are removed once, from the start of the whole text. A null text throws
    // NullPointerException before the try; an empty one measures 0.
    String stw = text.substring(start, text.length());

    boolean wrapToggle = false; int writeTextPointer = 0;

    try {
      while (writeTextPointer < stw.length()) {
        line = ""; tw = 0; nw = 0; f = false; aligment = 0;
        char actualChar;
        // Procesamos la línea y sumamos el tamaño de cada palabra
        while ( (writeTextPointer < stw.length()) && (tw <= maxwidth) && (f == false) ) {
          // Procesamos cada palabra
          word = "";
          // A break marks the line so its height is counted through countLines.
          if (stw.charAt(writeTextPointer) == '\\' && writeTextPointer + 1 < stw.length() && stw.charAt(writeTextPointer + 1) == 'n') { writeTextPointer += 2; f = true; aligment = 1; }
          int ix = writeTextPointer; // ix = inicio de la palabra
          int pw = 0;

          while ( (writeTextPointer < stw.length()) && (stw.charAt(writeTextPointer) != ' ') && (f == false) ) {
            if ( (actualChar = stw.charAt(writeTextPointer)) == '\\' && writeTextPointer + 1 < stw.length() && stw.charAt(writeTextPointer + 1) == 'n') { // fin de párrafo
              writeTextPointer += 2; f = true; aligment = 1; }
            else { pw += fonts[currentFont].getCharWidth(  actualChar  );
              if (stw.charAt(writeTextPointer) != ' ')
                pw += fonts[currentFont].getCharSpacing();
              else
                ++nw;
              word += "" + stw.charAt(writeTextPointer);
              ++writeTextPointer; } }

          if (nw == 0) wrapToggle = true;
          if (writeTextPointer < stw.length() && stw.charAt(writeTextPointer) == ' ') { pw += fonts[currentFont].getSpaceWidth(); ++writeTextPointer; }
          tw += pw;
          // si la línea sale de maxwidth
          if (tw <= maxwidth) {
            line += word + " "; tw += fonts[currentFont].getSpaceWidth(); }
          else if (pw > maxwidth) { // palabra mayor que maxwidth
            if (wrapToggle)
              line += word;
            else
              writeTextPointer = ix;
            wrapToggle = !wrapToggle; f = true; }
          else {
            writeTextPointer = ix;
            f = true; } }

        f = false; // fin del procesamiento de la línea
        // Lines that still have text after them count line height and the last counts the glyph
        // height. Three plain lines with line height 14 and height 12 give 14 + 14 + 12 = 40.
        height += ((aligment != 0) ? countLines(line, 0) : 1) * ( (writeTextPointer < stw.length()) ? fonts[currentFont].getLineHeight() : fonts[currentFont].getHeight() ); } } catch (Exception e) {}
    return height; }

  /**
   * Returns the widest wrapped line in pixels, including the trailing space width counted after
   * the last fitting word. It reads the static current font.
   */
  public static int measureWrapped2(String text, int maxwidth) {
    int width = 0;
    String word = "";
    String line = "";
    int tw = 0, nw = 0;
    boolean f = false;

    // Saltamos los espacios iniciales
    int start = 0;
    while (start < text.length() && text.charAt(start) == ' ') ++start;
    String stw = text.substring(start, text.length());

    boolean wrapToggle = false; int writeTextPointer = 0;


    try {
      while (writeTextPointer < stw.length()) {
        line = ""; tw = 0; nw = 0; f = false;
        // Procesamos la línea y sumamos el tamaño de cada palabra
        char actualChar;
        while ( (writeTextPointer < stw.length()) && (tw <= maxwidth) && (f == false) ) {
          // Procesamos cada palabra
          word = "";
          if (stw.charAt(writeTextPointer) == '\\' && writeTextPointer + 1 < stw.length() && stw.charAt(writeTextPointer + 1) == 'n') { writeTextPointer += 2; f = true; }
          int ix = writeTextPointer; // ix = inicio de la palabra
          int pw = 0;

          while ( (writeTextPointer < stw.length()) && (stw.charAt(writeTextPointer) != ' ') && (f == false) ) {
            if ( (actualChar = stw.charAt(writeTextPointer)) == '\\' && writeTextPointer + 1 < stw.length() && stw.charAt(writeTextPointer + 1) == 'n') { // fin de párrafo
              writeTextPointer += 2; f = true; }
            else { pw += fonts[currentFont].getCharWidth(actualChar);
              if (stw.charAt(writeTextPointer) != ' ')
                pw += fonts[currentFont].getCharSpacing();
              else
                ++nw;
              word += "" + actualChar;

              ++writeTextPointer; } }
          if (nw == 0) wrapToggle = true;
          if (writeTextPointer < stw.length() && stw.charAt(writeTextPointer) == ' ') { pw += fonts[currentFont].getSpaceWidth(); ++writeTextPointer; }
          tw += pw;
          // si la línea sale de maxwidth
          if (tw <= maxwidth) {
            // width keeps the running maximum of tw over all lines.
            line += word + " "; tw += fonts[currentFont].getSpaceWidth(); if (tw > width) width = tw; }
          else if (pw > maxwidth) { // palabra mayor que maxwidth
            if (wrapToggle) {
              // An over-long word appended whole sets the width to its line width, which exceeds
              // maxwidth.
              line += word; width = tw; }
            else
              writeTextPointer = ix;
            wrapToggle = !wrapToggle; f = true; }
          else {
            // f is not set, but tw now exceeds maxwidth, so the loop condition ends the line.
            writeTextPointer = ix; } }

        f = false; }
    } catch (Exception e) {}
    return width; }
// Métodos utilitarios
  public final int drawText(Graphics g, String line, int relx, int rely, int line_align) { return drawAlignedLine(g, line, relx, rely, line_align, -1); }

  /**
   * Draws one line starting at the x given by alignedOffset and returns its row count, one plus
   * each break. id picks the spacing rule and, when 1, a vertical glyph offset.
   */
  private int drawAlignedLine(Graphics g, String line, int relx, int rely, int line_align, int id) {
    int wr = alignedOffset(line, line_align, relx, id);
    int hTextDraw = rely;
    int line_index = 1;

// Con la fuente del sistema se usa la fuente por defecto
    if (fonts[currentFont].isSystemFont())
      g.setFont(null);

    char actualChar;
    for (int li = 0; li < line.length(); li++)
      if ( (actualChar = line.charAt(li)) == '\\' && li + 1 < line.length() && line.charAt(li + 1) == 'n') {
        hTextDraw += fonts[currentFont].getLineHeight();
        li += 2;
        wr = alignedOffset(line.substring(li), line_align, relx, id);
        // The decrement offsets the loop increment so scanning resumes right after the two break
        // characters.
        --li; ++line_index; }
      else {

        // A space only advances x by the width the font gives for a space glyph.
        if (actualChar == ' ')
          wr += fonts[currentFont].getCharWidth(actualChar);
        else
          if (fonts[currentFont].isSystemFont()) {
            int cWidth = fonts[currentFont].getCharWidth(actualChar);

            // Glyphs with no width, or ending at or left of x 0, are skipped, but x still
            // advances.
            if (cWidth != 0 && cWidth + wr > 0) {
              // Drawing stops once x lies more than one glyph width past the right screen edge,
              // returning the rows drawn so far.
              if (wr > SaboresCanvas.screenWidth + cWidth) return line_index;
              int dd = 0; if (id == 1) dd = fonts[currentFont].getVerticalOffset(  (li == 0)  );
              // Contorno y relleno del carácter
              g.setColor(0);
              // The glyph is drawn four times, shifted one pixel each way, then once in place,
              // giving an outline.
              g.drawString("" + actualChar, wr - 1, hTextDraw + dd, 0);
              g.drawString("" + actualChar, wr + 1, hTextDraw + dd, 0);
              g.drawString("" + actualChar, wr, hTextDraw + dd + 1, 0);
              g.drawString("" + actualChar, wr, hTextDraw + dd - 1, 0);
              g.setColor(0);
              g.drawString("" + actualChar, wr, hTextDraw + dd, 0);
              g.setColor(0); }
            wr += fonts[currentFont].getCharWidth(actualChar); wr += ( (id == 0) ? fonts[currentFont].getSystemCharSpacing() : fonts[currentFont].getCharSpacing() ); }
          else {
          // The region holds the glyph's x and y in the sheet image; characters without one draw
          // nothing but still advance x.
          int[] cstuff = fonts[currentFont].getGlyphRegion(actualChar); // posición del glyph en la imagen de la fuente
          if (cstuff != null) {
            int dd = 0; if (id == 1) dd = fonts[currentFont].getVerticalOffset(  (li == 0)  );
            // A glyph fully left of the screen is skipped; one whose right edge passes the screen
            // width ends the line early.
            if (fonts[currentFont].getCharWidth(actualChar) + wr > 0)
              if (fonts[currentFont].getCharWidth(actualChar) + wr > SaboresCanvas.screenWidth) return line_index;
              else
                g.drawRegion(fonts[currentFont].getImage(), cstuff[0], cstuff[1], fonts[currentFont].getCharWidth(actualChar), fonts[currentFont].getHeight(), 0, wr, hTextDraw + dd, 0); }

          wr += fonts[currentFont].getCharWidth(actualChar); // size del glyph actual
          // With id 0, spacing comes from getExtraSpacing, which is told whether this is the first
          // character; otherwise the plain char spacing is used.
          wr += ( (id == 0) ? fonts[currentFont].getExtraSpacing(  (li == 0)  ) : fonts[currentFont].getCharSpacing() ); } }
    return line_index; }

// Cuenta las líneas de un texto con saltos de párrafo
  private int countLines(String line, int id) {
    // Estimates rows by summing widths up to the first glyph whose right edge passes the screen
    // width, returning the rows counted so far; id is not read.
    int lengthpx = 0;
    int char_index = 1;

    for (int li = 0; li < line.length(); li++) {
      char actualChar;
      if ( (actualChar = line.charAt(li)) == '\\' && li + 1 < line.length() && line.charAt(li + 1) == 'n') {
        li += 2;
        // alignedOffset with alignment 0 and x 0 returns 0, so the width restarts for the new row.
        lengthpx = alignedOffset(line.substring(li), 0, 0, -1);
        --li; ++char_index; }
      else
        if (actualChar == ' ')
          lengthpx += fonts[currentFont].getSpaceWidth();
        else {
        int[] cstuff = fonts[currentFont].getGlyphRegion(actualChar);
        if ( (cstuff != null) && (fonts[currentFont].getCharWidth(actualChar) + lengthpx > 0 ))
          if (fonts[currentFont].getCharWidth(actualChar) + lengthpx > SaboresCanvas.screenWidth) return char_index;
        // Characters with no glyph region are charged a space width.
        if (cstuff != null ) lengthpx += fonts[currentFont].getCharWidth(actualChar);
        else lengthpx += fonts[currentFont].getSpaceWidth();
        lengthpx += fonts[currentFont].getCharSpacing();
      } } return char_index; }

  /**
   * Returns the start x for a line. Alignment 1 subtracts half the width measured up to the first
   * break, 2 subtracts all of it, and 0 skips measuring. Example: relx 120 and width 60 centered
   * give 90. Other nonzero values measure but do not move x.
   */
  private static int alignedOffset(String line, int line_align, int relx, int id) {
    int wline = 0;
    int wr = relx;

    if (line_align != 0) {
      char actualChar;
      for (int li = 0, f = 0; li < line.length() && f == 0; ++li)
        if ( (actualChar = line.charAt(li)) != ' ' || !(li == line.length() - 1)) // impide cálculo de último espacio
          if (actualChar == '\\' && li + 1 < line.length() && line.charAt(li + 1) == 'n') { f = 1; }
          else {
          wline += fonts[currentFont].getCharWidth(actualChar);
          if (actualChar != ' ') {
            wline += fonts[currentFont].getCharSpacing();
            // id 0 matches the extra spacing drawAlignedLine uses for that id.
            if (id == 0)
              wline += fonts[currentFont].getExtraSpacing(li == 0); } }
      if (line_align == 1) wr -= (wline / 2);
      else if (line_align == 2) wr -= wline; }

    return wr; }

  public static int getHeight() { return fonts[currentFont].getHeight(); }

  /**
   * Half the glyph height, rounded down by the shift: 13 gives 6.
   */
  public static int getBaseline() { return (fonts[currentFont].getHeight() >> 1); }

  /**
   * Measures only up to the first break; spaces are charged their width without char spacing.
   */
  public static int measureText(String stw) { int WIDTH = 0;
                                                   for (int i = 0; i < stw.length(); ++i)
                                                     if (stw.charAt(i) == '\\' && i + 1 < stw.length() && stw.charAt(i + 1) == 'n')
                                                       return WIDTH;
                                                     else { WIDTH += fonts[currentFont].getCharWidth(stw.charAt(i));
                                                       if (stw.charAt(i) != ' ')
                                                         WIDTH += fonts[currentFont].getCharSpacing(); }
                                                   return WIDTH; }

  /**
   * Draws the text centered with no margin for the first 600 units after startTime and nothing
   * until past 900, when the cycle restarts; text_align and margin are not used.
   */
  public final void drawPromptText(Graphics g, String text, int relx, int rely, int text_align, int maxwidth, int margin) { if (SaboresCanvas.frameTime - startTime < 600L) drawWrappedText(g, text, relx, rely, 1, maxwidth, 0);
                                                                                                                       else if (SaboresCanvas.frameTime - startTime > 900L ) startTime = SaboresCanvas.frameTime; }

}
