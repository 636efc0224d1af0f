/*
 * Holds one server's fixed details: a private copy of its path, profile name, proxy flag, JMX
 * service URL and owning farm. The enterprise, node and server names are read from positions 1, 3
 * and 4 of the path when requested. The binding string is generated once at construction. The
 * static getInstance factory is the only way to create one.
 */
package com.ixravio.management.service.impl.ldap;

import com.ixravio.management.Server;
import com.ixravio.management.exception.ManagementException;
import com.ixravio.management.service.AbstractServerImpl;
import com.ixravio.management.service.InvalidPathException;
import com.ixravio.management.service.Path;
import com.ixravio.management.service.ldap.LDAPFarm;

import javax.management.remote.JMXServiceURL;

class LDAPServer extends AbstractServerImpl implements Server
{
    private final Path        myPath;
    private final String      profileName;
    private final boolean     isProxied;
    private final JMXServiceURL    url;
    private final String      binding;
    private final LDAPFarm farm;

    private LDAPServer(Path path, String profileName, boolean isProxied, JMXServiceURL url, LDAPFarm farm) throws InvalidPathException
    {
        // Copying keeps later changes to the caller's Path out of this object, and the binding
        // below is generated from the copy.
        myPath = path.copy();
        this.profileName = profileName;
        this.isProxied = isProxied;
        this.url = url;
        // May throw InvalidPathException, which getInstance passes on as a ManagementException.
        this.binding = myPath.generateBinding();
        this.farm = farm;
    }

   
    static LDAPServer getInstance(Path path, String profileName, boolean isProxied, JMXServiceURL url, LDAPFarm farm)
            throws ManagementException
    {
        return new LDAPServer(path, profileName, isProxied, url, farm);
    }

    public String getNodeName()
    {
        // Position 3 of the path holds the node name, between the enterprise name at position 1
        // and the server name at position 4.
        return myPath.getString(3);
    }

    public String getServerName()
    {
        return myPath.getString(4);
    }

    public String getEnterpriseName()
    {
        return myPath.getString(1);
    }

    public String getProfileName()
    {
        return profileName;
    }

    public String getBinding()
    {
        return binding;
    }

    public JMXServiceURL getURL()
    {
        return url;
    }

    @Override
    protected Path getPath()
    {
        return myPath;
    }

    public boolean isServerProxied()
    {
        return isProxied;
    }

    public LDAPFarm getLdapFarm()
    {
        return farm;
    }

}
