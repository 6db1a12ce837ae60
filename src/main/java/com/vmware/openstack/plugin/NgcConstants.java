package com.vmware.openstack.plugin;

/** The web client plug-in: its Debian package and its extension key on the vCenter. */
public class NgcConstants {
   public static final String NGC_PACKAGE = "oms-ngc-plugin";
   public static final String NGC_KEY = "com.vmware.openstack.ngc";
}
