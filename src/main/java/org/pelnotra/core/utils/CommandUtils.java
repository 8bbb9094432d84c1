/*
 * Runs shell commands through Hutool's RuntimeUtil, reading their output as UTF-8, to manage the
 * saned.socket unit and to find and kill processes bound to a port. Port handling chains findPort
 * (sudo lsof), then parseCommandOutput (the PID and type from each row), then destroy (sudo kill
 * -9 plus a wait for exit). Saned handling reads the state from systemctl status output and starts
 * the unit if it is dead. If a plain start leaves the unit dead, it retries with sudo.
 */
package org.pelnotra.core.utils;

import cn.hutool.core.util.RuntimeUtil;
import cn.hutool.core.util.StrUtil;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Data;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommandUtils {
    private static final Logger log = LoggerFactory.getLogger(CommandUtils.class);

    /**
     * 检查 saned.socket 状态，若未启动则尝试启动
     */
    public static void initSanedSocket() {
        //检查是否可用
        String cmdResult = execForStrUtf8("systemctl status saned.socket");
        // Empty status output, or output without a parenthesised state, leaves the unit untouched.
        if (StrUtil.isNotEmpty(cmdResult)) {
            String status = getSanedSocketStatus(cmdResult);
            log.info("saned.socket status：{}", status);
            if (StrUtil.isNotEmpty(status)) {
                if ("dead".equals(status)) {
                    execForStrUtf8("systemctl start saned.socket");
                    // The state is read again after the plain start; only a unit that is still
                    // dead gets the sudo attempt, whose output then replaces cmdResult in the log
                    // below.
                    status = getSanedSocketStatus(execForStrUtf8("systemctl status saned.socket"));
                    if ("dead".equals(status)) {
                        //需要root权限
                        cmdResult = execForStrUtf8Sudo("systemctl start saned.socket");
                    }
                    log.info("start command {}", cmdResult);
                    log.info("saned.socket successfully");
                }
            }
        }
    }

    /**
     * 执行命令
     *
     * @param command 命令
     * @return 执行结果
     */
    public static String execForStrUtf8(String command) {
        return RuntimeUtil.execForStr(StandardCharsets.UTF_8, command);
    }

    /**
     * 执行命令需要ROOT权限
     *
     * @param command 命令
     * @return 执行结果
     */
    public static String execForStrUtf8Sudo(String command) {
        return RuntimeUtil.execForStr(StandardCharsets.UTF_8, "sudo " + command);
    }

    /**
     * 获取 saned.socket状态
     *
     * @return 状态
     */
    public static String getSanedSocketStatus(String commandResult) {
        String result = "";
        String[] resultArray = commandResult.split("\n");
        List<String> list = new ArrayList<>();
        for (String item : resultArray) {
            if (item.contains("Active:")) {
                // Stripping spaces, tabs and asterisks turns a line such as "Active: inactive
                // (dead)" into "Active:inactive(dead)", so the regex below yields "dead"; only the
                // first Active line is used, and no match gives an empty string.
                String serialItem = item.replace("*", "").replace("\t", "").replace(" ", "");
                list.add(serialItem);
            }
        }
        if (!list.isEmpty()) {
            Pattern pattern = Pattern.compile("\\((.*?)\\)");
            Matcher matcher = pattern.matcher(list.get(0));
            if (matcher.find()) {
                result = matcher.group(1);
            }
        }
        return result;
    }

    /**
     * 将使用端口的程序关闭 linux专用
     *
     * @param port 端口
     */
    public static void killUsedPort(final String port) {
        List<LsofInfo> lsofInfos = findPort(port);
        // Each output row is handled separately, so a PID listed on several rows, for example once
        // per socket, is killed once per row.
        for (LsofInfo lsofInfo : lsofInfos) {
            log.info(" pro kill begin {}", lsofInfo);
            destroy(lsofInfo.getPid());
        }
    }

    /**
     * 查询端口占用程序
     *
     * @param port 端口
     * @return 占用端口的程序信息
     */
    public static List<LsofInfo> findPort(final String port) {
        final String exec = StrUtil.format("lsof -i:{}", port);
        final String output = CommandUtils.execForStrUtf8Sudo(exec);
        log.info(output);
        return parseCommandOutput(output);
    }

    /**
     * 关闭端口占用 需要得到ROOT权限
     *
     * @param pid 进程号
     */
    public static void destroy(final String pid) {
        final String exec = StrUtil.format("kill -9 {}", pid);
        final String output = CommandUtils.execForStrUtf8Sudo(exec);
        log.info(output);
        // kill -9 returns before the process is gone; waiting frees its port for the next bind.
        ProcessHandle.of(Long.parseLong(pid)).ifPresent(p -> p.onExit().completeOnTimeout(p, 5, TimeUnit.SECONDS).join());
    }

    /**
     * 解析出端口占用程序信息
     *
     * @param output lsof 命令输出
     * @return 程序信息列表
     */
    public static List<LsofInfo> parseCommandOutput(String output) {
        List<LsofInfo> processInfos = new ArrayList<>();
        String[] lines = output.split("\n");
        // The first line is the lsof header, so empty output or a lone line yields an empty list.
        if (lines.length > 1) {
            for (int i = 1; i < lines.length; i++) {
                String[] parts = lines[i].trim().split("\\s+");
                // A single row with fewer than six fields discards every row parsed so far and
                // returns an empty list.
                if (parts.length < 6) {
                    return new ArrayList<>();
                }
                LsofInfo processInfo = new LsofInfo();
                // Field 1 of an lsof row is the PID and field 4 the TYPE; for example, "java 1234
                // root 45u IPv6 98765 0t0 TCP *:8997 (LISTEN)" gives pid "1234" and type "IPv6".
                processInfo.setPid(parts[1]);
                processInfo.setType(parts[4]);
                processInfos.add(processInfo);
            }
            return processInfos;
        } else {
            return new ArrayList<>();
        }
    }

    @Data
    public static class LsofInfo {
        private String pid;
        private String type;

    }


}
