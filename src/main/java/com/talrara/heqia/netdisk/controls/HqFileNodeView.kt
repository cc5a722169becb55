/*
 * Shows one folder level of the net disk as a refreshable list with a breadcrumb trail, or shows
 * paged search results, and lets the user select nodes in several view modes. HqNetDiskCore does
 * the loading, moving, deleting, renaming and searching, and reports back through the
 * IHqNetDiskEvent callbacks. Each callback, and each navigation or selection step, rebuilds the
 * inner adapter's FSubNodes from the cached children of its FNode. Screen updates are posted to
 * FHandler, so they run in the order they were posted. FViewMode decides which rows count, which
 * rows show a check image, what a tap does and whether SetNode is ignored.
 */
package com.talrara.heqia.netdisk.controls

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

import com.talrara.heqia.netdisk.HqNetDiskCore
import com.talrara.heqia.netdisk.R
import com.talrara.heqia.netdisk.core.HqCachedDiskNode
import com.talrara.heqia.netdisk.interfaces.IHqNetDiskEvent
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnRefreshListener

import java.util.regex.Pattern

class HqFileNodeView : LinearLayout, View.OnClickListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, HqBreadCrumb.IOnItemClickEvent, IHqNetDiskEvent {

    // 对应的事件类型
    enum class QhNetDiskOperation {
        Move,
        Delete,
        Rename,
        Download,
        AddFolder,
        AddFile;

        companion object {
            /**
             * Maps each operation to the label passed to callers, e.g. Delete gives "删除文件(夹)".
             */
            fun ToString(op: QhNetDiskOperation): String {
                return when (op) {
                    QhNetDiskOperation.Move -> {
                        "移动文件(夹)"
                    }
                    QhNetDiskOperation.Delete -> {
                        "删除文件(夹)"
                    }
                    QhNetDiskOperation.Rename -> {
                        "重命名文件(夹)"
                    }
                    QhNetDiskOperation.Download -> {
                        "下载"
                    }
                    QhNetDiskOperation.AddFolder -> {
                        "创建文件夹"
                    }
                    QhNetDiskOperation.AddFile -> {
                        "上传文件"
                    }
                }
            }
        }
    }

    /**
     * Called with the new mode on every assignment to FViewMode, even when the mode does not
     * change.
     */
    public var OnViewModeChanged: ((mode: HqFileViewMode) -> Unit)? = null

    private var FCurrentNode: HqCachedDiskNode? = null
    private var FRootNode: HqCachedDiskNode? = null
    private var FContext: Context? = null
    private var refreshLayout: SmartRefreshLayout? = null
    private var FNetDiskCore: HqNetDiskCore? = null
    private var FNodeListView: ListView? = null
    private var FCrumb: HqBreadCrumb? = null
    private var FAdapter: QhNodeListAdapter? = null
    private var FEventHandler: IQhFileViewEvent? = null
    private var FEmptyTextView: LinearLayout? = null
    /**
     * The private setter fires OnViewModeChanged, so only this class can change the mode, and
     * every change is announced.
     */
    private var FViewMode: HqFileViewMode = HqFileViewMode.View
        private set(value) {
            field = value
            this.OnViewModeChanged?.invoke(FViewMode)
        }

    /**
     * Holds the selected nodes in selection order. Single-select modes keep at most one entry,
     * because they clear the list before adding.
     */
    private val FSelectedList: ArrayList<HqCachedDiskNode> = ArrayList()

    /**
     * Handler() with no looper binds to the looper of the thread that builds the view, so posted
     * runnables run there. A message with what == 1 refreshes the list; other messages go only to
     * the base handler.
     */
    private val FHandler = object : Handler() {
        override fun handleMessage(msg: Message) {

            if (msg.what == 1) {
                FAdapter!!.notifyDataSetChanged()
            }

            super.handleMessage(msg)
        }
    }

    /**
     * Keyword and page of the last Search call, reused by Refresh. The page is left unchanged when
     * the keyword is empty.
     */
    private var FSearchText: String = ""
    private var FSearchPage: Int = 0

    /**
     * 注意,此处应为多项, 以;号分隔
     */
    private var FFileFilter = "*.*"

    /**
     * Regex strings built by SetFileFilter, each ending in "$". An empty list lets every file name
     * through.
     */
    private val FFilterList = ArrayList<String>()


    /**
     * Callbacks for the host screen. OnOperationResult fires only when the core reports a
     * non-empty errMsg, so a failure with an empty message is never passed on.
     */
    interface IQhFileViewEvent {

        /**
         * 发生了某个错误操作
         */
        fun OnOperationResult(op: QhNetDiskOperation, result: Boolean, errMsg: String)

        /**
         * 如果列表中的选择发生了变化
         */
        fun OnSelectionChanged()

