/*
 * Boots the game: the MIDlet keeps itself and its Display in static fields for other classes to
 * use, and on the first startApp it builds one SaboresCanvas, starts its thread and shows it. Leaving
 * goes through exit, which asks the platform to destroy the MIDlet.
 */
package Main;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.SaboresCanvas;

public class SaboresMidlet extends MIDlet {
	
    //Display midlet global
    public static Display midletDisplay = null;
    //instancia global al midlet
    public static MIDlet gameMidlet = null;
	//la iniciamos de una vez en la llamada del startApp
    public static SaboresCanvas game_Canvas;
    //esta variable indica si el juego se encuentra en pausa, ni bien inicia se encuentra en false
    public static boolean isPaused = false;
	
    //la encapsulamos enl constructor
    public SaboresMidlet() {
        gameMidlet = this;
    }
	
    public void startApp() {
        // startApp runs again after a resume, and this null check keeps the canvas and its thread
        // from being created twice.
        if ( midletDisplay == null ) {
            midletDisplay = Display.getDisplay(this);
            game_Canvas = new SaboresCanvas();
            game_Canvas.startLoop();
            midletDisplay.setCurrent(game_Canvas);
        }
    }
	
    public void pauseApp() {
    }
	
    public void destroyApp(boolean unconditional) {
        exit();
    }

    /** LLAMAR A ESTA FUNCION PARA SALIR DEL MIDLET O APLICACION. */
    public void exit()	{
        System.gc();
        notifyDestroyed();
    }
}
