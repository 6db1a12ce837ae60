/*
 * Pairs a vCenter with its list of image datastores and can flatten both into a map.
 */
package com.vmware.openstack.apitypes;

import java.util.HashMap;
import java.util.Map;

/** Image datastores of one vCenter, their names separated by commas. */
public class GlanceDatastore {
   private String vcenter;
   private String datastore;

   public String getVcenter() { return vcenter; }
   public String getDatastore() { return datastore; }
   public void setDatastore(String datastore) { this.datastore = datastore; }

   /**
    * Keys are vcenter and datastore. A null field becomes a null value, which HashMap allows.
    */
   public Map<String, String> toMap() {
      Map<String, String> map = new HashMap<>();
      map.put("vcenter", vcenter);
      map.put("datastore", datastore);
      return map;
   }
}
