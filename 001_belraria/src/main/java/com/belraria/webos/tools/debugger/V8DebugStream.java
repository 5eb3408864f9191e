package com.belraria.webos.tools.debugger;

import com.belraria.webos.tools.fileio.JSONInputStream;
import com.belraria.webos.tools.fileio.JSONOutputStream;

/**
 * A stream used to perform V8 JavaScript engine debugging operations.
 */
public interface V8DebugStream extends JSONInputStream, JSONOutputStream {

}
