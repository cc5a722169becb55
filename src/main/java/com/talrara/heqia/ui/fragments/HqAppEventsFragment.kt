/*
 * Shows app events in a pull-to-refresh RecyclerView backed by the HqAppEventCenter singleton, and
 * lets the user remove an event by swiping it right. Loading waits until the center exists
 * (through a create handler) and reports running (by polling every second), then loads history and
 * registers a slot for live events. Adapter updates from the center's callbacks are posted through
 * one Handler. Swiping is enabled only by a long press, and a touch-down or tap disables it again.
 * Host code is informed through three nullable callbacks about unread or new events, clicks and
 * removals.
 */
package com.talrara.heqia.ui.fragments

import android.content.Context
import android.graphics.Canvas
import android.os.Handler
import android.os.Vibrator
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper
import android.text.TextUtils
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.talrara.heqia.R
import com.talrara.heqia.core.utils.HqImageOptions
import com.talrara.heqia.os.events.HqAppEvent
import com.talrara.heqia.os.events.HqAppEventCenter
import com.talrara.hqcommon.HqBaseFragmentV4
import com.talrara.hqcommon.controls.HqLoadingEmptyView
import com.talrara.hqcommon.controls.HqRecycleViewItemTouchHelper
import com.talrara.hqcommon.controls.HqRecyclerItemClickListener
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.api.RefreshLayout
import org.xutils.x

class HqAppEventsFragment : HqBaseFragmentV4() {
    private lateinit var FEventList: RecyclerView
    private lateinit var FEmptyView: HqLoadingEmptyView
    private lateinit var FAdapter: HqEventsAdapter
    private lateinit var FRefreshLayout: SmartRefreshLayout
    /**
     * Created with the looper of the thread that constructs the fragment; it runs the delayed load
     * retries and every adapter update coming from event-center callbacks.
     */
    private val FHandler: Handler = Handler()

    /**
     * Receives an appId once for each unread history event and once for each live event, so one
     * app can be reported several times.
     */
    var OnNewEventReceived: ((String) -> Unit)? = null
    var OnEventItemClicked: ((View, HqAppEvent) -> Unit)? = null
    var OnEventItemRemoved: ((HqAppEvent) -> Unit)? = null

    init {
        setHasOptionsMenu(true)
    }

