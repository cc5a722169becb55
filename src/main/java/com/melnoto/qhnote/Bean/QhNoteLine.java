package com.melnoto.qhnote.Bean;

import com.melnoto.qhnote.Base.QhSeriableObject;
import com.melnoto.qhnote.Control.QhDrawType;

import g.a.a.StreamHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.List;

/**
 * A stroke: color, packed size level and pen type, timing and points, framed by the linehead and
 * linetail markers when serialized.
 */
public class QhNoteLine extends QhSeriableObject
{

	private static final long serialVersionUID = 8829975621220483379L;
	public static byte[] linehead = { (byte) 252, (byte) 253, 0, 0 };
	public static byte[] linetail = { 0, 0, (byte) 253, (byte) 252 };
	private int FStartTime = 0;
	private int avgPointTime;
	public int FDuration = 0;
	private List<QhPoint> FPoints = new ArrayList<QhPoint>();
	private int FColor = 0xFF0000;

	// low 16 bits: size level, high bits: pen type
	private int FSizeLevel = 1;

	/**
	 * Stays -1 until getSizeLevel caches the low 16 bits of FSizeLevel. setSizeLevel resets it
	 * to -1 so the next getSizeLevel call refreshes it.
	 */
	private int sizeLevel = -1;
	private QhDrawType drawType = QhDrawType.Eraser;

	public void setSizeLevel(int sizeLevel)
	{
		// Keeps the pen type in bits 16 to 30 and clears bit 31. Only the low 16 bits of the
		// argument are stored.
		FSizeLevel = FSizeLevel & 0x7fff0000;
		FSizeLevel = FSizeLevel | (0xffff & sizeLevel);
		this.sizeLevel = -1;
	}

	private QhNoteLine()
	{

	}

	public QhNoteLine(int clr, int sizeLevel, QhDrawType penType)
	{
		this.FColor = clr;
		this.sizeLevel = sizeLevel;
		this.drawType = penType;

		this.setSizeLevel(sizeLevel);
		this.setPenType(penType);

	}

