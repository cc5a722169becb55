/*
 * A chat input bar that inflates its own layout and then wires a text field, a send button, mode,
 * emoji and attachment icons, and three panel fragments found through the host Activity's fragment
 * manager. Every click goes through one listener to methods that switch which panel is visible,
 * keep the switch icon in step and show or hide the soft keyboard. Results leave through
 * FEventHandler: text on send, voice on record finish, and images or files from the media panel.
 * The constructor must run InitView before InitEvent, because InitEvent dereferences the views and
 * fragments that InitView looks up.
 */
package com.talrara.heqia.chat.controls

import android.app.Activity
import android.app.Fragment
import android.content.Context
import android.net.Uri
import android.os.Handler
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast

import com.talrara.heqia.base.HqSendItem
import com.talrara.heqia.base.HqUserBase
import com.talrara.heqia.chat.R
import com.talrara.heqia.chat.consts.HqChatConsts
import com.talrara.heqia.chat.controls.emoji.HqEmoji
import com.talrara.heqia.chat.controls.emoji.HqEmojiUtil
import com.talrara.heqia.chat.controls.fragment.HqEmojiChooserFragment
import com.talrara.heqia.chat.controls.fragment.HqMediaChooserFragment
import com.talrara.heqia.chat.controls.fragment.HqVoiceRecorderFragment
import com.talrara.heqia.chat.controls.interfaces.IHqChatCoreViewEvent
import com.talrara.heqia.chat.controls.interfaces.IHqChatMediaSelectListner

class HqChatCoreView : LinearLayout {
 private  var FContext : Context
 private  var FImgTextOrVoiceSwitch : ImageView?= null
 private  var FImgAddAttachment : ImageView?= null
 private  var FEtMessage : EditText?= null

 private  var FFragmentEmoji : HqEmojiChooserFragment?= null
 private  var FFragmentMedias : HqMediaChooserFragment?= null
 private  var FFragmentSound : HqVoiceRecorderFragment?= null

 private var inputMethodManager : InputMethodManager?= null
 private var FBtnSend : Button? = null
 var FEventHandler : IHqChatCoreViewEvent?= null
 /**
  * Handler() binds to the Looper of the thread that builds the view; the recorder callback posts
  * its Toasts through it so they run on that thread.
  */
 val FHandler = Handler()

 private var FOther : HqUserBase? = null
 val Other : HqUserBase?
  get() = FOther

 /**
  * OnEmojiHide is also invoked by actions that hide the emoji panel when it was already hidden, so
  * receivers should tolerate repeated calls.
  */
 var OnEmojiShow : (() -> Unit)?= null
 var OnEmojiHide : (() -> Unit)?= null

 /**
  * Dispatches by view id; a view whose id is not listed does nothing.
  */
 private val MyClickListner = { v : View ->
   when(v.id){
    R.id.img_switch_chat_mode ->     SwitchTextOrVoiceChat()
    R.id.img_emotion ->     ShowEmojiPanel()
    R.id.btn_sendText ->     SendMessage()
    R.id.img_add_media ->     SelectMedia()
   }
 }

 private val MyTextChangeListner = object : TextWatcher {
  override fun afterTextChanged(editable: Editable) {
   // Exactly one of the send button and the attachment icon is visible at a time: send only while
   // the field holds text.
   if (FEtMessage!!.text.toString().length == 0) {
    FBtnSend!!.visibility = View.INVISIBLE
    FImgAddAttachment!!.visibility = View.VISIBLE
   } else {
    FBtnSend!!.visibility = View.VISIBLE
    FImgAddAttachment!!.visibility = View.INVISIBLE
   }
  }

  override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {

  }

  override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {

  }
 }

