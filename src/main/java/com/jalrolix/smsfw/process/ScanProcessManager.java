package com.jalrolix.smsfw.process;

import com.jalrolix.smsfw.manager.AppManager;

/**
 * One per JVM: loads the application settings, then builds the process manager that Start starts
 * and Stop stops.
 */
public class ScanProcessManager {

    private static ScanProcessManager instance;
    private ProcessRecordManager processRecordManager;

    private ScanProcessManager() throws Exception {
        AppManager.loadConfig();
        processRecordManager = new ProcessRecordManager();
    }

    public static synchronized ScanProcessManager getInstance() throws Exception {
        if (instance == null) {
            instance = new ScanProcessManager();
        }
        return instance;
    }

    public void start() {
        processRecordManager.start();
    }

    public void stop() {
        processRecordManager.stop();
    }
}