        /**
         * 显示确认的对话框
         */
        fun OnShowMoveToConfirmDialog(node: HqCachedDiskNode, movers: Array<HqCachedDiskNode>)

        /**
         * 某个节点被点击
         */
        fun OnNodeClicked(node: HqCachedDiskNode)

        fun OnNodeLongClicked(node: HqCachedDiskNode)

        // Receives the page index that is current when the list is scrolled to the bottom; the
        // handler decides which page to request next.
        fun OnSearchNextPage(page: Int)

        // Fired at the end of SetCurrentNode, after the adapter and breadcrumb already point at
        // the new node.
        fun OnNodeChanged(node: HqCachedDiskNode)
    }

    /**
     * 格式化显示文件大小
     */
    companion object {
        /**
         * Values under 1024 print as whole bytes, and negative values land there too. Others are
         * divided by powers of 1024 and printed with two decimals, e.g. 1536 gives "1.50 KB". The
         * decimal separator follows the default locale.
         */
        @SuppressLint("DefaultLocale")
        fun FormatFileSize(l: Long): String {
            var info: String
            if (l < 1024)
                info = l.toString() + " B"
            else if (l >= 1024 && l < 1048576)
                info = String.format("%.2f KB", l / 1024.0f)
            else if (l >= 1048576 && l < 1073741824)
                info = String.format("%.2f MB", l/ 1024.0f / 1024.0f)
            else
                info = String.format("%.2f GB", l/ 1024.0f / 1024.0f / 1024.0f)
            return info
        }
    }

    /**
     * "*.*" becomes ".*?..*?$", which matches any name with at least one character. The
     * two-argument constructor leaves the filter list empty, which also passes every name.
     */
    constructor(context: Context) : this(context, null) {
        this.SetFileFilter("*.*")
    }

    /**
     * Both constructors run Init. Only the one-argument form also sets a filter.
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        Init(context)
    }

    /**
     *  初期化相关数据
     */
    private fun Init (context: Context) {

        FContext = context

        // The layout is attached to this LinearLayout, so the findViewById calls below search the
        // inflated children.
        LayoutInflater.from(context).inflate(R.layout.control_filenode, this, true)

        // In the layout editor no core, adapter or breadcrumb is created.
        if (!this.isInEditMode) {
            FCrumb = findViewById<View>(R.id.crumb) as HqBreadCrumb
            FCrumb!!.SetItemClickEventHandler(this@HqFileNodeView)
            FCrumb!!.setTextSize(15)

            FNetDiskCore = HqNetDiskCore.getInstance()
            // Registers this view for core callbacks. onAttachedToWindow removes and re-adds it,
            // so the registration is not made twice.
            FNetDiskCore!!.AddEventHandler(this)

            FNodeListView = findViewById<View>(R.id.nodelist) as ListView
            FAdapter = QhNodeListAdapter(FContext!!, FNetDiskCore!!.FRootNode!!)
            FNodeListView!!.adapter = FAdapter
            // Fills the adapter from the root's cached children, or asks the core for them when
            // none are cached yet.
            FAdapter!!.SetNode()

            FNodeListView!!.onItemClickListener = this@HqFileNodeView
            FNodeListView!!.onItemLongClickListener = this@HqFileNodeView
        }

        FCurrentNode = FNetDiskCore!!.FRootNode
        FRootNode = FNetDiskCore!!.FRootNode

        FNodeListView!!.setOnScrollListener(this@HqFileNodeView)

        // 初期化根节点
        FCrumb!!.AddFirstItem(FRootNode!!.name, FRootNode!!)

        // 刷新控件的初期化
        refreshLayout = findViewById<View>(R.id.refreshview) as SmartRefreshLayout
        refreshLayout!!.setEnablePureScrollMode(false)//是否启用纯滚动模式
        refreshLayout!!.setEnableHeaderTranslationContent(true)//是否下拉Header的时候向下平移列表或者HeaderView
        // 不使用上拉刷新之类的动作
        refreshLayout!!.setEnableLoadmore(false)

        // finishRefresh runs right after Refresh starts the request. OnSubNodesLoaded and
        // OnGetSearchResults call finishRefresh again when the data arrives.
        refreshLayout!!.setOnRefreshListener(object : OnRefreshListener {
            override fun onRefresh(refreshLayout: RefreshLayout) {
                Refresh()
                this@HqFileNodeView.refreshLayout!!.finishRefresh()
            }
        })

        FEmptyTextView = findViewById<View>(R.id.pnl_emptyview) as LinearLayout

        // The list shows the empty panel whenever the adapter count is zero. SetEmptyText treats
        // the panel's first child as a TextView.
        this@HqFileNodeView.FNodeListView!!.emptyView = this@HqFileNodeView.FEmptyTextView

        SetEmptyText("加载中...")
    }

