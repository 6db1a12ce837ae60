/*
 * Wraps a job's id, which never changes after construction.
 */
package com.vmware.openstack.apitypes;

/** The job started by a request; EmptyTask stands for a request that started none. */
public class Task {
   public static final Task EmptyTask = new Task(null);

   private final Long id;

   public Task(Long id) { this.id = id; }

   public Long getId() { return id; }
}
