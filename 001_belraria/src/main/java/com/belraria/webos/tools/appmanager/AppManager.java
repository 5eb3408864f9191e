package com.belraria.webos.tools.appmanager;

import com.belraria.webos.device.DeviceConnection;
import com.belraria.webos.device.OSVersion;
import com.belraria.webos.tools.fileio.JSONInputStream;
import com.belraria.webos.tools.packagemanager.AppInfo;
import com.belraria.webos.tools.servicemanager.ServiceManager;
import com.belraria.webos.util.ServiceUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * AppManager.java
 * 
 * Allows query and launch of applications on a device.
 */
public class AppManager
{
   private DeviceConnection connection;

   public AppManager(DeviceConnection connection)
   {
      this.connection = connection;
   }

   protected DeviceConnection getConnection()
   {
      return connection;
   }

   /**
    * Launch or activate an application
    * 
    * @param id the id of the application to launch
    * @param relaunch if true then close and restart the application
    * @param params launch parameters or null
    * 
    * @return information of the running application
    * 
    * @throws IOException if anything goes wrong
    */
   public RunningAppInfo launchApp(String id, boolean relaunch, JSONObject params) throws IOException
   {
      // With relaunch, every stage of a running instance is closed before the launch is sent. If
      // the app is not running, nothing is closed.
      if (relaunch) {
         RunningAppInfo app = findRunningApp(id);
         if (app != null) {
            closeApp(app);
         }
      }

      JSONObject obj = new JSONObject();
      try {
         obj.put("id", id);
         // An empty params object is left out of the request instead of being sent as {}.
         if (params != null && params.length() > 0) {
            obj.put("params", params);
         }
      } catch (JSONException e) {
         throw new IOException("JSON error: " + e);
      }

      JSONInputStream lsStream = new ServiceManager(getConnection()).lunaSend(
            new String[]
            {
               "-n", "1"
            }, "com.belraria.applicationManager", "launch", obj);
      try {
         JSONObject response = lsStream.readJSONObject();
         ServiceUtil.checkResponseSuccess(response);
   
         // The result comes from a fresh running-apps query, so it is null if the app is not in
         // that list at that moment.
         return findRunningApp(id);   
      } catch (JSONException e) {
         throw new IOException("JSON error: " + e);
      } finally {
         // The stream is closed on every path, including when the response reports failure.
         lsStream.close();
      }
   }

   /**
    * Close all stages of an application, if it is running
    * 
    * @param id the id of the application to close
    * 
    * @throws IOException if anything goes wrong
    */
   public void closeApp(String id) throws IOException
   {
      RunningAppInfo app = findRunningApp(id);
      if (app != null) {
         closeApp(app);
      }
   }

   /**
    * Close all stages of a running app
    * 
    * @param app information on the running app
    * 
    * @throws IOException if anything goes wrong
    */
   public void closeApp(RunningAppInfo app) throws IOException
   {
      // Stages are closed one by one in the listed order. An IOException on one stops the loop and
      // leaves the later stages open.
      String[] pids = app.getProcessIds();
      for (String pid : pids) {
         doCloseStage(pid);
      }
   }

   /**
    * Find the app information for an application, if it is running
    * 
    * @param id id of the application to find
    * @return app information for the running instance of the application, or null if it is not running
    * @throws IOException if anything goes wrong
    */
   public RunningAppInfo findRunningApp(String id) throws IOException
   {
      RunningAppInfo[] apps = listRunningApps();
      for (RunningAppInfo info : apps) {
         // The comparison is exact and case-sensitive, and a null id throws NullPointerException.
         // The listing merges entries by id, so at most one entry matches.
         if (id.equals(info.getId())) {
            return info;
         }
      }

      return null;
   }

   /**
    * Close a stage of a running app.
    * 
    * @param app information on the running app
    * @param stageId the stage to close
    * 
    * @throws IOException if anything goes wrong or the stage is not found in the app
    */
   public void closeApp(RunningAppInfo app, String stageId) throws IOException
   {
      String[] pids = app.getProcessIds();
      for (String p : pids) {
         // The stage id must be one of the app's known process ids. An unknown id fails here
         // without sending any request.
         if (p.equals(stageId)) {
            doCloseStage(p);
            return;
         }
      }

      throw new IOException("stage " + stageId + " not found");
   }

