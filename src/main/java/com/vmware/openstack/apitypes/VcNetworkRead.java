/*
 * Lists a network by name and moref; it adds nothing to VcResourceRead.
 */
package com.vmware.openstack.apitypes;

public class VcNetworkRead extends VcResourceRead {
   public VcNetworkRead(String name, String moref) { super(name, moref); }
}
