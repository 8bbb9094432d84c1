/*
 * Checks two CommandUtils parsers against fixed command text: the saned.socket state read from
 * status output, and lsof output turned into LsofInfo records.
 */
package org.pelnotra.core.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class CommandUtilsTest {

    @Test
    void readsTheStateOfTheFirstActiveLine() {
        // There are two Active lines, and the expected "dead" shows that the first one wins and
        // the word inside its parentheses is returned.
        String dead = "● saned.socket - saned incoming socket\n"
                + "     Loaded: loaded (/lib/systemd/system/saned.socket; enabled)\n"
                + "     Active: inactive (dead) since Mon 2026-12-14 10:00:00 UTC\n"
                + "     Active: active (listening)\n";
        assertEquals("dead", CommandUtils.getSanedSocketStatus(dead));
        // With no Active line, or one without parentheses, the result is an empty string rather
        // than null.
        assertEquals("", CommandUtils.getSanedSocketStatus("Unit saned.socket could not be found.\n"));
        assertEquals("", CommandUtils.getSanedSocketStatus("     Active: unknown\n"));
    }

    @Test
    void parsesLsofLinesAfterTheHeader() {
        String header = "COMMAND  PID USER   FD   TYPE DEVICE SIZE/OFF NODE NAME\n";
        List<CommandUtils.LsofInfo> infos = CommandUtils.parseCommandOutput(header
                + "java    4892 root   12u  IPv6  10594      0t0  TCP *:8997 (LISTEN)\n"
                + "chrome  5120 user   40u  IPv4  20711      0t0  TCP localhost:41234->localhost:8997 (ESTABLISHED)\n");
        // The pid comes from the second column and the type from the fifth, in the order the lines
        // appear.
        assertEquals(List.of("4892", "5120"), infos.stream().map(CommandUtils.LsofInfo::getPid).toList());
        assertEquals("IPv6", infos.get(0).getType());
        // Output holding only the header line, or nothing at all, gives an empty list.
        assertTrue(CommandUtils.parseCommandOutput(header).isEmpty());
        assertTrue(CommandUtils.parseCommandOutput("").isEmpty());
        // One short line discards the whole result.
        assertTrue(CommandUtils.parseCommandOutput(header + "java 4892 root 12u IPv6 10594\nbroken line\n").isEmpty());
    }
}
