/*
 * Looks up a remote change list bean over JNDI and asks it for the open change list that holds a
 * given object. The agent's connection properties supply host, port and credentials, and the
 * registry type picks the bean name. The bean's home and finder are called by reflection, so only
 * their method names and String parameters are bound here. Any naming or reflective failure comes
 * back as a RemoteEjbAccessException that names the bean and the system URL.
 */
package com.garravan.irt.pro.ejbclient;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.pro.exception.RemoteEjbAccessException;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Remote EJB client of the change list management bean of a PI system's repository and directory; it exists only when the SAP
 * EJB client libraries are on the classpath (PiEjbClientsConfig). The bean is reached over the system's P4 port (HTTP port + 4).
 */
public class ChangeListMgmtBeanClient {

    /**
     * JNDI context factory class, loaded by name at runtime; if it cannot be found, InitialContext
     * throws a NamingException, which is wrapped below.
     */
    private static final String INITIAL_CONTEXT_FACTORY = "com.sap.engine.services.jndi.InitialContextFactoryImpl";

    /**
     * The open change list of the registry that holds the object (by its object id and version id), or null when none does.
     */
    public Object findOpenChangelistWithObjectByObjectId(String objectId, String versionId, RegistryType registryType, Agent agent)
        throws RemoteEjbAccessException {
        ConnectionProperties connectionProperties = agent.toConnectionProperties();
        Hashtable<String, Object> environment = new Hashtable<>();
        environment.put(Context.INITIAL_CONTEXT_FACTORY, INITIAL_CONTEXT_FACTORY);
        // Example: host H with port 50000 gives the provider URL H:50004.
        environment.put(Context.PROVIDER_URL, connectionProperties.getHost() + ":" + (connectionProperties.getPort() + 4));
        environment.put(Context.SECURITY_PRINCIPAL, connectionProperties.getUsername());
        environment.put(Context.SECURITY_CREDENTIALS, connectionProperties.getPassword());
        // REPOSITORY maps to rep/ChangeListMgmt; every other value, null included, maps to
        // dir/ChangeListMgmt.
        String beanName = (registryType == RegistryType.REPOSITORY ? "rep" : "dir") + "/ChangeListMgmt";
        try {
            Context context = new InitialContext(environment);
            try {
                Object home = context.lookup(beanName);
                Object bean = home.getClass().getMethod("create").invoke(home);
                return bean.getClass().getMethod("findOpenChangelistWithObject", String.class, String.class).invoke(bean, objectId, versionId);
            } finally {
                // Closing in finally releases the context whether the lookup and call return or
                // throw.
                context.close();
            }
        } catch (NamingException | ReflectiveOperationException ex) {
            throw new RemoteEjbAccessException(String.format("Change list management bean %s of %s can't be called: %s",
                beanName, connectionProperties.getURL(), ex.getMessage()), ex);
        }
    }
}
