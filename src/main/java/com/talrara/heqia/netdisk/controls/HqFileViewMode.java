package com.talrara.heqia.netdisk.controls;

//文件视图的模式
public enum HqFileViewMode
{

    //文件没有 在视图状态。在这种情况下 单击文件将打开文件于属性
    View,

    //默认情况下 模式。在这种情况下 长时间单击文件将在文件的选中状态（显示选中标记） 再单击文件将取消选中状态
    NormalSelect,

    //文件单选模式。在这种情况下 单击文件将文件会选中，同时全部文件的选中状态被取消
    FileSingleSelect,

    //文件多选模式。在这种情况下 单击文件时，文件的选中状态取反。
    FileMultiSelect,

    //文件夹单选模式。在这种情况下 单击文件将文件会选中，同时全部文件的选中状态被取消
    FolderSingleSelect,

    //文件夹多选模式。在这种情况下 单击文件时，文件的选中状态取反。
    FolderMultiSelect,

    //搜索视图
    Search

}
