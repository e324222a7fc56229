/*
 * Test helper with two parts. As a Handler attached to one named java.util.logging logger, it
 * records each message text and lets a test poll for one with await; close detaches it. The static
 * stdout method temporarily replaces System.out to capture what an action prints.
 */
package testsupport;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/** Collects the messages that one java.util.logging logger writes. */
public class LogCapture extends Handler implements AutoCloseable {

    /**
     * Like Runnable, but allows checked exceptions, so reflective calls such as tick can be passed
     * to stdout.
     */
    public interface Action {
        void run() throws Exception;
    }

    private final Logger logger;
    /**
     * Copy-on-write, because plug-in threads add messages while await iterates; each loop walks a
     * snapshot and cannot throw ConcurrentModificationException.
     */
    private final List<String> messages = new CopyOnWriteArrayList<>();

    public LogCapture(String loggerName) {
        // java.util.logging may collect a logger that nothing references and lose its handlers;
        // this field keeps it alive while the capture is open.
        logger = Logger.getLogger(loggerName);
        logger.addHandler(this);
    }

    public List<String> messages() {
        return messages;
    }

    /** Waits up to 10 s for a message that contains text, and returns it. */
    public String await(String text) throws InterruptedException {
        // 200 rounds of 50 ms give the 10-second limit.
        for (int i = 0; i < 200; i++) {
            for (String m : messages) {
                if (m.contains(text)) return m;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no log message containing \"" + text + "\" in " + messages);
    }

    /** Runs action and returns what it printed to standard output. */
    public static String stdout(Action action) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // autoflush pushes each println into the buffer at once.
        System.setOut(new PrintStream(buffer, true));
        try {
            action.run();
        } finally {
            System.setOut(out);
        }
        return buffer.toString();
    }

    @Override
    public void publish(LogRecord record) {
        // Stores the raw message without its level or parameter substitution, so tests compare the
        // text exactly as logged.
        messages.add(record.getMessage());
    }

    @Override
    public void flush() {
    }

    @Override
    public void close() {
        logger.removeHandler(this);
    }
}
