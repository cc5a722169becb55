package com.melnoto.qhnote.Control;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.melnoto.netutils.QhUrlUtils;
import com.melnoto.qhnote.Base.QhNoteResType;
import com.melnoto.qhnote.Bean.QhNotePage;
import com.melnoto.qhnote.Common.QhNoteConst;
import com.melnoto.qhnote.R;

import org.xutils.common.Callback;
import org.xutils.image.ImageOptions;
import org.xutils.x;

/**
 * Layers a zoomable background image under two drawing boards. The second board shows the paired
 * page and only takes part when FIsDouble is set.
 */
public class QhNoteDrawingBoardWithBgImg extends FrameLayout {

    private ZoomableDraweeView FBackImage = null;
    private QhNoteDrawingBoard FDrwBoard = null;

    private boolean FIsDouble = false;
    private QhNoteDrawingBoard FDrwBoardOther = null;
    private Context FContext = null;
    private int FBackImageSeq = 0;

    public QhNoteDrawingBoardWithBgImg(Context context) {
        this(context, null);
    }

    public QhNoteDrawingBoardWithBgImg(Context context, AttributeSet attrs) {
        super(context, attrs);
        FContext = context;

        LayoutInflater.from(context).inflate(R.layout.control_drawboard, this, true);

        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.QhNoteDrawingBoardAttr);
        // Double-board mode is on unless the layout sets IsDoubleBoard to false.
        FIsDouble = ta.getBoolean(R.styleable.QhNoteDrawingBoardAttr_IsDoubleBoard, true);
        ta.recycle();

        FBackImage = (ZoomableDraweeView)findViewById(R.id.img_back);

        //设置具体画板
        FDrwBoard = (QhNoteDrawingBoard) findViewById(R.id.draw_board);
        FDrwBoard.setDrawTool(QhDrawType.TouchPen);

        FDrwBoardOther = (QhNoteDrawingBoard) findViewById(R.id.draw_board_other);

        InitDrawingBoard();
    }

    private void InitDrawingBoard() {
        FDrwBoard.setClickable(false);
        FDrwBoard.setFocusableInTouchMode(true);
        FDrwBoard.setPenSizeUnit(QhNoteConst.PEN_SIZE_UNIT);

        // The other board only displays strokes; user input goes to FDrwBoard.
        FDrwBoardOther.setIsUserEnable(false);
        FDrwBoardOther.setFocusableInTouchMode(false);
        FDrwBoardOther.setPenSizeUnit(QhNoteConst.PEN_SIZE_UNIT);
    }

    private void recycleBackImage(){
        FBackImage.setImageDrawable(null);
    }

    //返回画板
    public QhNoteDrawingBoard GetDrawingBoard() {
        return FDrwBoard;
    }

    //返回另一画板
    public QhNoteDrawingBoard GetDrawingBoardOther() {
        return FDrwBoardOther;
    }

    public void RefreshBackColor(QhNotePage qhPage){
        setBackgroundColor(qhPage.getBackColor());
    }

    public void RefreshBackImage(QhNotePage qhPage){
        final int seq = ++FBackImageSeq;
        if (qhPage.getBackImageRes() == null) {
            FBackImage.setImageResource(0);
        } else if (qhPage.getBackImageRes().getType() == QhNoteResType.Image) {
            recycleBackImage();
            setImageBackGround(qhPage.getBackImageRes().AsBitmap(1024));
        } else if (qhPage.getBackImageRes().getType() == QhNoteResType.NetImage) {

            recycleBackImage();

            // The resource bytes hold an image path, which is joined to the note file's network
            // image base URL.
            String ImgUrl = QhUrlUtils.Combin(qhPage.getNoteFile().GetNetImageBaseUrl(),
                    new String(qhPage.getBackImageRes().FResData));

            // Loading is asynchronous, so the image arrives after this method returns. Errors and
            // cancellation are ignored, leaving the background that recycleBackImage already
            // cleared.
            x.image().loadDrawable(ImgUrl, ImageOptions.DEFAULT, new Callback.CommonCallback<Drawable>() {
                @Override
                public void onSuccess(Drawable result) {
                    if (result != null && seq == FBackImageSeq) {
                        // The cast requires the loader to deliver a BitmapDrawable.
                        BitmapDrawable ib = (BitmapDrawable)result;
                        setImageBackGround(ib.getBitmap());
                    }
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                }

                @Override
                public void onCancelled(Callback.CancelledException cex) {
                }

                @Override
                public void onFinished() {
                }
            });
        }
    }

    public void RefreshPage(QhNotePage qhPage){

        RefreshBackColor(qhPage);
        RefreshBackImage(qhPage);

        // The other board is redrawn only in double mode, and before the main board.
        if (FIsDouble) {
            FDrwBoardOther.ReDraw();
        }

        FDrwBoard.ReDraw();
    }

    public void SetPage(QhNotePage qhPage) {
        RefreshBackColor(qhPage);
        RefreshBackImage(qhPage);

        // In double mode the other board gets the paired page, and the main board gets qhPage
        // itself.
        if (FIsDouble) {
            FDrwBoardOther.setPage(qhPage.getAnotherPage());
        }

        FDrwBoard.setPage(qhPage);
    }

    /**
     * Mirror of SetPage: qhPage goes to the other board and its paired page to the main board. The
     * background still comes from qhPage.
     */
    public void SetPageToOther(QhNotePage qhPage){
        RefreshBackColor(qhPage);
        RefreshBackImage(qhPage);

        if (FIsDouble) {
            FDrwBoardOther.setPage(qhPage);
        }

        FDrwBoard.setPage(qhPage.getAnotherPage());
    }

    public void dispose(){
        if (FBackImage != null) {
            recycleBackImage();
        }

        FDrwBoard.dispose();
        FDrwBoardOther.dispose();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    /**
     * Rotates the bitmap so its long side follows the screen orientation. In portrait, a 1600x1200
     * bitmap is turned 90 degrees to 1200x1600. In landscape, a 1200x1600 bitmap is turned 270
     * degrees to 1600x1200. Square bitmaps and undefined orientations are shown unchanged, and
     * bitmap must not be null.
     */
    public void setImageBackGround(Bitmap bitmap) {
        if (FBackImage != null) {

            if (FContext.getResources().getConfiguration().orientation
                    == Configuration.ORIENTATION_PORTRAIT) {
                if ( bitmap.getWidth() > bitmap.getHeight()){
                    Matrix m = new Matrix();
                    m.postRotate(90);
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                            bitmap.getHeight(), m, true);
                }
            } else if (FContext.getResources().getConfiguration().orientation
                    == Configuration.ORIENTATION_LANDSCAPE) {
                if (bitmap.getWidth() < bitmap.getHeight()) {
                    Matrix m = new Matrix();
                    m.postRotate(270);
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                            bitmap.getHeight(), m, true);
                }
            }

            FBackImage.setImageBitmap(bitmap);

        }
    }

    /**
     * Only read by later RefreshPage, SetPage and SetPageToOther calls; pages already set are not
     * changed.
     */
    public void setIsDoubleBoard(boolean isDouble) {
        FIsDouble = isDouble;
    }
}