    /**
     * 设置空列表提示文字, 并在主线程刷新列表
     */
    private fun NotifyDataChangedSync (emptyTitle: String? = null) {

        // Null and "" both clear the empty-list text.
        val title = if (TextUtils.isEmpty(emptyTitle)) "" else emptyTitle!!

        this@HqFileNodeView.SetEmptyText(title)

        // Posted after the SetEmptyText runnable, so the text is already updated when the list
        // redraws.
        FHandler.post(object : Runnable {
            override fun run() {
                FAdapter!!.notifyDataSetChanged()
            }
        })
    }

    /**
     * The empty text shows "加载中..." until OnSubNodesLoaded replaces it. In Search mode the adapter
     * ignores SetNode, so only FCurrentNode, the breadcrumb and the event change.
     */
    private fun SetCurrentNode (node: HqCachedDiskNode) {

        SetEmptyText("加载中...")

        FCurrentNode = node
        FAdapter!!.SetNode(node)
        FCrumb!!.SetItem(node)

        // When children are already cached, no load callback follows, so the load result is
        // replayed here to fill the list and set the "没有数据" text.
        if (FCurrentNode!!.subNodes != null) {
            OnSubNodesLoaded(FCurrentNode!!, true, null)
        }

        FEventHandler?.OnNodeChanged(FCurrentNode!!)
    }

    /**
     * 设置ListView的NODATA对于控件
     */
    private fun SetEmptyText(text: String) {
        FHandler.post(object : Runnable {
            override fun run() {
                val txtView = this@HqFileNodeView.FEmptyTextView!!.getChildAt(0)
                (txtView as TextView).text = text
            }
        })
    }

    /**
     * 创建一个新的文件夹
     */
    fun AddNewFolder (parentID: Int, name: String) {
        this@HqFileNodeView.FNetDiskCore!!.AddNewFolder(parentID, name)
    }

    /**
     * 返回当前是否可以返回上一层
     */
    fun CanGoBack (): Boolean {
        // True only below the root. For example, with a root ID of 0 and current folder 5 it
        // returns true, and at the root it returns false. Nodes with ID 0 or less never count.
        return (this@HqFileNodeView.FCurrentNode != null && this@HqFileNodeView.FCurrentNode!!.ID > 0 && this@HqFileNodeView.FCurrentNode!!.ID != this@HqFileNodeView.FRootNode!!.ID)
    }

    /**
     * 清除列表选择
     */
    fun ClearSelection () {
        // SetNode() rebuilds the rows from the cached children, so the check images are drawn
        // again.
        FSelectedList.clear()
        FAdapter!!.SetNode();
        NotifyDataChangedSync()

        FEventHandler?.OnSelectionChanged()
    }

    /**
     * 删除选择
     */
    fun DelSelectNode (node: HqCachedDiskNode) {

        FSelectedList.remove(node)

        // Rows are rebuilt only when the node is listed in the current folder.
        if (node.parent == FCurrentNode) {
            FAdapter!!.SetNode()
        }

        this@HqFileNodeView.NotifyDataChangedSync()

        FEventHandler?.OnSelectionChanged()
    }

    /**
     * 删除节点们!
     */
    fun DeleteNodes (nodes: MutableList<HqCachedDiskNode>) {
        // Only IDs go to the core. The list refreshes later in OnGetDeleteNodesResult.
        val nodesID = IntArray(nodes.size)

        for ((i, node) in nodes.withIndex()) {
            nodesID[i] = node.ID
        }

        FNetDiskCore!!.DeleteNodes(*nodesID)

        // The selection is cleared without OnSelectionChanged or a redraw.
        FSelectedList.clear()
    }

    fun GetCurrentNode(): HqCachedDiskNode {
        return this@HqFileNodeView.FCurrentNode!!
    }

    fun GetFileFilter(): String {
        return this@HqFileNodeView.FFileFilter
    }

    fun GetNodeById(nodeID: Int): HqCachedDiskNode {
        // Searches from the core's root rather than from FRootNode, and the !! throws when no node
        // has that ID.
        return this@HqFileNodeView.FNetDiskCore!!.GetNodeById(this@HqFileNodeView.FNetDiskCore!!.FRootNode!!, nodeID)!!
    }

    fun  GetRootNode(): HqCachedDiskNode {
        return this@HqFileNodeView.FRootNode!!
    }

    fun GetSelectedNodes() : MutableList<HqCachedDiskNode> {
        // Returns the live list, so changes made by the caller change the selection without any
        // event.
        return this@HqFileNodeView.FSelectedList
    }

    fun GetViewMode(): HqFileViewMode {
        return this@HqFileNodeView.FViewMode
    }