   /**
    * Sends a close request for one process id and throws if the service does not report success.
    */
   private void doCloseStage(String stageId) throws IOException
   {
      JSONObject obj = new JSONObject();
      try {
         obj.put("processId", stageId);
      } catch (JSONException e) {
         throw new IOException("JSON error: " + e);
      }

      JSONInputStream lsStream = new ServiceManager(getConnection()).lunaSend(
            new String[]
            {
               "-n", "1"
            }, "com.belraria.applicationManager", "close", obj);
      try {
         JSONObject response = lsStream.readJSONObject();
         ServiceUtil.checkResponseSuccess(response);
      } catch (JSONException e) {
         throw new IOException("JSON error: " + e);
      } finally {
         lsStream.close();
      }
   }

   /**
    * List the apps that are currently running.
    * 
    * @return information on the currently running applications
    * 
    * @throws IOException if anything goes wrong
    */
   public RunningAppInfo[] listRunningApps() throws IOException
   {
      // Below VERSION150 the request only fails on a missing response. From VERSION150 on, the
      // response must also report success.
      OSVersion version = getConnection().getOSVersion();
      boolean preBlowFish = version.compareTo(OSVersion.VERSION150) < 0;

      if (preBlowFish) {
         return doListRunningAppsPreBlowfish();
      } else {
         return doListRunningApps();
      }
   }

   private RunningAppInfo[] doListRunningAppsPreBlowfish() throws IOException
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
   
         // Entries that share an id are merged into one RunningAppInfo holding every process id.
         // For example, two stages of "x" with pids 1001 and 1002 give one entry with both. The
         // result order follows the HashMap and is unspecified.
         Map<String, RunningAppInfo> map = new HashMap<String, RunningAppInfo>();
         // A missing "running" array or a missing id or processid field throws JSONException,
         // which is reported as IOException.
         JSONArray apps = response.getJSONArray("running");
         for (int i = 0; i < apps.length(); i++) {
            // A non-object entry throws ClassCastException, which is not turned into an
            // IOException.
            JSONObject obj = (JSONObject) apps.get(i);
   
            String id = obj.getString("id");
            RunningAppInfo info = map.get(id);
            if (info == null) {
               info = new RunningAppInfo(id);
               map.put(id, info);
            }
   
            String pid = obj.getString("processid");
            info.addProcessId(pid);
         }
   
