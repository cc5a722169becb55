/*
 * Shows a homework or question note in a read-only view inside an Android activity. SetupActivity
 * reads the "work" and "userId" intent extras, sets the title, installs an
 * HqHomeworkViewCommonFragment and then calls InitData. InitData loads the note on a background
 * thread, reusing a cached .cw file when one exists, and passes it through onComplete to the
 * fragment's SetData on the UI thread. Orientation changes swap the toolbar for a round back
 * button and refresh the fragment's adapter.
 */
package com.talrara.apps.homework

import android.content.res.Configuration
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.talrara.apps.homework.classes.HqHomeWork
import com.talrara.apps.homework.classes.HqHomeworkDataProvider
import com.talrara.apps.homework.classes.HqQuestion
import com.talrara.apps.homework.fragments.HqHomeworkViewCommonFragment
import com.talrara.apps.homework.utils.HqHomeworkConvertor
import com.talrara.apps.homework.utils.HqLoadingUtils
import com.talrara.hqcommon.HqBaseActivity
import com.melnoto.qhnote.Bean.QhNoteFile

import java.io.File

class HqTeacherHomeworkViewActivity : HqBaseActivity() {

	private var FIvBack: ImageView? = null
	var FFragment: HqHomeworkViewCommonFragment?= null
	var FUserId: String?= null

	/**
	 * FFragment must already be set, because onComplete dereferences it with !!. needSign is
	 * passed unchanged to SetData.
	 */
	fun InitData(any: Any, needSign:Boolean = false) {
		// Every path shares this dialog: onComplete dismisses it, and so does the feedback error
		// branch.
		var dialog = HqLoadingUtils.ShowLoadingDialog(this)
		// Hands the loaded note to the fragment on the UI thread
		fun onComplete(file: QhNoteFile?) {
			runOnUiThread {
				dialog.dismiss()
				file?.apply {
					this.SetNetImageBaseUrl(HqHomeworkDataProvider.GetBaseUrl())
					this@HqTeacherHomeworkViewActivity.FFragment.apply {
						this!!.SetData(file, needSign)
					}
				}
			}
		}

		Thread{
			if (any is HqHomeWork) {
				// If no user ID was passed, the homework itself is converted instead of fetching
				// feedback.
				if (FUserId.isNullOrEmpty()) HqHomeworkConvertor.Instance(this).ConvertViewHomework(any, ::onComplete)
				else {
					HqHomeworkDataProvider.getInstance()!!.ViewTheFeedBack(any.ID,FUserId!!) { feedBack, errorMsg ->
						if (!errorMsg.isNullOrEmpty() || feedBack == null) {
							runOnUiThread {
								Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show()
								dialog.dismiss()
							}
						} else {
							// For example, homework ID 12 with user "u7" maps to homework_12_u7.cw
							// in the download_checked storage path. If that file exists, it is
							// opened without downloading.
							val dest =  File(HqHomeworkConvertor.Instance(this).GetModuleStoragePath("download_checked"), "homework_${any.ID}_$FUserId.cw")
							if (dest.exists()) {
								val file = QhNoteFile.FromFile(dest.absolutePath)
								onComplete(file)
								dialog.dismiss()
								return@ViewTheFeedBack
							}
							// GetNoteFile writes to dest and reports the file, or null, which
							// onComplete then ignores apart from dismissing the dialog.
							Thread{
								HqHomeworkDataProvider.getInstance()!!.GetNoteFile(feedBack.auditPath, dest.absolutePath) { file ->
									if (file != null) {
										val qhNote = QhNoteFile.FromFile(file.absolutePath)
										onComplete(qhNote)
									} else {
										onComplete(null)
									}
								}
							}.start()
							return@ViewTheFeedBack
						}

					}
				}
			} else if (any is HqQuestion) {
				// The question cache is keyed only by question ID, as question_<ID>.cw.
				val dest =  File(HqHomeworkConvertor.Instance(this).GetModuleStoragePath("download_checked"),"question_${any.ID}.cw")
				if (dest.exists()) {
					val file = QhNoteFile.FromFile(dest.absolutePath)
					onComplete(file)
					dialog.dismiss()
					return@Thread
				}
				
				HqHomeworkDataProvider.getInstance()!!.GetNoteFile(any.answerPath, dest.absolutePath) { note ->
					if (note != null) {
						val qhNote = QhNoteFile.FromFile(note.absolutePath)
						qhNote.SetNetImageBaseUrl(HqHomeworkDataProvider.GetBaseUrl())
						onComplete(qhNote)
					} else {
						onComplete(null)
					}
				}
			}
		}.start()
	}


	override fun SetContentView() {
		setContentView(R.layout.activity_homework_view_teacher)
	}

	override fun SetupActivity() {
		super.SetupActivity()
		InitMaterialStatusBar(ContextCompat.getColor(this, R.color.colorPrimaryRed))
		SetupActionbar(R.id.toolbar)
		this.FIvBack = findViewById(R.id.iv_back_round)
		// The starting visibility follows the current orientation, using the same landscape rule
		// as onConfigurationChanged.
		val landscape = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
		FIvBack!!.visibility = if (landscape) View.VISIBLE else View.GONE
		FToolBar!!.visibility = if (landscape) View.GONE else View.VISIBLE
		FIvBack!!.setOnClickListener {
			finish()
		}

		// If the "work" extra is missing, no fragment is created and nothing is loaded.
		val obj = this.intent.getSerializableExtra("work")
		FUserId = this.intent.getStringExtra("userId")
		this.apply {

				if (obj != null) {
					if (obj is HqHomeWork) {
						findViewById<TextView>(R.id.tv_title).text = obj.Name
					} else if (obj is HqQuestion) {
						findViewById<TextView>(R.id.tv_title).text = obj.Content
					}


					// The fragment is created before InitData, so the FFragment!! in onComplete
					// can find it.
					FFragment = HqHomeworkViewCommonFragment()
					val fm = supportFragmentManager
					val tran = fm.beginTransaction()
					tran.replace(R.id.fragment,FFragment!!)
					tran.commit()

					// Only HqHomeWork carries NeedSign, so questions are always shown with
					// needSign false.
					var needSign = false
					if (obj is HqHomeWork) {
						needSign = obj.NeedSign
					}

					InitData(obj, needSign)
				}

		}
	}

	override fun onConfigurationChanged(newConfig: Configuration?) {
		super.onConfigurationChanged(newConfig)
		// A null configuration falls into the else branch and is treated like portrait.
		if (newConfig != null &&
				newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			this@HqTeacherHomeworkViewActivity.apply {

				// Landscape hides the status and navigation bars in sticky immersive mode, and the
				// else branch clears these flags.
				this.window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				or View.SYSTEM_UI_FLAG_FULLSCREEN
				or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				or View.SYSTEM_UI_FLAG_IMMERSIVE
				or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)

				this.FToolBar!!.visibility = View.GONE
				this.FIvBack!!.visibility = View.VISIBLE
			}

		} else {
			this@HqTeacherHomeworkViewActivity.apply {
				this.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE

				this.FToolBar!!.visibility = View.VISIBLE
				this.FIvBack!!.visibility = View.GONE
			}
		}
		// The adapter is refreshed after the toolbar and back button visibility has been switched.
		FFragment?.apply {
			RefreshAdapter()
		}
	}
}
