/*
 * Sets Config.configDir from the com.jalrolix.smsfw.configdir system property when it is
 * non-blank, prints the directory in use, then starts the ScanProcessManager singleton.
 */
package com.jalrolix.smsfw.process;

import utils.Config;

public class Start {

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) throws Exception {
        String configDir = System.getProperty("com.jalrolix.smsfw.configdir");
        if(configDir != null && configDir.trim().length()>0) {
            utils.Config.configDir = configDir;
        }
        System.out.println(utils.Config.configDir);
        ScanProcessManager.getInstance().start();

    }
}
