/*
 * A custom Android View that records strokes on a page in a fixed 240×320 board space and renders
 * them into an off-screen bitmap. onDraw shows that bitmap, the stroke in progress, a pen cursor
 * and an optional text block. Finger and Bluetooth-pen events both go through HandleTouchEvent. It
 * opens a line on ACTION_DOWN and appends points on moves. On ACTION_UP, or when the gesture
 * leaves the view, it commits the line to the bitmap and notifies the listener. When the view is
 * wider than tall, points are rotated so the board stays portrait. The view must be laid out with
 * a size before setPage or onLayout can allocate the buffer; ReDraw clears it and repaints every
 * stored line.
 */
package com.melnoto.qhnote.Control;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.melnoto.mathutils.QhMathUtils;
import com.melnoto.qhnote.Bean.QhNoteLine;
import com.melnoto.qhnote.Bean.QhNotePage;
import com.melnoto.qhnote.Bean.QhPoint;
import com.melnoto.qhnote.Interface.IQhBoardDrawListener;
import com.melnoto.qhnote.R;

import java.util.List;

/**
 * 画板类，支持蓝牙笔。
 */

public class QhNoteDrawingBoard extends View implements QhBleDrawHandler.IBleDrawable {

	/**
	 * Every stored point is in this fixed space, so a page replays at any view size; the fields
	 * are static, so changing them affects every board.
	 */
	public static int FFixedBoardWidth = 240, FFixedBoardHeight = 320;// 固定画板尺寸，用于取点和坐标转换
	private Canvas FCanvas = null;// 画板缓冲画布
	private Bitmap FBitmapBuffer;// 画板缓冲位图
	private int FWidth = 0, FHeight = 0;// 画板的宽度,高度
	/**
	 * Extra stroke width per unit of pressure in Bluetooth strokes; setDensity never lets it drop
	 * below 2.
	 */
	private float density = 1f;// 画线时，加粗倍数
	/**
	 * When true, onTouchEvent hands events to View and HandleTouchEvent ignores them.
	 */
	private boolean FIsClickThrough = false;// 是否透过，默认为否，如果透过，再次还是全部手势分发

	private int FLastColor = Color.BLUE;// 当前画线颜色
	/**
	 * Stroke width is size level times this unit, e.g. level 1 gives 2.2 px before pressure.
	 */
	private float FPenSizeUnit = 2.2f;// 笔宽的单位
	private int FLastSizeLevel = 1;// 当前画线宽度
	/**
	 * Non-null from ACTION_DOWN until the line is committed; while open, onDraw draws it live from
	 * its points rather than from the buffer.
	 */
	private QhNoteLine FCurrLine = null;// 当前在画的线
	/**
	 * Set by InitWidthAndHeight when the view's height is less than its width.
	 */
	private boolean FIsConverted = false;// 是否将坐标转换，默认为false，即不转换
	private QhNotePage FPage = null;
	/**
	 * When false, finger gestures with the touch tool are passed to View instead of being drawn.
	 */
	private boolean FIsUserEnable = true;

	private Bitmap FCursor = null;
	private PointF cursor = new PointF();
	private boolean FDisplayCursor = false;

	private QhNoteText FNoteText = null;
	private Context FContext = null;

	private ActivityManager myActivityManager = null;

	private IQhBoardDrawListener FDrawEventListner = null;

	private QhDrawType FDrawTool = QhDrawType.TouchPen;


	public QhNoteDrawingBoard(Context context) {
		super(context);
		FContext = context;
		myActivityManager = (ActivityManager) FContext.getSystemService(Context.ACTIVITY_SERVICE);
	}

	public QhNoteDrawingBoard(Context context, AttributeSet attrs) {
		super(context, attrs);
		FContext = context;
		myActivityManager = (ActivityManager) FContext.getSystemService(Context.ACTIVITY_SERVICE);

	}

