/*
 * Stand-in for the maker's com.jalrolix.mmserver.base.ProcessThreadMX, which no registry serves:
 * a managed process that runs process() again and again on a thread of its own, is kept in
 * ProcessManager under its id and can be registered under JMX with start, stop and getInfor.
 */
package com.jalrolix.mmserver.base;

import java.lang.management.ManagementFactory;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import javax.management.ObjectName;
import javax.management.StandardMBean;

import org.apache.log4j.Logger;

public abstract class ProcessThreadMX implements ProcessThreadMXMBean {

    private static final AtomicInteger nextId = new AtomicInteger();
    private final int id = nextId.incrementAndGet();
    protected Logger logger;
    protected String threadName;
    protected volatile Date buStartTime;
    private volatile boolean running = false;
    private Thread thread;
    private ObjectName objectName;

    public ProcessThreadMX(String name) {
        threadName = name;
        logger = Logger.getLogger(name);
        ProcessManager.getInstance().add(this);
    }

    public int getId() {
        return id;
    }

    protected abstract void process();

    public synchronized void start() {
        if (thread != null) {
            return;
        }
        running = true;
        thread = new Thread(new Runnable() {
            public void run() {
                while (running) {
                    process();
                }
            }
        }, threadName);
        thread.start();
    }

    /** Ends the loop after the current process() call and waits for it. */
    public void stop() {
        Thread current;
        synchronized (this) {
            running = false;
            current = thread;
            thread = null;
        }
        if (current != null && current != Thread.currentThread()) {
            try {
                current.join();
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public void registerAgent(String objectName) throws Exception {
        ObjectName name = new ObjectName(objectName);
        ManagementFactory.getPlatformMBeanServer().registerMBean(new StandardMBean(this, ProcessThreadMXMBean.class), name);
        this.objectName = name;
    }

    public void unregisterAgent() throws Exception {
        if (objectName != null) {
            ManagementFactory.getPlatformMBeanServer().unregisterMBean(objectName);
            objectName = null;
        }
    }

    public String getInfor() {
        return threadName + (running ? " running" : " stopped");
    }
}
