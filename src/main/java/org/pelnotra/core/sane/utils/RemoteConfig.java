/*
 * Loads the saned host address and the list of web page origins allowed to use the scan service
 * from remote.properties, once, into an eagerly built instance that every caller shares through
 * getInstance.
 */
package org.pelnotra.core.sane.utils;

import cn.hutool.core.util.StrUtil;
import cn.hutool.setting.dialect.Props;

import java.util.List;

/**
 * SANE 服务端与网页来源配置，读取 classpath 下的 remote.properties
 */
public class RemoteConfig {

    private static final RemoteConfig INSTANCE = new RemoteConfig();

    /**
     * saned 所在主机的地址
     */
    private final String ip;

    /**
     * 允许连接扫描服务的网页主机
     */
    private final List<String> origins;

    private RemoteConfig() {
        Props props = new Props("remote.properties");
        ip = props.getStr("ip");
        // splitTrim cuts the origins value at commas and trims each part, so "a, b" yields the two
        // entries "a" and "b".
        origins = StrUtil.splitTrim(props.getStr("origins"), ',');
    }

    public static RemoteConfig getInstance() {
        return INSTANCE;
    }

    public String getIp() {
        return ip;
    }

    public List<String> getOrigins() {
        return origins;
    }
}