	/**
	 * Stores the point in board space, so nothing is drawn into the buffer yet. When byTypploop is
	 * true, the point ends the stroke: redo history is cleared, the line is painted into the
	 * buffer, actionUp fires and FCurrLine is cleared so onDraw stops drawing it live. A MOVE with
	 * no open line is dropped. FPage must be non-null, which HandleTouchEvent checks.
	 */
	private void AddPoint(QhDrawType drawType,float x, float y, float p, boolean byTypploop)// 给当前的线加点
	{
		if (FCurrLine != null) {
			// Rotates a landscape point: with FHeight 1000 and FWidth 2000, view (500, 250)
			// becomes board X 240×750/1000 = 180 and board Y 320×500/2000 = 80. DrawLine's inverse
			// maps it back.
			if (FIsConverted)
				FCurrLine.getPoints().add(new QhPoint(ToBoardX(FHeight - y), ToBoardY(x), p));
			else
				FCurrLine.getPoints().add(new QhPoint(ToBoardX(x), ToBoardY(y), p));

			if (byTypploop) {
				FPage.ResetReDoList();
				DrawLine(FCanvas, FCurrLine);
				if (FDrawEventListner != null) FDrawEventListner.actionUp(FCurrLine);
				FCurrLine = null;
			}
		}
	}

	/**
	 * The line takes the current colour and size, so later setter calls don't change it. It is
	 * added to the page at once, so ReDraw includes it even before it is committed.
	 */
	private void CreateNewLine(QhDrawType penType)// 新开一线
	{
		FCurrLine = new QhNoteLine(FLastColor, FLastSizeLevel, penType);
		FPage.AddLine(FCurrLine);
		if (FDrawEventListner != null) FDrawEventListner.actionDown(FCurrLine);
	}

	/**
	 * The cursor bitmap is decoded once and drawn only with the Bluetooth tool. Its bottom-left
	 * corner sits at the pen point. A radius-5 circle is used if decoding yields null.
	 */
	private void DrawCursor(Canvas canvas) {

		if (FCursor == null) {
			FCursor = BitmapFactory.decodeResource(getResources(), R.mipmap.pen);
		}

		if (FDrawTool == QhDrawType.BlueToothPen) {
			Paint p = this.getPaint(1.3f * 1, 0xff999999);
			if (FCursor != null) {
				canvas.drawBitmap(FCursor, cursor.x, cursor.y - FCursor.getHeight() + 1, p);
			} else {
				canvas.drawCircle(cursor.x, cursor.y, 5, p);
			}
		}
	}

	/**
	 * The line's own pen type chooses the renderer, not the board's current tool.
	 */
	private void DrawLine(Canvas canvas, QhNoteLine line) {
		if (canvas != null && line != null) {
			if (line.getPenType() != QhDrawType.BlueToothPen) {
				DrawLine_Touch(canvas, line);
			} else {
				DrawLine_Bluetooth(canvas, line);
			}
		}
	}

	/**
	 * Draws straight segments whose width grows with each point's pressure. With level 2, unit
	 * 2.2, density 2 and P 0.5, the width is 4.4 + 1 = 5.4. A one-point line draws nothing because
	 * the loop skips index 0.
	 */
	private void DrawLine_Bluetooth(Canvas canvas, QhNoteLine line) {
		if (canvas != null && line != null) {
			Paint paint = getPaint(line.getSizeLevel() * FPenSizeUnit, line.getColor());
			List<QhPoint> td = line.getPoints();
			int salce = line.getSizeLevel();
			for (int i = 0; i < td.size(); i++) {
				if (i == 0)
					continue;
				QhPoint lastPoint = td.get(i - 1);
				QhPoint thisPoint = td.get(i);
				paint.setStrokeWidth(salce * FPenSizeUnit + density * thisPoint.P);
				// Inverse of the landscape mapping in AddPoint: board Y gives view x, and 240
				// minus board X gives view y.
				if (FIsConverted) {
					if (thisPoint.X == lastPoint.X && thisPoint.Y == lastPoint.Y)
						canvas.drawPoint(ToDrawBoardY(thisPoint.Y), ToDrawBoardX(FFixedBoardWidth - thisPoint.X),paint);
					else
						canvas.drawLine(ToDrawBoardY(lastPoint.Y), ToDrawBoardX(FFixedBoardWidth - lastPoint.X),
								ToDrawBoardY(thisPoint.Y), ToDrawBoardX(FFixedBoardWidth - thisPoint.X), paint);
				} else {
					if (thisPoint.X == lastPoint.X && thisPoint.Y == lastPoint.Y)
						canvas.drawPoint(ToDrawBoardX(thisPoint.X), ToDrawBoardY(thisPoint.Y),paint);
					else
						canvas.drawLine(ToDrawBoardX(lastPoint.X), ToDrawBoardY(lastPoint.Y),
								ToDrawBoardX(thisPoint.X), ToDrawBoardY(thisPoint.Y), paint);
				}
			}
		}
	}

