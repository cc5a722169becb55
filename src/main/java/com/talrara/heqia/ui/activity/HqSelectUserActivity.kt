/*
 * Shows an organization and user picker set up from the launching intent and hands the chosen
 * objects back to the caller. SetupActivity reads the "mode", "selUserIdsEnabled" and "title"
 * extras and passes them to the HqOrgUserViewer. Clicking a user node toggles whether it is
 * selected. The OK button gathers the viewer's selection according to the view mode, stores it as
 * the "result" extra and finishes with RESULT_OK. Back presses go to the viewer first.
 */
package com.talrara.heqia.ui.activity

import android.app.Activity
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.talrara.heqia.R
import com.talrara.heqia.base.HqObject
import com.talrara.heqia.base.HqOrganization
import com.talrara.heqia.base.HqUserBase
import com.talrara.heqia.ui.controls.HqOrgUserViewer
import com.talrara.hqcommon.HqBackableActivity
import com.melnoto.fileutils.QhTextUtils
import java.util.ArrayList

class HqSelectUserActivity : HqBackableActivity() {

    private var FTitle: TextView? = null;
    private var FUserView: HqOrgUserViewer? = null;

    override fun SetContentView() {
        setContentView(R.layout.activity_select_user);
    }

    override fun SetupActivity() {
        super.SetupActivity();

        SetupActionbar(R.id.toolbar);

        FTitle = findViewById(R.id.toolbartitle) as TextView;
        FUserView = findViewById(R.id.userviewer) as HqOrgUserViewer;
        FUserView!!.SetEventHandler(OrgUserSelEventHandler);

        // The extra is used as an ordinal of HqUserViewMode, and a missing extra gives 0. Any
        // index outside the enum's range throws ArrayIndexOutOfBoundsException.
        val idx: Int = intent.getIntExtra("mode", 0);
        FUserView!!.SetViewMode(HqOrgUserViewer.HqUserViewMode.values()[idx]);

        // When the extra is missing or empty, the list conversion is skipped and the viewer gets
        // no preset users.
        val selUserIdsEnabledString = intent.getStringExtra("selUserIdsEnabled");
        if(TextUtils.isEmpty(selUserIdsEnabledString) == false) {
            var str:String = selUserIdsEnabledString;
            var sa:ArrayList<String> = QhTextUtils.stringToList(str) as ArrayList<String>;
            FUserView!!.SetEnabledSelectedUsers(sa);
        }

        val btnOk = findViewById(R.id.btnok) as Button;
        btnOk.setOnClickListener(MyOnClickListner);

        // Without a non-empty "title" extra, the toolbar keeps the text from the layout.
        val title = intent.getStringExtra("title");
        if(TextUtils.isEmpty(title) == false) {
            FTitle!!.setText(title);
        }
    }

    private val OrgUserSelEventHandler = object:HqOrgUserViewer.IHqOrgUserViewEvent {
        override fun OnSelectionChanged() {

        }

        override fun OnOrgnazationChanged(org: HqOrganization) {

        }

        // Only HqUserBase nodes change selection here, so clicks on any other HqObject do nothing
        // in this handler.
        override fun OnNodeClicked(node: HqObject) {
            if(node is HqUserBase) {
                if(FUserView!!.IsNodeSelected(node)) {
                    FUserView!!.DeSelectNode(node);
                }
                else {
                    FUserView!!.SelectNode(node);
                }
            }
        }
    };

    private val MyOnClickListner = object: View.OnClickListener {
        override fun onClick(v: View?) {
            if(v!!.id == R.id.btnok) {
                val results: ArrayList<HqObject> = ArrayList();

                val sel: List<HqObject> = FUserView!!.GetSelection();

                // SingleOrg and SingleUser return at most the first selected object. MultiOrg,
                // MultiUser and NormalSelect return the whole selection. A mode that matches none
                // of these branches returns an empty list.
                if(FUserView!!.GetViewMode() == HqOrgUserViewer.HqUserViewMode.SingleOrg) {
                    if(sel.size > 0) {
                        results.add(sel[0]);
                    }
                }
                else if(FUserView!!.GetViewMode() == HqOrgUserViewer.HqUserViewMode.MultiOrg) {
                    for(obj in sel) {
                        results.add(obj);
                    }
                }
                else if(FUserView!!.GetViewMode() == HqOrgUserViewer.HqUserViewMode.SingleUser) {
                    if(sel.size > 0) {
                        results.add(sel[0]);
                    }
                }
                else if(FUserView!!.GetViewMode() == HqOrgUserViewer.HqUserViewMode.MultiUser) {
                    for(obj in sel) {
                        results.add(obj);
                    }

                    // users that were preset as selected are returned by id only
                    if(FUserView!!.GetEnabledSelectedUsers().size > 0) {
                        for (uid in FUserView!!.GetEnabledSelectedUsers()) {
                            val u: HqUserBase = HqUserBase();
                            u.ID = uid.toInt();
                            results.add(u);
                        }
                    }
                }
                else if(FUserView!!.GetViewMode() == HqOrgUserViewer.HqUserViewMode.NormalSelect) {
                    for(obj in sel) {
                        results.add(obj);
                    }
                }

                // The result is written into the activity's own launching intent, so the caller
                // also gets the original extras back.
                intent.putExtra("result", results);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        }
    };

    /**
     * The activity closes only when the viewer reports that it had nothing to go back from. In
     * that case it finishes without setting a result.
     */
    override fun onBackPressed() {
        if(FUserView!!.GoBack() == false) {
            super.onBackPressed();
        }
    }
}
