/*
 * Stand-in for the maker's com.jalrolix.mmserver.base.ProcessManager, which no registry serves:
 * the registry of the managed processes of this JVM, by id.
 */
package com.jalrolix.mmserver.base;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ProcessManager {

    private static final ProcessManager instance = new ProcessManager();
    private final Map<Integer, ProcessThreadMX> processes = new ConcurrentHashMap<Integer, ProcessThreadMX>();

    public static ProcessManager getInstance() {
        return instance;
    }

    public ProcessThreadMX getMmProcess(int id) {
        return processes.get(id);
    }

    void add(ProcessThreadMX process) {
        processes.put(process.getId(), process);
    }
}
