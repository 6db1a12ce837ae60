/*
 * Lists a datacenter by name and moref; it adds nothing to VcResourceRead.
 */
package com.vmware.openstack.apitypes;

public class VcDatacenterRead extends VcResourceRead {
   public VcDatacenterRead(String name, String moref) { super(name, moref); }
}