    fun GoBack() {
        // Needs only a parent, so it can climb above FRootNode. Callers that must stay inside the
        // root check CanGoBack first.
        if (this@HqFileNodeView.FCurrentNode != null && this@HqFileNodeView.FCurrentNode!!.parent != null) {
            SetCurrentNode(this@HqFileNodeView.FCurrentNode!!.parent!!)
        }
    }

    fun IsNodeSelected(node: HqCachedDiskNode) : Boolean {
        return this@HqFileNodeView.FSelectedList.contains(node)
    }

    /**
     * 移动文件(夹)到指定节点
     */
    fun MoveTo(nodes: MutableList<HqCachedDiskNode>, nodeID: Int, isCopy: Boolean) {

        val moversID = IntArray(nodes.size)

        for ((i, node) in nodes.withIndex()) {
            moversID[i] = node.ID
        }

        // isCopy is passed through to the core. The result arrives in OnGetMoveToResult.
        FNetDiskCore!!.MoveTo(moversID, nodeID, isCopy)

        FSelectedList.clear()//清除所有选择节点
    }

    /**
     * 通知ListView数据发生了变化
     */
    fun NotifyDataChangedSync() {
        NotifyDataChangedSync(null)
    }

    /**
     * 删除了对象
     */
    override fun OnGetDeleteNodesResult(result: Boolean, errMsg: String) {

        // Relies on the core having already updated the current node's cached children, because
        // SetNode() only copies them.
        if (result) {
            FAdapter!!.SetNode()
            NotifyDataChangedSync()
        }

        // A success that carries a message is also reported.
        if (!TextUtils.isEmpty(errMsg)) {
            FEventHandler?.OnOperationResult(QhNetDiskOperation.Delete, result, errMsg)
        }
    }

    /**
     * 返回了OnGetMoveToResult的信息
     */
    override fun OnGetMoveToResult(node: HqCachedDiskNode, result: Boolean, movers: Array<HqCachedDiskNode>?, errMsg: String) {

        if (result) {

            // Clears the target's cache and reloads it. If the target is the folder on screen, the
            // SetNode below either finds the fresh children or waits for OnSubNodesLoaded.
            node.subNodes = null

            FNetDiskCore!!.GetChildren(node.ID, false)

            // 移动动作完成
            FAdapter!!.SetNode()
            NotifyDataChangedSync()

            // A non-empty movers array makes the host show the confirmation dialog for those
            // nodes.
            if (movers != null && movers.isNotEmpty()) {
                if (FEventHandler != null)
                    FEventHandler!!.OnShowMoveToConfirmDialog(node, movers)
            }
        }

        if (!TextUtils.isEmpty(errMsg)) {
            FEventHandler?.OnOperationResult(QhNetDiskOperation.Move, result, errMsg)
        }
    }

    /**
     * 新建文件夹的创建情况
     */
    override fun OnGetNewFolderResult(addToNode: HqCachedDiskNode, result: Boolean, errMsg: String) {
        // The new folder appears once OnSubNodesLoaded delivers the reloaded children of
        // addToNode, if that node is the one shown.
        if (result) {
            addToNode.subNodes = null
            FNetDiskCore!!.GetChildren(addToNode.ID, false)
        }

        if (!TextUtils.isEmpty(errMsg)) {
            FEventHandler?.OnOperationResult(QhNetDiskOperation.AddFolder, result, errMsg)
        }
    }

    /**
     * 重命名对象
     */
    override fun OnGetRenameNodeResult(renameNode: HqCachedDiskNode, result: Boolean, errMsg: String) {
        if (result) {
            // Rows are rebuilt only when the renamed node is a child of the folder on screen.
            if (renameNode.parent != null && FCurrentNode == renameNode.parent) {
                FAdapter!!.SetNode()
                NotifyDataChangedSync()
            }
        }
        if (!TextUtils.isEmpty(errMsg)) {
            FEventHandler?.OnOperationResult(QhNetDiskOperation.Rename, result, errMsg)
        }
    }

    /**
     * 通知某搜索的目录数据已更新
     */
    override fun OnGetSearchResults(keyWord: String, page: Int, list: MutableList<HqCachedDiskNode>) {

        // Results that arrive after leaving Search mode are dropped. keyWord is not compared with
        // FSearchText.
        if (FViewMode === HqFileViewMode.Search) {
            FAdapter!!.SetSearchResult(page, list)
            NotifyDataChangedSync()
        }

        // Called in every case, so the pull-down indicator stops even when the results are
        // dropped.
        refreshLayout!!.finishRefresh(true)
    }

    // 此处为, 面包屑的事件
    override fun OnItemClicked(title: String, tag: Any) {
        // The breadcrumb tag must be a HqCachedDiskNode. Clicks on file items are ignored.
        val tagNode = tag as HqCachedDiskNode
        if (tagNode.isFolder) {
            SetCurrentNode(tagNode)
        }
    }

