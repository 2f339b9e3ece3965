package com.garravan.irt.pro.ejbclient;

/**
 * Remote EJB client of the object access bean of a PI system's repository and directory; it exists only when the SAP
 * EJB client libraries are on the classpath (PiEjbClientsConfig).
 */
public class ObjectAccessBeanClient {
}
