package com.melnoto.qhnote.Control;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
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
 * Single drawing board over a zoomable document image. Pages are handled as in the double-board
 * control, but without a paired page.
 */
public class QhSimpleDraweeBoard extends FrameLayout {

    private Context FContext = null;
    private ZoomableDraweeView FImgDocument = null;
    private QhNoteDrawingBoard FDrwBoard;
    private int FImgLoadSeq = 0;

    public QhSimpleDraweeBoard(Context context) {
        super(context);
        FContext = context;

        LayoutInflater.from(context).inflate(R.layout.control_drawee_board, this, true);

        FImgDocument = (ZoomableDraweeView)findViewById(R.id.iv_document);
        FDrwBoard = (QhNoteDrawingBoard)findViewById(R.id.draw_board);

        InitDrawingBoard();
    }

    public QhSimpleDraweeBoard(Context context, AttributeSet attrs) {
        super(context, attrs);
        FContext = context;

        LayoutInflater.from(context).inflate(R.layout.control_drawee_board, this, true);

        FImgDocument = (ZoomableDraweeView)findViewById(R.id.iv_document);
        FDrwBoard = (QhNoteDrawingBoard)findViewById(R.id.draw_board);

        InitDrawingBoard();
    }

    private void InitDrawingBoard() {
        FDrwBoard.setClickable(false);
        FDrwBoard.setFocusableInTouchMode(true);
        FDrwBoard.setDrawTool(QhDrawType.TouchPen);
        FDrwBoard.setPenSizeUnit(QhNoteConst.PEN_SIZE_UNIT);
    }

    public QhNoteDrawingBoard GetDrawingBoard() {
        return FDrwBoard;
    }

    public void RefreshBackColor(QhNotePage qhPage){
        setBackgroundColor(qhPage.getBackColor());
    }

    /**
     * For images, the previous image stays until the new bitmap is set. A failed or cancelled
     * network load therefore keeps the old image.
     */
    public void RefreshBackImage(QhNotePage qhPage){
        final int seq = ++FImgLoadSeq;
        if (qhPage.getBackImageRes() == null) {
            FImgDocument.setImageBitmap(null);
        } else if (qhPage.getBackImageRes().getType() == QhNoteResType.Image) {
            setBackImage(qhPage.getBackImageRes().AsBitmap(1024));
        } else if (qhPage.getBackImageRes().getType() == QhNoteResType.NetImage) {
            // The resource bytes hold an image path relative to the note file's network image base
            // URL.
            String ImgUrl = QhUrlUtils.Combin(qhPage.getNoteFile().GetNetImageBaseUrl(),
                    new String(qhPage.getBackImageRes().FResData));

            // onSuccess runs after this method returns; errors and cancellation are ignored.
            x.image().loadDrawable(ImgUrl, ImageOptions.DEFAULT, new Callback.CommonCallback<Drawable>() {
                @Override
                public void onSuccess(Drawable result) {
                    if (result != null && seq == FImgLoadSeq) {
                        BitmapDrawable ib = (BitmapDrawable)result;
                        setBackImage(ib.getBitmap());
                    }
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                }

                @Override
                public void onCancelled(CancelledException cex) {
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
        FDrwBoard.ReDraw();
    }

    /**
     * A null page clears the background color and image, and the null is still passed on to the
     * drawing board.
     */
    public void SetPage(QhNotePage qhPage) {
        if (qhPage != null) {
            RefreshBackColor(qhPage);
            RefreshBackImage(qhPage);
        } else {
            setBackgroundColor(Color.TRANSPARENT);
            FImgLoadSeq++;
            FImgDocument.setImageBitmap(null);
        }

        FDrwBoard.setPage(qhPage);
    }

    public void dispose(){
        FImgDocument.setImageDrawable(null);
        FDrwBoard.dispose();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    /**
     * Only the image view is reset; the drawing board is untouched.
     */
    public void reset() {
        FImgDocument.reset();
    }

    /**
     * Same orientation rule as the double-board control. In portrait, a wider-than-tall bitmap is
     * turned 90 degrees. In landscape, a taller-than-wide bitmap is turned 270 degrees. bitmap
     * must not be null.
     */
    public void setBackImage(Bitmap bitmap) {
        if ( FContext.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_PORTRAIT){
            if ( bitmap.getWidth() > bitmap.getHeight()){

                Matrix m = new Matrix();
                m.postRotate(90);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
            }
        } else if (FContext.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE) {

            if (bitmap.getWidth() < bitmap.getHeight()) {
                Matrix m = new Matrix();
                m.postRotate(270);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
            }
        }

        FImgDocument.setImageBitmap(bitmap);
    }
}