    // 子节点加载事件
    override fun OnSubNodesLoaded(parent: HqCachedDiskNode, result: Boolean, errMsg: String?) {

        // Compared with the adapter's FNode, which can differ from FCurrentNode after a search.
        if (parent == this@HqFileNodeView.FAdapter!!.GetCurrentNode() && result) {
            // Posted so the rebuild runs on the handler's thread. Loads for other folders, and
            // failed loads, only update the empty text.
            FHandler.post(object : Runnable {
                override fun run() {
                    this@HqFileNodeView.FAdapter!!.SetNode(parent)
                    this@HqFileNodeView.NotifyDataChangedSync()
                    // NotifyDataChangedSync posts a blank empty text before this one, so "没有数据" is
                    // the text that remains.
                    if (parent.subNodes == null || parent.subNodes!!.size == 0) {
                        this@HqFileNodeView.SetEmptyText("没有数据")
                    }
                }
            })

        } else {
            // 此处可能提示不是当前的目录
            this@HqFileNodeView.NotifyDataChangedSync(errMsg)
        }

        // Passes the load result to the refresh control so it can show whether the refresh
        // succeeded.
        refreshLayout!!.finishRefresh(result)
    }

    /**
     * 刷新当前的节点
     */
    fun Refresh() {

        // In the selection modes, neither branch runs and Refresh does nothing.
        if (FViewMode === HqFileViewMode.View) {

            if (FCurrentNode != null) {
                // The third argument is true only here, on a user refresh. Navigation and reload
                // callbacks pass two arguments.
                FNetDiskCore!!.GetChildren(FCurrentNode!!.ID, false, true)
            }

        } else if (FViewMode === HqFileViewMode.Search) {
            // Repeats the last search with the same page index.
            Search(FSearchText, FSearchPage)
        }
    }

    /**
     * 重命名节点, 似乎这里发出去之后,就不用管啦
     */
    fun Rename(node: HqCachedDiskNode, newName: String) {
        FNetDiskCore!!.Rename(node.ID, newName)
    }

    /**
     * 搜索
     */
    fun Search(content: String, pageIndex: Int) {

        SetEmptyText("加载中...")

        FSearchText = content

        // An empty keyword clears the results and stops the refresh without asking the core.
        if (!TextUtils.isEmpty(content)) {
            FSearchPage = pageIndex
            FNetDiskCore!!.Search(content, pageIndex)

        } else {
            FAdapter!!.Clear()
            NotifyDataChangedSync()

            refreshLayout!!.finishRefresh(true)
        }
    }

    /**
     * 选择节点, 单选模式下会先清除已有的选择
     */
    fun SelectNode(node: HqCachedDiskNode) {

        // Single-select modes replace the selection instead of adding to it.
        if (FViewMode === HqFileViewMode.FileSingleSelect || FViewMode === HqFileViewMode.FolderSingleSelect) {
            FSelectedList.clear()
        }

        FSelectedList.add(node)

        if (node.parent == FCurrentNode) {
            FAdapter!!.SetNode()
        }

        NotifyDataChangedSync()

        FEventHandler?.OnSelectionChanged()
    }

    /**
     * 设置事件处理器
     */
    fun SetEventHandler(eventHandler: IQhFileViewEvent) {
        FEventHandler = eventHandler
    }

    /**
     * 设置过滤类型, 有一个, mp3;  则只显示mp3文件, 有多个,则以;分隔
     */
    fun SetFileFilter(filter: String) {

        FFileFilter = filter

        FFilterList.clear()

        // A trailing ";" leaves an empty last part, which dropLastWhile removes. For example,
        // "mp3;" leaves only "mp3", giving the pattern "mp3$".
        val filters = FFileFilter!!.split(";".toRegex()).dropLastWhile {
            it.isEmpty() }.toTypedArray()

        for (fi in filters) {
            if (!TextUtils.isEmpty(fi)) {
                // 此处字符串处理转为正则表达式
                var realFilter = if (fi == "*.*") fi else fi.replace(".", "\\.")
                // The "*" is turned into a marker first, so the "?" inside ".*?" is not changed
                // into "." by the next line. For example, "*.txt" becomes ".*?\.txt$".
                realFilter = realFilter.replace("*", "##*##")
                realFilter = realFilter.replace("?", ".")
                // The "." from the pattern is matched literally (except in "*.*", which passes every
                // name), and "?" matches exactly one character.
                realFilter = realFilter.replace("##*##", ".*?")
                // A part without a dot only needs to match the end of the name. For example,
                // "mp3$" also accepts "xmp3".
                FFilterList.add(realFilter + "$")
            }
        }

        // Rebuilds the rows of FCurrentNode at once with the new patterns.
        FAdapter!!.ApplyFilter()
        NotifyDataChangedSync()
    }

