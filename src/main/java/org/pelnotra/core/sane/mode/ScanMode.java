/*
 * Names the three scan modes: line art, gray and color.
 */
package org.pelnotra.core.sane.mode;

public enum ScanMode {
    /**
     * 线性模式
     */
    Lineart,

    /**
     * 灰度模式
     */
    Gray,

    /**
     * 彩色模式
     */
    Color
}
