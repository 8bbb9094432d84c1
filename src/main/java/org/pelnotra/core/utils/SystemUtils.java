/*
 * Reports which operating system the JVM runs on, using the os.name property, and looks up a local
 * IPv4 address with its network prefix from the machine's interfaces. getInnerFirstEthMask returns
 * the first private, non-loopback IPv4 address found on an interface whose name starts with eth,
 * in address/prefix form. If it finds none, it falls back to a loopback value.
 */
package org.pelnotra.core.utils;

import cn.hutool.core.net.NetUtil;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 系统信息工具
 */
public class SystemUtils {
    private static final Logger log = LoggerFactory.getLogger(SystemUtils.class);

    /**
     * 是否为 Windows 系统
     *
     * @return 是否为 Windows 系统
     */
    public static boolean isWindows() {
        final String osName = getOsName();
        return (osName != null && osName.startsWith("Windows"));
    }

    /**
     * 是否为 Mac OS 系统
     *
     * @return 是否为 Mac OS 系统
     */
    public static boolean isMacOs() {
        final String osName = getOsName();
        return (osName != null && osName.startsWith("Mac"));
    }

    /**
     * 是否为 Linux 或 Unix 系统
     *
     * @return 是否为 Linux 或 Unix 系统
     */
    public static boolean isLinux() {
        final String osName = getOsName();
        // Anything that is neither Windows nor Mac counts as Linux, including a missing os.name.
        return (osName != null && osName.startsWith("Linux"))
                || !isWindows() && !isMacOs();
    }

    /**
     * 获取操作系统名称
     *
     * @return 系统名称
     */
    public static String getOsName() {
        return System.getProperty("os.name");
    }


    public static String getIP() {
        try {
            InetAddress addr = Inet4Address.getLocalHost();
            NetworkInterface network = NetworkInterface.getByInetAddress(addr);
            log.info(addr.getHostAddress());
            // Only logs the local host address and the prefix length of the interface's first
            // listed address; whenever it does not throw, it returns an empty string.
            short mask = network.getInterfaceAddresses().get(0).getNetworkPrefixLength();
            log.info("" + mask);
            return "";
        } catch (UnknownHostException | SocketException e) {
            throw new RuntimeException(e);
        }
    }

    public static String getInnerFirstEthMask() {
        try {
            Enumeration<NetworkInterface> netInterfaces = NetworkInterface.getNetworkInterfaces();
            while (netInterfaces.hasMoreElements()) {
                NetworkInterface ni = netInterfaces.nextElement();
                Enumeration<InetAddress> addresses = ni.getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress ip = addresses.nextElement();
                    // 判断是否是 eth 网卡上的内网 IPv4 地址
                    if (!ip.isLoopbackAddress() && ip.getHostAddress().indexOf(':') == -1 && NetUtil.isInnerIP(ip.getHostAddress()) && ni.getName().startsWith("eth")) {
                        NetworkInterface network = NetworkInterface.getByInetAddress(ip);
                        short mask = 24;
                        for (InterfaceAddress address : network.getInterfaceAddresses()) {
                            if (ip.equals(address.getAddress())) {
                                mask = address.getNetworkPrefixLength();
                            }
                        }
                        System.out.println(mask);
                        return ip.getHostAddress() + "/" + mask;
                    }
                }
            }
        } catch (Exception e) {
            log.error("获取网卡信息失败");
        }
        // Reached when any exception is caught or no interface matches, so callers always get an
        // address/prefix string.
        return "127.0.0.1/24";
    }


}
