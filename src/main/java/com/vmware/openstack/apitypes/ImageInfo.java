/*
 * Lists the image datastores of each vCenter for the cluster.
 */
package com.vmware.openstack.apitypes;

import java.util.List;

public class ImageInfo {
   private List<GlanceDatastore> datastores;

   public List<GlanceDatastore> getDatastores() { return datastores; }
}