	/**
	 * Smooths touch strokes into cubic curves using a five-slot buffer of pending points. Lines
	 * too short to fill it fall back to straight segments.
	 */
	private void DrawLine_Touch(Canvas canvas, QhNoteLine line) {
		if (canvas != null && line != null) {
			Paint paint = getPaint(line.getSizeLevel() * FPenSizeUnit, line.getColor());
			Path path = new Path();
			QhPoint[] pointbag = new QhPoint[5];

			boolean firstPoint = true;
			int validPointCount = 0;
			for (QhPoint pf : line.getPoints()) {
				if (firstPoint) {
					pointbag[0] = pf;
					firstPoint = false;
					continue;
				}

				validPointCount++;
				pointbag[validPointCount] = pf;

				// With points A0..A4 buffered, the curve starts at A0, uses A1 and A2 as controls
				// and ends at the midpoint of A2 and A4. The buffer then restarts at that
				// midpoint, so consecutive curves join without a gap.
				if (validPointCount == 4)// 当包中的点满5个时，
				{
					if (FIsConverted)
						path.moveTo(ToDrawBoardY(pointbag[0].Y), ToDrawBoardX(FFixedBoardWidth - pointbag[0].X));
					else
						path.moveTo(ToDrawBoardX(pointbag[0].X), ToDrawBoardY(pointbag[0].Y));

					QhPoint p1 = pointbag[1];
					QhPoint p2 = pointbag[2];
					QhPoint p3 = new QhPoint((pointbag[2].X + pointbag[4].X) / 2, (pointbag[2].Y + pointbag[4].Y) / 2, (pointbag[2].P + pointbag[4].P) / 2);
					if (FIsConverted)
						path.cubicTo(ToDrawBoardY(p1.Y), ToDrawBoardX(FFixedBoardWidth - p1.X), ToDrawBoardY(p2.Y),
								ToDrawBoardX(FFixedBoardWidth - p2.X), ToDrawBoardY(p3.Y), ToDrawBoardX(FFixedBoardWidth - p3.X));
					else
						path.cubicTo(ToDrawBoardX(p1.X), ToDrawBoardY(p1.Y), ToDrawBoardX(p2.X), ToDrawBoardY(p2.Y),
								ToDrawBoardX(p3.X), ToDrawBoardY(p3.Y));

					// The midpoint fills slots 0 and 1, and A4 moves to slot 2. Count 2 means two
					// more points are needed before the next curve.
					pointbag[0] = p3;
					pointbag[1] = p3;
					pointbag[2] = pointbag[4];
					validPointCount = 2;
				}
			}
			// After the last curve, a straight segment runs to the final stored point so the
			// stroke reaches where the finger lifted.
			if (!path.isEmpty()) {
				if (validPointCount >= 2)
				{
					QhPoint pf = line.getPoints().get(line.getPoints().size() - 1);
					if (FIsConverted)
						path.lineTo(ToDrawBoardY(pf.Y), ToDrawBoardX(FFixedBoardWidth - pf.X));
					else
						path.lineTo(ToDrawBoardX(pf.X), ToDrawBoardY(pf.Y));
				}
				canvas.drawPath(path, paint);
			} else {
				for (int i = 0; i < line.getPoints().size(); i++) {
					if (i == 0)
						continue;

					QhPoint lastPoint = line.getPoints().get(i - 1);
					QhPoint thisPoint = line.getPoints().get(i);
					if (FIsConverted) {
						if (thisPoint.X == lastPoint.X && thisPoint.Y == lastPoint.Y)
							canvas.drawPoint(ToDrawBoardY(thisPoint.Y), ToDrawBoardX(FFixedBoardWidth - thisPoint.X),paint);
						else
							canvas.drawLine(ToDrawBoardY(lastPoint.Y), ToDrawBoardX(FFixedBoardWidth - lastPoint.X),
									ToDrawBoardY(thisPoint.Y), ToDrawBoardX(FFixedBoardWidth - thisPoint.X), paint);
					} else {
						if (thisPoint.X == lastPoint.X && thisPoint.Y == lastPoint.Y)
							canvas.drawPoint(ToDrawBoardX(thisPoint.X), ToDrawBoardY(thisPoint.Y),paint);
						else
							canvas.drawLine(ToDrawBoardX(lastPoint.X), ToDrawBoardY(lastPoint.Y),
									ToDrawBoardX(thisPoint.X), ToDrawBoardY(thisPoint.Y), paint);
					}
				}
			}
		}
	}