	/**
	 * Returns null if the stream fails to parse or throws. Exceptions other than IOException are
	 * swallowed without a trace.
	 */
	public static QhNoteLine FromByteArray(byte[] buf)
	{
		ByteArrayInputStream inputs = new ByteArrayInputStream(buf);
		try
		{
			QhNoteLine line = QhNoteLine.FromStream(inputs);
			inputs.close();
			return line;
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch (Exception e)
		{

		}

		return null;
	}

	public void setPenType(QhDrawType drawType)
	{
		// Both branches keep the size level in the low 16 bits. Any other pen type leaves
		// FSizeLevel unchanged.
		if (drawType == QhDrawType.TouchPen)
		{
			FSizeLevel = FSizeLevel & 0xffff;
			FSizeLevel = FSizeLevel | (0 << 16);
		}
		else if (drawType == QhDrawType.BlueToothPen)
		{
			FSizeLevel = FSizeLevel & 0xffff;
			FSizeLevel = FSizeLevel | (1 << 16);
		}
	}

	public static QhNoteLine FromStream(InputStream inputs) throws Exception
	{
		byte[] buf = new byte[linehead.length];
		buf = StreamHelper.readFully(inputs, buf.length);
		// A header mismatch returns null before anything else is read.
		if (Arrays.equals(buf, linehead) == false)
		{
			return null;
		}
		QhNoteLine line = new QhNoteLine();
		line.FColor = StreamHelper.readInt(inputs);
		line.FSizeLevel = StreamHelper.readInt(inputs);
		line.FStartTime = StreamHelper.readInt(inputs);
		line.FDuration = StreamHelper.readInt(inputs);
		int pointCount = StreamHelper.readInt(inputs);
		for (int i = 0; i < pointCount; i++)
		{
			int xy = StreamHelper.readInt(inputs);
			short pressure = StreamHelper.readShort(inputs);
			int v2 = pressure & 65535;
			// x is the top 19 bits of xy. y is rebuilt from the low 13 bits of xy and the low 6
			// bits of the short. Pressure is the short's top 10 bits.
			int v21 = (xy >>> 13);
			float x = (v21) * 1.0f / 1000f;
			int v41 = ((xy & 8191) << 6 | v2 & 63);
			float y = (v41) * 1.0f / 1000f;
			int v16 = v2 >>> 6;
			float p = (v16) * 1.0f / 1023f;
			QhPoint point = new QhPoint(x, y, p);
			line.AddPoint(point);
		}
		buf = new byte[linetail.length];
		buf = StreamHelper.readFully(inputs, buf.length);
		// If the tail marker does not match, the whole line is discarded as null even though its
		// points were read.
		if (Arrays.equals(buf, linetail))
		{
			return line;
		}
		return null;
	}

	public void AddPoint(QhPoint pt)
	{
		this.FPoints.add(pt);
	}

	/**
	 * 清空数据
	 */
	public void Dispose()
	{
		// After this, getPoints returns null, and AddPoint, ToBytes and getAvgPointTime throw
		// NullPointerException.
		if (FPoints != null)
		{
			FPoints = null;
		}
	}

	@Override
	public byte[] ToBytes()
	{
		ByteArrayOutputStream oupt = new ByteArrayOutputStream();
		// Field order must match FromStream exactly.
		StreamHelper.writeBytes(oupt, linehead);
		StreamHelper.writeInt(oupt, FColor);
		StreamHelper.writeInt(oupt, FSizeLevel);
		StreamHelper.writeInt(oupt, FStartTime);
		StreamHelper.writeInt(oupt, FDuration);
		StreamHelper.writeInt(oupt, FPoints.size());
		for (int i = 0; i < FPoints.size(); i++)
		{
			QhPoint pt = FPoints.get(i);
			// Casts truncate to steps of 0.001. X=0.5, Y=0.25, P=1.0 gives ix=500, iy=250,
			// pressure=1023, xy=500<<13|3=4096003 and xv2=65472|58. To round-trip, ix and iy must
			// stay within 0..524287 and P within 0..1.
			int ix = (int) (pt.X * 1000);
			int iy = (int) (pt.Y * 1000);
			int pressure = (int) (pt.P * 1023);
			// x in the high bits, upper bits of y in the low 13 bits
			int xy = (ix << 13) | ((iy >> 6) & 8191);
			StreamHelper.writeInt(oupt, xy);
			// pressure in the high bits, lowest 6 bits of y below
			short xv2 = (short) ((pressure << 6) | (iy & 63));
			StreamHelper.writeShort(oupt, xv2);
		}
		oupt.write(linetail, 0, linetail.length);
		byte[] pdata = oupt.toByteArray();
		return pdata;
	}

	/**
	 * @return the 平均点Time
	 */
	public int getAvgPointTime()
	{
		if (avgPointTime == 0 && getPoints().size() > 0)
		{
			// Integer division, so duration 1000 over 3 points gives 333. A result of 0 is
			// recomputed on every call. An empty point list gives 0, and later
			// changes to points or duration do not refresh the cache.
			avgPointTime = this.getDuration() / getPoints().size();
		}
		return avgPointTime;
	}

	/**
	 * @return the fColor
	 */
	public int getColor()
	{
		return FColor;
	}

	/**
	 * @return the fDuration
	 */
	public int getDuration()
	{
		return FDuration;
	}

	/**
	 * @return the fPenType
	 */
	public QhDrawType getPenType()
	{
		// Eraser means not yet derived. Lines built by FromStream start as Eraser and take their
		// type from bit 16 and up, cached on first call.
		if (drawType == QhDrawType.Eraser)
		{
			if (((FSizeLevel >> 16) & 0xffff) == 0)
			{
				drawType = QhDrawType.TouchPen;
			}
			else if (((FSizeLevel >> 16) & 0xffff) == 1)
			{
				drawType = QhDrawType.BlueToothPen;
			}
		}
		return drawType;
	}

	/**
	 * @return the fPoints
	 */
	public List<QhPoint> getPoints()
	{
		return FPoints;
	}

	public int getSizeLevel()
	{
		if (sizeLevel < 0)
		{
			sizeLevel = FSizeLevel & 0xffff;
		}

		return sizeLevel;
	}

	/**
	 * @return the fStartTime
	 */
	public int getStartTime()
	{
		return FStartTime;
	}

	/**
	 * @param fDuration
	 *            the fDuration to set
	 */
	public void setDuration(int fDuration)
	{
		this.FDuration = fDuration;
	}

	/**
	 * @param fStartTime
	 *            the fStartTime to set
	 */
	public void setStartTime(int fStartTime)
	{
		this.FStartTime = fStartTime;
	}

}
