/*
 * Records a scene name under a script entry in a JSON sources file. run reads that file as an
 * array, or starts an empty one if the file is missing. It finds the first object whose "source"
 * equals assistantPath, or appends a new one. It then adds sceneName to that object's "scenes"
 * value, which may be missing, a single string or an array. The result is pretty-printed and
 * written back to the file, or to standard output on a dry run. If the scene is already listed,
 * run returns without writing anything. equals and hashCode use location, assistantPath and
 * sourcesPath.
 */
package com.belraria.webos.generator.templates.newscene;

import com.belraria.webos.generator.internal.Operation;
import com.belraria.webos.generator.internal.OperationException;
import com.belraria.webos.util.JsonUtil;
import com.belraria.webos.util.Logging;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.logging.Level;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * InsertSceneOperation is the operation for inserting a new scene
 * assistant into the specified sources.json.
 */
public class InsertSceneOperation extends Operation {

    /**
     * Base directory; sourcesPath is resolved against it with "/" in run.
     */
    private File location;
    private String sceneName;
    private String assistantPath;
    private String sourcesPath;

    public InsertSceneOperation(File theLocation,
                                String theSceneName,
                                String theAssistantPath,
                                String theSourcesPath) {
        location = theLocation;
        sceneName = theSceneName;
        assistantPath = theAssistantPath;
        sourcesPath = theSourcesPath;
    }

    public void run(VelocityEngine engine, VelocityContext context,
                    boolean dryRun) throws OperationException {
        if (Logging.getLogger().isLoggable(Level.FINEST)) {
            Logging.getLogger().finest("adding "+
                                       assistantPath+" to "+
                                       sourcesPath);
        }

        // With no existing file, the array starts empty, so the first insertion produces a file
        // with a single entry.
        JSONArray sourcesArray = new JSONArray();

        File sourcesFile = new File(location+"/"+sourcesPath);
        if (sourcesFile.exists()) {
            try {
                sourcesArray = JsonUtil.readJSONArray(sourcesFile);
            } catch (JSONException ex) {
                throw new OperationException(ex);
            } catch (IOException ex) {
                throw new OperationException(ex);
            }
        }

        String contents = null;
        try {

            // look for the assistant entry
            final int length = sourcesArray.length();
            JSONObject assistantEntry = null;
            for (int i = 0; i < length; i++) {
                // Every element must be a JSON object; one bad element aborts the run before
                // anything is written.
                final Object obj = sourcesArray.get(i);
                if (!(obj instanceof JSONObject)) {
                    throw new OperationException(sourcesFile+
                                                 " contains "+
                                                 "malformed entry "+
                                                 "at index "+i);
                }

                final JSONObject entry = (JSONObject)obj;
                // Entries without a "source" string are skipped rather than rejected.
                final String source = entry.optString("source", null);
                if (source != null) {
                    entry.put("source", source);
                    if (source.equals(assistantPath)) {
                        assistantEntry = entry;
                        // The first matching entry wins; any later duplicates of the same source
                        // are left as they are.
                        break;
                    }
                }
            }

            // create assistant entry if not found
            if (assistantEntry == null) {
                // A new entry is appended at the end, after all existing entries.
                assistantEntry = new JSONObject();
                assistantEntry.put("source", assistantPath);
                sourcesArray.put(assistantEntry);
            }

            //
            // Add the scene name to the assistant
            //

            final Object scenesObj = assistantEntry.opt("scenes");
            if (scenesObj != null) {

                // replace a single String object with a JSONArray
                // for better future handling of multiple scenes
                if (scenesObj instanceof String) {
                    // For example, "scenes":"main" with sceneName "prefs" becomes
                    // ["main","prefs"], while sceneName "main" returns without writing.
                    final String sceneStr = (String)scenesObj;
                    if (sceneStr.equals(sceneName)) {
                        // stop looking...already exists...
                        return;
                    }
                    // else convert to an array of scene names
                    final JSONArray scenesArray = new JSONArray();
                    scenesArray.put(sceneStr);
                    scenesArray.put(sceneName);
                    assistantEntry.put("scenes", scenesArray);
                }
                else
                if (scenesObj instanceof JSONArray) {
                    final JSONArray scenesArray = (JSONArray)scenesObj;
                    for (int i = 0; i < scenesArray.length(); i++) {
                        final String sceneStr = scenesArray.getString(i);
                        if (sceneStr.equals(sceneName)) {
                            // stop looking...already exists...
                            return;
                        }
                    }
                    // A new scene goes at the end of the existing list, after a scan confirms it
                    // is absent.
                    scenesArray.put(sceneName);
                }
                else {
                    // A "scenes" value that is neither a string nor an array, such as a number or
                    // an object, fails the run.
                    throw new OperationException(sourcesFile+
                                                 " contains "+
                                                 "malformed entry "+
                                                 "for "+assistantPath);
                }
            }
            else {
                // The first scene is stored as a plain string and only becomes an array once a
                // second scene is added.
                assistantEntry.put("scenes", sceneName);
            }

            // save/return the new sources.json contents
            contents = sourcesArray.toString(4);

        }
        catch (JSONException ex) {
            throw new OperationException(ex);
        }

        // org.json writes "/" as "\/"; this replacement turns each such pair back into a plain
        // "/", e.g. "app\/assistants\/x.js" becomes "app/assistants/x.js".
        contents = contents.replaceAll("\\\\/", "\\/");

        OutputStream output = null;
        try {
            // for a dry run, we should write to System.out
            final OutputStream outputStream;
            if (dryRun) {
                outputStream = System.out;
            }
            else {
                outputStream = new FileOutputStream(sourcesFile);
                // Only the file stream is recorded in output, so the finally block closes the file
                // but never System.out.
                output = outputStream;
            }
            // getBytes with no argument uses the platform's default charset.
            outputStream.write(contents.getBytes());
        }
        catch (IOException ex) {
            throw new OperationException(ex);
        }
        finally {
            if (output != null) {
                try {
                    // A failure while closing is swallowed, so it does not replace the outcome of
                    // the write.
                    output.close();
                }
                catch (IOException ex) {
                    // ignore
                }
            }
        }

    } // run(VelocityEngine,VelocityContext,boolean)

    /**
     * The text shows the assistant and the sources file but not the scene name.
     */
    public String toString() {
        final StringBuilder str = new StringBuilder();
        str.append("adding ");
        str.append(assistantPath);
        str.append(" to ");
        str.append(sourcesPath);
        return str.toString();
    }

    public boolean equals(Object obj) {
        if (obj == this)
            return true;
        if (!(obj instanceof InsertSceneOperation))
            return false;
        InsertSceneOperation other = (InsertSceneOperation)obj;
        // All three compared fields must be non-null, or comparing operations throws.
        if (!other.location.equals(this.location))
            return false;
        if (!other.assistantPath.equals(this.assistantPath))
            return false;
        if (!other.sourcesPath.equals(this.sourcesPath))
            return false;
        return true;
    }

    public int hashCode() {
        // Combines the same three fields that equals compares, so equal operations get equal
        // hashes.
        return 17+((((17+this.location.hashCode())*
                  31+this.assistantPath.hashCode())*
                 31+this.sourcesPath.hashCode()));
    }

} // class InsertSceneOperation