    fun SetRootNodeData (rootID: Int, rootTitle: String) {

        // Looks for rootID under the current root only. When it is not found, a bare node is
        // created with just the ID and title, and its children are loaded on demand.
        FRootNode = FNetDiskCore!!.GetNodeById(FRootNode!!, rootID)

        if (FRootNode == null) {
            FRootNode = HqCachedDiskNode(rootID)
            FRootNode!!.name = rootTitle
        }

        FCrumb!!.AddFirstItem(FRootNode!!.name, FRootNode!!)
        SetCurrentNode(FRootNode!!)
    }

    /**
     * 设置是否要显示面包屑, 设置为true, 则显示, 设置为false, 则会将面包屑控件所在的Panel给隐藏掉
     */
    fun SetShowCrumb(isShow: Boolean) {
        val crumbPanel = findViewById<View>(R.id.crumbpanel)
        crumbPanel.visibility = if (isShow) View.VISIBLE else View.GONE
    }

    /**
     * 设置视图模式
     */
    fun SetViewMode(viewMode: HqFileViewMode) {
        // Computed before the assignment, because the setter changes FViewMode.
        val leavesSearch = FViewMode === HqFileViewMode.Search && viewMode === HqFileViewMode.View
        // The mode must change before SetNode below, since SetNode is ignored while the mode is
        // Search.
        FViewMode = viewMode
        FSelectedList.clear()
        // Search results overwrote FSubNodes, so going back to View restores the folder listing.
        // Other mode changes keep the current rows.
        if (leavesSearch)
            FAdapter!!.SetNode(FCurrentNode!!)
        NotifyDataChangedSync()
    }

