package com.talrara.heqia.msgcenter.qhtalk.utils;

import org.b.a.b_2;

/**
 * Adds no members; everything comes from b_2.
 */
public class JidUtils extends b_2 {
}
