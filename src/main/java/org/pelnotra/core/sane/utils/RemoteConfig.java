package org.pelnotra.core.sane.utils;

import cn.hutool.setting.dialect.Props;

/**
 * SANE 服务端配置，读取 classpath 下的 remote.properties
 */
public class RemoteConfig {

    private static final RemoteConfig INSTANCE = new RemoteConfig();

    /**
     * saned 所在主机的地址
     */
    private final String ip;

    private RemoteConfig() {
        ip = new Props("remote.properties").getStr("ip");
    }

    public static RemoteConfig getInstance() {
        return INSTANCE;
    }

    public String getIp() {
        return ip;
    }
}
