/*
 * Represents a cached disk file or folder as a tree node. It extends HqFile with an MD5 string, a
 * Parent link and a SubNodes list, all set through plain setters, so callers must link both sides
 * of the tree themselves.
 */
package com.talrara.heqia.netdisk.core;

import com.talrara.heqia.base.HqFile;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;

//在缓存中显示的磁盘文件和文件夹
public final class HqCachedDiskNode extends HqFile
{

    public HqCachedDiskNode() {
    }

    public HqCachedDiskNode(int TypeId) {
        super(TypeId);
    }

    /**
     * Removes the node from SubNodes by equals. A null list or an absent node changes nothing, and
     * the removed node's Parent is left as it was.
     */
    public final void RemoveSubNode(HqCachedDiskNode node) {
        Intrinsics.checkParameterIsNotNull(node, "node");
        if (SubNodes != null) {
            ArrayList<HqCachedDiskNode> list = this.SubNodes;
            if (list == null) {
                Intrinsics.throwNpe();
            }
            list.remove(node);
        }
    }

    private String MD5;
    public HqCachedDiskNode Parent;
    public ArrayList<HqCachedDiskNode> SubNodes;

    public final String getMD5() {
        return this.MD5;
    }

    public final HqCachedDiskNode getParent() {
        return this.Parent;
    }

    public final ArrayList<HqCachedDiskNode> getSubNodes() {
        return this.SubNodes;
    }

    public final void setMD5(String md5) {
        this.MD5 = md5;
    }

    public final void setParent(HqCachedDiskNode node) {
        this.Parent = node;
    }

    public final void setSubNodes(ArrayList<HqCachedDiskNode> subNodes) {
        this.SubNodes = subNodes;
    }
}
