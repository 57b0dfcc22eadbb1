/*
 * Runs a MIDlet demo on worker threads that share static state. Event 1 starts the lifecycle
 * thread. It builds the canvas and player, then starts two loops: the advance thread, which
 * repaints and times the current DisplayItem, and the events thread, which feeds queued messages
 * to DemoFactory.dispatch. Pause and resume events change the shared state value, and each resume
 * is applied later by a delay thread. requestExit starts a destroy thread that asks the others to
 * stop through threadStates, waits briefly and notifies destruction. The class also reads and
 * writes one record per RMS store.
 */
import com.joybits.demomaker.runtime.midp20.DemoMessage;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class DemoController implements Runnable 
{
	
   public static MIDlet midlet;
   public static GameCanvas gameCanvas;
   public static GameController demoPlayer;
   
   public static DisplayItem currentItem = null;
   private static DisplayItem pendingItem = null;
   /**
    * One slot per thread index; a worker loop keeps going only while its slot holds
    * THREAD_STATE_RUNNING.
    */
   private static int[] threadStates = new int[5];
   private final int threadIndex; // 0 = advance, 1 = events, 2 = lifecycle, 3 = delay, 4 = destroy
   
   // queued messages: {message id, sequence id, parameter}
   private static Vector eventQueue;
   private static int nextSequenceId = 0;
   private static int lastProcessedId = 0;
   /**
    * Values 4 to 6 exist because a resume waits 700 ms. A pause that arrives during that wait or
    * while the resume handler runs is remembered as 6 and cancels the resume, and a later resume
    * turns 6 back into 4.
    */
   private static int state = 1; // 1 = loading, 2 = running, 3 = paused, 4 = resume pending, 5 = resuming, 6 = pause requested while a resume is pending or running, 7 = exiting
   
   
   //////////////////////////////////////////////////////////////////////////////////////////////////
   // construction
   private DemoController(int index) 
   {
	   // The index is set before the thread starts because run reads it at once to choose its
	   // role.
	   threadIndex = index;
       (new Thread(this)).start();
   }
   //////////////////////////////////////////////////////////////////////////////////////////////////
   
   //////////////////////////////////////////////////////////////////////////////////////////////////
   // state transition event dispatching
   
   public static int transitionsEnabled = 1;
    
   public static final void dispatchEvent(int event) 
   {
      // Events 11 and 12 are dropped unless transitionsEnabled is 1, while events 2 and 3 below
      // act the same way without this gate.
      if (event == 11 || event == 12) 
      {
         if (transitionsEnabled != 1) 
         {
            return;
         }
      }
        
      switch (event) 
      {
         case 1: 
         {
            // Starts the lifecycle thread, which creates the queue that postMessage needs.
            new DemoController(2);
            break;
         }
            
         case 2: 
         case 12: 
         {
            // Only a running demo is told to pause. A pause while a resume is pending or running
            // just marks it cancelled; the delay thread then pauses the demo.
            if (state == 2) 
            {
               demoPlayer.handleLifecycle(2);
               state = 3;
            } 
            else if (state == 4 || state == 5) 
            {
               state = 6;
            }
            break;
         }
            
         case 3: 
         case 11: 
         {
            if (state == 3) 
            {
               state = 4;
               new DemoController(3);
            } 
            else if (state == 6) 
            {
               state = 4;
            }
            break;
         }
      }
   }
   
   public static final int postMessage(int id, Object param) 
   {
      Object[] event = new Object[3];
      event[0] = new Integer(id);
      // The counter is incremented before it is stored, so the first message gets id 1 and the
      // returned value is the id just queued.
      event[1] = new Integer(++nextSequenceId);
      event[2] = param;
      eventQueue.addElement(event);
      return nextSequenceId;
   }
   
   public static final boolean isProcessed(int sequenceId) 
   {
      // Messages are removed in the order they were posted, so ids finish in increasing order and
      // one comparison is enough; ids start at 1, so 0 counts as processed from the start.
      return sequenceId <= lastProcessedId;
   }
   
   //////////////////////////////////////////////////////////////////////////////////////////////////
   
   
   //////////////////////////////////////////////////////////////////////////////////////////////////
   // canvas exposed methods
   private static final int THREAD_STATE_IDLE = 1;
   private static final int THREAD_STATE_RUNNING = 2;
   private static final int THREAD_STATE_STOPPING = 3;
   
   public static final void setPendingItem(DisplayItem item) 
   {
	   pendingItem = item;
   }
   
   public static final DisplayItem getCurrentItem() 
   {
      return currentItem;
   }
   
   public static final void requestExit() 
   {
      // Setting 7 also releases the advance and events loops from their paused wait, which lasts
      // only while state is 3.
      state = 7;
      new DemoController(4);
   }
   //////////////////////////////////////////////////////////////////////////////////////////////////
   
   
   //////////////////////////////////////////////////////////////////////////////////////////////////
   // THREAD CODE
   public final void run() 
   {
      try
      {
	      
         synchronized(threadStates) 
         {
            // A slot already marked stopping means an exit is under way, so a thread started late
            // ends at once.
            if (threadStates[threadIndex] == THREAD_STATE_STOPPING) 
            {
               return; //  sanity check
            }
            threadStates[threadIndex] = THREAD_STATE_RUNNING; // we have a running thread
         }
         
         if (threadIndex == 2) // lifecycle
         {
            // Everything the other threads use is built before they start: the queue, the canvas
            // and the screen size copied into DisplayItem.
            eventQueue = new Vector(5);
            gameCanvas = new GameCanvas();
            Display.getDisplay(midlet).setCurrent(gameCanvas);
            DisplayItem.screenWidth = gameCanvas.getWidth();
            DisplayItem.screenHeight = gameCanvas.getHeight();
            DemoFactory.init();
            // Every slot, this one included, is reset to idle before the workers start and mark
            // their own slots running.
            for(int i = 0; i < threadStates.length; ++ i) 
            {
            	threadStates[i] = THREAD_STATE_IDLE;
            }
            new DemoController(0); // advance
            new DemoController(1); // events
            // State becomes 2 only after the player exists, so pause or resume events that arrive
            // while state is 1 do nothing.
            demoPlayer = DemoFactory.createPlayer();
            state = 2;
            demoPlayer.handleLifecycle(1);
         } 
         else if (threadIndex == 3) // delayed lifecycle change
         {
            Thread.sleep(700);
            // If a pause arrived during the sleep, state is 6 and the demo stays paused as state 3
            // without calling the player. An exit (7) is kept.
            if (state == 4) 
            {
               state = 5;
               try 
               {
                  demoPlayer.handleLifecycle(3);
               } 
               catch (Throwable ignored) { }
               // Running is restored even when the resume handler throws, so one failed resume
               // does not leave the demo stuck in state 5. A pause that came meanwhile (6) is
               // passed on now.
               if (state == 6) 
               {
                  demoPlayer.handleLifecycle(2);
                  state = 3;
               } 
               else if (state != 7) 
               {
                  state = 2;
               }
            } 
            else if (state == 6) 
            {
               state = 3;
            }
         } 
         else if (threadIndex == 4) // destroy
         {
            try 
            {
               synchronized(threadStates) 
               {
                  // Only running slots are marked stopping; the advance and events loops then end
                  // at their next check.
                  for(int i = 0; i < threadStates.length; ++ i) 
                  {
                     if (threadStates[i] == THREAD_STATE_RUNNING) 
                     {
                        threadStates[i] = THREAD_STATE_STOPPING; // tell other threads to kill themselves
                     }
                  }
               }
               try 
               {
                  demoPlayer.handleLifecycle(4);
               } 
               catch (Throwable ignored) { }
               // Clearing its own slot keeps the wait loop below from counting the destroy thread.
               threadStates[threadIndex] = THREAD_STATE_IDLE; // we're not here anymore
               boolean foundRunning = true;
               long millis = System.currentTimeMillis();
               // Polls every 100 ms until every slot reads idle or 1500 ms have passed;
               // destruction is notified in either case.
               while (foundRunning && (System.currentTimeMillis() - millis < 1500)) 
               {
                  foundRunning = false;
                  for(int i = 0; i < threadStates.length; ++ i) 
                  {
                     foundRunning = foundRunning || threadStates[i] != THREAD_STATE_IDLE;
                  }
                  try 
                  {
                     Thread.sleep(100);
                  } 
                  catch (InterruptedException ignored) 
                  { /* empty */ }
               }
            } 
            catch (Throwable ignored) { }
            DemoMessage.notifyDestroyed();
         } 
         else if (threadIndex == 0) // advance
         {
            long millis = System.currentTimeMillis();
            while (threadStates[threadIndex] == THREAD_STATE_RUNNING)
            {
               // Checks every 100 ms while paused, so a resume or exit is noticed within about
               // that time.
               while (state == 3) // paused
               {
                  try 
                  {
                     Thread.sleep(100);
                  } 
                  catch (InterruptedException ignored) { }
               }
               if (currentItem != null) 
               {
                  gameCanvas.repaint();
                  // serviceRepaints waits until the paint has run, so each frame is drawn before
                  // the item advances.
                  gameCanvas.serviceRepaints();
                  long elapsed = System.currentTimeMillis() - millis;
                  // Caps the step at 500 ms; for example, a 1200 ms gap after a pause gives
                  // onAdvance(500).
                  if (elapsed > 500) 
                  {
                     elapsed = 500;
                  }
                  millis = System.currentTimeMillis();
                  currentItem.onAdvance((int) elapsed);
               } 
               else 
               {
                  // Keeps the clock current while no item is shown, so the first step of a new
                  // item does not include the idle time.
                  millis = System.currentTimeMillis();
               }
               // Items switch only here, between steps on the advance thread; both texts are
               // pushed to the canvas, or cleared with null when no item is pending.
               if (currentItem != pendingItem) // change currentItem
               { 
                  currentItem = pendingItem;
                  for(int i = 0; i < 2; ++ i) 
                  {
                     gameCanvas.setText(currentItem != null ? currentItem.texts[i] : null, i);
                  }
                  if (currentItem != null) 
                  {
                     gameCanvas.mode = currentItem.mode;
                     currentItem.onActivate();
                  }
               }
               Thread.yield();
            }
         } 
         else if (threadIndex == 1) // events
         {
        	 while (threadStates[threadIndex] == THREAD_STATE_RUNNING)
             {
                while (state == 3) // paused
                {
                   try 
                   {
                      Thread.sleep(100);
                   } 
                   catch (InterruptedException ignored) { }
                }
                if (!eventQueue.isEmpty()) 
                {
                   Object[] event = (Object[]) eventQueue.firstElement();
                   eventQueue.removeElementAt(0);
                   try 
                   {
                      // A failing handler is ignored, so the loop survives and the message still
                      // counts as processed.
                      DemoFactory.dispatch(((Integer) event[0]).intValue(), event[2]);
                   } 
                   catch (Throwable ignored) { }
                   lastProcessedId = ((Integer) event[1]).intValue();
                }
                Thread.yield();
             }
         }
      }
      
      catch (Throwable e)
      {
         
         // thread died, restart it
         if (threadStates[threadIndex] == THREAD_STATE_RUNNING && (threadIndex == 0 || threadIndex == 1)) 
         {
            // Only the advance or events thread is restarted, and only while its slot still reads
            // running. After 200 ms a replacement takes the same index, and the return skips
            // clearing the slot.
            try 
            {
               Thread.sleep(200);
            } 
            catch (InterruptedException ignored) { }
            new DemoController(threadIndex);
            return;
         }
      }
      
      synchronized(threadStates) 
      {
         // Threads that end or fail leave their slot idle, which lets the destroy wait finish
         // early.
         threadStates[threadIndex] = THREAD_STATE_IDLE; // we're not here anymore
         return;
      }
   }
   //////////////////////////////////////////////////////////////////////////////////////////////////
   
   //////////////////////////////////////////////////////////////////////////////////////////////////
   // RMS IO
   
   public static final byte[] readRecord(String name) throws Exception 
   {
      RecordStore recordstore = null;
      try 
      {
         recordstore = RecordStore.openRecordStore(name, false);
         // An empty store is reported as a NullPointerException, and a missing store makes
         // openRecordStore throw; the finally block always closes the store and ignores close
         // failures.
         if (recordstore == null || recordstore.getNumRecords() < 1) 
         {
            throw new NullPointerException();
         }
         return recordstore.getRecord(1);
      } 
      finally 
      {
         try 
         {
            if (recordstore != null) 
            {
               recordstore.closeRecordStore();
            }
         } 
         catch (Exception ignored) { }
      }
   }
   
   public static final void writeRecord(byte[] data, String name) throws Exception 
   {
      RecordStore recordstore = null;
      try 
      {
         recordstore = RecordStore.openRecordStore(name, true);
         if (recordstore.getNumRecords() < 1) 
         {
            // A store with no records gets an empty one first, so setRecord has a record 1 to
            // replace; only record 1 is ever written.
            recordstore.addRecord(null, 0, 0);
         }
         recordstore.setRecord(1, data, 0, data.length);
      } 
      finally 
      {
         try 
         {
            if (recordstore != null) 
            {
               recordstore.closeRecordStore();
            }
         } 
         catch (Exception ignored) { }
      }
   }
   //////////////////////////////////////////////////////////////////////////////////////////////////

}