 private val MyEmojiSelectListner = object : HqEmojiChooserFragment.IHqEmojiSelectEvent{
  override fun OnEmojiSelected(arg: Any) {
   // The cast throws ClassCastException if the chooser passes anything other than an HqEmoji.
   var em  = arg as HqEmoji

   // Delete key. If the character before the cursor is "]", everything from the last "[" before
   // the cursor up to the cursor is removed, so an emoji code goes in one press. Otherwise one character
   // is removed. For example, "hi[smile]" with the cursor at 9: substring(8, 9) is "]", lastIndexOf("[")
   // is 2, delete(2, 9) leaves "hi".
   if (em!!.id == R.drawable.face_del_icon) {
    val selection = FEtMessage!!.selectionStart
    val text = FEtMessage!!.text.toString()
    // selectionStart is -1 when the field has no cursor, and 0 at the start; both skip the delete,
    // which also keeps substring in range.
    if (selection > 0 && text.length != 0) {
     // substring(selection - 1, selection) is the single character before the cursor.
     val index = text.substring(selection - 1, selection)
     // lastIndexOf searches backward from the character before the cursor; if there is no "[" it
     // returns -1, and a lone "]" is deleted as one character.
     val end = text.lastIndexOf("[", selection - 1)
     if ("]" == index && end >= 0) {
      FEtMessage!!.text.delete(end, selection)
     } else {
      FEtMessage!!.text.delete(selection - 1, selection)
     }
    }
   } else {
    // Emojis with an empty or null code are ignored; append adds the face at the end of the text,
    // not at the cursor.
    if (!TextUtils.isEmpty(em!!.code)) {
     val sc = HqEmojiUtil.getInstace().addFace(getContext(), em!!.id, em!!.code!!)
     FEtMessage!!.append(sc)
    }
   }
  }
 }

 private val MySoundListner = object : HqVoiceRecorderFragment.IQhSoundRecordEvent{
  // Cancel is checked before too-short, so a record that is both shows only the cancel message.
  // Otherwise the duration is narrowed with toInt(), e.g. 12L becomes 12, and nothing is sent if
  // no handler is set.
  override fun OnRecordFinished(cancled: Boolean, tooShort: Boolean, timeSecond: Long, filePath: String) {
   if (cancled) {
    FHandler.post {
     Toast.makeText(FContext, R.string.record_be_cancelled, Toast.LENGTH_SHORT).show()
    }
   }else if(tooShort){
    FHandler.post{
     Toast.makeText(FContext, R.string.record_to_short, Toast.LENGTH_SHORT).show()
    }
   }else{
    if (FEventHandler != null){
     FEventHandler!!.OnVoiceMsgSend(filePath, timeSecond.toInt())
    }
   }
  }

  override fun OnTouchEventReached(event: MotionEvent) {
   // do nothing
  }

 }


 private fun SwitchTextOrVoiceChat(){
  // Fragment.isVisible also requires the fragment to be added, not hidden and its view attached,
  // while the other methods test view.visibility directly. The switch icon shows keyboard while
  // the voice panel is open and sendvoice otherwise.
  if (FFragmentSound!!.isVisible) {
   FFragmentSound!!.view.visibility = View.GONE
   FImgTextOrVoiceSwitch!!.setImageResource(R.drawable.sendvoice)
   FFragmentMedias!!.view.visibility = View.GONE
   FFragmentEmoji!!.view.visibility = View.GONE
   if (OnEmojiHide != null)
    OnEmojiHide!!()
   ShowSoftInput()
  } else {
   FFragmentSound!!.view.visibility = View.VISIBLE
   FFragmentMedias!!.view.visibility = View.GONE
   FFragmentEmoji!!.view.visibility = View.GONE
   if (OnEmojiHide != null)
    OnEmojiHide!!()
   FImgTextOrVoiceSwitch!!.setImageResource(R.drawable.keyboard)
   HideSoftInput()
  }
 }


 /**
  * The media panel is closed first in both branches; the emoji panel itself toggles between shown
  * with the keyboard hidden and hidden with the keyboard shown.
  */
 private fun ShowEmojiPanel(){
  FFragmentMedias!!.view.visibility = View.GONE
  if (FFragmentEmoji!!.view.visibility == View.GONE) {
   HideSoftInput()
   FFragmentEmoji!!.view.visibility = View.VISIBLE
   FFragmentSound!!.view.visibility = View.GONE
   FImgTextOrVoiceSwitch!!.setImageResource(R.drawable.sendvoice)
   if (OnEmojiShow != null)
    OnEmojiShow!!()
  } else {
   FFragmentEmoji!!.view.visibility = View.GONE
   FEtMessage!!.requestFocus()
   ShowSoftInput()
   if (OnEmojiHide != null)
    OnEmojiHide!!()
  }

 }

