/*
 * Keeps one process-wide SANE session to a remote saned host and one selected device in static
 * fields, and wraps jfreesane calls around them. The session is created on first use with
 * double-checked locking; selecting a device lists devices through it and swaps the current device
 * by name. Scanning and option listing open the device as needed, and release() closes the device
 * and then the session. doSetOptions checks each requested option value against the device's type
 * and constraints before setting it.
 */
package org.pelnotra.core.sane.utils;

import au.com.southsky.jfreesane.OptionValueType;
import au.com.southsky.jfreesane.SaneDevice;
import au.com.southsky.jfreesane.SaneException;
import au.com.southsky.jfreesane.SaneOption;
import au.com.southsky.jfreesane.SaneSession;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.ObjectUtil;
import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson2.JSON;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.pelnotra.core.result.R;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SaneSessionUtils {

    private static final Logger log = LoggerFactory.getLogger(SaneSessionUtils.class);


    /**
     * Guards only the lazy creation of the session; the device field is written without it.
     */
    private static final Object lock = new Object();
    /**
     * Volatile so the double-checked read in getSaneSession sees a fully built session from
     * another thread.
     */
    private static volatile SaneSession saneSession;

    private static volatile SaneDevice saneDevice;


    /**
     * Supplies the host address that the session connects to.
     */
    private static final RemoteConfig remoteConfig = RemoteConfig.getInstance();

    public static SaneSession getSaneSession() throws IOException {
        log.info("saneSession状态：{}", saneSession != null);
        // The outer check skips locking once a session exists; the inner one stops two threads
        // that both saw null from opening two sessions.
        if (saneSession == null) {
            synchronized (lock) {
                if (saneSession == null) {
                    log.info("jFreeSaneConfig:{}", JSON.toJSONString(remoteConfig));
                    // A host that cannot be resolved throws an IOException here, so the field
                    // stays null and the next call tries again.
                    InetAddress address = InetAddress.getByName(remoteConfig.getIp());
                    saneSession = SaneSession.withRemoteSane(address);
                    log.info("初始化saneSession完成，状态：{}", saneSession != null);

                }
            }
        }
        return saneSession;
    }

    /**
     * On success the field is cleared so the next getSaneSession reconnects; a failed close is
     * rethrown unchecked and leaves the field set.
     */
    public static void closeSaneSession() {
        if (saneSession != null) {
            try {
                saneSession.close();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            saneSession = null;
        }
    }


    /**
     * Each call asks the remote server again; nothing is cached.
     */
    public static List<SaneDevice> getSaneDevices() throws IOException, SaneException {
        return getSaneSession().listDevices();
    }


    /**
     * The same name returns the current device without listing again. On a switch the old device
     * is closed if it is open. When no listed device matches, the field becomes null and null is
     * returned. A switch needs a non-null name, because the filter calls name.equals.
     */
    public static SaneDevice setSaneDevice(String name) throws IOException, SaneException {
        // 设备切换
        if (saneDevice == null || !saneDevice.getName().equals(name)) {
            //释放当前设备
            if (saneDevice != null && saneDevice.isOpen()) {
                saneDevice.close();
            }
            saneDevice = getSaneSession().listDevices().stream().filter(s -> name.equals(s.getName())).findFirst().orElse(null);
        }
        return saneDevice;
    }


    /**
     * May be null when nothing is selected or the last selection matched no device.
     */
    public static SaneDevice getDevice() {
        return saneDevice;
    }

    /**
     * A blank name keeps the current device; checked errors from switching are rethrown unchecked.
     */
    public static SaneDevice getDevice(String name) {
        try {
            if (StrUtil.isBlank(name)) {
                return saneDevice;
            }
            return setSaneDevice(name);
        } catch (IOException | SaneException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The device is opened unless listing options left it open, and closed in finally. The image
     * is written as PNG to a new temp file. SANE errors are rethrown unchecked.
     */
    public static File getSaneFile() throws IOException {
        try {
            // A device must already be selected; with none, this throws NullPointerException,
            // which the catch below does not handle.
            if (!saneDevice.isOpen()) {
                saneDevice.open();
            }

            BufferedImage bufferedImage = saneDevice.acquireImage();
            File file = FileUtil.createTempFile("sane", ".png", true);
            ImageIO.write(bufferedImage, "png", file);
            return file;
        } catch (IOException | SaneException e) {
            throw new RuntimeException(e);
        } finally {
            // Closing in finally, even after a failed scan, means each scan opens the device
            // again, including one that getOptions left open.
            if (saneDevice != null) {
                saneDevice.close();
            }
        }
    }


    /**
     * Leaves the device open; getSaneFile then skips its own open() and closes it when done.
     */
    public static List<SaneOption> getOptions(String name) {
        SaneDevice saneDevice = getDevice(name);
        if (saneDevice == null) {
            return null;
        }
        try {
            if (!saneDevice.isOpen()) {
                saneDevice.open();
            }
            return saneDevice.listOptions();
        } catch (IOException | SaneException e) {
            log.error("系统错误 ", e);
            return null;
        }
    }

    /**
     * Applies the options in map order and stops at the first rejected one. Options set before
     * that one stay applied. Returns null when the device name matches nothing and leaves the
     * device open.
     */
    private R doSetOptions(String deviceName, LinkedHashMap<String, Object> options) throws IOException, SaneException {
        SaneDevice saneDevice = getDevice(deviceName);
        if (saneDevice == null) {
            return null;
        }
        if (!saneDevice.isOpen()) {
            saneDevice.open();
        }
        for (Map.Entry<String, Object> entry : options.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            SaneOption option = saneDevice.getOption(key);
            if (ObjectUtil.isEmpty(option)) {
                return R.fail(String.format("option %s is not null,请检查该属性值是否含有使用条件.", key));
            }
            OptionValueType optionType = option.getType();
            // Inactive options are refused, and the reply carries the option description so the
            // caller can see what enables it.
            if (!option.isActive()) {
                return R.fail(String.format("option %s is not active,请检查该属性值是否含有使用条件.%n option %s description:%s", option.getName(), option.getName(), option.getDescription()));
            }
            switch (optionType) {
                case BOOLEAN:
                    // parseBoolean yields true only for "true" in any case, so "yes" or "1" sets
                    // false.
                    boolean val = Boolean.parseBoolean(String.valueOf(value));
                    option.setBooleanValue(val);

                    break;
                case INT:
                    try {
                        int intVal = Integer.parseInt(String.valueOf(value));
                        int max = option.getRangeConstraints().getMaximumInteger();
                        int min = option.getRangeConstraints().getMinimumInteger();
                        int quantum = option.getRangeConstraints().getQuantumInteger();
                        // A value must be a multiple of the quantum and lie within [min, max]:
                        // with min 0, max 100 and quantum 5, 35 is set and 37 is refused. A
                        // quantum of 0 or missing range constraints throws, and the catch below
                        // reports that as a bad Int value.
                        if (intVal % quantum == 0 && intVal <= max && intVal >= min) {
                            option.setIntegerValue(intVal);
                        } else {
                            String errorMessage = String.format("无效的%s值%s,有效范围为:[%s-%s],Quantum:%s", key, value, min, max, quantum);
                            log.error(errorMessage);
                            return R.fail(errorMessage);
                        }
                    } catch (Exception nfe) {
                        String errorMessage = String.format("错误的Int类型值%s", value);
                        log.error(errorMessage, nfe);
                        return R.fail(errorMessage);
                    }
                    break;
                case FIXED:
                    try {
                        double doubleVal = Double.parseDouble(String.valueOf(value));
                        // Bounds and quantum are rounded half-up to two decimals before comparing.
                        // With quantum 0.5, 2.5 gives 5.0 % 1 == 0 and passes, while 2.3 gives 4.6
                        // and is refused. A quantum of 0 yields NaN or Infinity, so every value is
                        // refused.
                        double max = BigDecimal.valueOf(option.getRangeConstraints().getMaximumFixed()).setScale(2, RoundingMode.HALF_UP).doubleValue();
                        double min = BigDecimal.valueOf(option.getRangeConstraints().getMinimumFixed()).setScale(2, RoundingMode.HALF_UP).doubleValue();
                        double quantum = BigDecimal.valueOf(option.getRangeConstraints().getQuantumFixed()).setScale(2, RoundingMode.HALF_UP).doubleValue();
                        if (doubleVal / quantum % 1 == 0 && !(doubleVal > max) && !(doubleVal < min)) {
                            option.setFixedValue(doubleVal);
                        } else {
                            String errorMessage = String.format("无效的%s值%s,有效范围为:[%s-%s],Quantum:%s", key, value, min, max, quantum);
                            log.warn(errorMessage);
                            return R.fail(errorMessage);
                        }
                    } catch (Exception nfe) {
                        String errorMessage = String.format("错误的Double类型值%s", value);
                        log.error(errorMessage, nfe);
                        return R.fail(errorMessage);
                    }
                    break;
                case STRING:
                    try {
                        String stringVal = value.toString();
                        List<String> effectiveValues = option.getStringConstraints();
                        // With no list constraint the value is not applied and the loop moves to
                        // the next option.
                        if (effectiveValues == null) {
                            continue;
                        }
                        // The match is exact and case-sensitive against the device's allowed
                        // strings.
                        if (effectiveValues.contains(stringVal)) {
                            option.setStringValue(stringVal);
                        } else {
                            String errorMessage = String.format("无效的%s值%s,有效范围为:[%s]", key, value, String.join(",", effectiveValues));
                            log.warn(errorMessage);
                            return R.fail(errorMessage);
                        }
                    } catch (Exception nfe) {
                        String errorMessage = String.format("错误的String类型值%s", value);
                        log.error(errorMessage, nfe);
                        return R.fail(errorMessage);
                    }
                    break;

            }
        }
        return R.ok();
    }

    public static String getModeString() {
        return "mode";
    }

    /**
     * The device is closed before the session. If closing the device fails, the exception is
     * rethrown unchecked before the session is closed.
     */
    public static void release() {
        try {
            if (saneDevice != null) {
                closeSaneDevice();
            }
            if (saneSession != null) {
                closeSaneSession();
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * Only an open device is closed. On failure the field stays set, so a later call retries the
     * close.
     */
    public static void closeSaneDevice() throws IOException {
        if (saneDevice != null) {
            try {
                if (saneDevice.isOpen()) {
                    saneDevice.close();
                }
            } catch (IOException e) {
                throw new IOException(e);
            }
            saneDevice = null;
        }
    }


}
