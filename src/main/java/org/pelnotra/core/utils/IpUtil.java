/*
 * Converts dotted IPv4 strings to and from their unsigned 32-bit value held in a long. NetInfo
 * uses these conversions to derive a subnet's network, broadcast, first and last host and host
 * count from an address and a mask. The mask table is built once in a static block from prefix
 * lengths 1 to 32. Each NetInfo is checked and computed in its constructor, and its getters only
 * return the stored strings and count.
 */
package org.pelnotra.core.utils;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ip 转换工具类
 */
public class IpUtil {
    private static final Logger log = LoggerFactory.getLogger(IpUtil.class);

    /**
     * 以二进制形式打印 n 的 64 位
     */
    public static void printBinary(long n) {

        for (int i = 63; i >= 0; i--) {
            // Prints from the most significant bit down, so the leftmost digit is bit 63.
            System.out.print((n >>> i) & 1);
        }
        System.out.println("---->");
    }

    /**
     * 从字符串中获取ip地址
     *
     * @param ip ip地址，例如“192.168.1.9”
     * @return ip地址的long值
     */
    public static Long getIpFromString(String ip) {

        long ipLong = 0;

        // A string with fewer than three dots makes indexOf return -1 and substring throw; a
        // non-numeric part makes parseLong throw.
        String ipTemp = ip;

        // 第一段
        ipLong = Long.parseLong(ipTemp.substring(0, ipTemp.indexOf('.')));

        // 第二段
        ipTemp = ipTemp.substring(ipTemp.indexOf('.') + 1);
        ipLong = ipLong * 256 + Long.parseLong(ipTemp.substring(0, ipTemp.indexOf('.')));

        // 第三段
        ipTemp = ipTemp.substring(ipTemp.indexOf(".") + 1);
        ipLong = ipLong * 256 + Long.parseLong(ipTemp.substring(0, ipTemp.indexOf('.')));

        // 第四段
        ipTemp = ipTemp.substring(ipTemp.indexOf('.') + 1);
        ipLong = ipLong * 256 + Long.parseLong(ipTemp);

        return ipLong;
    }

    /**
     * 从 long 整型值中获得 ip 地址
     *
     * @param ip ip 对应的 long 整型值
     * @return long 整型值对应的 ip 地址
     */
    public static String getIpFromLong(Long ip) {

        // Masking and then dividing by 256 cubed, squared and once extracts each octet, so
        // 3232235785 gives 192, 168, 1 and 9; the masks also keep any bits above 32 out of the
        // result.
        String s1 = String.valueOf(((ip & 0xff000000L) / 0x1000000));
        String s2 = String.valueOf(((ip & 0xff0000) / 0x10000));
        String s3 = String.valueOf(((ip & 0xff00) / 0x100));
        String s4 = String.valueOf(ip & 0xff);

        return s1 + "." + s2 + "." + s3 + "." + s4;
    }

    public static class NetInfo {


        // 32 位全 1，用于取无符号结果
        private static final long LOW_32_BITS = 0xffFFffFFL;

        private static final HashMap<Integer, String> NET_MASK = new HashMap<Integer, String>();


        static {

            NET_MASK.put(32, getIpFromLong(LOW_32_BITS));

            // 其他 掩码
            for (int i = 1; i < 32; i++) {
                NET_MASK.put(32 - i, getIpFromLong((LOW_32_BITS << i) & LOW_32_BITS));
            }
        }

        private String ipStr;
        private Long ip;

        private String maskStr;
        private Long mask;

        private String segmentStr;
        private Long segment;

        private String broadcastStr;
        private Long broadcast;

        private String startIpStr;
        private Long startIp;

        private String endIpStr;
        private Long endIp;

        private Long count;

        /**
         * Accepts four decimal octets without leading zeros; the first must be 1 to 255 and the
         * others 0 to 255.
         */
        private static String IP_REGEX = "^(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|[1-9])\\."
            + "(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)\\."
            + "(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)\\."
            + "(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)$";

        public NetInfo(String ipStr, String maskStr) {
            this.ipStr = ipStr;
            this.maskStr = maskStr;
            this.checkParam();
            this.init();
        }

        public NetInfo(String ipStr, int mask) {
            // A prefix outside 1 to 32 finds no entry, so the resulting null mask fails
            // checkParam.
            this(ipStr, NET_MASK.get(mask));
        }

        public void checkParam() {
            if (maskStr == null || "".equals(maskStr.trim()) ||
                !NET_MASK.containsValue(maskStr)) {
                throw new RuntimeException("掩码无效");
            }

            if (ipStr == null || "".equals(ipStr.trim())) {
                throw new RuntimeException("ip 地址为空");
            } else if (!ipStr.matches(IP_REGEX)) {
                throw new RuntimeException("IP 地址不合规范");
            }
        }

        public void init() {

            ip = getIpFromString(ipStr);
            mask = getIpFromString(maskStr);

            segment = ip & mask;
            segmentStr = getIpFromLong(segment);

            broadcast = segment | (~mask & LOW_32_BITS);
            IpUtil.printBinary(broadcast);
            broadcastStr = getIpFromLong(broadcast);

            startIp = segment + 1;
            startIpStr = getIpFromLong(startIp);

            endIp = broadcast - 1;
            endIpStr = getIpFromLong(endIp);

            count = broadcast - startIp;

        }

        public String getIp() {return ipStr;}

        public String getMask() {return maskStr;}

        public String getSegment() {return segmentStr;}

        public String getBroadcast() {return broadcastStr;}

        public String getStartIp() {return startIpStr;}

        public String getEndIp() {return endIpStr;}

        public Long getCount() {return count;}
    }
}
