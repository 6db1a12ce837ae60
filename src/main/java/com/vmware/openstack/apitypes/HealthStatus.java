/*
 * Mutable report of the server's health: version, patch, build and UI version strings, plus flags
 * for whether SSO is configured and whether a vCenter connection exists. Every field has a getter
 * and a setter, and the flags read false until set.
 */
package com.vmware.openstack.apitypes;

public class HealthStatus {
   private String version;
   private String patchVersion;
   private String buildNumber;
   private String uiVersion;
   private boolean ssoConifgured;
   private boolean connectToVc;

   public String getVersion() { return version; }
   public void setVersion(String version) { this.version = version; }
   public String getPatchVersion() { return patchVersion; }
   public void setPatchVersion(String patchVersion) { this.patchVersion = patchVersion; }
   public String getBuildNumber() { return buildNumber; }
   public void setBuildNumber(String buildNumber) { this.buildNumber = buildNumber; }
   public String getUiVersion() { return uiVersion; }
   public void setUiVersion(String uiVersion) { this.uiVersion = uiVersion; }
   public boolean isSsoConifgured() { return ssoConifgured; }
   public void setSsoConifgured(boolean ssoConifgured) { this.ssoConifgured = ssoConifgured; }
   public boolean isConnectToVc() { return connectToVc; }
   public void setConnectToVc(boolean connectToVc) { this.connectToVc = connectToVc; }
}