 /**
  * Empty text does nothing; otherwise the field is cleared whether or not a handler is set.
  */
 private fun SendMessage(){
  val msg = FEtMessage!!.text.toString()
  if (!TextUtils.isEmpty(msg)) {
   if (FEventHandler != null) {
    FEventHandler!!.OnTextMsgSend(msg)
   }
   FEtMessage!!.text.clear()
  }
 }

 private fun SelectMedia(){
  FFragmentEmoji!!.view.visibility = View.GONE
  if (OnEmojiHide != null)
   OnEmojiHide!!()
  FFragmentSound!!.view.visibility = View.GONE
  FImgTextOrVoiceSwitch!!.setImageResource(R.drawable.sendvoice)
  if (FFragmentMedias!!.view.visibility != View.VISIBLE) {
   // Focus is cleared before hiding the keyboard so the field does not pull it back up while the
   // media panel is open.
   FEtMessage!!.clearFocus()
   HideSoftInput()
   FFragmentMedias!!.view.visibility = View.VISIBLE
  } else {
   FFragmentMedias!!.view.visibility = View.GONE
   FEtMessage!!.requestFocus()
   ShowSoftInput()
  }
 }


 private fun HideSoftInput(){
  // The keyboard is hidden via the window token of the currently focused view; if nothing has
  // focus, no call is made.
  if (context is Activity && (context as Activity).currentFocus != null){
   if (inputMethodManager != null)
    inputMethodManager!!.hideSoftInputFromWindow((context as Activity).currentFocus!!.windowToken, 0)
  }else if(context is Fragment && (context as Fragment).activity.currentFocus != null){
   if (inputMethodManager != null)
    inputMethodManager!!.hideSoftInputFromWindow((context as Fragment).activity.currentFocus!!.windowToken, 0)
  }
 }

 private fun ShowSoftInput(){
  if (inputMethodManager != null)
   // 2 is the value of InputMethodManager.SHOW_FORCED.
   inputMethodManager!!.showSoftInput(FEtMessage, 2)
 }

 private fun InitEvent(){
  FFragmentEmoji!!.SetSelectListener(MyEmojiSelectListner)
  FImgTextOrVoiceSwitch!!.setOnClickListener { MyClickListner.invoke(it) }
  val imgViewExpression = findViewById<ImageView>(R.id.img_emotion)
  // The send button is looked up here rather than in InitView, before the text watcher is attached
  // below, so afterTextChanged can dereference it.
  FBtnSend = findViewById<Button>(R.id.btn_sendText)
  imgViewExpression.setOnClickListener { MyClickListner.invoke(it) }
  FBtnSend!!.setOnClickListener { MyClickListner.invoke(it) }
  FImgAddAttachment!!.setOnClickListener { MyClickListner.invoke(it) }
  FEtMessage!!.addTextChangedListener(MyTextChangeListner)
  // Runs on every touch event, not only taps: it shows the keyboard, closes all three panels and
  // resets the icon. Returning false lets the EditText still handle the touch, for example to
  // place the cursor.
  FEtMessage!!.setOnTouchListener(object : View.OnTouchListener {
   override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
    ShowSoftInput()

    FFragmentEmoji!!.view.visibility = View.GONE
    if (OnEmojiHide != null) {
     OnEmojiHide!!()
    }

    FFragmentMedias!!.view.visibility = View.GONE
    FFragmentSound!!.view.visibility = View.GONE
    FImgTextOrVoiceSwitch!!.setImageResource(R.drawable.sendvoice)
    return false
   }
  })

