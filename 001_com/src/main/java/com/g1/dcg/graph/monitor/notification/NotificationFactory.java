package com.g1.dcg.graph.monitor.notification;

import com.pb.spectrum.api.notifications.NotificationDispatcher;

/**
 * A simple factory to allow giving global access to the single
 * NotificationDispatcher instance this has access to.
 */
public class NotificationFactory {

  /**
   * Shared by all callers; null until setNotificationDispatcher has been called.
   */
  private static NotificationDispatcher notificationDispatcher;

  /**
   * Given a factory method to get the notification dispatcher instance.
   * 
   * @return The singleton notification dispatcher.
   */
  public static NotificationDispatcher getNotificationDispatcher() {
    return notificationDispatcher;
  }

  /**
   * Sets the notification dispatcher that this factory should use.
   * 
   * @param notificationDispatcher the dispatcher to use
   */
  public synchronized void setNotificationDispatcher(
      NotificationDispatcher notificationDispatcher) {
    // Although this is an instance method, it sets the static field, so the last call from any
    // instance applies everywhere.
    NotificationFactory.notificationDispatcher = notificationDispatcher;
  }

}
