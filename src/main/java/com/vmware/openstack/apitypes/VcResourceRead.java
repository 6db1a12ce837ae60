/*
 * Subclasses differ only in their type. The name and moref are fixed at construction and have no
 * setters.
 */
package com.vmware.openstack.apitypes;

/** A vCenter object as listed to the caller: its name and its moref as "type:value". */
public abstract class VcResourceRead {
   private final String name;
   private final String moref;

   protected VcResourceRead(String name, String moref) {
      this.name = name;
      this.moref = moref;
   }

   public String getName() { return name; }
   public String getMoref() { return moref; }
}
