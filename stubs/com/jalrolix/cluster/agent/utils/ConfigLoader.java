/*
 * Stand-in for the maker's cluster agent (no registry serves it): reads nodename, clustername and
 * record_timeout of each [id] section of agent.cfg.
 */
package com.jalrolix.cluster.agent.utils;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class ConfigLoader {

    private static ConfigLoader instance;
    private final Map<String, ConfigHolder> holders = new HashMap<String, ConfigHolder>();

    private ConfigLoader(String path) throws Exception {
        ConfigHolder holder = null;
        for (String line : Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8)) {
            String str = line.trim();
            int eq = str.indexOf('=');
            if (str.startsWith("[") && str.endsWith("]")) {
                holder = new ConfigHolder();
                holders.put(str.substring(1, str.length() - 1), holder);
            } else if (holder != null && eq > 0) {
                String key = str.substring(0, eq).trim().toLowerCase();
                String value = str.substring(eq + 1).trim();
                if (key.equals("nodename")) {
                    holder.nodeName = value;
                } else if (key.equals("clustername")) {
                    holder.clusterName = value;
                } else if (key.equals("record_timeout")) {
                    holder.recordTimeout = Long.parseLong(value);
                }
            }
        }
    }

    public static ConfigLoader getInstance() {
        return instance;
    }

    public static synchronized ConfigLoader createInstance(String path) throws Exception {
        instance = new ConfigLoader(path);
        return instance;
    }

    public ConfigHolder getConfigHolder(String agentId) {
        return holders.get(agentId);
    }
}
