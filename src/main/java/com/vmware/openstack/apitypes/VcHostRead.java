/*
 * Lists a host by name and moref; it adds nothing to VcResourceRead.
 */
package com.vmware.openstack.apitypes;

public class VcHostRead extends VcResourceRead {
   public VcHostRead(String name, String moref) { super(name, moref); }
}
