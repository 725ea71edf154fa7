/*
 * Writes GameView.settings to a SQLite table in one background pass. It opens or creates the "HH"
 * database through GameView.host, makes sure the RMS table exists, deletes all rows and inserts
 * one key/value row per settings entry. Saves are serialized on the class lock, an exception is
 * only logged, and the loop ends after its first pass either way.
 */
package HH.com.main;

import android.content.ContentValues;
import android.util.Log;

import java.util.Enumeration;

final class ChannelSaveThread extends Thread {

   private GameView owner;


   ChannelSaveThread(GameView owner) {
      this.owner = owner;
   }


   @Override
   public final void run() {
      // The flag is cleared at the end of the first pass, so the body runs exactly once.
      boolean running = true;

      while(running) {
         // One lock for every save: the database field itself is replaced below.
         synchronized(ChannelSaveThread.class) {
            try {
               // Rewrite the whole settings table from the in-memory settings.
               GameView.database = GameView.host.openOrCreateDatabase("HH", 0, null);
               GameView.database.execSQL("create table IF NOT EXISTS RMS(key varchar(50), value varchar(1000))");
               GameView.database.execSQL(" DELETE from RMS where 1=1");
               ContentValues values = new ContentValues();
               Enumeration keys = GameView.settings.keys();

               while(keys.hasMoreElements()) {
                  String key = (String)keys.nextElement();
                  String value = (String)GameView.settings.get(key);
                  // The same ContentValues is reused for every row; both keys are overwritten
                  // before each insert.
                  values.put("key", key);
                  values.put("value", value);
                  GameView.database.insert("RMS", null, values);
               }

               GameView.database.close();
            } catch (Exception e) {
               Log.v("run time", "at writeDucoment " + e.toString());
            }

            running = false;
         }
      }

   }
}
