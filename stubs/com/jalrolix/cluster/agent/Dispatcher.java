/*
 * Stand-in for the maker's cluster agent (no registry serves it), as a one-node agent: this node
 * is the only member (policy 1 member, order 0). A daemon thread refills an in-memory queue from
 * the loader; records handed out and not reported within the agent's record_timeout go to
 * loader.processTimeoutRecord and are forgotten.
 */
package com.jalrolix.cluster.agent;

import com.jalrolix.cluster.agent.integration.Record;
import com.jalrolix.cluster.agent.integration.RecordLoaders;
import com.jalrolix.cluster.agent.utils.ConfigHolder;
import com.jalrolix.cluster.agent.utils.ConfigLoader;
import com.jalrolix.cluster.agent.utils.PolicyInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

public class Dispatcher implements Runnable {

    private static final Map<String, Dispatcher> instances = new ConcurrentHashMap<String, Dispatcher>();
    private final RecordLoaders loader;
    private final Logger logger;
    private final long timeoutMs;
    private final LinkedList<Record> queue = new LinkedList<Record>();
    private final Set<String> queued = new HashSet<String>();
    /** id of each record handed out and not yet reported, with the time it was handed out */
    private final Map<String, Long> handedOut = new HashMap<String, Long>();
    /** ids reported or timed out while a load runs; that load may still return them */
    private final Set<String> doneDuringLoad = new HashSet<String>();
    private boolean loading = false;

    private Dispatcher(RecordLoaders loader, String agentId, Logger logger) {
        this.loader = loader;
        this.logger = logger;
        ConfigHolder holder = ConfigLoader.getInstance() == null ? null
                : ConfigLoader.getInstance().getConfigHolder(agentId);
        timeoutMs = (holder == null ? 300 : holder.getRecordTimeout()) * 1000;
        loader.setPolicy(new PolicyInfo(1, 0));
    }

    public static synchronized Dispatcher createInstance(RecordLoaders loader, String agentId, Logger logger) {
        Dispatcher dispatcher = new Dispatcher(loader, agentId, logger);
        instances.put(agentId, dispatcher);
        Thread thread = new Thread(dispatcher, "Dispatcher-" + agentId);
        thread.setDaemon(true);
        thread.start();
        return dispatcher;
    }

    public static Dispatcher getInstance(String agentId) {
        return instances.get(agentId);
    }

    public synchronized List<Record> getRecords(int max) {
        List<Record> list = new ArrayList<Record>();
        long now = System.currentTimeMillis();
        while (list.size() < max && !queue.isEmpty()) {
            Record record = queue.poll();
            queued.remove(record.getID());
            handedOut.put(record.getID(), now);
            list.add(record);
        }
        return list;
    }

    public int updateProcessedRecord(List<String> ids) {
        forget(ids);
        return loader.updateProcessedRecord(ids);
    }

    public synchronized int getQueueMemSize() {
        return queue.size();
    }

    public int getQueueDbSize() {
        return loader.getRecordDbSize();
    }

    private synchronized void forget(List<String> ids) {
        handedOut.keySet().removeAll(ids);
        if (loading) {
            doneDuringLoad.addAll(ids);
        }
    }

    public void run() {
        while (true) {
            long pause = 50;
            try {
                List<String> expired = new ArrayList<String>();
                synchronized (this) {
                    long now = System.currentTimeMillis();
                    for (Iterator<Map.Entry<String, Long>> it = handedOut.entrySet().iterator(); it.hasNext();) {
                        Map.Entry<String, Long> entry = it.next();
                        if (now - entry.getValue() > timeoutMs) {
                            expired.add(entry.getKey());
                        }
                    }
                }
                if (!expired.isEmpty()) {
                    forget(expired);
                    loader.processTimeoutRecord(expired);
                }
                if (getQueueMemSize() == 0 && !load()) {
                    pause = 500;
                }
            } catch (Exception ex) {
                logger.error("Dispatcher: error loading records", ex);
                pause = 1000;
            }
            try {
                Thread.sleep(pause);
            } catch (InterruptedException ex) {
                return;
            }
        }
    }

    /** Returns whether anything new was queued. */
    private boolean load() {
        synchronized (this) {
            loading = true;
            doneDuringLoad.clear();
        }
        int added = 0;
        List<Record> records = null;
        try {
            records = loader.getRecords();
        } finally {
            synchronized (this) {
                loading = false;
                if (records != null) {
                    for (Record record : records) {
                        String id = record.getID();
                        if (!queued.contains(id) && !handedOut.containsKey(id) && !doneDuringLoad.contains(id)) {
                            queue.add(record);
                            queued.add(id);
                            added++;
                        }
                    }
                }
                doneDuringLoad.clear();
            }
        }
        return added > 0;
    }
}
