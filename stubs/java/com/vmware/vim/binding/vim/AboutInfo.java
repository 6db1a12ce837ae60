// Stand-in for the vCenter SDK's AboutInfo: what the stand-in vCenter says of itself.
package com.vmware.vim.binding.vim;

public class AboutInfo {
   private String name;
   private String fullName;
   private String version;
   private String build;
   private String instanceUuid;

   public String getName() { return name; }
   public String getFullName() { return fullName; }
   public String getVersion() { return version; }
   public String getBuild() { return build; }
   public String getInstanceUuid() { return instanceUuid; }
}