  if (FFragmentMedias != null){
   FFragmentMedias!!.onSelectListner = (object : IHqChatMediaSelectListner{
    override fun OnSelected(type : Int, vararg args: Any?) {
     // Camera and picture results go to OnImageSend. File results and ids in the inclusive custom
     // range go to OnFileSend. In each case the first argument is cast to Uri, and any other type
     // is ignored.
     if (type == HqChatConsts.MEDIA_CAMERA){
       if (FEventHandler != null)
        FEventHandler!!.OnImageSend(args[0] as Uri)
     }else if (type == HqChatConsts.MEDIA_PICTURE){
      if (FEventHandler != null)
       FEventHandler!!.OnImageSend(args[0] as Uri)
     }else if (type == HqChatConsts.MEDIA_FILE){
      if (FEventHandler != null)
       FEventHandler!!.OnFileSend(args[0] as Uri)
     }else if (type >= HqChatConsts.CUSTOM_MEDIA_BEGIN_ID && type <= HqChatConsts.CUSTOM_MEDIA_END_ID){
      if (FEventHandler != null)
       FEventHandler!!.OnFileSend(args[0] as Uri)
     }
   }
  })
 }

  FFragmentSound!!.SetSoundEndListener(MySoundListner)
 }

 private fun InitView(){
  FImgTextOrVoiceSwitch = findViewById<ImageView>(R.id.img_switch_chat_mode)
  FEtMessage = findViewById<EditText>(R.id.txt_msg_content)
  // The text is cleared before the watcher is attached, so the initial send and attach
  // visibilities come from the layout, not from the watcher.
  FEtMessage!!.setText("")

  if (context is Activity){
   // When the context is not an Activity, the fragment fields stay null and the later !!
   // dereferences throw.
   FFragmentEmoji = ((context) as Activity).fragmentManager.findFragmentById(R.id.fragmentEmoji) as HqEmojiChooserFragment
   FFragmentMedias = ((context) as Activity).fragmentManager.findFragmentById(R.id.fragmentMedia) as HqMediaChooserFragment
   FFragmentSound = ((context) as Activity).fragmentManager.findFragmentById(R.id.fragmentSound) as HqVoiceRecorderFragment
  }else if (context is Fragment){
   FFragmentEmoji = ((context) as Fragment).fragmentManager.findFragmentById(R.id.fragmentEmoji) as HqEmojiChooserFragment
   FFragmentMedias = ((context) as Fragment).fragmentManager.findFragmentById(R.id.fragmentMedia) as HqMediaChooserFragment
   FFragmentSound = ((context) as Fragment).fragmentManager.findFragmentById(R.id.fragmentSound) as HqVoiceRecorderFragment
  }

  FImgAddAttachment = findViewById<ImageView>(R.id.img_add_media)
  inputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

  // FOther is still null during construction; setOther pushes the real value to the media panel
  // later.
  FFragmentMedias!!.Other = FOther
 }

 constructor(context: Context) : this(context,null){

 }

 constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
  FContext = context
  // attachToRoot is true, so the layout's children become children of this LinearLayout and
  // findViewById in InitView can find them.
  LayoutInflater.from(context).inflate(R.layout.view_chat_core, this, true)
  InitView()
  InitEvent()
 }

 fun AddMediaTypes(medias: List<HqSendItem>){
  if (FFragmentMedias != null){
   FFragmentMedias!!.AddMedias(medias)
  }
 }

 /**
  * Closes at most one panel per call, checking media, then emoji, then sound. It returns true when
  * a panel was closed, so the caller can skip its default back handling.
  */
 fun OnBackPressed() : Boolean
 {
  var flag = false
  if (FFragmentMedias!!.view.visibility == View.VISIBLE){
   FFragmentMedias!!.view.visibility = View.GONE
   flag = true
  }else if (FFragmentEmoji!!.view.visibility == View.VISIBLE){
   FFragmentEmoji!!.view.visibility = View.GONE
   if (OnEmojiHide != null) {
    OnEmojiHide!!()
   }
   flag = true
  }else if (FFragmentSound!!.view.visibility == View.VISIBLE){
   FFragmentSound!!.view.visibility = View.GONE
   FImgTextOrVoiceSwitch!!.setImageResource(R.drawable.sendvoice)
   flag = true
  }

  return flag
 }

 /**
  * Stores the user and forwards it to the media panel when that panel exists.
  */
 fun setOther(other: HqUserBase?){
  FOther = other
  if (FFragmentMedias != null) {
   FFragmentMedias!!.Other = FOther
  }
 }

}