         Collection<RunningAppInfo> appSet = map.values();
         return appSet.toArray(new RunningAppInfo[appSet.size()]);
      } catch (JSONException e) {
         throw new IOException("JSON error: " + e);
      } finally {
         lsStream.close();
      }
   }

   private RunningAppInfo[] doListRunningApps() throws IOException
   {
      JSONInputStream lsStream = new ServiceManager(getConnection()).lunaSend(
            new String[]
            {
               "-n", "1"
            }, "com.belraria.applicationManager", "running", new JSONObject());
      try {
         JSONObject response = lsStream.readJSONObject();
         ServiceUtil.checkResponseSuccess(response);
   
         // Groups entries by id the same way as the older-version path, after the success check.
         Map<String, RunningAppInfo> map = new HashMap<String, RunningAppInfo>();
         JSONArray apps = response.getJSONArray("running");
         for (int i = 0; i < apps.length(); i++) {
            JSONObject obj = (JSONObject) apps.get(i);
   
            String id = obj.getString("id");
            RunningAppInfo info = map.get(id);
            if (info == null) {
               info = new RunningAppInfo(id);
               map.put(id, info);
            }
   
            String pid = obj.getString("processid");
            info.addProcessId(pid);
         }
   
         Collection<RunningAppInfo> appSet = map.values();
         return appSet.toArray(new RunningAppInfo[appSet.size()]);
      } catch (JSONException e) {
         throw new IOException("JSON error: " + e);
      } finally {
         lsStream.close();
      }
   }

   /**
    * List the apps that are installed on the device.
    * 
    * @return information on the installed applications
    * 
    * @throws IOException if anything goes wrong
    */
   public AppInfo[] listApps() throws IOException
   {
      OSVersion version = getConnection().getOSVersion();
      boolean preBlowFish = version.compareTo(OSVersion.VERSION150) < 0;

      if (preBlowFish) {
         return doListAppsPreBlowfish();
      } else {
         return doListApps();
      }   
   }

   /**
    * Find the app information for an application, if it is currently installed on this device.
    * 
    * @param id id of the application to find
    * @return app information for the application, or null if it is not currently installed
    * @throws IOException if anything goes wrong
    */
   public AppInfo findApp(String id) throws IOException
   {
      AppInfo[] apps = listApps();
      for (AppInfo info : apps) {
         if (id.equals(info.getId())) {
            return info;
         }
      }

      return null;
   }

   private AppInfo[] doListAppsPreBlowfish() throws IOException
   {
      JSONInputStream lsStream = new ServiceManager(getConnection()).lunaSend(
            new String[]
            {
               "-n", "1"
            }, "com.belraria.applicationManager", "listApps", new JSONObject());
      try {
         JSONObject response = lsStream.readJSONObject();
         if (response == null) {
            throw new IOException("no response");
         }

         List<AppInfo> appsList = new ArrayList<AppInfo>();
         JSONArray apps = response.getJSONArray("apps");
         for (int i = 0; i < apps.length(); i++) {
            JSONObject obj = (JSONObject) apps.get(i);
   
            String id = obj.getString("id");
            // Version and title are optional and become null when absent. A missing id fails the
            // whole listing.
            String version = obj.optString("version", null);
            String title = obj.optString("title", null);

            AppInfo info = new AppInfo(id, version, title);
            appsList.add(info);
         }

         // The result keeps the order of the "apps" array in the response.
         return appsList.toArray(new AppInfo[appsList.size()]);
      } catch (JSONException e) {
         throw new IOException("JSON error: " + e);
      } finally {
         lsStream.close();
      }
   }

   private AppInfo[] doListApps() throws IOException
   {
      JSONInputStream lsStream = new ServiceManager(getConnection()).lunaSend(
            new String[]
            {
               "-n", "1"
            }, "com.belraria.applicationManager", "listApps", new JSONObject());
      try {
         JSONObject response = lsStream.readJSONObject();
         ServiceUtil.checkResponseSuccess(response);

         List<AppInfo> appsList = new ArrayList<AppInfo>();
         JSONArray apps = response.getJSONArray("apps");
         for (int i = 0; i < apps.length(); i++) {
            JSONObject obj = (JSONObject) apps.get(i);
   
            String id = obj.getString("id");
            String version = obj.optString("version", null);
            String title = obj.optString("title", null);

            AppInfo info = new AppInfo(id, version, title);
            appsList.add(info);
         }

         return appsList.toArray(new AppInfo[appsList.size()]);
      } catch (JSONException e) {
         throw new IOException("JSON error: " + e);
      } finally {
         lsStream.close();
      }
   }

   /**
    * Launch the developer inspector for a stage in an application.
    * 
    * @param app information on the running app
    * @param stageId the stage to launch the developer inspector for
    * 
    * @throws IOException if anything goes wrong or the stage is not found in the app
    */
   public void inspectApp(RunningAppInfo app, String stageId) throws IOException
   {
      // The stage must belong to the given app, otherwise IOException is thrown before any request
      // is sent.
      String[] pids = app.getProcessIds();
      for (String p : pids) {
         if (p.equals(stageId)) {
            doInspectApp(app, p);
            return;
         }
      }

      throw new IOException("stage " + stageId + " not found");      
   }

   private void doInspectApp(RunningAppInfo appInfo, String stageId) throws IOException
   {
      OSVersion version = getConnection().getOSVersion();
      boolean preBlowFish = version.compareTo(OSVersion.VERSION150) < 0;

      if (preBlowFish) {
         doInspectStagePreBlowfish(appInfo, stageId);
      } else {
         doInspectStage(appInfo, stageId);
      }
   }

   private void doInspectStagePreBlowfish(RunningAppInfo appInfo, String stageId) throws IOException
   {
      JSONObject obj = new JSONObject();
      try {
         obj.put("processId", stageId);
      } catch (JSONException e) {
         throw new IOException("JSON error: " + e);
      }

      // Sent with "-i", and the stream is closed right away without reading a reply, so no
      // response status is checked.
      JSONInputStream lsStream = new ServiceManager(getConnection()).lunaSend(
            new String[]
            {
               "-i"
            }, "com.belraria.applicationManager", "inspect", obj);
      lsStream.close();
   }

   private void doInspectStage(RunningAppInfo appInfo, String stageId) throws IOException
   {
      JSONObject obj = new JSONObject();
      try {
         obj.put("processId", stageId);
      } catch (JSONException e) {
         throw new IOException("JSON error: " + e);
      }

      JSONInputStream lsStream = new ServiceManager(getConnection()).lunaSend(
            new String[]
            {
               "-i"
            }, "com.belraria.applicationManager", "inspect", obj);
      try {
         lsStream.readJSONObject();
      } finally {
         lsStream.close();
      }
   }
}
