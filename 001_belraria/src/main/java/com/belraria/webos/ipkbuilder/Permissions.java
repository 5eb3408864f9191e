/*
 * Holds Unix mode bits plus owner and group, by id and name, for a packaged entry; values are
 * fixed at construction and only read back.
 */
package com.belraria.webos.ipkbuilder;

public class Permissions
{
    /**
     * Mode literals are octal: 0644 is decimal 420.
     */
    public static final Permissions DEFAULT_FILE = new Permissions( 0644 );  
    public static final Permissions DEFAULT_DIR  = new Permissions( 0755 );  
    
    private final int mode;
    private final String userName;
    private final int userId;
    private final String groupName;
    private final int groupId;

    /**
     * Owner defaults to uid 0 "root" and group to gid 0 "wheel".
     */
    public Permissions( int mode )
    {
        this( mode, 0, "root", 0, "wheel" );
    }
    
    public Permissions( int mode, int userId, String userName, int groupId, String groupName )
    {
        this.mode = mode;
        
        this.userId = userId;
        this.userName = userName;
        
        this.groupId = groupId;
        this.groupName = groupName;
    }
    
    public final int getMode()
    {
        return this.mode;
    }
    
    public final int getUserId()
    {
        return this.userId;
    }

    public final int getGroupId()
    {
        return this.groupId;
    }
    
    public final String getUserName()
    {
        return this.userName;
    }

    public final String getGroupName()
    {
        return this.groupName;
    }
    
    @Override
    public final String toString()
    {
        // Mode is printed in octal, so DEFAULT_FILE gives "644 root(0):wheel(0)".
        return String.format( "%o %s(%d):%s(%d)", mode, userName, userId, groupName, groupId );
    }
}
