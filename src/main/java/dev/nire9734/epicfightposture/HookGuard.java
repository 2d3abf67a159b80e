/*
 * Each hook is named by a string. The first failure under a name is logged with its stack trace,
 * and later ones under that name are dropped, across all threads.
 */
package dev.nire9734.epicfightposture;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Isolates hook glue from the combat code it is called from: a failure in posture
 * bookkeeping is logged once per hook and otherwise swallowed.
 */
public final class HookGuard {
    private static final Logger LOGGER = LoggerFactory.getLogger("Epic Fight Posture Integration");
    /**
     * A concurrent set, so hooks on different threads can record names without locking. Names are
     * removed only by resetForTests.
     */
    private static final Set<String> REPORTED = ConcurrentHashMap.newKeySet();

    /**
     * Runs one hook segment in isolation. Fatal JVM errors deliberately remain
     * fatal rather than being treated as ordinary compatibility failures.
     */
    public static void run(String hook, Runnable body) {
        try {
            body.run();
        } catch (VirtualMachineError fatal) {
            throw fatal;
        } catch (Throwable failure) {
            report(hook, failure);
        }
    }

    static boolean report(String hook, Throwable failure) {
        // add returns false for a name already present, so the return value tells whether this
        // call did the logging.
        if (!REPORTED.add(hook)) {
            return false;
        }
        LOGGER.error("Posture hook '{}' failed and was skipped; further failures of this hook are not logged",
            hook, failure);
        return true;
    }

    /**
     * Clears every recorded name, so each hook logs its next failure again.
     */
    static void resetForTests() {
        REPORTED.clear();
    }

    private HookGuard() {
    }
}
