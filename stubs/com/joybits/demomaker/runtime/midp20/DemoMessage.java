/*
 * Stand-in for the demo runtime's message class, which is outside code and not available. It only
 * ends the MIDlet: the start class hands it the MIDlet, since this package cannot see the default
 * package.
 */
package com.joybits.demomaker.runtime.midp20;

import javax.microedition.midlet.MIDlet;

public final class DemoMessage
{
   public static MIDlet midlet;

   public static void notifyDestroyed()
   {
      if (midlet != null)
      {
         midlet.notifyDestroyed();
      }
   }
}
