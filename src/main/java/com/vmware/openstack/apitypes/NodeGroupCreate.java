/*
 * A group of identical nodes: a name, a role matched against NodeGroupRole names, an instance
 * count, and attributes such as vcenter_ip.
 */
package com.vmware.openstack.apitypes;

import java.util.HashMap;
import java.util.Map;

public class NodeGroupCreate {
   private String name;
   private String role;
   private int instanceNum;
   private Map<String, String> attributes = new HashMap<>();

   public NodeGroupCreate() {
   }

   /**
    * Stores the given attribute map itself in place of the default empty one, so passing null
    * leaves attributes null.
    */
   public NodeGroupCreate(String name, String role, int instanceNum, Map<String, String> attributes) {
      this.name = name;
      this.role = role;
      this.instanceNum = instanceNum;
      this.attributes = attributes;
   }

   public String getName() { return name; }
   public String getRole() { return role; }
   public int getInstanceNum() { return instanceNum; }
   public Map<String, String> getAttributes() { return attributes; }
}
