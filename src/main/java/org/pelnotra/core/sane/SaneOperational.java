/*
 * Turns JSON requests into SANE scanner actions and replies with an R result serialized to JSON.
 * selectOperational reads the "function" code and calls the matching method. getDeviceList returns
 * the names that setScanner takes to pick the device kept in SaneSessionUtils. startScan and
 * getOptions then act on that shared device. A scan is returned as Base64 text keyed by the temp
 * file name.
 */
package org.pelnotra.core.sane;

import au.com.southsky.jfreesane.SaneDevice;
import au.com.southsky.jfreesane.SaneException;
import au.com.southsky.jfreesane.SaneOption;

import cn.hutool.core.codec.Base64;
import cn.hutool.core.io.FileUtil;

import com.alibaba.fastjson2.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.pelnotra.core.result.R;
import org.pelnotra.core.sane.utils.SaneSessionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SaneOperational {

    private final static Logger log = LoggerFactory.getLogger(SaneOperational.class);

    /**
     * Dispatches a JSON request by its "function" code. Unknown codes and the no-op codes return
     * ok. An exception in any branch, such as a scan with no device selected or a request without
     * params, is logged and replied as a failure.
     */
    public static String selectOperational(String message) {
        // Parsing happens before the try, so malformed JSON propagates to the caller instead of
        // becoming a failure reply.
        JSONObject json = JSONObject.parse(message);
        String function = json.getString("function");
        JSONObject param = json.getJSONObject("params");
        R r = R.ok();
        try {
            if ("001001".equals(function)) {
                r = getDeviceList();
            } else if ("001002".equals(function)) {
                r = setScanner(param.getString("scannerId"));
            } else if ("001003".equals(function)) {
                r = getOptions(param.getString("name"));
            } else if ("001004".equals(function) || "001007".equals(function)) {
                // 不做处理
            } else if ("001008".equals(function)) {
                r = startScan(param);
            } else if ("001012".equals(function) || "001013".equals(function) || "001015".equals(function)) {
                // 不做处理
            } else if ("001016".equals(function)) {
                r = R.ok();
            }
        } catch (Exception e) {
            log.error("Error ， ", e);
            r = R.fail("调用失败");
        }
        return r.toJsonStr();

    }

    /**
     * 获取可用的扫描仪
     */
    public static R getDeviceList() {
        try {
            List<SaneDevice> saneDevices = SaneSessionUtils.getSaneDevices();
            // Only device names are returned; a client passes one of them back as "scannerId" to
            // select a scanner.
            List<String> names = saneDevices.stream().map(SaneDevice::getName).collect(Collectors.toList());
            return R.ok(names);
        } catch (IOException | SaneException e) {
            log.error("Not found scan list", e);
            return R.fail("Not found scan list");
        }

    }


    /**
     * Holds the id from the first setScanner call; later calls leave it unchanged.
     */
    private static String firstScannerId = null;


    /**
     * 连接扫描仪
     */
    public static R setScanner(String scannerId) {
        // 记录首次选择的扫描仪
        try {
            // The id is recorded before the device lookup, so it is kept even when that first id
            // matches no device.
            if (firstScannerId == null) {
                firstScannerId = scannerId;
            }
            // A null result means no listed device had that name.
            if (SaneSessionUtils.setSaneDevice(scannerId) == null) {
                return R.fail("打开扫描仪失败");
            }
            return R.ok();
        } catch (SaneException | IOException e) {
            log.error("打开扫描仪失败", e);
            return R.fail("打开扫描仪失败");
        }
    }

    /**
     * 开始扫描
     */
    public static R startScan(JSONObject params) {
        try {
            // Acquires one image from the device last selected with setScanner and stores it as a
            // temp PNG.
            File file = SaneSessionUtils.getSaneFile();
            Map<String, String> map = new HashMap<>();
            // The reply is a one-element list holding a map from the file name to its Base64
            // content, e.g. [{"sane….png": "iVBOR…"}].
            map.put(file.getName(), Base64.encode(file));
            // 临时文件已编码，删除
            FileUtil.del(file);
            List<Map<String, String>> list = new ArrayList<>();
            list.add(map);
            return R.ok(list);
        } catch (IOException e) {
            log.error("扫描失败 ", e);
            return R.fail("扫描失败");
        }


    }

    /**
     * A blank name lists options of the current device; any other name first switches to that
     * device. A null or empty list is reported as a failure.
     */
    public static R getOptions(String name) {
        List<SaneOption> options = SaneSessionUtils.getOptions(name);
        if (options == null || options.isEmpty()) {
            return R.fail("调用失败");
        }
        return R.ok(options);

    }



}
