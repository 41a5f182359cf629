package net.quaritor.mobicontrol.script;

import com.google.inject.Inject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.util.Environment;
import net.quaritor.mobicontrol.util.FileSystem;
import net.quaritor.mobicontrol.util.IOUtils;

/**
 * Reads a script file (in its detected encoding) and runs it through the parser and executor.
 * A file that can't be read gives FAILED.
 */
public class ScriptFileExecutor {
    private final ScriptParser scriptParser;
    private final CommandExecutor commandExecutor;
    private final FileSystem fileSystem;
    private final Environment environment;
    private final Logger logger;

    @Inject
    public ScriptFileExecutor(final ScriptParser scriptParser,
                              final CommandExecutor commandExecutor,
                              final FileSystem fileSystem,
                              final Environment environment,
                              final Logger logger) {
        this.scriptParser = scriptParser;
        this.commandExecutor = commandExecutor;
        this.fileSystem = fileSystem;
        this.environment = environment;
        this.logger = logger;
    }

    /**
     * Runs a script by name from the script folder; an absolute path is used as it is.
     */
    public CommandResult executeFromScriptFolder(final String scriptName) {
        final File file = new File(scriptName);
        return execute(file.isAbsolute() ? file : new File(environment.getScriptFolder(), scriptName));
    }

    public CommandResult execute(final File scriptFile) {
        InputStream in = null;
        try {
            final String encoding = fileSystem.determineFileEncoding(scriptFile.getPath());
            in = new FileInputStream(scriptFile);
            return commandExecutor.execute(scriptParser.parse(IOUtils.readToString(in, encoding)));
        } catch (IOException e) {
            logger.error("[ScriptFileExecutor][execute] cannot read script " + scriptFile, e);
            return CommandResult.FAILED;
        } finally {
            IOUtils.closeQuietly(in);
        }
    }
}
