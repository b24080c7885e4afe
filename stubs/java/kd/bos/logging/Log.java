// Stand-in of the host platform: a logger, handed on to java.util.logging. Info goes at FINE, so a
// run's console shows warnings only, as the host's console does.
package kd.bos.logging;

import java.util.logging.Logger;

public class Log {

    private final Logger logger;

    Log(String name) {
        this.logger = Logger.getLogger(name);
    }

    public void info(String message) {
        logger.fine(message);
    }

    public void warn(Throwable error) {
        logger.warning(error.toString());
    }
}
