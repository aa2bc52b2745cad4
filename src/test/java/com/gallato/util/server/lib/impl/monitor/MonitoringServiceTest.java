package com.gallato.util.server.lib.impl.monitor;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The heap can only be filled past 90% in a JVM of its own, so the test runs main below with a
 * small heap and reads its log.
 */
class MonitoringServiceTest {

    @Test
    void heapIsLoggedEveryPeriodAndAFullHeapRaisesTheHeapAlarm() throws Exception {
        // Runs main below in a new JVM with the same Java and class path and a 64 MB heap; errors
        // merge into the output read below.
        Process child = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-Xmx64m", "-Xmn4m", "-XX:+UseSerialGC", "-cp", System.getProperty("java.class.path"), MonitoringServiceTest.class.getName())
                .redirectErrorStream(true).start();
        List<String> lines = new ArrayList<>();
        int heapLines = 0;
        boolean raised = false;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(child.getInputStream()))) {
            String line;
            // Stops reading once two heap lines and the alarm have been seen, or at the end of
            // output.
            while ((heapLines < 2 || !raised) && (line = reader.readLine()) != null) {
                lines.add(line);
                heapLines += line.contains("HEAP: ") && line.contains(", MAX: ") ? 1 : 0;
                raised |= line.contains("Alarm daemon_memory_heap: value ");
            }
        } finally {
            // The child would sleep on, so it is killed once the output has been read.
            child.destroyForcibly();
        }
        assertTrue(heapLines >= 2 && raised, String.join("\n", lines));
    }

    /**
     * Starts the monitor every second, then holds heap until over 92% of the maximum is used.
     */
    public static void main(String[] args) throws InterruptedException {
        new MonitoringService().start(1);
        Runtime runtime = Runtime.getRuntime();
        List<byte[]> held = new ArrayList<>();
        // 92% lies past the 90% that the alarm needs.
        while (runtime.totalMemory() - runtime.freeMemory() < 0.92 * runtime.maxMemory()) {
            held.add(new byte[64 * 1024]);
        }
        // Holds the memory while the monitor logs and raises.
        Thread.sleep(20_000);
        System.exit(held.size() > 0 ? 0 : 1);
    }
}
