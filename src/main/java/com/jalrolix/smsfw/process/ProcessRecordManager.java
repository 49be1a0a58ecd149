/*
 * Builds the record processing threads from agent.cfg. getListProcessInfo parses each [id] section
 * into an AgentInfo and sizes idThread. The constructor then walks AppManager.listAgent: for each
 * agent it picks a loader, reuses or creates that agent's Dispatcher, and configures the requested
 * number of ProcessRecordAbstract instances. Threads of one agent share its loader, dispatcher and
 * ConfigHolder. Only thread ids are kept; start() and stop() look each one up in ProcessManager
 * and act on it before the manager's own thread.
 */
package com.jalrolix.smsfw.process;

import com.jalrolix.cluster.agent.Dispatcher;
import com.jalrolix.cluster.agent.utils.ConfigHolder;
import com.jalrolix.cluster.agent.utils.ConfigLoader;
import com.jalrolix.mmserver.base.ProcessManager;
import com.jalrolix.mmserver.base.ProcessThreadMX;
import com.jalrolix.smsfw.database.DbProcessorAbstract;
import com.jalrolix.smsfw.database.DbProcessorFW;
import com.jalrolix.smsfw.database.LoaderAbstract;
import com.jalrolix.smsfw.manager.AppManager;
import com.jalrolix.smsfw.utils.AgentInfo;
import com.jalrolix.utility.PropertiesUtils;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;

import org.apache.log4j.Logger;
import org.openide.util.Exceptions;

import utils.Config;

/**
 * Reads the agent configuration and creates the record processing threads of
 * each configured agent.
 */
public class ProcessRecordManager extends ProcessThreadMX {

    /**
     * Used as the MBean type for the manager and, through ProcessRecordAbstract.config, for every
     * worker.
     */
    public static String name = "Process";
    /**
     * Ids of the created workers; sized to the total instances of all parsed sections, then cut
     * down to the number actually created.
     */
    private int[] idThread;

    public ProcessRecordManager() throws Exception {
        super(name);
        this.registerAgent(AppManager.appId + ":type=" + name);
        // Must come before the loop because it allocates idThread.
        HashMap mAgent = getListProcessInfo();
        // The no-argument ClassLoader constructor uses the system class loader as parent, so
        // configured class names are resolved from the application class path.
        ClassLoader cl = new ClassLoader() {
        };
        int index = 0;
        // Created once from the same agent.cfg; later runs reuse the existing instance.
        if (ConfigLoader.getInstance() == null) {
            ConfigLoader.createInstance(Config.getConfigDir() + File.separator + "agent.cfg");
        }

        for (int i = 0; i < AppManager.listAgent.size(); i++) {
            AgentInfo agentInfo = (AgentInfo) mAgent.get(AppManager.listAgent.get(i));
            // Ids in AppManager.listAgent with no parsed section are skipped and get no threads.
            if (agentInfo == null) {
                continue;
            }
            LoaderAbstract loader = null;
            // A dbprocess_class value must name a DbProcessorAbstract subclass with a no-argument
            // constructor; a blank or absent value falls back to DbProcessorFW. Either way the
            // loader is initialised with the agent and this manager's logger.
            if (agentInfo.getDbProcessClass() != null && !agentInfo.getDbProcessClass().equals("")) {
                Class c = cl.loadClass(agentInfo.getDbProcessClass());
                logger.info("===> Load LoaderClass: " + c.getName());
                loader = (DbProcessorAbstract) c.newInstance();
                loader.init(agentInfo, logger);
            } else {
                logger.info("===> Load DbProcessClass default : " + agentInfo.getDbName());
                loader = new DbProcessorFW();
                loader.init(agentInfo, logger);
            }

            Dispatcher dispatcher = null;
            try {
                // A throw here is logged and handled like a missing instance, so a new Dispatcher
                // is built around this agent's loader; an existing Dispatcher keeps whatever
                // loader it was created with.
                dispatcher = Dispatcher.getInstance(agentInfo.getId());
            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
            }
            if (dispatcher == null) {
                Logger disLogger = Logger.getLogger("Dispatcher" + agentInfo.getId());
                dispatcher = Dispatcher.createInstance(loader, agentInfo.getId(), disLogger);
            }
          
            ConfigHolder holder = ConfigLoader.getInstance().getConfigHolder(agentInfo.getId());
            // Creates one new instance of process_class per count; for nodename "n1" and instances
            // 2, the threads are named "n1.0" and "n1.1".
            for (int j = 0; j < agentInfo.getInstances(); j++) {
                Class c = cl.loadClass(agentInfo.getProcessClass());
                logger.info("===> Load class: " + c.getName());
                ProcessRecordAbstract pro = (ProcessRecordAbstract) c.newInstance();
                pro.config(agentInfo.getNodeName() + "." + j, agentInfo, loader, dispatcher, holder);
                // Stores the id that start() and stop() later pass to ProcessManager.getMmProcess.
                idThread[index] = pro.getId();
                index++;
            }
        }
        // Sections that list_agent does not name, or that repeat an id, were counted but not created.
        idThread = Arrays.copyOf(idThread, index);
    }

