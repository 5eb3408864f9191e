/*
 * A PackagerException raised for validation failures, carrying an optional location string that
 * stays null until setLocation is called.
 */
package com.belraria.webos.tools.validator;

import com.belraria.webos.tools.packager.PackagerException;

public class ValidateException extends PackagerException {
    private static final long serialVersionUID = -7745476602616794076L;
    
    private String location;
    
    public ValidateException(String message)
    {
        super(message);
    }

    public ValidateException(Throwable t)
    {
        super(t);
    }

    public void setLocation(String location)
    {
        this.location = location;
    }
    
    public String getLocation()
    {
        return location;
    }
}
