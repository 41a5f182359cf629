/*
 * Replaces %MCDSLIST% or %mcdslist% with the stored deployment servers as one semicolon-separated
 * host:port list, skipping repeated entries.
 */
package net.quaritor.mobicontrol.macro;

import com.google.inject.Inject;

import net.quaritor.comm.util.DeploymentServer;
import net.quaritor.comm.util.DeploymentServerList;
import net.quaritor.comm.util.DeploymentServerStorage;

class DsListMacro implements MacroItem {
    private DeploymentServerStorage storage;

    @Inject
    public DsListMacro(final DeploymentServerStorage storage) {
        this.storage = storage;
    }

    @Override
    public String replace(final String command) {
        final DeploymentServerList servers = storage.getServers();
        final StringBuilder buffer = new StringBuilder();
        for (final DeploymentServer server : servers) {
            final String serverAddress = server.getHost() + ":" + server.getPort();
            // Wrapping both sides in semicolons matches whole entries only. With a:1 listed, a:10
            // is still added, but a second a:1 is skipped.
            if ((";" + buffer + ";").indexOf(";" + serverAddress + ";") < 0) {
                if (buffer.length() > 0) {
                    buffer.append(';');
                }
                buffer.append(serverAddress);
            }
        }
        final String mcDsList = buffer.toString();
        return command.replace("%MCDSLIST%", mcDsList).replace("%mcdslist%",
                mcDsList);
    }
}