    /**
     * Allows right swipes only; whether a swipe may start is switched by the item touch listener
     * set up in InitControls.
     */
    val FItemTouchHelper: HqRecycleViewItemTouchHelper = object : HqRecycleViewItemTouchHelper(ItemTouchHelper.RIGHT) {
        override fun onChildDraw(c: Canvas?, recyclerView: RecyclerView?, viewHolder: RecyclerView.ViewHolder?, dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)

            // fade the item out as it is swiped away
            if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                // Fades in proportion to the distance swiped, e.g. a 400 px wide row dragged 100
                // px gets alpha 1 - 100/400 = 0.75, and reaches 0 at full width.
                val alpha = 1.0f - Math.abs(dX) / viewHolder!!.itemView.width
                viewHolder.itemView.alpha = alpha
                viewHolder.itemView.translationX = dX
            }
        }

        override fun onSwiped(viewHolder: RecyclerView.ViewHolder?, direction: Int) {
            //get the position which item swipes
            val position = viewHolder!!.adapterPosition

            //if you still have items
            if (FAdapter.itemCount > 0) {
                val item = FAdapter.getItem(position)

                FAdapter.remove(position)
                FAdapter.notifyItemRemoved(position)

                // The center removes by appId, the same key HqEventsAdapter.Add uses to merge
                // events.
                HqAppEventCenter.Instance!!.Remove(item!!.appId)

                // The view holder is recycled, so the alpha lowered in onChildDraw is restored or
                // a later row bound to it would appear faded.
                viewHolder.itemView.alpha = 1.0f

                FEventList.tag = false

                OnEventItemRemoved?.invoke(item)
            }
        }
    }

    /**
     * History arrives through a callback; the events are appended to the list at once, while the
     * redraw, the end of the refresh and the empty-view status are posted to FHandler.
     */
    private fun LoadHistoryEvents() {
        FEmptyView.setLoadingStatus(HqLoadingEmptyView.HqLoadingStatus.Loading)

        HqAppEventCenter.Instance!!.LoadHistoryEvents { events: List<HqAppEvent> ->
            if (events.size > 0) {
                FAdapter.AddAll(events)
            }
            Log.e("exception", "eventsize=" + events.size)
            FHandler.post {
                FAdapter.notifyDataSetChanged()
                FRefreshLayout.finishRefresh()
                FEmptyView.setLoadingStatus(if (events != null) HqLoadingEmptyView.HqLoadingStatus.Empty else HqLoadingEmptyView.HqLoadingStatus.Error)

                // Runs after the list is redrawn, so a listener sees the rows already shown.
                for (event in events) {
                    if (!event.readed) {
                        OnNewEventReceived?.invoke(event.appId)
                    }
                }
            }
        }
    }

    /**
     * Registered with HqAppEventCenter when no instance exists yet, so loading starts once one is
     * created.
     */
    private val FAppEventCreateHandler = { ->
        TryToLoadEvents()
    }

    // retries every second until the event center is running
    private fun TryToLoadEvents() {
        // Checks once per second; while the center is not running, each check schedules the next
        // one, so loading begins within about a second after it starts running.
        FHandler.postDelayed({
            if (HqAppEventCenter.Instance!!.isRuning) {
                LoadHistoryEvents()
                // The slot is registered only after the history load is requested; live events
                // then go through Add, which merges them by appId.
                HqAppEventCenter.Instance!!.RegistEventSlot(FEventMsgSlot)
            } else {
                TryToLoadEvents()
            }
        }, 1000)
    }

    val FEventMsgSlot = object : HqAppEventCenter.IHqAppEventSlot {
        override fun OnAppEventReceived(event: HqAppEvent) {
            // Posting puts the adapter change on FHandler's thread, queued behind the update
            // posted by a pending history load.
            FHandler.post {
                FAdapter.Add(event)
                OnNewEventReceived?.invoke(event.appId)
            }
        }
    }

    /**
     * Clears the center first, then the local rows, and redraws because Clear itself does not
     * notify.
     */
    fun ClearAllEvents() {
        HqAppEventCenter.Instance!!.ClearAllEvents()
        FAdapter.Clear()
        FAdapter.notifyDataSetChanged()
    }

    override fun InitControls(view: View) {
        FRefreshLayout = view.findViewById(R.id.refreshlayout) as SmartRefreshLayout
        FRefreshLayout.setOnRefreshListener(object : com.scwang.smartrefresh.layout.listener.OnRefreshListener {
            override fun onRefresh(refreshLayout: RefreshLayout?) {
                // Clears before reloading so the history is not appended to the rows already
                // shown; without a center instance the refresh simply ends.
                FAdapter.Clear()
                if (HqAppEventCenter.Instance != null) {
                    LoadHistoryEvents()
                } else {
                    FRefreshLayout.finishRefresh()
                }
            }
        })

        FEventList = view.findViewById(R.id.list_events) as RecyclerView
        FEventList.layoutManager = LinearLayoutManager(context)
        FEventList.addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))

        FEmptyView = HqLoadingEmptyView(activity)
        FEmptyView.setEmptyContent(getString(R.string.noappevents))
        FEmptyView.setLoadingStatus(HqLoadingEmptyView.HqLoadingStatus.Loading)

        FAdapter = HqEventsAdapter()
        FAdapter.setEmptyView(FEmptyView)

        FEventList.adapter = FAdapter
        FEventList.tag = false

        // An existing instance may not be running yet, hence polling; otherwise loading waits for
        // the center to be created.
        if (HqAppEventCenter.Instance != null) {
            TryToLoadEvents()
        } else {
            HqAppEventCenter.AddInstanceCreateHandler(FAppEventCreateHandler)
        }

        ItemTouchHelper(FItemTouchHelper).attachToRecyclerView(FEventList)

        FEventList.addOnItemTouchListener(object : HqRecyclerItemClickListener(FEventList) {
            override fun onItemAction(event: MotionEvent) {
                // Every new touch disables swiping, so an ordinary drag never removes a row.
                if (event.action == MotionEvent.ACTION_DOWN) {
                    FItemTouchHelper.setCanSwipe(false)
                }
            }

            override fun onItemClick(vh: RecyclerView.ViewHolder) {
                FItemTouchHelper.setCanSwipe(false)
            }

            override fun onLongClick(vh: RecyclerView.ViewHolder) {
                FItemTouchHelper.setCanSwipe(true)
                // A 50 ms vibration signals that the long-pressed row can now be swiped away.
                var vibrator = activity.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                if (vibrator != null && vibrator!!.hasVibrator()) {
                    vibrator.vibrate(50)
                }
                Log.e("exception", "long click")
            }
        })
    }

    override fun getViewResourceId(): Int = R.layout.fragment_events

    override fun OnPermissionGranted(permission: String) {

    }

    override fun OnBackKeyPressed(): Boolean {
        return false
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    inner class HqEventsAdapter : BaseQuickAdapter<HqAppEvent, BaseViewHolder>(R.layout.item_app_event) {

        /**
         * Keeps at most one row per appId: with rows for apps A and B, a new event for B is copied
         * into row 1 and that row is redrawn, whereas an event for app C is appended as row 2.
         */
        fun Add(event: HqAppEvent) {
            var existEvent: HqAppEvent? = mData.firstOrNull { it.appId == event.appId }

            if (existEvent == null) {
                addData(event)
                notifyItemInserted(mData.size - 1)
            } else {
                val index = mData.indexOf(existEvent)
                existEvent.Copy(event)
                notifyItemChanged(index)
            }
        }

        /**
         * Unlike Add, this neither merges by appId nor notifies; LoadHistoryEvents calls
         * notifyDataSetChanged afterwards.
         */
        fun AddAll(events: List<HqAppEvent>) {
            mData.addAll(events)
        }

        fun Clear() {
            mData.clear()
        }

        /**
         * The unread marker is shown only for unread events, and the args line is hidden when args
         * is null or empty.
         */
        override fun convert(viewholder: BaseViewHolder?, event: HqAppEvent) {
            viewholder!!.getView<ImageView>(R.id.img_isreaded).visibility = if (event.readed) View.GONE else View.VISIBLE

            viewholder.setText(R.id.appname, event.app!!.application!!.name)
            viewholder.setText(R.id.appevent, event.content)
            viewholder.setText(R.id.eventtime, event.time)
            viewholder.setText(R.id.eventargs, event.args)
            viewholder.getView<TextView>(R.id.eventargs).visibility = if (TextUtils.isEmpty(event.args)) View.GONE else View.VISIBLE
            x.image().bind(viewholder.getView<ImageView>(R.id.appimg), event.app!!.application!!.icon, HqImageOptions.getAppIconSmallImageOptions())

            // After the host callback runs, the row is rebound, so any change the host made to the
            // event object is redrawn.
            viewholder.itemView.setOnClickListener { v ->
                OnEventItemClicked?.invoke(v, event)
                notifyItemChanged(viewholder.adapterPosition)
            }
        }
    }
}
