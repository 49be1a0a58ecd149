/*
 * Stand-in for the maker's managed-thread base (no registry serves it): what JMX shows of a
 * ProcessThreadMX.
 */
package com.jalrolix.mmserver.base;

public interface ProcessThreadMXMBean {

    void start();

    void stop();

    String getInfor();
}
