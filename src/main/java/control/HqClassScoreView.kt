/*
 * Shows a combined rating for a list of HqClassScore entries: the average as text and on a
 * StarBar, plus one RecyclerView row per entry with the student's name, circular icon and score.
 * Assigning scores calls refreshView, which builds a fresh layout manager and ScoreAdapter each
 * time; assigning null is stored but leaves the view as it was. Rows whose student is not yet set
 * register a callback that binds the icon later.
 */
package control

import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.talrara.classroom.R
import com.talrara.classroom.classes.HqClassScore
import com.talrara.classroom.control.StarBar
import java.text.DecimalFormat
import org.xutils.image.ImageOptions
import org.xutils.x

class HqClassScoreView:LinearLayout{

    constructor(context: Context):this(context,null){

    }

    constructor(context: Context,attributeSet: AttributeSet?):super(context,attributeSet){
        // Built before inflation so that fImageOptions is set before any row binds an icon;
        // head_round is shown while loading and on failure.
        fImageOptions = ImageOptions.Builder()
                .setLoadingDrawableId(R.mipmap.head_round)
                .setFailureDrawableId(R.mipmap.head_round)
                .setUseMemCache(true)
                .setCircular(true)
                .setIgnoreGif(false)
                .build()

        // Attaching to this LinearLayout lets refreshView find the inflated children with
        // findViewById.
        LayoutInflater.from(context).inflate(R.layout.dialog_class_scoreview,this,true)
    }

    private fun refreshView(list:List<HqClassScore>?) {
        var score=0f
        if(list!=null && list.size>0){
            // The integer scores are summed, then divided as a float, so scores 4 and 5 give 4.5,
            // shown as "4.5".
            score=list.sumBy { it.score }*1.0f/list.size
        }
        var strScore:String
        var decimalFormat= DecimalFormat("######0.0")
        // An average of 0, from an empty list or all-zero scores, shows placeholder text instead
        // of a number.
        if(score>0){
            strScore=decimalFormat.format(score)
        }else{
            strScore="无评分"
        }
        findViewById<TextView>(R.id.tv_score_desc).setText("综合评分: "+strScore)
        (findViewById<StarBar>(R.id.starBar) as StarBar).starMark = score
        var recycleview=findViewById<RecyclerView>(R.id.recycleview)
        recycleview.setLayoutManager(LinearLayoutManager(getContext()))
        var adapter = ScoreAdapter()
        adapter.addScores(list)
        recycleview.setAdapter(adapter)
    }

    var scores:List<HqClassScore>?=null
        get() = field
        set(value) {
            field = value
            if (value != null) {
                refreshView(value)
            }
        }


    inner class ScoreAdapter(): BaseQuickAdapter<HqClassScore, BaseViewHolder>(R.layout.item_user_score){
        fun addScores(data: List<HqClassScore>?){
            mData.addAll(data!!)
            notifyDataSetChanged()
        }



        override fun convert(viewHolder: BaseViewHolder, score: HqClassScore) {
            viewHolder!!.setText(R.id.tv_student,score!!.student?.NickName)
            (viewHolder!!.getView(R.id.iv_student) as ImageView).setTag(R.id.iv_student, score)
            if(score.student!=null) {
                org.xutils.x.image().bind(viewHolder!!.getView(R.id.iv_student) as ImageView,score.student!!.Icon,fImageOptions)
            }else{
                // The student may be loaded later; bind the icon once it arrives
                score.setOnStudentChanged({
                    // The tag set above must still be this score, so a recycled row now showing
                    // another entry does not get this student's icon.
                    if(score.student!=null && (viewHolder!!.getView(R.id.iv_student) as ImageView).getTag(R.id.iv_student) === score) {
                        org.xutils.x.image().bind(viewHolder!!.getView(R.id.iv_student) as ImageView,score.student!!.Icon,fImageOptions)
                    }
                })

            }
            viewHolder!!.setText(R.id.tv_score,""+score.score)
        }

    }


    val fImageOptions:ImageOptions
}