    /** 内部类
     *  绑定到ListView的适配器(QhNodeListAdapter)
     */
    inner class QhNodeListAdapter (context: Context, node: HqCachedDiskNode) : BaseAdapter() {

        /**
         * The adapter shows FSubNodes, a copy of FNode's children that are folders or pass the
         * file filter, or else the search results. getCount and getItem hide files in the
         * folder-select modes.
         */
        private var FInflater: LayoutInflater? = null
        private var FNode: HqCachedDiskNode? = null
        /**
         * Number of nodes in the most recent search page. onScrollStateChanged uses it to decide
         * whether another page may exist.
         */
        private var FLastSearchResultCount = 0

        /**
         * Patterns and name are both lowercased, so "song.MP3" passes "mp3$". find() is used, so a
         * match at the end of the name is enough. An empty filter list accepts every name.
         */
        private fun IsMatchFilter(name: String?): Boolean {
            if (FFilterList.size > 0) {
                for (filter in FFilterList) {
                    val regex = filter.lowercase()

                    val pattern = Pattern.compile(regex)

                    // A null name throws here, but only when a filter is set.
                    val matcher = pattern.matcher(name!!.lowercase())

                    // Each pattern ends with "$", so find() accepts a match only at the end of
                    // the name.
                    if (matcher.find()) {
                        return true
                    }
                }
            } else {
                return true
            }
            return false
        }

        /**
         * Uses FCurrentNode rather than FNode, so it also points the adapter back at the folder on
         * screen.
         */
        fun ApplyFilter() {
            SetNode(FCurrentNode!!)
        }

        fun Clear() {
            FSubNodes.clear()
        }

        fun GetCurrentNode(): HqCachedDiskNode {
            return FNode!!
        }

        fun GetLastSeachResultCount(): Int {
            return FLastSearchResultCount
        }

        fun ReLoadDatas() {
            SetNode(FNode!!)
        }

        fun SetNode() {
            SetNode(FNode!!)
        }

        @Synchronized
        fun SetNode(node: HqCachedDiskNode) {
            // In Search mode the call changes nothing, so the search results stay in place.
            if (this@HqFileNodeView.FViewMode !== HqFileViewMode.Search) {
                FNode = node
                FSubNodes.clear()
                // Without cached children the list stays empty until OnSubNodesLoaded calls
                // SetNode again.
                if (FNode!!.subNodes == null) {
                    FNetDiskCore!!.GetChildren(FNode!!.ID, false)
                } else {
                    synchronized (FLocker) {
                        FSubNodes.clear()
                        for (i in FNode!!.subNodes!!.indices) {
                            val subNode = FNode!!.subNodes!![i]
                            if (subNode != null) {
                                // Folders skip the filter so the user can still navigate. Null
                                // entries and duplicates are left out.
                                if ((subNode.isFolder || IsMatchFilter(subNode.name)) && !FSubNodes.contains(subNode)) {
                                    FSubNodes.add(subNode)
                                }
                            }
                        }
                    }
                }
            }
        }

        fun SetSearchResult(page: Int, nodes: List<HqCachedDiskNode>?) {
            // Page 0 replaces the rows, and later pages are appended. For example, pages 0 and 1
            // of 20 results each give 40 rows.
            if (page == 0) {
                FSubNodes.clear()
            }

            if (nodes != null) {
                // A null list keeps the previous count.
                FLastSearchResultCount = nodes.size
                for (subNode in nodes) {
                    FSubNodes.add(subNode)
                }
            }
        }

        override fun getCount(): Int {
            var count = 0
            // Must agree with getItem's filtering, or positions would point at the wrong rows.
            val shouldFilterFolder = this@HqFileNodeView.FViewMode === HqFileViewMode.FolderSingleSelect
                    || this@HqFileNodeView.FViewMode === HqFileViewMode.FolderMultiSelect
            if (shouldFilterFolder) {
                for (i in FSubNodes.indices) {
                    if (FSubNodes[i].isFolder) {
                        count++
                    }
                }
            } else {
                count = FSubNodes.size
            }
            return count
        }

        private val FLocker = Any()

        override fun getItem(position: Int): Any? {
            val shouldFilterFolder = this@HqFileNodeView.FViewMode === HqFileViewMode.FolderSingleSelect
                    || this@HqFileNodeView.FViewMode === HqFileViewMode.FolderMultiSelect
            val items = if (shouldFilterFolder) FSubNodes.filter { it.isFolder } else FSubNodes
            // Positions past the end return null, which the click handlers check for.
            return if (position < items.size) items[position] else null
        }

        override fun getItemId(position: Int): Long {
            // Every row reports ID 0.
            return 0
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

            var convertView = convertView

            val treeNode = this.getItem(position) as HqCachedDiskNode?
            val nodeView: View
            val viewHolder: QhNodeDiskViewHolder

            // 如果布局为空,则调用布局文件 item_node.xml为节点的布局文件, 一个结点的结构
            // {nodeicon, nodename, nodesize, subnode(是否显示结点的右侧小箭头)}
            if (convertView == null) {
                // Inflated with a null parent, so the row's layout parameters come from the
                // ListView.
                nodeView = FInflater!!.inflate(R.layout.item_node, null)

                viewHolder = QhNodeDiskViewHolder()

                // 绑定一下相应的节点内容, 根据 item_node.xml 布局, 中的内容
                viewHolder.icon = nodeView.findViewById<View>(R.id.nodeicon) as ImageView
                viewHolder.name = nodeView.findViewById<View>(R.id.nodename) as TextView
                viewHolder.size = nodeView.findViewById<View>(R.id.nodesize) as TextView
                viewHolder.subNode = nodeView.findViewById<View>(R.id.subnode) as ImageView
                viewHolder.checkBox = nodeView.findViewById<View>(R.id.checkimg) as ImageView
                viewHolder.time = nodeView.findViewById<View>(R.id.nodetime) as TextView

                // The holder is kept in the row's tag so recycled rows can skip findViewById.
                nodeView.tag = viewHolder
            } else {
                nodeView = convertView
                viewHolder = convertView.tag as QhNodeDiskViewHolder
            }

            // 绑定treeNode对象和其控件的关系
            viewHolder.node = treeNode

            // 绑定正文显示内容
            org.xutils.x.image().bind(viewHolder.icon, treeNode!!.icon)
            viewHolder.name!!.text = treeNode.name
            // Folders show no size.
            viewHolder.size!!.text = if (treeNode.isFolder) "" else HqFileNodeView.FormatFileSize(treeNode.size)
            viewHolder.time!!.text = treeNode.createTime

            // 绑定展开图标的可见与隐藏
            viewHolder.subNode!!.visibility = if (treeNode.isFolder) View.VISIBLE else View.GONE

            // 绑定多选按钮的OnClick事件
            viewHolder.checkBox!!.visibility = if (this@HqFileNodeView.FViewMode === HqFileViewMode.View
                    || this@HqFileNodeView.FViewMode === HqFileViewMode.Search
                    || this@HqFileNodeView.FViewMode === HqFileViewMode.FolderSingleSelect
                    || (this@HqFileNodeView.FViewMode === HqFileViewMode.FileMultiSelect
                            || this@HqFileNodeView.FViewMode === HqFileViewMode.FileSingleSelect) && treeNode.isFolder) View.GONE else View.VISIBLE
            // The check image carries its node in the tag and sends clicks to onClick, where the
            // node is toggled.
            viewHolder.checkBox!!.tag = treeNode
            viewHolder.checkBox!!.setOnClickListener(this@HqFileNodeView)

            // Selection is drawn from FSelectedList each time, so recycled rows never keep another
            // node's state.
            viewHolder.checkBox!!.setImageResource(if (this@HqFileNodeView.FSelectedList.contains(treeNode)) R.drawable.check01 else R.drawable.check00)

            // 返回创建的界面
            return nodeView
        }

        private val FSubNodes = ArrayList<HqCachedDiskNode>()

        init {
            FInflater = LayoutInflater.from(context)
            FNode = node
        }
    }

