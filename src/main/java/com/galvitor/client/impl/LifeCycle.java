package com.galvitor.client.impl;

import com.stumbleupon.async.Deferred;

/**
 * Superclass of objects that can be initialized/started and shutdown/stopped.
 * <p>
 * Having this class helps make things more uniform and helps ensure that state related
 * concerns like initialization or graceful shutdown are addressed consistently.
 */
public interface LifeCycle {

  /**
   * Initializes this object.
   * It is only once an object has been initialized that it's safe to interact with it.
   * <b>This method must be idempotent.</b>
   * Objects that are already initialized should not do anything when this method is called.
   * @return A {@link Deferred} that will indicate when this object has been initialized.
   */
  Deferred<Object> start();

  /**
   * Shuts down this object.
   * <b>This method must be idempotent.</b>
   * Objects that are already stopped (or are still to be started) should not do anything
   * when this method is called.
   * @return A {@link Deferred} that will indicate when this object has been shuts down.
   */
  Deferred<Object> stop();

  /**
   * Returns whether the object is started.
   * @return boolean represent if the process is started, i.e. either start was called or has
   *   started in the past.
   */
  boolean isStarted();
}
