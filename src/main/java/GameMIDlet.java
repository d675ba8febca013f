/*
 * Passes each MIDlet lifecycle call (start with this MIDlet, pause, destroy) straight to Game.
 */
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet
{

   protected void startApp()
   {
      Game.start(this);
   }


   protected void pauseApp()
   {
      Game.pause();
   }


   protected void destroyApp(boolean unconditional)
   {
      Game.exit();
   }
}