	/**
	 * Left-aligned text is inset 16 dp and wrapped at the pixel width of its longest line, capped
	 * at view width minus 32 dp, plus 5 px. At density 2 in a 1080-px view, the cap is 1016. Other
	 * alignments wrap at the full canvas width with only a top offset.
	 */
	private void DrawText(Canvas canvas) {

		if (FNoteText == null || TextUtils.isEmpty(FNoteText.text)) {
			return;
		}

		TextPaint textPaint = getTextPaint();

		textPaint.setColor(FNoteText.fontColor);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setTextSize(FNoteText.fontSize);

		canvas.save();
		Layout.Alignment alignment = FNoteText.alignment;
		// This local is the display density, not the stroke-pressure field of the same name.
		float density = getContext().getResources().getDisplayMetrics().density;
		int maxWidth = canvas.getWidth();
		if (alignment == Layout.Alignment.ALIGN_NORMAL) {
			canvas.translate(16 * density, 16 * density);
			// The widest line is picked by character count in getMaxLineText and only then
			// measured in pixels.
			int textLineWidth = (int) textPaint.measureText(getMaxLineText(FNoteText.text)); // 算出最长那行字的长度。
			if (textLineWidth >= getWidth() - 32 * density) {
				maxWidth = getWidth() - (int) (32 * density);
			} else {
				maxWidth = textLineWidth;
			}
			maxWidth += 5;
		} else {
			canvas.translate(0, 16 * density);
		}

		StaticLayout layout = new StaticLayout(FNoteText.text, textPaint,
				maxWidth, FNoteText.alignment, 1.0F, 2, false);
		layout.draw(canvas);

		canvas.restore();
	}

	/**
	 * Must run after layout; before that, getWidth and getHeight are 0, and isOutRange treats a
	 * zero size as out of range.
	 */
	private void InitWidthAndHeight() {

		FWidth = getWidth();
		FHeight = getHeight();
		FIsConverted = FHeight < FWidth;
	}

	private float ToBoardX(float x) {
		return QhMathUtils.ToFixed3((float) FFixedBoardWidth * x / (float) getRelativeWidth());
	}

	private float ToBoardY(float y) {
		return QhMathUtils.ToFixed3((float) FFixedBoardHeight * y / (float) getRelativeHeight());
	}

	/**
	 * Estimates 4 bytes per pixel, e.g. 1080×1920 gives 8,294,400. It fails if that exceeds three
	 * quarters of available memory. On failure it shows a toast, finishes the hosting Activity if
	 * the context is one, and returns true.
	 */
	private boolean checkOutOfMemory(){
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		myActivityManager.getMemoryInfo(mi);

		Log.d("memoryInfo.availMem",String.valueOf(mi.availMem));

		int preAllocBitmapMemSize = FWidth*FHeight * 4;
		if (preAllocBitmapMemSize > (mi.availMem * 3L /4L)) {
			Toast.makeText(FContext, R.string.memory_not_enough, Toast.LENGTH_SHORT).show();
			if (FContext instanceof Activity) ((Activity)FContext).finish();
			return true;
		}
		return false;
	}

