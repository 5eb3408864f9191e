/*
 * Gives every class in the package one named java.util.logging logger, looked up on each call.
 */
package com.belraria.webos.ipkbuilder;

import java.util.logging.Logger;

public class LogUtil
{
    private LogUtil() { }
    
    public static Logger getLogger()
    {
        return Logger.getLogger("com.belraria.webos.ipkbuilder");
    }
    

}
