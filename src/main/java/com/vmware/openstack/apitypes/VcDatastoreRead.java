/*
 * Lists a datastore by name and moref; it adds nothing to VcResourceRead.
 */
package com.vmware.openstack.apitypes;

public class VcDatastoreRead extends VcResourceRead {
   public VcDatastoreRead(String name, String moref) { super(name, moref); }
}
