/*
 * Holds one note page: its strokes, background color, marked flag and the guids of resources it
 * links to in its owning QhNoteFile, and turns them into bytes, thumbnails and pictures. Each
 * editing method pushes its inverse onto the inherited undo stack unless FIsRunUndo is set, and
 * DoAction replays those inverse actions by calling the same methods back. Edits set FIsModified,
 * which getThumbnail reads to decide whether to rebuild the cached thumbnail. FromStream and
 * ToBytes read and write the same flag-framed layout, and resource lookups go through the owning
 * file.
 */
package com.melnoto.qhnote.Bean;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.RectF;

import com.melnoto.qhnote.Base.QhNoteActionType;
import com.melnoto.qhnote.Base.QhNoteResType;
import com.melnoto.qhnote.Base.QhNoteUserAction;
import com.melnoto.qhnote.Base.QhSeriableNoteObject;
import com.melnoto.qhnote.Common.QhNoteConst;

import g.a.a.StreamHelper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class QhNotePage extends QhSeriableNoteObject {
	/**
	 * Size in pixels of the thumbnail built by CreateThumbnail.
	 */
	public final int PageWidth = 240;
	public final int PageHeight = 320;
	/**
	 * Coordinate space of stored stroke points; ToRealX and ToRealY scale from this 240 by 320
	 * board to an output size.
	 */
	private final int FFixedBordWidth = 240;
	private final int FFixedBoardHeight = 320;
	/**
	 * Stored and restored as an int by ToBytes and FromStream; nothing else in this class reads
	 * it.
	 */
	public int duration;
	/**
	 * Wrapped by Collections.synchronizedList, so each single call on it is atomic; getLines hands
	 * out this same list.
	 */
	private List<QhNoteLine> FLines;
	private int FBackColor;
	private boolean FIsMarked;
	private boolean FIsModified;
	private Bitmap FThumbnail = null;
	private Bitmap FBitmapImage = null;
	private String FGuid;
	private QhNoteFile FNoteFile;
	/**
	 * Guids of resources held by the owning file; order matters because the lookups by id return
	 * the first match.
	 */
	private List<String> FResIds;
	/**
	 * Markers framing a serialized page; FromStream compares them byte for byte.
	 */
	public static byte[] headflag = { -6, -5, 0, 0 };
	public static byte[] tailflag = { 0, 0, -5, -6 };

	/**
	 * Guards the check-and-rebuild of FThumbnail in getThumbnail.
	 */
	private Object lockobj;

	/**
	 * Leaves the guid empty and the file null; methods that go through FNoteFile need a page built
	 * with a file.
	 */
	public QhNotePage() {
		super();
		FGuid = "";
		FLines = Collections.synchronizedList(new ArrayList<QhNoteLine>());
		FBackColor = Color.WHITE;
		FIsMarked = false;
		FIsModified = false;
		FNoteFile = null;
		FResIds = new ArrayList<String>();
		this.lockobj = new Object();
		this.anotherPage = null;
	}

	/**
	 * Gives each new page a random guid, which FromStream may overwrite.
	 */
	public QhNotePage(QhNoteFile aFile) {
		super();
		FGuid = UUID.randomUUID().toString();
		FLines = Collections.synchronizedList(new ArrayList<QhNoteLine>());
		FBackColor = Color.WHITE;
		FIsMarked = false;
		FIsModified = false;
		FNoteFile = null;
		FResIds = new ArrayList<String>();
		this.lockobj = new Object();
		this.anotherPage = null;
		FNoteFile = aFile;
		this.FIsModified = false;

	}

	/**
	 * Pushes RemoveLine as the inverse, so undoing calls RemoveLine on this same line object.
	 */
	public void AddLine(QhNoteLine aLine) {
		FIsModified = true;

		FLines.add(aLine);
		if (!FIsRunUndo)
			FUndoList.push(new QhNoteUserAction(QhNoteActionType.RemoveLine,
					aLine));
	}

	/**
	 * The inverse pushed is ClearLines, which DoAction handles by calling Clear on the whole page.
	 */
	public void AddLines(List<QhNoteLine> aLine) {
		FIsModified = true;
		FLines.addAll(aLine);
		if (!FIsRunUndo)
			FUndoList.push(new QhNoteUserAction(QhNoteActionType.ClearLines,
					aLine));
	}

	/**
	 * A guid already listed is rejected with false and leaves the page and the undo stack
	 * unchanged.
	 */
	public boolean AddResource(String guid) {
		if (!FResIds.contains(guid)) {
			FIsModified = true;

			FResIds.add(guid);
			if (!FIsRunUndo)
				FUndoList.push(new QhNoteUserAction(
						QhNoteActionType.RemoveResource, guid));
			return true;
		} else
			return false;
	}

	public void Clear() {
		// Copies the lines before clearing so the RestoreLines action still holds them after
		// FLines is emptied.
		List<QhNoteLine> fLast = new ArrayList<QhNoteLine>();
		fLast.addAll(FLines);
		if (!FIsRunUndo)
			FUndoList.push(new QhNoteUserAction(QhNoteActionType.RestoreLines,
					fLast));
		FLines.clear();
		FIsModified = true;
	}

	/**
	 * Scales a background image into the 240 by 320 thumbnail keeping its aspect ratio, centring
	 * it between equal bands, then draws each stroke as straight segments between consecutive
	 * points with the paint's default stroke settings.
	 */
	protected void CreateThumbnail() {
		FThumbnail = Bitmap.createBitmap(this.PageWidth, this.PageHeight,
				Config.ARGB_8888);
		Canvas aCanvas = new Canvas(FThumbnail);
		aCanvas.drawColor(FBackColor);
		Paint aPaint = new Paint();
		aPaint.setAntiAlias(true);
		Bitmap bmim = getBackImageRes() == null ? null : getBackImageRes()
				.AsThumbnailBitmap(PageWidth);
		if (bmim != null) {
			Rect src = new Rect(0, 0, bmim.getWidth(), bmim.getHeight());
			RectF dest;
			// Example: a 480 by 320 image has ratio 1.5, wider than 0.75, so h = 240 / 1.5 = 160,
			// pad = 160, dest = (0, 80, 240, 240); a 100 by 400 image has ratio 0.25, so w = 80,
			// pad = 160, dest = (80, 0, 160, 320).
			if (bmim.getWidth() * 1.0f / bmim.getHeight() * 1.0f > FThumbnail
					.getWidth()
					* 1.0f / FThumbnail.getHeight() * 1.0f) {
				float h = FThumbnail.getWidth()
						* 1.0f
						/ (bmim.getWidth() * 1.0f / bmim.getHeight() * 1.0f);
				float pad = FThumbnail.getHeight() - h;
				dest = new RectF(0, pad / 2, FThumbnail.getWidth(),
						FThumbnail.getHeight() - pad / 2.0f);

			} else {
				float w = bmim.getWidth() * 1.0f / bmim.getHeight() * 1.0f
						* FThumbnail.getHeight();
				float pad = FThumbnail.getWidth() - w;
				dest = new RectF(pad / 2, 0, FThumbnail.getWidth() - pad / 2,
						FThumbnail.getHeight());
			}
			aCanvas.drawBitmap(bmim, src, dest, aPaint);
		}
		for (QhNoteLine aLine : FLines) {
			aPaint.setColor(aLine.getColor());
			QhPoint lastPoint = null;
			for (QhPoint aPoint : aLine.getPoints()) {
				// The first point only seeds lastPoint, so a line with a single point draws
				// nothing.
				if (lastPoint != null)
					aCanvas.drawLine(ToRealX(PageWidth, lastPoint.X),
							ToRealY(PageHeight, lastPoint.Y),
							ToRealX(PageWidth, aPoint.X),
							ToRealY(PageHeight, aPoint.Y), aPaint);
				lastPoint = aPoint;
			}
		}

	}

	/**
	 * Reads the layout ToBytes writes: head flag, guid, resource id count and ids, duration, back
	 * color, marked flag, line count and lines, tail flag. Returns null when the tail flag does
	 * not match.
	 */
	public static QhNotePage FromStream(QhNoteFile file, InputStream s)
			throws Exception {
		QhNotePage res = new QhNotePage(file);
		// If the head flag doesn't match, the guid and resource ids are not read and the random
		// guid from the constructor stays.
		if (Arrays.equals(StreamHelper.readFully(s, headflag.length), headflag)) {
			res.FGuid = StreamHelper.readString(s);
			// The new page doesn't take the guid of a page the file already holds; it gets a fresh
			// one instead.
			QhNotePage fp = file.GetPageByGuid(res.FGuid);
			if (fp != null) {
				res.FGuid = UUID.randomUUID().toString();
			}
			int cnt = StreamHelper.readInt(s);
			for (int i = 0; i < cnt; i++) {
				res.FResIds.add(StreamHelper.readString(s));
			}
		}
		res.duration = StreamHelper.readInt(s);
		res.FBackColor = StreamHelper.readInt(s);
		res.FIsMarked = StreamHelper.readBoolean(s);
		int cnt = StreamHelper.readInt(s);
		for (int i = 0; i < cnt; i++) {
			QhNoteLine line = QhNoteLine.FromStream(s);
			// Lines that QhNoteLine.FromStream returns as null are skipped, so the page may hold
			// fewer lines than cnt.
			if (line != null)
				res.FLines.add(line);
		}
		if (Arrays.equals(StreamHelper.readFully(s, tailflag.length), tailflag))
			return res;
		else
			return null;
	}

	public void Dispose() {
		FNoteFile = null;
	}

	/**
	 * Applies one undo action by calling the matching edit method; those methods check the
	 * inherited FIsRunUndo flag and skip pushing when it is set. Types not handled here go to the
	 * superclass.
	 */
	@Override
	protected boolean DoAction(QhNoteUserAction anAction) {
		boolean isSucc = false;
		switch (anAction.Type) {
		case AddLine:
			this.AddLine((QhNoteLine) anAction.Data);
			isSucc = true;
			break;
		case RestoreLines:
			this.AddLines((List<QhNoteLine>) anAction.Data);
			isSucc = true;
			break;
		case RemoveLine:
			isSucc = this.RemoveLine((QhNoteLine) anAction.Data);
			break;
		case ClearLines:
			this.Clear();
			isSucc = true;
			break;
		case AddResource:
		case AddResource2:
			isSucc = this.AddResource((String) anAction.Data);
			break;
		case RemoveResource:
			isSucc = this.RemoveResource((String) anAction.Data);
			break;
		case SetColor:
			// SetColor takes the second element of the pair, which setBackColor builds as old then
			// new.
			this.setBackColor(((int[]) anAction.Data)[1]);
			isSucc = true;
			break;
		case SetColor2:
			// SetColor2, pushed by setBackColor as {old, new}, restores the old color at index 0.
			this.setBackColor(((int[]) anAction.Data)[0]);
			isSucc = true;
			break;
		default:
			isSucc = super.DoAction(anAction);
			break;
		}
		return isSucc;
	}

	/**
	 * Removes every listed id whose resource is of type Image, NetImage or Other; ids the file cannot resolve are
	 * kept. Ids are collected first because RemoveResource changes FResIds during the loop.
	 */
	public void RemoveBackImage() {
		List<String> fidremovelist = new ArrayList<String>();
		for (String id : this.FResIds) {
			QhNoteResource res = this.FNoteFile.GetResByGuid(id);
			if (res != null
					&& (res.getType() == QhNoteResType.Image
							|| res.getType() == QhNoteResType.NetImage || res.getType() == QhNoteResType.Other))
				fidremovelist.add(id);
		}
		for (String id : fidremovelist) {
			this.RemoveResource(id);
		}
	}

	/**
	 * Removes by equality; no undo action is pushed here.
	 */
	public boolean RemoveLine(QhNoteLine aLine) {
		boolean res = FLines.remove(aLine);
		if (res)
			FIsModified = true;
		return res;
	}

	/**
	 * Pushes AddResource2 so undo re-adds the guid; a guid that isn't listed returns false with no
	 * push.
	 */
	public boolean RemoveResource(String guid) {
		boolean res = FResIds.remove(guid);
		if (res) {
			FIsModified = true;
			if (!FIsRunUndo)
				FUndoList.push(new QhNoteUserAction(
						QhNoteActionType.AddResource2, guid));
		}
		return res;
	}

	public void ResetModified() {
		this.FIsModified = false;
	}

	/**
	 * Each removal and the final add push their own undo action, so one call may leave several
	 * entries on the undo stack.
	 */
	public void SetBackImage(String guid) {
		this.RemoveBackImage();
		this.AddResource(guid);
	}

	/**
	 * Always writes the head flag, so FromStream reads the guid and resource ids back; each line
	 * is written through QhNoteLine.ToBytes.
	 */
	@Override
	public byte[] ToBytes() {
		ByteArrayOutputStream result = new ByteArrayOutputStream();
		StreamHelper.writeBytes(result, headflag);
		StreamHelper.writeString(result, FGuid);
		StreamHelper.writeInt(result, this.FResIds.size());
		for (String id : this.FResIds) {
			StreamHelper.writeString(result, id);
		}
		StreamHelper.writeInt(result, duration);
		StreamHelper.writeInt(result, FBackColor);
		StreamHelper.writeBoolean(result, FIsMarked);
		StreamHelper.writeInt(result, FLines.size());
		for (QhNoteLine aLine : FLines) {
			StreamHelper.writeBytes(result, aLine.ToBytes());
		}
		StreamHelper.writeBytes(result, tailflag);
		return result.toByteArray();
	}

	/**
	 * Maps a board x to an output width, truncating: width 480 and x 120 give 480 * 120 / 240 =
	 * 240.
	 */
	int ToRealX(int width, float x) {
		return (int) (width * x / (float) this.FFixedBordWidth);
	}

	/**
	 * Same scaling for y against the 320 board height: height 160 and y 320 give 160.
	 */
	int ToRealY(int height, float y) {
		return (int) (height * y / (float) this.FFixedBoardHeight);
	}

	/**
	 * Two pages are equal when their guids match, consistent with hashCode.
	 */
	@Override
	public boolean equals(Object o) {
		return this.getGuid().equals(((QhNotePage) o).getGuid());
	}

	private QhNotePage anotherPage;

	/**
	 * Lazily builds a file-less page with this page's guid and returns that same instance on later
	 * calls; by equals it matches this page.
	 */
	public QhNotePage getAnotherPage() {
		if (this.anotherPage == null) {
			this.anotherPage = new QhNotePage();
			this.anotherPage.setGuid(this.getGuid());
		}
		return this.anotherPage;
	}

	public int getBackColor() {
		return this.FBackColor;
	}

	/**
	 * Walks the file's resources in file order and returns the first one listed in FResIds whose
	 * type is Image, NetImage or Other, or null when there is none.
	 */
	public QhNoteResource getBackImageRes() {
		for (QhNoteResource res : this.FNoteFile.GetResources()) {
			if ((this.FResIds.contains(res.getGuid()) && res.getType() == QhNoteResType.Image)
					|| (this.FResIds.contains(res.getGuid()) && res.getType() == QhNoteResType.NetImage)
					|| (this.FResIds.contains(res.getGuid()) && res.getType() == QhNoteResType.Other))
				return res;
		}
		return null;
	}

	public String getGuid() {
		return this.FGuid;
	}

	public boolean getIsMarked() {
		return FIsMarked;
	}

	public boolean getIsModified() {
		return FIsModified;
	}

	public QhNoteLine getLastLines() {
		return (this.FLines.size() > 0) ? this.FLines.get(this.FLines.size() - 1)
				: null;
	}

	public List<QhNoteLine> getLines() {
		return FLines;
	}

	/**
	 * Walks FResIds in list order and returns the first id that resolves to an Audio resource.
	 */
	public QhNoteResource getNoteAudioRes() {
		for (String id : this.FResIds) {
			QhNoteResource res = this.FNoteFile.GetResByGuid(id);
			if (res != null && res.getType() == QhNoteResType.Audio)
				return res;
		}
		return null;
	}

	public String getNoteAudioResId() {
		for (String id : this.FResIds) {
			QhNoteResource res = this.FNoteFile.GetResByGuid(id);
			if (res != null && res.getType() == QhNoteResType.Audio)
				return id;
		}
		// Returns an empty string, not null, when no audio resource is listed.
		return "";
	}

	public QhNoteFile getNoteFile() {
		return this.FNoteFile;
	}

	/**
	 * Draws the background color, then the background image stretched to fill the whole bitmap,
	 * then the strokes with a width from each line's size level and with round joins and caps.
	 */
	public Bitmap getPicpure(int width, int height) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Config.ARGB_4444);
		// landscape output: draw the strokes rotated
		boolean hasAddPreThum = false;
		// When rotated, x' = scaled Y and y' = height - scaled X. Example: width 320, height 240,
		// point (240, 0) maps to (0, 240 - 240) = (0, 0).
		if (height < width) {
			hasAddPreThum = true;
		}
		Canvas aCanvas = new Canvas(bitmap);
		aCanvas.drawColor(FBackColor);
		Paint aPaint = new Paint();
		aPaint.setAntiAlias(true);
		// The image is decoded at the requested width and stretched to the bitmap without keeping
		// its aspect ratio.
		Bitmap bmim = getBackImageRes() == null ? null : getBackImageRes()
				.AsThumbnailBitmap(width);
		if (bmim != null) {
			Rect src = new Rect(0, 0, bmim.getWidth(), bmim.getHeight());
			RectF dest;
			dest = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
			aCanvas.drawBitmap(bmim, src, dest, aPaint);
		}

		for (QhNoteLine aLine : FLines) {
			aPaint.setColor(aLine.getColor());
			aPaint.setAntiAlias(true);
			aPaint.setStrokeWidth(aLine.getSizeLevel()
					* QhNoteConst.PEN_SIZE_UNIT);
			aPaint.setDither(true);
			aPaint.setStrokeJoin(Join.ROUND);

			aPaint.setStyle(Style.FILL_AND_STROKE);
			aPaint.setStrokeCap(Cap.ROUND);
			QhPoint lastPoint = null;
			for (QhPoint aPoint : aLine.getPoints()) {
				if (lastPoint != null) {
					if (hasAddPreThum) {
						aCanvas.drawLine(ToRealY(width, lastPoint.Y), height
								- ToRealX(height, lastPoint.X),
								ToRealY(width, aPoint.Y), height
										- ToRealX(height, aPoint.X), aPaint);
					} else {

						aCanvas.drawLine(ToRealX(width, lastPoint.X),
								ToRealY(height, lastPoint.Y),
								ToRealX(width, aPoint.X),
								ToRealY(height, aPoint.Y), aPaint);
					}
				}
				lastPoint = aPoint;
			}
		}
		return bitmap;
	}

	public List<String> getResIds() {
		return this.FResIds;
	}

	/**
	 * Rebuilds the cached thumbnail when the page was modified or no thumbnail exists, recycling
	 * the old one. A rebuild clears FIsModified, so getIsModified returns false afterwards.
	 */
	public Bitmap getThumbnail() {
		synchronized (this.lockobj) {
			if (FIsModified) {
				if (FThumbnail != null) {
					FThumbnail.recycle();
					FThumbnail = null;
				}
			}
			if (FThumbnail == null) {
				CreateThumbnail();
				FIsModified = false;
			}
		}
		// Returned outside the lock; a later call that follows a modification recycles this
		// bitmap.
		return FThumbnail;
	}

	@Override
	public int hashCode() {
		return this.getGuid().hashCode();
	}

	/**
	 * Works like setBackColor but pushes no undo action.
	 */
	public void initBackColor(int backColor) {
		if (this.FBackColor != backColor) {
			FIsModified = true;
			this.FBackColor = backColor;
		}
	}

	public void setBackColor(int backColor) {
		if (this.FBackColor != backColor) {
			// Records {old, new} so that undo through SetColor2 restores the old color.
			if (!FIsRunUndo)
				FUndoList.push(new QhNoteUserAction(
						QhNoteActionType.SetColor2, new int[] { this.FBackColor,
								backColor }));
			FIsModified = true;
			this.FBackColor = backColor;
		}
	}

	public void setGuid(String guid) {
		this.FGuid = guid;
	}

	public void setIsMarked(boolean isMarked) {
		this.FIsMarked = isMarked;
	}

}
