/*
 * Mutable ordered collection of servers, created empty through the factory. Servers are appended
 * one at a time or copied from another list. The list can be shuffled in place or copied into a
 * new list sorted by priority, and iteration follows the current order.
 */
package net.quaritor.comm.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Ordered list of deployment servers.
 */
public final class DeploymentServerList implements Iterable<DeploymentServer> {
    /**
     * Duplicates are allowed; contains uses DeploymentServer.equals, so a match ignores the case
     * of the address.
     */
    private final List<DeploymentServer> servers = new ArrayList<>();

    private DeploymentServerList() {
    }

    public static DeploymentServerList empty() {
        return new DeploymentServerList();
    }

    public void addServer(DeploymentServer server) {
        servers.add(server);
    }

    public void addAll(DeploymentServerList other) {
        servers.addAll(other.servers);
    }

    public boolean isEmpty() {
        return servers.isEmpty();
    }

    public int size() {
        return servers.size();
    }

    public boolean contains(DeploymentServer server) {
        return servers.contains(server);
    }

    /**
     * A new list ordered by priority (0 first); servers of equal priority keep their order.
     */
    public DeploymentServerList sortByPriority() {
        final DeploymentServerList sorted = new DeploymentServerList();
        // Sorting a copy leaves the order of this list untouched.
        sorted.servers.addAll(servers);
        // Collections.sort is stable, so equal priorities keep their insertion order: a(2), b(0),
        // c(2) becomes b, a, c.
        Collections.sort(sorted.servers, new Comparator<DeploymentServer>() {
            @Override
            public int compare(DeploymentServer a, DeploymentServer b) {
                // Compares explicitly and returns -1, 0 or 1 instead of a difference.
                return a.getPriority() < b.getPriority() ? -1 : (a.getPriority() == b.getPriority() ? 0 : 1);
            }
        });
        return sorted;
    }

    public void shuffle() {
        // Reorders this list in place, unlike sortByPriority, which returns a copy.
        Collections.shuffle(servers);
    }

    public void clear() {
        servers.clear();
    }

    @Override
    public Iterator<DeploymentServer> iterator() {
        return servers.iterator();
    }

    @Override
    public String toString() {
        return servers.toString();
    }
}
