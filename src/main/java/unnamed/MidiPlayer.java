/*
 * Manages up to three MIDI players loaded from bundled resources, with each slot tagged in
 * playerIds by its audio id or -1 when free. play only finds or loads a slot and records it as
 * currentSlot; nothing sounds until update, called repeatedly against SaboresCanvas.frameTime,
 * stops the other started players and starts the current one. acquirePlayer prefers a slot that
 * already holds the id, then a free slot, then releases one in rotation. All fields are static, so
 * every constructor call resets the shared tables, while stop and stopAll clear currentSlot so
 * update goes idle.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class MidiPlayer
{  
	
	private static Player [ ] players;
  private static int [ ] playerIds;
	private static int currentSlot;
	private static boolean pinned = false;
  
	private static int nextSlot = 0;
  private static long lastUpdate;
		
	public MidiPlayer()
	{          
    // Three slots; players, playerIds and every loop below share this length and must stay the
    // same size.
    players = new Player [3];  
    
    playerIds = new int [3]; 
    
    for(int i=0; i<playerIds.length; i++)
      playerIds[i] = -1;
      
    currentSlot = -1; 
    
    lastUpdate = SaboresCanvas.frameTime;
    
    // After the reset slot 0 is the first free slot, so id 0 is loaded into slot 0 and closed at
    // once, leaving every slot free again.
    acquirePlayer(0);
    releasePlayer(0);
	}

  public final int acquirePlayer(int audioId)
  {
      // reutilizar el player de no ser necesario cambiarlo 	
      for(int i=0; i<playerIds.length; i++)
      {
        if( playerIds[i] == audioId )
          return i;
      }        

      // buscar una ranura libre
      int slot = -1;
      
      for(int i=0; i<playerIds.length && slot == -1; i++)
      {
        if( playerIds[i] == -1 )
          slot = i;
      }

      // no hay players disponibles: liberar uno de forma rotativa
      if( slot == -1 ) 
      {
        try
        { 
          // A release that fails with a MediaException is caught inside releasePlayer, so this
          // slot is taken over even if its old player was not closed.
          this.releasePlayer(nextSlot);
          slot = nextSlot;
          
          if( ++nextSlot == 4 )
            nextSlot = 0;
        }
        catch( Exception mex )
        {
          return -1;
        }
      }
             
      // conectar el player
      try
      {  
        
        // Id 0 maps to MainMenu.mid and id 1 to receip.mid; any other id asks for a resource named
        // "/null".
        InputStream stream = getClass().getResourceAsStream("/"+ 
        ( (audioId==0) ? "MainMenu.mid" : (audioId==1) ? "receip.mid" : null));       
        players[slot] = Manager.createPlayer( stream,"audio/midi");               

        playerIds[slot] = audioId;
      }
      catch (Exception ex)
      {
          // A failed load leaves playerIds[slot] at -1, so the slot counts as free on the next
          // call.
          return -1;
      }      
      
      return slot;
  }
  
  private static void releasePlayer(int slot)
  {
    try
    {
      // An empty slot returns without resetting its id.
      if(players[slot] == null)
        return;
        
       // A MediaException from stop skips close, so the slot and its id stay as they were.
       if( players[slot].getState() == Player.STARTED)
       {     
          players[slot].stop();
        }
        
        players[slot].close(); 
        players[slot] = null;
        playerIds[slot] = -1;
    }
    catch (MediaException ex)
    {
      ex.printStackTrace();
    }    
  }
  
  public final void stop()
  {
    for(int i=0; i<playerIds.length; i++)
    {
      // Every occupied slot is closed, so the next play loads its MIDI from the resources again.
      if( playerIds[i] != -1 )
        releasePlayer(i);
    }
    
    currentSlot = -1;    
    System.gc();
  }
	
	public final void play(int audioId, boolean loop)
	{       
    if (!SaboresCanvas.musicOn)
     return;
     
    // Marks the chosen slot to keep running: update will start it and stop every other started
    // player.
    pinned = true;
    
    boolean loadedPlayer = false;
    int slot = 0;
    
    for(int i=0; i<playerIds.length && loadedPlayer == false; i++)
    {
      if( playerIds[i] == audioId )
      {
        loadedPlayer = true;
        slot = i;
      }
    }
    
    // conectar el player si no hay un player para la id indicada
    if( loadedPlayer == false )
      slot = acquirePlayer(audioId);
    
    // If acquirePlayer failed this is -1, and update then only deallocates prefetched players.
    currentSlot = slot;            
	} 
    
  public static void stopAll()
  {
    for(int i=0; i<players.length; i++)
    { 
      // Started players are stopped but stay in their slots with their ids, so a later play reuses
      // them without reloading.
      if( players[i] != null ) 
      {
        try
        {
          if( players[i].getState() == Player.STARTED )
          {
            players[i].stop();          
            players[i].deallocate();
            players[i].deallocate();
          }
        }
        catch (MediaException ex)
        {
          ex.printStackTrace();
        } 
      }
      else
        playerIds[i] = -1;
    }
    
    currentSlot = -1;
  }
  
  public static void update()
  {         
    // With nothing current, passes closer than 200 frameTime units apart are skipped; with a
    // current slot every call runs.
    if( SaboresCanvas.frameTime - lastUpdate < 200 && currentSlot == -1 )
      return;
      
    lastUpdate = SaboresCanvas.frameTime;
      
    try
    {
      if( currentSlot == -1 )                     
      {
        for(int i=0; i<players.length; i++)
        { 
          if( players[i] != null && players[i].getState() == Player.PREFETCHED)
            players[i].deallocate();
        }
     
        return;
      }

      for(int i=0; i<players.length; i++)
      { 
        if( players[i] == null ) 
          continue;
        
          try
          {
            // Example: pinned with currentSlot 1 while players 0 and 1 are started, player 0 is
            // stopped and deallocated and player 1 keeps playing.
            if( players[i].getState() == Player.STARTED && (pinned == false || (pinned == true && i != currentSlot)) )
            {
              
              players[i].stop();

              players[i].deallocate();
              players[i].deallocate();
            }
          }
          catch( Exception ex )
          {
            ex.printStackTrace();
          }
        }

        if( pinned == true && players[currentSlot].getState() != Player.STARTED)
          players[currentSlot].start();
        else 
        if(pinned == false)
        {                                                                              
          // Unpinned, a current player that is already playing is stopped first, then started once
          // and the slot is cleared so later passes leave it alone.
          if( players[currentSlot].getState() == Player.STARTED )
          {
            players[currentSlot].stop();         
            players[currentSlot].deallocate();
            players[currentSlot].deallocate();
          }            
          
          players[currentSlot].start();
          currentSlot = -1;
        }
    }
    catch (MediaException ex)
    {
      ex.printStackTrace();
    }
  }
}
