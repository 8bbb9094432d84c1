/*
 * Checks IpUtil's conversion between dotted IPv4 text and long values, the network values NetInfo
 * derives from a prefix length or a dotted mask, and the messages of the exceptions thrown for bad
 * input.
 */
package org.pelnotra.core.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class IpUtilTest {

    @Test
    void convertsAddressesToAndFromLong() {
        // 192×16777216 + 168×65536 + 1×256 + 1 = 3232235777.
        assertEquals(3232235777L, IpUtil.getIpFromString("192.168.1.1"));
        assertEquals("255.255.255.255", IpUtil.getIpFromLong(0xFFFFFFFFL));
        assertEquals("10.0.255.7", IpUtil.getIpFromLong(IpUtil.getIpFromString("10.0.255.7")));
    }

    @Test
    void worksOutTheNetworkFromMaskOrPrefix() {
        // For /24, the segment is the address AND the mask, the broadcast is the segment with all
        // host bits set, and the usable range runs from segment+1 to broadcast−1, which is 256−2 =
        // 254 addresses.
        IpUtil.NetInfo byPrefix = new IpUtil.NetInfo("192.168.1.77", 24);
        assertEquals("255.255.255.0", byPrefix.getMask());
        assertEquals("192.168.1.0", byPrefix.getSegment());
        assertEquals("192.168.1.255", byPrefix.getBroadcast());
        assertEquals("192.168.1.1", byPrefix.getStartIp());
        assertEquals("192.168.1.254", byPrefix.getEndIp());
        assertEquals(254L, byPrefix.getCount());
        IpUtil.NetInfo byMask = new IpUtil.NetInfo("10.1.2.3", "255.255.255.252");
        assertEquals("10.1.2.0", byMask.getSegment());
        assertEquals("10.1.2.3", byMask.getBroadcast());
        assertEquals(2L, byMask.getCount());
    }

    @Test
    void refusesBadMasksAndAddresses() {
        // A mask whose one-bits are not contiguous, and a prefix of 0, are both refused with the
        // same message.
        assertEquals("掩码无效", assertThrows(RuntimeException.class, () -> new IpUtil.NetInfo("10.1.2.3", "255.0.255.0")).getMessage());
        assertEquals("掩码无效", assertThrows(RuntimeException.class, () -> new IpUtil.NetInfo("10.1.2.3", 0)).getMessage());
        assertEquals("ip 地址为空", assertThrows(RuntimeException.class, () -> new IpUtil.NetInfo(" ", 24)).getMessage());
        // A first octet of 0 and an octet with a leading zero such as "01" are both rejected as
        // malformed.
        assertEquals("IP 地址不合规范", assertThrows(RuntimeException.class, () -> new IpUtil.NetInfo("0.1.2.3", 24)).getMessage());
        assertEquals("IP 地址不合规范", assertThrows(RuntimeException.class, () -> new IpUtil.NetInfo("10.01.2.3", 24)).getMessage());
    }
}