	/**
	 * On equal lengths the earlier line wins; text with no characters yields an empty string.
	 */
	private String getMaxLineText(String text) {
		String maxlineText = "";
		String[] lines = text.split("\\n");
		for (String line : lines) {
			maxlineText = line.length() > maxlineText.length() ? line : maxlineText;
		}
		return maxlineText;
	}

	/**
	 * A fresh Paint per call lets DrawLine_Bluetooth change stroke width per segment without
	 * affecting other lines.
	 */
	private Paint getPaint(float strokeWidth, int color) {
		Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG
				| Paint.ANTI_ALIAS_FLAG);

		paint.setAntiAlias(true);
		paint.setColor(color);
		paint.setStrokeWidth(strokeWidth);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		return paint;
	}

	/**
	 * Swapped in landscape, so board Y spans the view's width.
	 */
	private int getRelativeHeight() {
		return FIsConverted ? FWidth : FHeight;
	}

	private int getRelativeWidth() {
		return FIsConverted ? FHeight : FWidth;
	}

	/**
	 * An existing canvas is only cleared. Otherwise the view size is checked against the real
	 * screen pixels, the buffer is kept if its size matches or reallocated if not, and it is
	 * cleared. Returning false makes ReDraw stop without drawing.
	 */
	private boolean initCanvas() {

		if (FCanvas != null) {
			FCanvas.drawColor(0x00000000, PorterDuff.Mode.CLEAR);
		} else {
			/**
			 * 此处获取的是物理屏幕尺寸。
			 */
			DisplayMetrics displayMetrics = this.getResources().getDisplayMetrics();
			WindowManager wm = (WindowManager)this.getContext().getSystemService(Context.WINDOW_SERVICE);
			wm.getDefaultDisplay().getRealMetrics(displayMetrics);
			int px = displayMetrics.widthPixels;
			int py = displayMetrics.heightPixels;

			// A first failure may come from stale sizes, e.g. 0 before layout, so the sizes are
			// re-read and checked once more.
			if (isOutRange(px, py)) {
				InitWidthAndHeight(); // 更新一下宽度。
			}

			// 检查显示像素是否超出了屏幕的像素数。
			if (isOutRange(px, py)) return false; // 放弃初始化。

			FCanvas = new Canvas();
			// 开始更新
			if (FBitmapBuffer != null) {
				// Recycling before allocating frees the old buffer's pixels before the memory
				// check runs.
				if (FBitmapBuffer.getWidth() != FWidth || FBitmapBuffer.getHeight() != FHeight) {
					FBitmapBuffer.recycle();
					FBitmapBuffer = null;
					System.gc();

					if (checkOutOfMemory()) return false;

					/**
					 * 按当前画板尺寸，创建Bitmap对象。
					 */
					FBitmapBuffer = Bitmap.createBitmap(FWidth, FHeight,
							Bitmap.Config.ARGB_4444);
				}
			} else {

				if (checkOutOfMemory()) return false;

				FBitmapBuffer = Bitmap.createBitmap(FWidth, FHeight,
						Bitmap.Config.ARGB_4444);
			}
			FCanvas.setBitmap(FBitmapBuffer);
			FCanvas.drawColor(0x00000000, PorterDuff.Mode.CLEAR);
		}
		return true;
	}

	/**
	 * If view and screen have the same orientation, sides are compared directly; otherwise short
	 * side to short side and long to long. A 2000×1000 view on a 1080×2400 screen passes: 1000 ≤
	 * 1080 and 2000 ≤ 2400. A zero size always fails.
	 */
	private boolean isOutRange(int px, int py) {
		/**
		 * 预期显示的像素范围，不能超过屏幕的像素范围。
		 */
		boolean isOutRange = false;
		if ((px < py && FWidth < FHeight) || (px > py && FWidth > FHeight)) {
			isOutRange = !(FWidth > 0 && FHeight > 0 && FWidth <= px && FHeight <= py);
		} else {
			isOutRange = !(FWidth > 0 && FHeight > 0 && Math.min(FWidth,FHeight) <= Math.min(px, py)
					&& Math.max(FWidth,FHeight) <= Math.max(px, py));
		}
		return isOutRange;
	}

	/**
	 * Paints into the buffer before storing the line. With no canvas yet, the line is still stored
	 * and appears on the next ReDraw.
	 */
	public void Addline(QhNoteLine line) {
		if (line != null) {
			DrawLine(FCanvas, line);
			FPage.AddLine(line);
			this.invalidate();
		}
	}

	public int GetHeight() {
		return FHeight;
	}

	/**
	 * A point outside the view is clipped to the view's edge on the segment from the previous
	 * point, and that point ends the stroke.
	 */
	public void HandleTouchEvent(MotionEvent event, QhDrawType penType) {// 普通画板的手势处理方法
		if (!FIsClickThrough && FPage != null) {
			boolean handlePointOverDrawBoard = false;
			RectF rect = new RectF(0, 0, FWidth, FHeight);
			PointF point = new PointF(event.getX(), event.getY());
			// A gesture starting outside, or with no points yet, is ignored entirely.
			if(!rect.contains(point.x,point.y)){//手势落在画板范围外
				handlePointOverDrawBoard = true;
				if(FCurrLine != null && FCurrLine.getPoints().size() != 0){
					QhPoint lastPoint =  FCurrLine.getPoints().get(FCurrLine.getPoints().size() -1);
					// The intersection is computed in view pixels, so the last board point is
					// mapped back to the view with the same rotation DrawLine uses.
					PointF lastPoint_view = FIsConverted ? new PointF(ToDrawBoardY(lastPoint.Y), ToDrawBoardX(FFixedBoardWidth - lastPoint.X)) : new PointF(ToDrawBoardX(lastPoint.X), ToDrawBoardY(lastPoint.Y));
					PointF boundPoint = QhMathUtils.getIntersectionOfLineAndRect(lastPoint_view,point,rect); //求取边界交点。
					point.x = QhMathUtils.ToFixed6(boundPoint.x);
					point.y = QhMathUtils.ToFixed6(boundPoint.y);
				}else{ //不属于画线阶段，直接忽略。
					return;
				}
			}
			float x = point.x;
			float y = point.y;
			float pressure = event.getPressure();

			cursor.x = x;
			cursor.y = y;

			switch (event.getAction()) {

				case MotionEvent.ACTION_DOWN:
					requestFocus();
					// A line left open with no UP is painted into the buffer and dropped without
					// actionUp; it is already on the page.
					if (FCurrLine != null) {// 如果上一个手势没有处理完
						DrawLine(FCanvas, FCurrLine);
						FCurrLine = null;
					}
					CreateNewLine(penType);// 新开一线
					AddPoint(penType, x, y, pressure, handlePointOverDrawBoard);
					break;
				case MotionEvent.ACTION_MOVE:
					AddPoint(penType, x, y, pressure, handlePointOverDrawBoard);
					break;
				// UP always commits, whether or not the point was clipped.
				case MotionEvent.ACTION_UP:
					AddPoint(penType, x, y, pressure, true);// 结束当前线并画到缓冲
					break;
			}
			// The cursor ends at the raw event position; onBlePenUp later reuses it to place its
			// synthetic UP.
			cursor = new PointF(event.getX(), event.getY());
			this.invalidate();// 重绘
		}
	}

	/**
	 * Commits any open line into the buffer without firing actionUp or clearing redo history.
	 */
	public void OnLostFocus() {
		DrawLine(FCanvas, FCurrLine);
		FCurrLine = null;
		this.invalidate();
	}

	/**
	 * Clears the buffer and repaints every page line while holding the list's lock. Any open line
	 * is only dropped as current; it stays on the page.
	 */
	public void ReDraw() // 重绘画板
	{
		if (FPage == null )  return;
		if (! initCanvas() )	return;
		FCurrLine = null;
		if (FCanvas != null && FPage.getLines().size() > 0) {
			synchronized (FPage.getLines()) {
				for (QhNoteLine allLine : FPage.getLines())
					DrawLine(FCanvas, allLine);
			}
		}
		this.invalidate();
	}

	/**
	 * 设置当前文字信息
	 * @param text 文字内容
	 * @param alignment 对齐方式
	 * @param textSize 字号
	 * @param color 颜色
     */
	public void SetText(String text, Layout.Alignment alignment, float textSize , int color){
		// A new QhNoteText replaces the old one with no invalidate, so the text appears on the
		// next redraw.
		FNoteText = new QhNoteText(text, textSize,color,alignment);
	}

	/**
	 * Inverse of ToBoardX: board 120 in a 1080-px-wide portrait view maps to 540.
	 */
	public float ToDrawBoardX(float x) {
		return QhMathUtils.ToFixed3((float) getRelativeWidth() * x / (float) FFixedBoardWidth);
	}

	public float ToDrawBoardY(float y) {
		return QhMathUtils.ToFixed3((float) getRelativeHeight() * y / (float) FFixedBoardHeight);
	}

	/**
	 * Recycling leaves the bitmap unusable, so a page must be set again before the board draws.
	 */
	public void dispose() {
		if (FCanvas != null) FCanvas=null;
		if (FBitmapBuffer != null) {
			FBitmapBuffer.recycle();
			FBitmapBuffer = null;
		}
		FCurrLine = null;
		FPage = null;
	}

	public QhDrawType getDrawTool() {
		return FDrawTool;
	}

	public QhNotePage getPage() {
		return FPage;
	}

	public int getPenColor() {
		return FLastColor;
	}

	public int getPenSizeLevel() {
		return FLastSizeLevel;
	}

	/**
	 * Baseline 16 dp black paint; DrawText then overrides its colour and size.
	 */
	public TextPaint getTextPaint() {
		TextPaint paint = new TextPaint();
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.BLACK);
		paint.setTextSize(16 * getContext().getResources().getDisplayMetrics().density);
		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		return paint;
	}

	public boolean isClickThrough() {
		return FIsClickThrough;
	}

	public boolean isConverted() {
		return FIsConverted;
	}

	/**
	 * Ends a Bluetooth stroke with an ACTION_UP at the last cursor position, pressure 1.0, through
	 * the same path as pen events.
	 */
	public void onBlePenUp() {
		MotionEvent motionEvent = MotionEvent.obtain(0,0,MotionEvent.ACTION_UP,cursor.x,cursor.y,1.0f,0.0f, 1,0.0f,0.0f,
				0,0);
		onBleTouchEvent(motionEvent);
	}

	//QhBleDrawHandler.IBleDrawable
	@Override
	public void onBleTouchEvent(MotionEvent motionEvent) {
		HandleTouchEvent(motionEvent,QhDrawType.BlueToothPen);
	}

	/**
	 * Layers are drawn bottom to top: committed buffer, open line, cursor, text. With no page,
	 * only cursor and text are drawn.
	 */
	@Override
	protected void onDraw(Canvas canvas) {

		if (FPage != null) {
			if (FBitmapBuffer != null) {
				Paint paint = new Paint();
				canvas.drawBitmap(FBitmapBuffer, 0, 0, paint);
			}
			DrawLine(canvas, FCurrLine);
		}

		DrawCursor(canvas);

		DrawText(canvas);
	}

	/**
	 * A size change drops the canvas so ReDraw's initCanvas reallocates the buffer at the new size
	 * and repaints from the page.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (changed) {
			InitWidthAndHeight();
			if (FPage != null) {
				FCanvas = null;
				synchronized (FPage) {
					ReDraw();
				}
			}
		}else{
			Log.i("onLayout", "onLayout 被调用，控件大小未发生变化.");
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean ret = false;
		if (FIsClickThrough) {// 不作图，不处理任何手势
			ret = super.onTouchEvent(event);
		} else {
			// With the Bluetooth tool, finger touches draw nothing; pen input arrives through
			// onBleTouchEvent.
			if (FDrawTool == QhDrawType.BlueToothPen) {// 不作图，不处理手势，
				ret = super.onTouchEvent(event);
			} else {// 画点功能,触摸屏幕
				if(!FIsUserEnable) {
					requestFocus();
					ret = super.onTouchEvent(event);
				}else{
					HandleTouchEvent(event, FDrawTool);
					ret = true;
				}
			}
		}
		return ret;
	}

	public void setClickThrough(boolean flg) {
		FIsClickThrough = flg;
	}

	/**
	 * The value is raised to at least 2, e.g. 1.5 becomes 2.
	 */
	public void setDensity(float value){
		density = Math.max(2, value);
	}

	public void setDisplayCursor(boolean flg) {
		FDisplayCursor = flg;
	}

	public void setDrawEventListner(IQhBoardDrawListener drawEventListner) {
		FDrawEventListner = drawEventListner;
	}

	/**
	 * Only switching to the touch tool redraws at once, which removes the cursor, since it is
	 * drawn only for the Bluetooth tool.
	 */
	public void setDrawTool(QhDrawType tool) {
		FDrawTool = tool;
		if (tool == QhDrawType.TouchPen) {
			this.invalidate();
			Log.e(this.getClass().getName(), tool.name());
		}
	}

	public void setIsUserEnable(boolean flg) {
		FIsUserEnable = flg;
	}

	/**
	 * Setting a page clears the text and undo/redo history. The first call allocates the buffer
	 * after the same size and memory checks as initCanvas, but against the default display's
	 * reported size.
	 */
	public void setPage(QhNotePage newPage) {
		FNoteText = null;
		FPage = newPage;
		if (FPage == null) {
			FCurrLine = null;
			this.invalidate();
		} else {
			FPage.ResetUnDoList();
			FPage.ResetReDoList();

			if (FCanvas == null) {
				if (FBitmapBuffer != null) {
					FBitmapBuffer.recycle();
					FBitmapBuffer = null;
					System.gc();
				}
				WindowManager wm = (WindowManager) this.getContext()
						.getSystemService(Context.WINDOW_SERVICE);
				int px = wm.getDefaultDisplay().getWidth();
				int py = wm.getDefaultDisplay().getHeight();

				if (isOutRange(px, py)) {
					InitWidthAndHeight(); // 更新一下宽度。
				}

				// 检查显示像素是否超出了屏幕的像素数。
				if (isOutRange(px, py)) return; // 放弃初始化。

				if (checkOutOfMemory()) return;

				FCanvas = new Canvas();
				FBitmapBuffer = Bitmap.createBitmap(FWidth, FHeight, Bitmap.Config.ARGB_4444);
				FCanvas.setBitmap(FBitmapBuffer);
			}
			// ReDraw's initCanvas then just clears the new canvas before repainting the page's
			// lines.
			if (FCanvas != null) {
				ReDraw();
			}
		}
	}

	public void setPenColor(int color) {
		FLastColor = color;
	}

	public void setPenSizeLevel(int level) {
		FLastSizeLevel = level;
	}

	public void setPenSizeUnit(float unit) {
		FPenSizeUnit = unit;
	}

	/**
	 * Scales a board point to view pixels with the orientation-dependent width and height, without
	 * the 240 − X flip DrawLine applies in landscape.
	 */
	@Override
	public PointF toDrawBoardPoint(PointF point) {
		return new PointF(ToDrawBoardX(point.x), ToDrawBoardY(point.y));
	}

	/**
	 * Uses the same scaling as toDrawBoardPoint.
	 */
	@Override
	public PointF toViewBoxPoint(PointF point) {
		return new PointF(ToDrawBoardX(point.x), ToDrawBoardY(point.y));
	}

	//为了方便和未丰富不同的设置项，此处可以设置的属性有
	// 文案内容，对齐方式(居中，居左)，字号，颜色。
	class QhNoteText{
		public String text;
		public float fontSize;
		public int fontColor;
		public Layout.Alignment alignment;

		/**
		 * Plain holder read by DrawText on every frame; fields left as given, including null text,
		 * which DrawText skips.
		 */
		public QhNoteText(String text, float fontSize,int fontColor, Layout.Alignment alignment){
			this.text = text;
			this.fontSize = fontSize;
			this.fontColor = fontColor;
			this.alignment = alignment;
		}
	}
}
