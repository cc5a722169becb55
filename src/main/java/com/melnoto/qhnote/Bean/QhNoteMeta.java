package com.melnoto.qhnote.Bean;

import com.melnoto.qhnote.Base.QhSeriableObject;

import g.a.a.StreamHelper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * Note header: a fixed marker followed by fields in a fixed order. Equality goes by Guid alone.
 */
public class QhNoteMeta extends QhSeriableObject
{
	private static byte[] headflag = { (byte) 254, (byte) 255, (byte) 255, (byte) 254, 0, 0 };
	/**
	 * 本地文件路径
	 */
	private String FLocalFilePath = "";

	@Override
	public byte[] ToBytes()
	{
		// Writing the bytes counts as saving, so the modified flag is cleared first, even if the
		// caller discards the result.
		this.FIsModified = false;

		ByteArrayOutputStream inf = new ByteArrayOutputStream();
		// Order must match FromStream field for field. FLocalFilePath, DeleteTime and Status are
		// never written, so they come back at their defaults.
		StreamHelper.writeBytes(inf, headflag);
		StreamHelper.writeString(inf, Guid);
		StreamHelper.writeString(inf, Category);
		StreamHelper.writeString(inf, Title);
		StreamHelper.writeString(inf, Owner);
		StreamHelper.writeInt(inf, Version);
		StreamHelper.writeInt(inf, PageWidth);
		StreamHelper.writeInt(inf, PageHeight);
		StreamHelper.writeInt(inf, Color);
		StreamHelper.writeString(inf, Memo);
		StreamHelper.writeString(inf, ExtTag1);
		StreamHelper.writeString(inf, ExtTag2);
		StreamHelper.writeInt(inf, Pages);
		StreamHelper.writeInt(inf, ResourceCount);
		StreamHelper.writeInt(inf, this.duration);
		return inf.toByteArray();

	}

	/**
	 * Returns null when the leading marker differs. On a match, every field is read in the order
	 * ToBytes wrote it.
	 */
	public static QhNoteMeta FromStream(InputStream inf) throws Exception
	{
		QhNoteMeta meta = new QhNoteMeta();
		byte[] qf = new byte[headflag.length];
		// Reads until the marker is filled or the stream ends. The marker check decides whether the rest is parsed.
		int off = 0;
		int n;
		while (off < qf.length && (n = inf.read(qf, off, qf.length - off)) > 0)
		{
			off += n;
		}
		if (Arrays.equals(qf, headflag))
		{
			meta
					.Guid = StreamHelper.readString(inf);
			meta
					.Category = StreamHelper.readString(inf);
			meta
					.Title = StreamHelper.readString(inf);
			meta
					.Owner = StreamHelper.readString(inf);
			meta
					.Version = StreamHelper.readInt(inf);

			meta
					.PageWidth = StreamHelper.readInt(inf);

			meta
					.PageHeight = StreamHelper.readInt(inf);

			meta
					.Color = StreamHelper.readInt(inf);

			meta
					.Memo = StreamHelper.readString(inf);

			meta
					.ExtTag1 = StreamHelper.readString(inf);

			meta
					.ExtTag2 = StreamHelper.readString(inf);

			meta
					.Pages = StreamHelper.readInt(inf);

			meta
					.ResourceCount = StreamHelper.readInt(inf);

			meta
					.duration = StreamHelper.readInt(inf);

		}
		else
		{
			meta = null;
		}

		return meta;
	}

	/**
	 * 修改标志
	 */
	private boolean FIsModified = false;

	/**
	 * @return 修改标志
	 */
	public boolean getIsModified()
	{
		return FIsModified;
	}

	/**
	 * 增加版次
	 */
	public void IncVer()
	{
		// Unlike the text, color and page setters, this leaves the modified flag unchanged. The
		// same holds for setVersion, setPages, setResourceCount and setDuration.
		Version = Version + 1;
	}

	/**
	 * 重置被修改状态
	 */
	public void ResetModified()
	{
		this.FIsModified = false;
	}

	/**
	 * 全局ID
	 */
	public String Guid = UUID.randomUUID().toString();

	/**
	 * @return the 全局ID
	 */
	public String getGUID()
	{
		return Guid;
	}

	/**
	 * @param gUID
	 *            the 全局ID to set
	 */
	public void setGUID(String gUID)
	{
		Guid = gUID;
	}

	public void clearGUID()
	{
		// Every meta cleared this way compares equal to every other under equals.
		Guid = "";
	}

	/**
	 * 文件分类
	 */
	public String Category = "";

	/**
	 * 笔记Title
	 */
	public String Title = "";
	/**
	 * 笔记拥有者
	 */
	public String Owner = "";
	/**
	 * 笔记备注
	 */
	public String Memo = "";
	/**
	 * 颜色
	 */
	public int Color = 0xffffff;
	/**
	 * 版本
	 */
	public int Version = 1;
	/**
	 * 扩展区
	 */
	public String ExtTag1 = "";
	/**
	 * 扩展区2
	 */
	public String ExtTag2 = "";
	/**
	 * 页面Width
	 */
	public int PageWidth = 1024;
	/**
	 * 页面Height
	 */
	public int PageHeight = 768;

	/**
	 * 删除时间
	 */
	public String DeleteTime = "";

