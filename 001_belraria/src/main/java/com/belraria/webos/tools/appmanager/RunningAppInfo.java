package com.belraria.webos.tools.appmanager;

import java.util.ArrayList;
import java.util.List;

/**
 * RunningAppInfo.java
 * 
 * A running application and the process ids of its stages, in the order they were added.
 */
public class RunningAppInfo
{
   private final String id;
   private final List<String> processIds = new ArrayList<String>();

   public RunningAppInfo(String id)
   {
      this.id = id;
   }

   public String getId()
   {
      return id;
   }

   public String[] getProcessIds()
   {
      return processIds.toArray(new String[processIds.size()]);
   }

   public void addProcessId(String pid)
   {
      processIds.add(pid);
   }
}
