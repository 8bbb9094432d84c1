/*
 * Runs only on a Linux host: checks OS detection, that getIP returns an empty string there, and
 * that getInnerFirstEthMask gives address/prefix with a loopback or private address and a prefix
 * of at most 32.
 */
package org.pelnotra.core.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.hutool.core.net.NetUtil;

import org.junit.jupiter.api.Test;

class SystemUtilsTest {

    @Test
    void detectsLinuxAndFindsTheFirstPrivateEthAddress() {
        assertTrue(SystemUtils.isLinux());
        assertFalse(SystemUtils.isWindows() || SystemUtils.isMacOs());
        assertEquals("", SystemUtils.getIP());
        String[] ethMask = SystemUtils.getInnerFirstEthMask().split("/");
        assertTrue("127.0.0.1".equals(ethMask[0]) || NetUtil.isInnerIP(ethMask[0]), ethMask[0]);
        assertTrue(Integer.parseInt(ethMask[1]) <= 32);
    }
}
