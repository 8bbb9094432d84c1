/*
 * Builds the scanner-controller window, which has a read-only log area, a status label, and start
 * and stop buttons that switch the SocketFactory socket service on and off. Start first kills
 * whatever holds port 8997 and then starts the service. Stop runs on a worker thread and
 * re-enables start back on the event thread. State lives in static fields, so setView and
 * getServiceStatus can be called without an instance, but log text only appears once a window has
 * been built.
 */
package org.pelnotra.core.swing;

import java.awt.BorderLayout;
import java.awt.Color;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import org.pelnotra.core.utils.CommandUtils;
import org.pelnotra.core.web.SocketFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MainWindow extends JFrame {

    private static final Logger log = LoggerFactory.getLogger(MainWindow.class);
    /**
     * Set to true by the start handler and to false by the stop worker; getServiceStatus turns it
     * into the label text.
     */
    private static boolean serviceStatus = false;
    /**
     * Assigned when a window builds its components; until then it is null and setView drops
     * messages.
     */
    private static JTextArea logTextArea;


    public MainWindow() {
        setTitle("扫描仪控制器");
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        setSize(400, 300); // 设置窗口大小
        setLocationRelativeTo(null); // 窗口居中
        initializeComponents();
    }

    private void initializeComponents() {
        logTextArea = new JTextArea();
        logTextArea.setEditable(false); // 设置文本域为只读

        // 创建滚动面板，并将文本域添加到滚动面板中
        JScrollPane scrollPane = new JScrollPane(logTextArea);
        getContentPane().add(scrollPane, BorderLayout.CENTER);
        final JLabel statusLabel = new JLabel();
        statusLabel.setForeground(Color.GRAY);
        statusLabel.setText("服务状态：未知");

        // 创建底部面板并添加按钮
        JPanel bottomPanel = new JPanel();
        final JButton startButton = new JButton("开始");
        final JButton stopButton = new JButton("停止");
        // Stop starts disabled and the two buttons swap enabled state, so only one action is
        // offered at a time; start comes back only after the stop worker has finished.
        stopButton.setEnabled(false);
        // 开始按钮
        startButton.addActionListener(e -> {
            startButton.setEnabled(false);
            stopButton.setEnabled(true);
            //杀掉占用端口的程序
            CommandUtils.killUsedPort("8997");
            initSocket();
            setView("服务已打开...");
            serviceStatus = true;
            statusLabel.setForeground(Color.GREEN);
            statusLabel.setText("服务状态：" + getServiceStatus());
        });
        //关闭按钮
        stopButton.addActionListener(e -> {
            stopButton.setEnabled(false);
            logTextArea.append("关闭服务中...\n");
            // Runs on a separate thread because stopSocket sleeps for a second, which would
            // otherwise freeze the event thread. The labels and buttons are then updated back on
            // the event thread.
            new Thread(() -> {
                stopSocket();
                serviceStatus=false;
                SwingUtilities.invokeLater(() -> {
                    startButton.setEnabled(true);
                    statusLabel.setForeground(Color.RED);
                    statusLabel.setText("服务状态：" + getServiceStatus());
                });
            }).start();
        });
        // A JPanel's default FlowLayout ignores the BorderLayout constraint, so the two buttons
        // sit side by side in the order added.
        bottomPanel.add(startButton, BorderLayout.CENTER);
        bottomPanel.add(stopButton, BorderLayout.CENTER);

        getContentPane().add(statusLabel, BorderLayout.NORTH);
        getContentPane().add(bottomPanel, BorderLayout.SOUTH);
    }

    public static void main(String[] args) {
        log.info("服务启动中...");
        // 设置系统外观
        try {
            // If the look and feel is unsupported, only a message is printed and the default look
            // stays; class-loading or access failures are logged and end startup.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (UnsupportedLookAndFeelException e) {
            System.err.println("UnsupportedLookAndFeelException: " + e.getMessage());
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
            log.error("出错了 ", e);
            throw new RuntimeException(e);
        }

        // The frame is created and shown on the event dispatch thread, as Swing requires.
        SwingUtilities.invokeLater(() -> new MainWindow().setVisible(true));
    }

    public static String getServiceStatus() {
        if (serviceStatus) {
            return "已启动";
        }
        return "未启动";
    }


    /**
     * 初始化socket 监听
     */
    public static void initSocket() {
        // SocketFactory.start reports success as a boolean; either outcome is only written to the
        // log area.
        if (SocketFactory.start()) {
            setView("socket 服务启动成功");
        } else {
            setView("socket 服务启动失败，请检查8997端口是否被占用");
        }
    }

    /**
     * 停止socket监听
     */
    public void stopSocket() {
        // Called from the stop worker thread, so the one-second pause after stopping happens there
        // and not on the event thread; an interrupt during the pause is rethrown unchecked.
        try {
            if (SocketFactory.stop()) {
                setView("服务停止成功");
            } else {
                setView("服务停止失败");
            }
            //sleep 1秒关闭所有服务
            Thread.sleep(1000);
            log.info("服务关闭");
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * True when lsof lists at least one process on the given port; the lookup runs through sudo,
     * just as killUsedPort does.
     */
    public boolean checkPort(final String port) {
        List<CommandUtils.LsofInfo> lsofInfos = CommandUtils.findPort(port);
        return !lsofInfos.isEmpty();
    }


    /**
     * Appends one line; before any window is built the message is dropped.
     */
    public static void setView(final String msg) {
        if (logTextArea != null) {
            logTextArea.append(msg + "\n");
        }
    }

}
