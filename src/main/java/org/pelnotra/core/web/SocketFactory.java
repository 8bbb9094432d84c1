package org.pelnotra.core.web;

import java.net.UnknownHostException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * socket
 */
public class SocketFactory {

    private static final Logger log = LoggerFactory.getLogger(SocketFactory.class);

    private static SocketServer socketServer;

    private SocketFactory() {
    }

    /**
     * 创建socket服务
     *
     * @return SocketServer
     * @throws UnknownHostException 地址未知异常
     */
    private static SocketServer getSocket() throws UnknownHostException {
        log.info("Create Socket ...");
        socketServer = new SocketServer(8997);
        socketServer.setReuseAddr(true);
        return socketServer;
    }

    /**
     * 启用Socket
     *
     * @return Boolean
     */
    public static boolean start() {

        try {
            getSocket().start();
        } catch (Exception e) {
            return false;
        }
        log.info("socket ReuseAddr status {}", socketServer.isReuseAddr());
        log.info("socket 已启动");
        return true;
    }

    /**
     * 停止 socket 服务
     *
     * @return false-关闭失败
     */
    public static boolean stop() {
        try {
            if (socketServer != null) {
                socketServer.stop();
            }
            return true;
        } catch (InterruptedException ignore) {
            return false;
        }
    }

    public static SocketServer getSocketServer() {
        return socketServer;
    }
}