    /** 内部类
     *  用来显示节点的一些内容, 如图标, 名称, 日期, 大小等
     */
    inner class QhNodeDiskViewHolder {
        /**
         * Views of one row, filled by getView. node is the node the row currently shows.
         */
        var icon: ImageView? = null
        var checkBox: ImageView? = null
        var name: TextView? = null
        var size: TextView? = null
        var time: TextView? = null
        var node: HqCachedDiskNode? = null
        var subNode: ImageView? = null
    }


    /**
     * 当点击的是选择框时触发
     */
    override fun onClick(view: View) {
        val v = view as ImageView
        // Read before a single-select clear, so tapping the node that is already selected removes
        // it, and tapping any other node replaces the selection.
        val selected = this@HqFileNodeView.FSelectedList.contains(v.tag)
        if (FViewMode === HqFileViewMode.FileSingleSelect || FViewMode === HqFileViewMode.FolderSingleSelect) {

            // 告诉系统,清除所有
            this@HqFileNodeView.FSelectedList.clear()

        }

        // In the multi-select modes this toggles only the tapped node.
        if (selected) {
            this@HqFileNodeView.FSelectedList.remove(v.tag)
        } else {
            this@HqFileNodeView.FSelectedList.add(v.tag as HqCachedDiskNode)
        }

        // 改变v的显示样式
        v.setImageResource(if (this@HqFileNodeView.FSelectedList.contains(v.tag)) R.drawable.check01 else R.drawable.check00)

        // 通知ListView 更新数据 和 图标
        this@HqFileNodeView.NotifyDataChangedSync()

        this@HqFileNodeView.FEventHandler?.OnSelectionChanged()
    }

    /**
     * Removing first keeps a single registration when the view is attached again after Init, or
     * after a detach.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        this@HqFileNodeView.FNetDiskCore?.RemoveEventHandler(this@HqFileNodeView)
        this@HqFileNodeView.FNetDiskCore?.AddEventHandler(this@HqFileNodeView)
    }

    /**
     * 当从视图中释放的时候,一定要把事件反注册
     */
    override fun onDetachedFromWindow() {
        this@HqFileNodeView.FNetDiskCore!!.RemoveEventHandler(this@HqFileNodeView)

        super.onDetachedFromWindow()
    }

    /**
     * 单击列表点的事件处理器
     */
    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {

        // Uses the adapter's filtered positions, so position matches the row that was tapped.
        val node = FAdapter!!.getItem(position) as HqCachedDiskNode?

        if (node != null) {
            // In these modes a tap on a folder opens it. In Search and FolderMultiSelect, folders
            // are passed to OnNodeClicked like files.
            if (this@HqFileNodeView.FViewMode === HqFileViewMode.FileMultiSelect || this@HqFileNodeView.FViewMode === HqFileViewMode.View || this@HqFileNodeView.FViewMode === HqFileViewMode.FileSingleSelect || this@HqFileNodeView.FViewMode === HqFileViewMode.FolderSingleSelect) {
                if (node.isFolder) {

                    // Adds the breadcrumb item before SetCurrentNode calls SetItem on the same
                    // node.
                    this@HqFileNodeView.FCrumb!!.AddItem(node.name, node)         // 给面包屑控件增加新的item, 并保存其容器中的内容
                    SetCurrentNode(node)

                    return
                }
            }

            // 通知调用方文件节点被点击
            this@HqFileNodeView.FEventHandler?.OnNodeClicked(node)
        }
    }

    override fun onItemLongClick(parent: AdapterView<*>, view: View, position: Int, id: Long): Boolean {

        // Returning true consumes the long press, so no regular click follows.
        val node = FAdapter!!.getItem(position) as HqCachedDiskNode?

        if (node != null && this@HqFileNodeView.FEventHandler != null) {
            this@HqFileNodeView.FEventHandler!!.OnNodeLongClicked(node)
        }

        return true
    }

    override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {

    }

    /**
     * Fires only when scrolling stops with the last row visible. The 20-row check treats a smaller
     * page as the final page of results.
     */
    override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {
        // listview.getLastVisiblePosition()得到的是最后一个显示出来的条目的索引，

        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && view.lastVisiblePosition == view.count - 1) {
            // 开始加载下面的数据
            if (FViewMode === HqFileViewMode.Search && FAdapter!!.GetLastSeachResultCount() >= 20) {

                if (this@HqFileNodeView.FEventHandler != null) {
                    this@HqFileNodeView.FEventHandler!!.OnSearchNextPage(FSearchPage)
                }
            }

        }
    }

}
