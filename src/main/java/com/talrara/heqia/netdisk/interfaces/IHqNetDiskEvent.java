package com.talrara.heqia.netdisk.interfaces;

import java.util.List;

//磁盘事件
public interface IHqNetDiskEvent
{

    //当获得了子节点的时候触发
    /// <param name="node">节点</param>
    /// <param name="bSuccess">是否成功</param>
    /// <param name="ErrorMessage">错误消息</param>
    public void OnSubNodesLoaded(com.talrara.heqia.netdisk.core.HqCachedDiskNode node, boolean bSuccess, String ErrorMessage);



    //当删除节点时
    /// <param name="bSuccess">是否成功</param>
    /// <param name="ErrorMessage">错误消息</param>
    public void OnGetDeleteNodesResult(boolean bSuccess, String ErrorMessage);



    //当获得了重命名文件时
    /// <param name="node">节点</param>
    /// <param name="bSuccess">是否成功</param>
    /// <param name="ErrorMessage">错误消息</param>
    public void OnGetRenameNodeResult(com.talrara.heqia.netdisk.core.HqCachedDiskNode node, boolean bSuccess, String ErrorMessage);



    //当获得了新建文件夹时
    /// <param name="node">新建的文件夹</param>
    /// <param name="bSuccess">是否成功</param>
    /// <param name="ErrorMessage">错误消息</param>
    public void OnGetNewFolderResult(com.talrara.heqia.netdisk.core.HqCachedDiskNode node, boolean bSuccess, String ErrorMessage);



    //当从其他文件夹移动节点到某个节点时执行
    /// <param name="destFolder">目标节点</param>
    /// <param name="bSuccess">是否成功</param>
    /// <param name="movedNodes">已经移动成功的节点</param>
    /// <param name="ErrorMessage">错误消息</param>
    public void OnGetMoveToResult(com.talrara.heqia.netdisk.core.HqCachedDiskNode destFolder, boolean bSuccess, com.talrara.heqia.netdisk.core.HqCachedDiskNode[] movedNodes, String ErrorMessage);



    //当获得了全局搜索结果时
    /// <param name="requestId">本次搜索请求ID</param>
    /// <param name="TotalCount">结果集总数</param>
    /// <param name="searchResults">搜索结果</param>
    public void OnGetSearchResults(String requestId, int TotalCount, List<com.talrara.heqia.netdisk.core.HqCachedDiskNode> searchResults);

}
