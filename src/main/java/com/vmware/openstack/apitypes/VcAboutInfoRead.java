/*
 * Immutable snapshot of a vCenter's AboutInfo: its name, full name, version, build and instance
 * UUID. These are copied once in the constructor, so later reads never go back to the AboutInfo
 * object. info must not be null.
 */
package com.vmware.openstack.apitypes;

import com.vmware.vim.binding.vim.AboutInfo;

public class VcAboutInfoRead {
   private final String name;
   private final String fullName;
   private final String version;
   private final String build;
   private final String instanceUuid;

   public VcAboutInfoRead(AboutInfo info) {
      name = info.getName();
      fullName = info.getFullName();
      version = info.getVersion();
      build = info.getBuild();
      instanceUuid = info.getInstanceUuid();
   }

   public String getName() { return name; }
   public String getFullName() { return fullName; }
   public String getVersion() { return version; }
   public String getBuild() { return build; }
   public String getInstanceUuid() { return instanceUuid; }
}
