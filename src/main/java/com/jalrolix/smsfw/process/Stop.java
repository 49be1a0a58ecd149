package com.jalrolix.smsfw.process;

public class Stop {

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) throws Exception {
        // Stops the shared ScanProcessManager.getInstance() instance.
        ScanProcessManager.getInstance().stop();

    }
}
