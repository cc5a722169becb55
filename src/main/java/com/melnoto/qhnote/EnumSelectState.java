package com.melnoto.qhnote;

/**
 * 笔记页面选择
 */
public enum EnumSelectState {
    /**
     * FREE keeps per-page choices. ALL and NONE are reapplied every time a row is drawn.
     */
    FREE,   // 自由选择
    ALL,    // 全选
    NONE,   // 全不选
}