	/**
	 * @return the deleteTime
	 */
	public String getDeleteTime()
	{
		return DeleteTime;
	}

	public int Pages = 0;
	/**
	 * 资源数量
	 */
	public int ResourceCount = 0;

	/**
	 * 状态信息
	 */
	public int Status = 0;

	public void setDuration(int duration)
	{
		this.duration = duration;
	}

	/**
	 * @return the category
	 */
	public String getCategory()
	{
		return Category;
	}

	/**
	 * @return the color
	 */
	public int getColor()
	{
		return Color;
	}

	/**
	 * @return the duration
	 */
	public int getDuration()
	{
		return duration;
	}

	/**
	 * @return the extTag1
	 */
	public String getExtTag1()
	{
		return ExtTag1;
	}

	/**
	 * @return the extTag2
	 */
	public String getExtTag2()
	{
		return ExtTag2;
	}

	/**
	 * @return the localFilePath
	 */
	public String getLocalFilePath()
	{
		return FLocalFilePath;
	}

	/**
	 * @return the memo
	 */
	public String getMemo()
	{
		return Memo;
	}

	/**
	 * @return the owner
	 */
	public String getOwner()
	{
		return Owner;
	}

	/**
	 * @return the pageHeight
	 */
	public int getPageHeight()
	{
		return PageHeight;
	}

	/**
	 * @return the pageWidth
	 */
	public int getPageWidth()
	{
		return PageWidth;
	}

	/**
	 * @return the pages
	 */
	public int getPages()
	{
		return Pages;
	}

	/**
	 * @return the resourceCount
	 */
	public int getResourceCountCount()
	{
		return ResourceCount;
	}

	/**
	 * @return the status
	 */
	public int getStatus()
	{
		return Status;
	}

	/**
	 * @return the title
	 */
	public String getTitle()
	{
		return Title;
	}

	/**
	 * @return the version
	 */
	public int getVersion()
	{
		return Version;
	}

	/**
	 * @param category
	 *            the category to set
	 */
	public void setCategory(String category)
	{
		// This is a reference comparison. Passing an equal but distinct String still sets the
		// modified flag, and only the same instance leaves it alone. The other String setters
		// behave the same way.
		if (Category != category)
		{
			FIsModified = true;
		}
		Category = category;
	}

	/**
	 * @param color
	 *            the color to set
	 */
	public void setColor(int color)
	{
		// Ints compare by value, so setting the current value leaves the flag unchanged.
		if (Color != color)
		{
			FIsModified = true;
		}
		Color = color;
	}

	/**
	 * 笔记的时长
	 */
	public int duration = 0;

	/**
	 * @param extTag1
	 *            the extTag1 to set
	 */
	public void setExtTag1(String extTag1)
	{
		if (ExtTag1 != extTag1)
		{
			FIsModified = true;
		}
		ExtTag1 = extTag1;
	}

	/**
	 * @param extTag2
	 *            the extTag2 to set
	 */
	public void setExtTag2(String extTag2)
	{
		if (ExtTag2 != extTag2)
		{
			FIsModified = true;
		}
		ExtTag2 = extTag2;
	}

	/**
	 * @param localFilePath
	 *            the localFilePath to set
	 */
	public void setLocalFilePath(String localFilePath)
	{
		FLocalFilePath = localFilePath;
	}

	/**
	 * @param memo
	 *            the memo to set
	 */
	public void setMemo(String memo)
	{
		if (Memo != memo)
		{
			FIsModified = true;
		}
		Memo = memo;
	}

	/**
	 * @param owner
	 *            the owner to set
	 */
	public void setOwner(String owner)
	{
		if (Owner != owner)
		{
			FIsModified = true;
		}
		Owner = owner;
	}

	/**
	 * @param pageHeight
	 *            the pageHeight to set
	 */
	public void setPageHeight(int pageHeight)
	{
		if (PageHeight != pageHeight)
		{
			FIsModified = true;
		}
		PageHeight = pageHeight;
	}

	/**
	 * @param pageWidth
	 *            the pageWidth to set
	 */
	public void setPageWidth(int pageWidth)
	{
		if (PageWidth != pageWidth)
		{
			FIsModified = true;
		}
		PageWidth = pageWidth;
	}

	/**
	 * @param pages
	 *            the pages to set
	 */
	public void setPages(int pages)
	{
		Pages = pages;
	}

	/**
	 * @param resourceCountCount
	 *            the resourceCountCount to set
	 */
	public void setResourceCount(int resourceCountCount)
	{
		ResourceCount = resourceCountCount;
	}

	/**
	 * @param title
	 *            the title to set
	 */
	public void setTitle(String title)
	{
		if (Title != title)
		{
			FIsModified = true;
		}
		Title = title;
	}

	/**
	 * @param version
	 *            the version to set
	 */
	public void setVersion(int version)
	{
		Version = version;
	}

	@Override
	public boolean equals(Object o)
	{
		if (o instanceof QhNoteMeta)
		{
			// Throws NullPointerException when this Guid was set to null through setGUID.
			return this.getGUID().equals(((QhNoteMeta) o).getGUID());
		}
		else
		{
			return false;
		}
	}

	@Override
	public int hashCode()
	{
		return Guid == null ? 0 : Guid.hashCode();
	}

}
