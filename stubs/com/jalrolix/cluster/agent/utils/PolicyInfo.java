/*
 * Stand-in for the maker's cluster agent (no registry serves it): how the queue is shared, the
 * number of members and this node's place among them.
 */
package com.jalrolix.cluster.agent.utils;

public class PolicyInfo {

    private final int numMembers;
    private final int order;

    public PolicyInfo(int numMembers, int order) {
        this.numMembers = numMembers;
        this.order = order;
    }

    public int getNumMembers() {
        return numMembers;
    }

    public int getOrder() {
        return order;
    }
}
