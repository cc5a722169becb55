package com.talrara.heqia.msgcenter.qhtalk.utils;

import org.jxmpp.util.XmppStringUtils;

/**
 * Adds no members; everything comes from XmppStringUtils.
 */
public class JidUtils extends XmppStringUtils {
}
