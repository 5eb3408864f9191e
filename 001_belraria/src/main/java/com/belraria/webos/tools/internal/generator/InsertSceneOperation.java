/*
 * Adds a scene name to the entry for one assistant source inside a JSON array file under a base
 * directory, then writes the whole array back, or prints it to standard output on a dry run. A
 * missing file starts as an empty array, and a missing entry is appended with its "source" set.
 * The entry's "scenes" value grows from absent to a single string to an array as names are added.
 * If the name is already listed, run returns before writing anything. equals and hashCode use the
 * location, assistant path and sources path, but not the scene name.
 */
package com.belraria.webos.tools.internal.generator;

import com.belraria.webos.util.JsonUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InsertSceneOperation extends Operation
{
    private File location;
    private String assistantPath;
    private String sceneName;
    private String sourcesPath;

    public InsertSceneOperation(File location, String scene, String assistantPath, String sourcesPath)
    {
        this.location = location;
        this.sceneName = scene;
        this.assistantPath = assistantPath;
        this.sourcesPath = sourcesPath;
    }
    
    /**
     * Run this operation using the context and templates specified.
     * 
     * @param engine the velocity engine to use
     * @param context the velocity context to use
     * @param dryRun if true, do not perform real operations  
     * @param overwrite if true, allow this operation to overwrite any existing files  
     * @throws OperationException if an error occurred
     */
    public void run(VelocityEngine engine, VelocityContext context, boolean dryRun, boolean overwrite) throws OperationException
    {
        if (logger.isLoggable(Level.FINEST))
        {
            logger.finest("adding " + assistantPath + " to " + sourcesPath);
        }
        
        // Starting empty means a missing file produces a one-entry array holding only the new
        // scene.
        JSONArray scenesConfig = new JSONArray();
        // The path is joined with "/" as plain text, so sourcesPath is taken relative to location.
        File scenesFile = new File(this.location + "/" + sourcesPath);

        if (scenesFile.exists()) {
            try
            {
                scenesConfig = JsonUtil.readJSONArray(scenesFile);
            }
            catch (JSONException e)
            {
                throw new OperationException(e);
            }
            catch (IOException e)
            {
                throw new OperationException(e);
            }
        }
        
        String json = null;
        try
        {
            JSONObject sceneObject = null;
            for (int ii = 0; ii < scenesConfig.length(); ii++)
            {
                Object obj = scenesConfig.get(ii);
                // Only entries that are not objects abort the run; objects with an absent or empty
                // "source" are skipped at the next check.
                if (!(obj instanceof JSONObject))
                {
                    throw new OperationException(scenesFile + " contains malformed entry at index " + ii);
                }
                JSONObject currentEntry = (JSONObject)obj;
                String source = currentEntry.optString("source", null);
                if (source == null || source.length() == 0)
                {
                    continue;
                }
                currentEntry.put("source", source);
                // Only the first entry whose source matches is updated; later entries with the
                // same source stay as they are.
                if (source.equals(assistantPath))
                {
                    sceneObject = currentEntry;
                    break;
                }
            }
            if (sceneObject == null)
            {
                sceneObject = new JSONObject();
                sceneObject.put("source", assistantPath);
                scenesConfig.put(sceneObject);
            }
            // Example: with "scenes" absent it becomes "main"; adding "detail" then turns it into
            // ["main","detail"]; adding "extra" appends to that array.
            Object scenes = sceneObject.opt("scenes");
            if (scenes == null)
            {
                sceneObject.put("scenes", sceneName);
            }
            else if (scenes instanceof String)
            {
                String scene = (String)scenes;
                if (scene.equals(sceneName))
                {
                    // Returning here skips serialisation and output, so a repeated insert leaves
                    // the file unchanged.
                    return;
                }
                JSONArray array = new JSONArray();
                array.put(scene);
                array.put(sceneName);
                sceneObject.put("scenes", array);
            }
            else if (scenes instanceof JSONArray)
            {
                JSONArray array = (JSONArray)scenes;
                for (int ii = 0; ii < array.length(); ii++)
                {
                    // getString throws JSONException for a non-string element, and the catch below
                    // turns it into an OperationException.
                    String scene = array.getString(ii);
                    if (scene.equals(sceneName))
                    {
                        return;
                    }
                }
                array.put(sceneName);
            }
            else
            {
                throw new OperationException(scenesFile + " contains malformed entry for " + assistantPath);
            }
            // The argument 4 gives four-space indentation to the rewritten file.
            json = scenesConfig.toString(4);
        }
        catch (JSONException e)
        {
            throw new OperationException(e);
        }
        
        // The JSON writer escapes "/" as "\/"; this replaces each "\/" with "/", so a source such
        // as app/assistants/main-assistant.js is written without backslashes.
        json = json.replaceAll("\\\\/", "\\/");
        
        // only the file stream is closed; System.out stays open on a dry run
        OutputStream output = null;
        try {
            OutputStream outputStream;
            if (dryRun)
            {
                outputStream = System.out;
            }
            else
            {
                outputStream = new FileOutputStream(scenesFile);
                output = outputStream;
            }
            // getBytes uses the platform default charset, so non-ASCII names depend on that
            // setting.
            outputStream.write(json.getBytes());
        }
        catch (IOException e)
        {
            throw new OperationException(e);
        }
        finally
        {
            if (output != null)
            {
                try { output.close(); } catch (IOException e) {}
            }
        }
    }
        
    // inherit javadoc
    @Override
    public String toString()
    {
        return  "adding " + assistantPath + " to " + sourcesPath;
    }

    // inherit javadoc
    @Override
    public boolean equals(Object obj)
    {
        if (obj == this)
        {
            return true;
        }
        if (!(obj instanceof InsertSceneOperation))
        {
            return false;
        }
        InsertSceneOperation other = (InsertSceneOperation)obj;
        if (!other.location.equals(location))
        {
            return false;
        }
        if (!other.assistantPath.equals(assistantPath))
        {
            return false;
        }
        if (!other.sourcesPath.equals(sourcesPath))
        {
            return false;
        }
        return true;
    }

    // inherit javadoc
    @Override
    public int hashCode()
    {
        int hash = 17;
        hash = hash + location.hashCode();
        hash = 31 * hash + assistantPath.hashCode();
        // The extra 17 added here is part of the formula; changing it changes every hash, though
        // equals is unaffected.
        hash = 17 + 31 * hash + sourcesPath.hashCode();
        return hash;
    }

    //
    // private instance data
    //
    
    private final Logger logger = Logger.getLogger("com.belraria.webos.tools");
}