    /**
     * Reads agent.cfg line by line into a map from section id to AgentInfo and, as a side effect,
     * allocates idThread to the sum of every instances value found.
     */
    private HashMap getListProcessInfo() throws Exception {
        int countThread = 0;
        PropertiesUtils prop = new PropertiesUtils();
        HashMap mAgent = new HashMap();
        prop.loadProperties(Config.getConfigDir() + File.separator + "agent.cfg", false);
        String[] agPro = prop.getProperties();
        String agentId = "";
        AgentInfo agentInfo = null;
        for (int i = 0; i < agPro.length; i++) {
            // CR and LF are stripped so files with either line ending parse the same.
            String str = agPro[i].trim().replaceAll("\r", "").replaceAll("\n", "");
            if (str.startsWith("#") || str.startsWith("//")) {
                continue;
            } else if (str.startsWith("[") && str.endsWith("]")) {
                // Doi cum khac --> reset AgentInfo
                if (agentId != null && agentId.trim().length() > 0) {
                    // On each new header the previous section is stored, with max_record set to
                    // AppManager.maxRow when it is zero or less; a repeated id replaces the
                    // earlier map entry.
                    if (agentInfo.getMaxRecordProcess() <= 0) {
                        agentInfo.setMaxRecordProcess(AppManager.maxRow);
                    }
                    mAgent.put(agentId, agentInfo);
                    agentInfo = new AgentInfo();
                } else {
                    agentInfo = new AgentInfo();
                }
                agentId = str.substring(1, str.length() - 1);
                agentInfo.setId(agentId);
            } else {
                // Keys match case-insensitively after trimming. The value is the whole line after
                // the first "key=", so it may hold further '=' signs: "sql=select a from t where
                // b=1" yields "select a from t where b=1". Lines with other keys, and blank lines,
                // are ignored.
                String[] info = str.split("=");
                if (info[0].trim().toLowerCase().equals("ip")) {
                    agentInfo.setIp(str.replaceFirst(info[0] + "=", "").trim());
                } else if (info[0].trim().toLowerCase().equals("clustername")) {
                    agentInfo.setClusterName(str.replaceFirst(info[0] + "=", "").trim());
                } else if (info[0].trim().toLowerCase().equals("nodename")) {
                    agentInfo.setNodeName(str.replaceFirst(info[0] + "=", "").trim());
                } else if (info[0].trim().toLowerCase().equals("sql")) {
                    agentInfo.setSql(str.replaceFirst(info[0] + "=", "").trim());
                } else if (info[0].trim().toLowerCase().equals("sqlcountqueuesize")) {
                    agentInfo.setSqlCountQueueSize(str.replaceFirst(info[0] + "=", "").trim());
                } else if (info[0].trim().toLowerCase().equals("process_class")) {
                    agentInfo.setProcessClass(str.replaceFirst(info[0] + "=", "").trim());
                } else if (info[0].trim().toLowerCase().equals("dbprocess_class")) {
                    agentInfo.setDbProcessClass(str.replaceFirst(info[0] + "=", "").trim());
                } else if (info[0].trim().toLowerCase().equals("instances")) {
                    int instances = Integer.parseInt(str.replaceFirst(info[0] + "=", "").trim());
                    agentInfo.setInstances(instances);
                    // Counted for every section, including ones AppManager.listAgent never names.
                    countThread += instances;
                } else if (info[0].trim().toLowerCase().equals("db_name")) {
                    agentInfo.setDbName(str.replaceFirst(info[0] + "=", "").trim());
                } else if (info[0].trim().toLowerCase().equals("sql_delete")) {
                    agentInfo.setSqlDeleteMo(str.replaceFirst(info[0] + "=", "").trim());
                } else if (info[0].trim().toLowerCase().equals("config")) {
                    agentInfo.setConfig(str.replaceFirst(info[0] + "=", "").trim());
                } else if (info[0].trim().toLowerCase().equals("max_record")) {
                    agentInfo.setMaxRecordProcess(Integer.parseInt(str.replaceFirst(info[0] + "=", "").trim()));
                }
            }
        }
        // The last section has no following header to trigger its store, so it is stored here.
        if (agentId != null && agentId.trim().length() > 0 && agentInfo != null) {
            if (agentInfo.getMaxRecordProcess() <= 0) {
                agentInfo.setMaxRecordProcess(AppManager.maxRow);
            }
            mAgent.put(agentId, agentInfo);
        }
        idThread = new int[countThread];
        return mAgent;
    }

    @Override
    protected void process() {
        try {
            Thread.sleep(10000);
        } catch (InterruptedException ex) {
            Exceptions.printStackTrace(ex);
        }
    }

    @Override
    public void start() {
        // Workers start before the manager thread.
        for (int i = 0; i < idThread.length; i++) {
            ProcessManager.getInstance().getMmProcess(idThread[i]).start();
        }
        super.start();
        logger.info("+++ SYSTEM PROCESS STARTED  +++");
    }

    @Override
    public void stop() {
        // Each worker's stop() blocks until its in-flight batch ends, so workers stop one after
        // another before the manager stops.
        for (int i = 0; i < idThread.length; i++) {
            ProcessManager.getInstance().getMmProcess(idThread[i]).stop();
        }
        super.stop();
        logger.info("+++ SYSTEM PROCESS STOPPED  +++");
    }
}
