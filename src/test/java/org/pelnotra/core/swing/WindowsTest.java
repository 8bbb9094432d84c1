/*
 * Starts Main, or this class's own main, in separate JVMs whose output goes to temp log files,
 * then checks the results through a WebSocket client, log text and connection probes on port 8997.
 * The tests cover four cases: the service starts and a second copy exits, the 退出 button stops the
 * service, a port already taken ends the program, and a MainWindow's 开始 and 停止 buttons take over
 * and release the port. Every child process is recorded by start and destroyed after each test, so
 * a failing assertion leaves none running.
 */
package org.pelnotra.core.swing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.pelnotra.Main;
import org.pelnotra.core.web.TestClient;

/**
 * The two window programs, each in a JVM of its own as users start them; needs a display.
 */
class WindowsTest {

    /**
     * Filled by start, so that stopProcesses can end whatever a test leaves behind, including
     * processes that already exited.
     */
    private final List<Process> processes = new ArrayList<>();

    /**
     * Runs the scan service as Main does, then presses its 退出 button once a line comes on stdin.
     */
    public static void main(String[] args) throws Exception {
        // Main.main has to return for the stdin read to be reached; the read then keeps this JVM
        // going until the test writes a line.
        Main.main(args);
        new BufferedReader(new InputStreamReader(System.in)).readLine();
        // Takes the first open Frame that is a NewWindow; orElseThrow ends main with an exception
        // if there is none.
        Frame window = Arrays.stream(Frame.getFrames()).filter(NewWindow.class::isInstance).findFirst().orElseThrow();
        // The click runs on the event dispatch thread as Swing requires, and invokeAndWait blocks
        // until its handler returns.
        SwingUtilities.invokeAndWait(() -> find(window, AbstractButton.class, "退出").doClick());
    }

    @AfterEach
    void stopProcesses() throws InterruptedException {
        // Each process gets up to 10 s after destroy; one that is still running then is left, and
        // the loop goes on.
        for (Process process : processes) {
            process.destroy();
            process.waitFor(10, TimeUnit.SECONDS);
        }
    }

    @Test
    void mainServesAndASecondCopyExits() throws Exception {
        File log = File.createTempFile("main", ".log");
        start(Main.class, log);
        // open retries until the port answers, so it also waits for the child service to come up.
        TestClient client = TestClient.open();
        assertEquals("Welcome to the scan-server!", client.next());
        client.closeBlocking();
        // The first process's log is read only after the client has connected, by which point the
        // status line has to be there.
        assertTrue(Files.readString(log.toPath()).contains("saned.socket status："));

        File secondLog = File.createTempFile("second", ".log");
        // A second Main, started while the first still runs, must end on its own within 30 s and
        // log 应用已经启动.
        assertTrue(start(Main.class, secondLog).waitFor(30, TimeUnit.SECONDS));
        assertTrue(Files.readString(secondLog.toPath()).contains("应用已经启动"));
    }

    @Test
    void exitButtonStopsTheServiceAndEnds() throws Exception {
        File log = File.createTempFile("main", ".log");
        // Runs this class's main in the child, so the exit goes through the real 退出 button rather
        // than a destroyed process.
        Process process = start(WindowsTest.class, log);
        TestClient.open().closeBlocking();
        // The line only unblocks the readLine in main; its text is never compared.
        process.getOutputStream().write("退出\n".getBytes());
        process.getOutputStream().flush();
        assertTrue(process.waitFor(15, TimeUnit.SECONDS));
        // Exit value 0 shows the program ended normally, not through destroy or an uncaught
        // exception.
        assertEquals(0, process.exitValue());
        assertTrue(Files.readString(log.toPath()).contains("socket 服务已关闭"));
        // A refused connection shows that nothing listens on 8997 any longer.
        assertThrows(IOException.class, () -> new Socket("127.0.0.1", 8997).close());
    }

    @Test
    void portHeldElsewhereEndsTheProgram() throws Exception {
        File log = File.createTempFile("main", ".log");
        // Holding 8997 in this JVM makes the child's bind fail; the child must end within 30 s,
        // and its log must name a BindException.
        try (ServerSocket ignored = new ServerSocket(8997)) {
            assertTrue(start(Main.class, log).waitFor(30, TimeUnit.SECONDS));
        }
        assertTrue(Files.readString(log.toPath()).contains("BindException"));
    }

    @Test
    void controllerStartKillsTheHolderAndStopStops() throws Exception {
        Process holder = start(Main.class, File.createTempFile("main", ".log"));
        TestClient.open().closeBlocking();
        // A one-element array lets the lambda that runs on the event thread hand the window back
        // to the test thread.
        MainWindow[] window = new MainWindow[1];
        SwingUtilities.invokeAndWait(() -> {
            window[0] = new MainWindow();
            window[0].setVisible(true);
            find(window[0], AbstractButton.class, "开始").doClick();
        });
        try {
            // Pressing 开始 must end the Main process that holds port 8997 within 10 s.
            assertTrue(holder.waitFor(10, TimeUnit.SECONDS), "the holder of port 8997 still runs");
            // The label is found by its started text; the same object is then polled after 停止 is
            // pressed.
            JLabel status = find(window[0], JLabel.class, "服务状态：已启动");
            TestClient client = TestClient.open();
            assertEquals("Welcome to the scan-server!", client.next());

            SwingUtilities.invokeAndWait(() -> find(window[0], AbstractButton.class, "停止").doClick());
            // Up to 50 polls 100 ms apart, about 5 s, because the label can change after the
            // click's handler has already returned.
            for (int i = 0; i < 50 && !status.getText().equals("服务状态：未启动"); i++) {
                Thread.sleep(100);
            }
            assertEquals("服务状态：未启动", status.getText());
            assertThrows(IOException.class, () -> new Socket("127.0.0.1", 8997).close());
        } finally {
            // Disposing in finally closes the window even when an assertion above fails.
            SwingUtilities.invokeAndWait(window[0]::dispose);
        }
    }

    private Process start(Class<?> mainClass, File log) throws IOException {
        // Uses the same java binary and class path as this JVM, so the child can load test classes
        // such as WindowsTest; stderr is merged into the log file.
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), mainClass.getName())
                .redirectErrorStream(true).redirectOutput(log).start();
        processes.add(process);
        return process;
    }

    /**
     * Depth-first search for a component of the given type whose JLabel or button text equals
     * text. Any other component compares against null and never matches. Returns null when nothing
     * matches.
     */
    private static <T extends Component> T find(Container container, Class<T> type, String text) {
        for (Component child : container.getComponents()) {
            if (type.isInstance(child) && text.equals(child instanceof JLabel label ? label.getText()
                    : child instanceof AbstractButton button ? button.getText() : null)) {
                return type.cast(child);
            }
            if (child instanceof Container inner) {
                T found = find(inner, type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
