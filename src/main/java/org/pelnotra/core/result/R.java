package org.pelnotra.core.result;

import au.com.southsky.jfreesane.OptionValueConstraintType;
import au.com.southsky.jfreesane.OptionValueType;
import au.com.southsky.jfreesane.SaneOption;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.filter.PropertyPreFilter;

import java.util.Set;

import lombok.Getter;

/**
 * 统一返回结果：code 200 为成功，500 为失败
 */
@Getter
public class R {

    private static final int OK = 200;

    private static final int FAIL = 500;

    /**
     * A SaneOption goes out with its descriptor only: its device and group lead back to the
     * session's socket, and its value getters each ask saned for the value.
     */
    private static final Set<String> OPTION_PROPERTIES = Set.of("name", "title", "description", "type", "units",
            "size", "active", "readable", "writeable", "constraintType", "rangeConstraints",
            "stringConstraints");

    private static final PropertyPreFilter OPTION_FILTER = (writer, source, name) ->
            !(source instanceof SaneOption option) || OPTION_PROPERTIES.contains(name)
                    || option.getConstraintType() == OptionValueConstraintType.VALUE_LIST_CONSTRAINT
                    && name.equals(option.getType() == OptionValueType.FIXED ? "fixedValueListConstraint" : "integerValueListConstraint");

    private final int code;

    private final String msg;

    private final Object data;

    private R(int code, String msg, Object data) {
        this.code = code;
        this.msg = msg;
        this.data = data;
    }

    public static R ok() {
        return ok(null);
    }

    public static R ok(Object data) {
        return new R(OK, "操作成功", data);
    }

    public static R fail(String msg) {
        return new R(FAIL, msg, null);
    }

    public String toJsonStr() {
        return JSON.toJSONString(this, OPTION_FILTER);
    }
}
