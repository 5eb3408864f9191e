package com.belraria.webos.tools.appmanager;

import com.belraria.webos.device.DeviceConnection;
import com.belraria.webos.device.OSVersion;
import com.belraria.webos.tools.fileio.JSONInputStream;
import com.belraria.webos.tools.servicemanager.ServiceManager;
import com.belraria.webos.util.ServiceUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * AppStateMonitor.java
 * 
 * Monitor for changes in the set of apps that are running
 */
public class AppStateMonitor
{
   /**
    * The pause between polls, in milliseconds, as passed to Object.wait.
    */
   private static final int POLL_INTERVAL = 2000;

   public interface AppStateListener
   {
      /**
       * Notification that an app has been started or stopped
       * 
       * @param id application id
       * @param running true if the app has started, false if it has stopped
       */
      void appStateChanged(String id, boolean running);
   }

   private ArrayList<AppStateListener> listeners = new ArrayList<AppStateListener>();
   /**
    * Holds the app ids seen on the last completed poll. getRunningApps reads it and each poll
    * replaces it.
    */
   private Set<String> currentlyRunning = new HashSet<String>();

   private DeviceConnection connection;
   private AppManager appManager;

   private MonitorThread thread = null;

   public AppStateMonitor(DeviceConnection connection)
   {
      this.connection = connection;
      appManager = new AppManager(connection);
   }

   /**
    * Get the Set of applications that are known to be running.
    * 
    * Note that due to inherent thread synchronization issues this collection of applications may already be stale when you get it. However, it can be helpful
    * when deciding whether to use a launch or activate call.
    * 
    * @return an array of application ids that are running
    */
   public String[] getRunningApps()
   {
      synchronized (currentlyRunning) {
         // Returns a copy, so callers can keep it while the monitor thread replaces the set.
         return currentlyRunning.toArray(new String[currentlyRunning.size()]);
      }
   }

   /**
    * Add a listener to receive notifications
    * 
    * @param listener the listener to add
    */
   public void addListener(AppStateListener listener)
   {
      synchronized (listeners) {
         if (!listeners.contains(listener)) {
            listeners.add(listener);
         }
      }
   }

   /**
    * Remove a listener from receiving notifications
    * 
    * @param listener the listener to remove
    */
   public void removeListener(AppStateListener listener)
   {
      synchronized (listeners) {
         listeners.remove(listener);
      }
   }

   private void fireEvent(Set<String> running, Set<String> notRunning)
   {
      AppStateListener[] safeList = null;

      synchronized (listeners) {
         // Listeners are copied under the lock and called outside it. A callback may add or remove
         // listeners without blocking, and the change does not affect the current round.
         safeList = listeners.toArray(new AppStateListener[listeners.size()]);
      }

      // Each listener gets all its "stopped" events before its "started" events. Listeners are
      // served one after another.
      for (AppStateListener l : safeList) {
         // fire "stopped" on all the apps that stopped first
         for (String id : notRunning) {
            // An exception from a callback only skips that one notification. The remaining ids and
            // listeners are still notified.
            try {
               l.appStateChanged(id, false);
            } catch (Exception e) {
               continue;
            }
         }

         // fire "started" on all the apps that started second
         for (String id : running) {
            try {
               l.appStateChanged(id, true);
            } catch (Exception e) {
               continue;
            }
         }
      }
   }

   /**
    * Start the monitor thread.
    */
   public void start()
   {
      thread = new MonitorThread();
      thread.start();
   }

   /**
    * Terminate the monitor thread.
    */
   public void stop()
   {
      if (thread != null) {
         thread.terminate();
         thread = null;
      }
   }

   private class MonitorThread extends Thread
   {
      private final Object sleeper = new Object();
      private volatile boolean alive = true;

      public MonitorThread()
      {
      }

      public void terminate()
      {
         // The flag is cleared before the notify. A thread that is waiting wakes and exits, and
         // one that is mid-query skips its events.
         alive = false;
         synchronized (sleeper) {
            sleeper.notify();
         }
      }

