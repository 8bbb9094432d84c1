/*
 * Starts the desktop program: it logs the OS, takes a lock file named "aoheSaneServiceLock" in the
 * system temp directory, and sets the Darcula look and feel. It then connects the saned socket,
 * registers a shutdown hook and opens the main window on the Swing event thread.
 */
package org.pelnotra;

import com.formdev.flatlaf.FlatDarculaLaf;

import io.github.sanyarnd.applocker.AppLocker;

import java.nio.file.Path;

import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import org.pelnotra.core.sane.utils.SaneSessionUtils;
import org.pelnotra.core.swing.NewWindow;
import org.pelnotra.core.utils.CommandUtils;
import org.pelnotra.core.utils.SystemUtils;
import org.pelnotra.core.web.SocketFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Main {


    private static final Logger log = LoggerFactory.getLogger(Main.class);

    private static final String JAVA_IO_TMPDIR = System.getProperty("java.io.tmpdir");


    public static void main(String[] args) {
        log.info(" 当前系统类型： {}", SystemUtils.getOsName());
        AppLocker locker = AppLocker.create("aoheSaneServiceLock")
                .setPath(Path.of(JAVA_IO_TMPDIR))
                .build();
        try {
            // A second running copy makes lock() throw, which the generic catch below turns into a
            // logged exit with status 0; a look-and-feel failure is caught first and rethrown
            // unchecked.
            locker.lock();
            //Darcula 主题
            UIManager.setLookAndFeel(new FlatDarculaLaf());

        } catch (UnsupportedLookAndFeelException e) {
            throw new RuntimeException(e);
        } catch (Exception ex) {
            log.error("应用已经启动，当前进程退出。", ex);
            System.exit(0);
        }
        init();
        // The window is built only after init() has run.
        SwingUtilities.invokeLater(() -> new NewWindow().setVisible(true));
    }


    public static void init() {
        log.info("程序初始化开始...");
        CommandUtils.initSanedSocket();
        registerShutdownHook();
        log.info("Hook注册成功...");
    }


    /**
     * 优雅的退出软件
     */

    public static void registerShutdownHook() {
        log.info("优雅退出Hook注册");
        // Runs when the JVM exits: the SANE device and session are released before SocketFactory
        // is stopped.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            log.info("开始资源释放");
            SaneSessionUtils.release();
            SocketFactory.stop();
            log.info("socket 服务已关闭 ");
        }));
    }


}
