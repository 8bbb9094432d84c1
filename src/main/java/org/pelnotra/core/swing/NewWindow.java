/*
 * Shows a scan front-end window that starts the socket service as soon as it is built and offers
 * only an exit button. Messages go to a log area that is created lazily on the first setView call.
 * If the start fails, the reason is logged and the process ends five seconds later. Exit stops the
 * service on a worker thread, marks the status label closed on the event thread, then calls
 * System.exit.
 */
package org.pelnotra.core.swing;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.pelnotra.core.web.SocketFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NewWindow extends JFrame {

    private static final Logger log = LoggerFactory.getLogger(NewWindow.class);
    private static JTextArea logTextArea;
    /**
     * Static, so every NewWindow shares one label; it is set up before initSocket changes its text
     * and colour.
     */
    private final static JLabel statusLabel = new JLabel();


    public NewWindow() {
        setTitle("扫描前端");
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        setSize(400, 300); // 设置窗口大小
        setLocationRelativeTo(null); // 窗口居中
        initializeComponents();
    }

    private void initializeComponents() {
        // 设置初始状态
        statusLabel.setForeground(Color.GRAY);
        statusLabel.setText("服务状态：启动中...");

        // 初始化 socket 服务
        initSocket();

        // 添加退出按钮
        final JButton exitButton = new JButton("退出");
        exitButton.setEnabled(true);
        // 退出按钮
        exitButton.addActionListener(e -> {
            exitButton.setEnabled(false);
            logTextArea.append("关闭服务中...\n");
            // stopSocket already pauses one second and this adds another; the label change is
            // queued, then 100 ms pass before System.exit so the event thread can apply it.
            new Thread(() -> {
                stopSocket();
                sleep(1000);
                SwingUtilities.invokeLater(() -> {
                    statusLabel.setForeground(Color.RED);
                    statusLabel.setText("服务状态：关闭");
                });
                sleep(100);
                System.exit(0);
            }).start();
        });

        // 将组件添加到窗口中
        getContentPane().add(statusLabel, BorderLayout.NORTH);
        getContentPane().add(exitButton, BorderLayout.SOUTH);
    }

    public void setView(final String view) {
        // Goes through getLogTextArea, so the first message creates the area, whereas
        // setStaticView skips the message when no area exists yet.
        getLogTextArea().append(view + "\n");
    }

    public static void setStaticView(final String view) {
        if (logTextArea != null) {
            logTextArea.append(view + "\n");
        }
    }

    /**
     * 初始化 socket 服务
     */
    public void initSocket() {
        if (SocketFactory.start()) {
            setView("socket 服务启动成功");
            statusLabel.setForeground(Color.GREEN);
            statusLabel.setText("服务状态：启动");
        } else {
            setView("socket 服务启动失败");
            setView("请检查8997端口是否被占用,或是否重复打开此程序");
            setView("应用退出中...");
            // The five-second delay runs on its own thread, so the failure messages stay visible
            // before the process ends and the constructor is not blocked.
            new Thread(() -> {
                sleep(5000);
                System.exit(0);
            }).start();
        }
    }

    /**
     * 停止 socket 监听
     */
    public void stopSocket() {
        try {
            if (SocketFactory.stop()) {
                setView("服务停止成功");
            } else {
                setView("服务停止失败");
            }
            // sleep 1秒关闭所有服务
            Thread.sleep(1000);
            log.info("服务关闭");
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 获取日志文本区域
     */
    public JTextArea getLogTextArea() {
        if (logTextArea == null) {
            initLogTextArea();
        }
        return logTextArea;
    }

    /**
     * 初始化日志文本区域
     */
    public void initLogTextArea() {
        logTextArea = new JTextArea();
        logTextArea.setEditable(false); // 设置文本域为只读
        // Disabled as well as read-only, so the text cannot be selected and is drawn in the
        // disabled style.
        logTextArea.setEnabled(false);

        // 创建滚动面板，并将文本域添加到滚动面板中
        JScrollPane scrollPane = new JScrollPane(logTextArea);
        getContentPane().add(scrollPane, BorderLayout.CENTER);
    }

    /**
     * 延时方法
     */
    public static void sleep(long m){
        try {
            // An interrupt is rethrown as an unchecked exception, which ends the calling thread's
            // task.
            Thread.sleep(m);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }






}
