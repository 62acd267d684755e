/*
 * Reads UTF-8 text resources into arrays of lines and serves them by index. The constructor fills
 * a 75-entry table from one file, and load fills a second table, sized by
 * SaboresCanvas.recipeCount, at most once. getString and getIndexEntry both go through lookup,
 * which returns an error text instead of throwing for an index out of range.
 */
package unnamed;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

public final class ResourceLines
{
  // lectura de lineas desde archivos 
    private String[] lines = new String[75];
    
    private String[] altLines;
    
    public ResourceLines(String source)
    {  
      // The array's class is used only to reach getResourceAsStream.
      InputStream i = lines.getClass().getResourceAsStream(source);
      lines = readLines(lines, i, 350, lines.length);
    }
    
    public final void load(String source, boolean fix)
    {  
      if( altLines != null )
        return;
        
      altLines = new String[SaboresCanvas.recipeCount];
      // Returns early on later calls, so only the first source given is ever read.
      InputStream i = altLines.getClass().getResourceAsStream(source);
      altLines = readLines(altLines, i, 100, altLines.length);
    }
      
    private static String[] readLines(String[] lines, InputStream i, int bufferSize, int lineCount)
    {  
        InputStreamReader reader;
        try
        {
          // If the reader cannot be built, for example on a null stream, the array passed in comes
          // back unchanged, holding nulls.
          reader = new InputStreamReader(i,"UTF-8");
        }
        catch(Exception e)
        {
            return lines;
        }
        char[] charAux = new char[bufferSize];
        // Exactly lineCount lines are read; after the end of the stream readLine returns null, so
        // a short file leaves null entries at the end.
        lines = new String[lineCount];
        
        try
        { 
          for( int i2 = 0; i2<lineCount; i2++ )
            lines[i2] = ResourceLines.readLine(reader, charAux);
        }
        finally
        {
          try
          {
            reader.close();
          }
          catch (Exception e)
          {}
        }
        return lines;
    }
    
    /**
        Metodo para leer una linea de un InputStreamReader
      */
    public static String readLine( Reader reader, char[] charAux )
    {
      String line;
      
      try
      {
        int c, i, read;

        for( i = 0, c = 1; c != 0; )
        {
          switch( ( read = reader.read() ) )
          {
            case -1:
            // Byte 10 (LF) or end of stream ends the line and byte 13 (CR) is dropped, so "ab\r\n"
            // and "ab\n" both give "ab".
            case 10: c = 0;break;
            case 13:break;
            default:
              // A line longer than the buffer grows it instead of running into the next line.
              if( i == charAux.length )
              {
                char[] grown = new char[i << 1];
                System.arraycopy( charAux, 0, grown, 0, i );
                charAux = grown;
              }
              charAux[i++] = (char)read;
          }
        }

        // An empty line and the end of the stream both give null, so callers cannot tell them
        // apart.
        if( i == 0 )
          line = null;
        else
          line = new String( charAux, 0, i );
      }
      catch( Exception ex )
      {
        line = null;
        ex.printStackTrace();
      }
      
      return line;
    }  
    
    
    /**
        Metodo para leer un caracter de un InputStreamReader
      */
    public static char readChar( Reader reader )
    {
      int r = 0;
                  
      try
      {    
        r = reader.read();           
      }
      catch( Exception ex )
      {
        ex.printStackTrace();
      }    
          
      return (char) r;  
    }
    
    public static void skipLine( Reader reader )
    {
      try
      {
        int c;

        for( c = 1; c != 0; )
        {
          switch( reader.read() )
          {
            case -1:
            // Consumes up to and including the next LF or to end of stream; errors are ignored.
            case 10: c = 0;break;
          }
        }
      }
      catch( Exception ex )
      {}
    }
    
    private String lookup(int line, int numarray)
    {
      String s = "";
      
      switch(numarray)
      {
        case 0:
            // Example: with 75 lines, lookup(80, 0) gives "error al leer linea 80"; an index in
            // range may still give null for an empty or missing line.
            if( line > -1 && line < lines.length )
              s = lines[line];
            else
              s = "error al leer linea " + line;
            break;            

        case 1:
            if( line > -1 && line < altLines.length )
              s = altLines[line];
            else
              s = "error al leer linea " + line;
          break;        

        default:
            s = "error al leer linea " + line;
            break;
       }
            
       return s;
    }
    
    public final String getString(int line)
    {  
      return lookup(line, 0);
    }
    
    public final String getIndexEntry(int line)
    {
      return lookup(line, 1);
    }    
}