      @Override
      public void run()
      {
         // The first poll after start is the baseline, and fires nothing.
         boolean first = true;
         while (alive) {
            try {
               Set<String> nowRunning = new HashSet<String>();

               // query the set of running apps
               RunningAppInfo[] info = appManager.listRunningApps();
               for (RunningAppInfo app : info) {
                  nowRunning.add(app.getId());
               }

               // loop termination check
               if (!alive) {
                  // stop() may have been called during the query. Leaving here means no events
                  // fire after stop.
                  break;
               }

               // get the previous set of running apps
               Set<String> previous;
               synchronized (currentlyRunning) {
                  previous = currentlyRunning;
                  if (first) {
                     previous = nowRunning;
                     first = false;
                  }
               }

               Set<String> running;
               Set<String> notRunning;

               // calculate the delta
               running = new HashSet<String>(nowRunning);
               running.removeAll(previous);

               notRunning = new HashSet<String>(previous);
               // For example, previous {a,b} and now {b,c} give started {c} and stopped {a}.
               notRunning.removeAll(nowRunning);

               // save the new current set
               synchronized (currentlyRunning) {
                  currentlyRunning = nowRunning;
               }

               // fire change notifications
               if (!running.isEmpty() || !notRunning.isEmpty()) {
                  fireEvent(running, notRunning);
               }

               // sleep
               if (alive) {
                  synchronized (sleeper) {
                     try {
                        // Returns early when terminate() notifies. An interrupt just ends the
                        // wait.
                        sleeper.wait(POLL_INTERVAL);
                     } catch (InterruptedException e) {
                     }
                  }
               }
            } catch (IOException e) {
            }
         }
      }
   }

   private DeviceConnection getConnection()
   {
      return connection;
   }

   /**
    * List the apps that are currently running.
    * 
    * @return an array of application ids that are running
    * 
    * @throws IOException if anything goes wrong
    */
   public String[] listRunningApps() throws IOException
   {
      // Returns each running id once, whatever its number of stages, in unspecified order.
      OSVersion version = getConnection().getOSVersion();
      boolean preBlowFish = version.compareTo(OSVersion.VERSION150) < 0;

      if (preBlowFish) {
         return doListRunningAppsPreBlowfish();
      } else {
         return doListRunningApps();
      }
   }

   private String[] doListRunningAppsPreBlowfish() throws IOException
   {
      JSONInputStream lsStream = new ServiceManager(getConnection()).lunaSend(
            new String[]
            {
                  "-n", "1"
            }, "com.belraria.applicationManager", "running", new JSONObject());
      try {
         JSONObject response = lsStream.readJSONObject();
         if (response == null) {
            throw new IOException("no response");
         }

         Set<String> runningApps = new HashSet<String>();
         JSONArray apps = response.getJSONArray("running");
         for (int i = 0; i < apps.length(); i++) {
            JSONObject obj = (JSONObject) apps.get(i);
   
            String id = obj.getString("id");
            runningApps.add(id);
         }
   
         return runningApps.toArray(new String[runningApps.size()]);
      } catch (JSONException e) {
         throw new IOException("JSON error: " + e);
      } finally {
         lsStream.close();
      }
   }

   private String[] doListRunningApps() throws IOException
   {
      JSONInputStream lsStream = new ServiceManager(getConnection()).lunaSend(
            new String[]
            {
                  "-n", "1"
            }, "com.belraria.applicationManager", "running", new JSONObject());
      try {
         JSONObject response = lsStream.readJSONObject();
         ServiceUtil.checkResponseSuccess(response);

         Set<String> runningApps = new HashSet<String>();
         JSONArray apps = response.getJSONArray("running");
         for (int i = 0; i < apps.length(); i++) {
            JSONObject obj = (JSONObject) apps.get(i);
   
            String id = obj.getString("id");
            runningApps.add(id);
         }
   
         return runningApps.toArray(new String[runningApps.size()]);
      } catch (JSONException e) {
         throw new IOException("JSON error: " + e);
      } finally {
         lsStream.close();
      }
   }
}
