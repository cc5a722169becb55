/*
 * MediaIQHandler branches on GroupChat; every other value takes its one-to-one path.
 */
package com.talrara.heqia.msgcenter.qhtalk.expand;

public enum SendType {
    Normal,
    GroupChat
}
