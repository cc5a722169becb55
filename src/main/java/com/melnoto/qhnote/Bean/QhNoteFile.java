/*
 * Holds one note in memory as a metadata object, an ordered page list and a resource list, stored
 * as a zip archive. The archive has a "note.meta" entry, then one "Resources/" entry and one
 * "Pages/" entry per item, each named by guid. FromFile and FromStream rebuild a note from such an
 * archive. Save(String) drops resources no page references, refreshes metadata counts, duration
 * and version when anything changed, then rewrites the whole archive. The modified state is spread
 * over FIsModified, each page and the metadata; GetIsModified combines it and ResetModified clears
 * it. Dispose nulls both lists, so it has to be the last call.
 */
package com.melnoto.qhnote.Bean;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextUtils;

import com.melnoto.fileutils.QhFileUtils;
import com.melnoto.qhnote.Base.QhNoteResType;
import com.melnoto.qhnote.Base.QhSeriableObject;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * 笔记文件
 */
public class QhNoteFile extends QhSeriableObject {

    /**
     * 元数据
     */
    private QhNoteMeta FMeta = null;

    /**
     * 页列表
     */
    private List<QhNotePage> FPages = new ArrayList<QhNotePage>();

    /**
     * 资源列表
     */
    private List<QhNoteResource> FResources = new ArrayList<>();

    /**
     * 网络图片基础地址
     */
    private String FNetImageBaseUrl = "";

    /**
     * 是否已经被修改, 调用Save方法可以保存文件内容
     */
    private boolean FIsModified = false;

    /**
     * 笔记文件路径
     */
    private String FFilePath = "";

    /**
     * 是否需要更新
     */
    private boolean FIsNeedToUpdate = false;

    /**
     * The lists start empty and FFilePath is empty, so Save() writes nothing until SetFilePath or
     * FromFile sets a path.
     */
    public QhNoteFile(QhNoteMeta metaData) {
        FMeta = metaData;
    }

    /**
     * 从文件加载笔记
     *
     * @param filePath 要加载的文件路径
     * @return 笔记实例
     */
    public static QhNoteFile FromFile(String filePath) {
        // A path that does not exist gives null. Any error while reading is rethrown unchanged
        // through sneakyThrow, checked exceptions included.
        try {
            QhNoteFile result = null;
            File e = new File(filePath);
            if (e.exists()) {
                BufferedInputStream bis = new BufferedInputStream(new FileInputStream(e));
                ZipInputStream zin = new ZipInputStream(bis);

                // The ZipInputStream walks the entries in archive order, while the ZipFile on the
                // same file supplies a separate input stream for each entry's bytes.
                ZipFile zf = new ZipFile(e);
                for (ZipEntry entry; (entry = zin.getNextEntry()) != null; ) {
                    if (!entry.isDirectory()) {
                        InputStream item = zf.getInputStream(entry);
                        // Pages and resources are attached to the note created here, so note.meta
                        // has to come before them in the archive; Save writes it first.
                        if (entry.getName().equals("note.meta")) {
                            QhNoteMeta meta = QhNoteMeta.FromStream(item);
                            if (meta != null) {
                                result = new QhNoteFile(meta);
                            }
                        }

                        if (entry.getName().startsWith("Pages/")) {
                            QhNotePage page = QhNotePage.FromStream(result, item);
                            if (page != null) {
                                result.FPages.add(page);
                            }
                        } else if (entry.getName().startsWith("Resources/")) {
                            // Unlike pages, resources are parsed from the sequential stream, which
                            // is positioned at the current entry's data.
                            QhNoteResource res = QhNoteResource.FromStream(zin);
                            if (res != null) {
                                result.FResources.add(res);
                            }
                        }
                    }
                }

                zin.closeEntry();
                zin.close();
                zf.close();
                // Recording the path lets a later Save() write back to the same file.
                result.SetFilePath(filePath);
                result.GetMeta().setLocalFilePath(filePath);
            }

            return result;
        } catch (Throwable t) {
            // sneakyThrow never returns; the throw keyword only satisfies the compiler.
            throw QhNoteFile.<RuntimeException>sneakyThrow(t);
        }
    }

    /**
     * 从字节流加载笔记
     *
     * @param stream 要加载数据的字节流
     * @return 笔记实例
     */
    public static QhNoteFile FromStream(InputStream stream) {
        // Reads the same archive layout from an already open stream in one pass. Errors are
        // printed, and whatever was built so far, possibly null, is returned. No file path is set,
        // so Save() returns false until SetFilePath is called.
        QhNoteFile result = null;

        try {
            ZipInputStream e = new ZipInputStream(stream);
            for (ZipEntry entry; (entry = e.getNextEntry()) != null; ) {
                if (entry.getName().equals("note.meta")) {
                    QhNoteMeta page = QhNoteMeta.FromStream(e);
                    if (page != null) {
                        result = new QhNoteFile(page);
                    }
                }

                if (entry.getName().startsWith("Pages/")) {
                    QhNotePage page1 = QhNotePage.FromStream(result, e);
                    if (page1 != null) {
                        result.FPages.add(page1);
                    }
                } else if (entry.getName().startsWith("Resources/")) {
                    QhNoteResource res = QhNoteResource.FromStream(e);
                    if (res != null) {
                        result.FResources.add(res);
                    }
                }
            }

            // Closing the ZipInputStream also closes the caller's stream.
            e.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return result;
    }

    /**
     * 获取页是否已经修改过
     *
     * @return true -- 已经修改, false -- 未修改
     */
    private boolean GetIsPageModified() {
        // True as soon as one page reports a change; an empty page list gives false.
        for (QhNotePage pg : FPages) {
            if (pg.getIsModified()) {
                return true;
            }
        }

        return false;
    }

    /**
     * 从文件中加载笔记本的元数据
     *
     * @param filePath 笔记文件路径
     * @return 笔记元数据对象, 若加载失败, 返回null
     */
    public static QhNoteMeta GetMeta(String filePath) {
        // Stops at the first note.meta entry and reads no pages or resources. Any exception is
        // swallowed and null is returned, including a missing file or an archive without
        // note.meta, which leaves note null at setLocalFilePath.
        QhNoteMeta note = null;

        try {
            File e = new File(filePath);
            BufferedInputStream bis = new BufferedInputStream(new FileInputStream(e));
            ZipInputStream zin = new ZipInputStream(bis);

            ZipFile zif = new ZipFile(e);
            for (ZipEntry zf; (zf = zin.getNextEntry()) != null; ) {
                if (!zf.isDirectory()) {
                    InputStream item = zif.getInputStream(zf);
                    if (zf.getName().equals("note.meta")) {
                        note = QhNoteMeta.FromStream(item);
                        break;
                    }
                }
            }

            zin.closeEntry();
            zin.close();
            zif.close();
            note.setLocalFilePath(filePath);
        } catch (Exception ex) {
            ;
        }
        return note;
    }

    /**
     * 处理资源, 删除无用的资源
     */
    private void ProcessResources() {
        // The first pass gathers each resource id referenced by any page, without duplicates; the
        // second collects resources whose guid is not among them. Example: pages reference a and
        // b, resources are a, b and c, so only c is removed.
        List resIds = new ArrayList();
        Iterator removeResList = FPages.iterator();

        while (removeResList.hasNext()) {
            QhNotePage pg = (QhNotePage) removeResList.next();

            for (String resId : pg.getResIds()) {
                if (!resIds.contains(resId)) {
                    resIds.add(resId);
                }
            }
        }

        List removeResList1 = new ArrayList();
        Iterator res1 = FResources.iterator();

        while (res1.hasNext()) {
            QhNoteResource res2 = (QhNoteResource) res1.next();
            if (!resIds.contains(res2.getGuid())) {
                removeResList1.add(res2);
            }
        }

        // Removal runs over a separate list, since removing from FResources while iterating it
        // would throw ConcurrentModificationException.
        res1 = removeResList1.iterator();

        while (res1.hasNext()) {
            QhNoteResource res3 = (QhNoteResource) res1.next();
            this.RemoveRes(res3);
        }
    }

    /**
     * 保存笔记文件
     *
     * @return true:保存成功, false:保存失败
     */
    private boolean Save(String filePath) {
        // Pruning runs first so the counts written into the metadata describe the pruned list.
        // Each removal goes through RemoveRes, which sets FIsModified, so pruning alone also bumps
        // the version.
        ProcessResources();

        if (this.GetIsModified()) {
            FMeta.setLocalFilePath(filePath);
            FMeta.setPages(this.GetPageCount());
            FMeta.setResourceCount(this.GetResourceCount());
            FMeta.setDuration(getTotalDuration());
            FMeta.IncVer();
            // All modification flags are cleared here, before the archive is written.
            ResetModified();
        }

        FFilePath = filePath;

        File f = new File(FFilePath);
        if (!f.getParentFile().exists()) {
            f.getParentFile().mkdirs();
        }

        // Entries are written as meta, then resources, then pages, and each putNextEntry closes
        // the previous entry. The target file is rewritten from scratch.
        try (OutputStream os = new FileOutputStream(f);
             ZipOutputStream zos = new ZipOutputStream(os)) {
            zos.putNextEntry(new ZipEntry("note.meta"));
            zos.write(FMeta.ToBytes());

            for (QhNoteResource res : FResources) {
                byte[] buf = res.ToBytes();
                zos.putNextEntry(new ZipEntry("Resources/" + res.getGuid()));
                zos.write(buf);
            }

            for (QhNotePage pg : FPages) {
                byte[] buf1 = pg.ToBytes();
                zos.putNextEntry(new ZipEntry("Pages/" + pg.getGuid()));
                zos.write(buf1);
            }

            zos.close();
            os.close();
        } catch (Exception e) {
            e.printStackTrace();
            // A failure while writing is printed and reported as false.
            return false;
        }

        return true;
    }

    /**
     * Creates a NetImage resource whose data is the url string and registers it through AddRes;
     * nothing is saved.
     */
    public QhNoteResource AddNetImageRes(String url) {
        QhNoteResource res = new QhNoteResource(QhNoteResType.NetImage);
        res.AddData(url);
        AddRes(res);

        return res;
    }

    /**
     * 添加页
     *
     * @param page 要添加的页
     */
    public void AddPage(QhNotePage page) {
        // contains uses equals, so a page already in the list is not added again. Save() runs
        // either way and writes only when a file path is set.
        if (!FPages.contains(page)) {
            FIsModified = true;

            if (FPages.size() > 0) {
                QhNotePage indexOfPage = FPages.get(FPages.size() - 1);
                FPages.add(page);
            } else {
                FPages.add(page);
            }
        }
        this.Save();
    }

    /**
     * 添加页
     *
     * @param page      要添加的页
     * @param afterPage 在指定页之后插入添加
     */
    public void AddPage(QhNotePage page, QhNotePage afterPage) {
        // An afterPage that is null or not in the list appends the page. Example: pages A, B, C
        // with afterPage B give index 1, so X goes to position 2: A, B, X, C. Unlike the
        // one-argument overload, this does not save.
        if (!FPages.contains(page)) {
            FIsModified = true;

            int index = afterPage != null ? FPages.indexOf(afterPage) : -1;
            if (index == -1) {
                FPages.add(page);
            } else {
                FPages.add(index + 1, page);
            }
        }
    }

    /**
     * 添加资源
     *
     * @param filePath 资源文件路径
     * @return 添加后的笔记资源对象
     */
    public QhNoteResource AddRes(String filePath) {
        QhNoteResource res = null;
        File f = new File(filePath);
        if (f.exists()) {
            QhNoteResType type = QhNoteResType.Other;
            // The lower-cased extension picks the type, and unlisted extensions give Other. A
            // missing file returns null and adds nothing.
            switch (QhFileUtils.getExtensionName(filePath).toLowerCase()) {
                case ".png":
                case ".jpg":
                case ".gif":
                case ".bmp":
                    type = QhNoteResType.Image;
                    break;
                case ".mp3":
                case ".wav":
                case ".aar":
                    type = QhNoteResType.Audio;
                    break;
                default:
                    type = QhNoteResType.Other;
            }

            QhNoteResType resType = type;
            res = new QhNoteResource(resType);
            res.AddData(f);
            AddRes(res);
        }

        return res;
    }

    /**
     * 添加资源
     *
     * @param res 要添加的资源
     */
    public void AddRes(QhNoteResource res) {
        // A resource already present is ignored and does not mark the note modified.
        if (!FResources.contains(res)) {
            FIsModified = true;
            FResources.add(res);
        }
    }

    /**
     * 释放占用的资源
     */
    public void Dispose() {
        // Each page is disposed and each resource's cached background bitmap recycled before the
        // lists are dropped.
        Iterator iterator = FPages.iterator();

        while (iterator.hasNext()) {
            QhNotePage res = (QhNotePage) iterator.next();
            res.Dispose();
        }

        FPages = null;
        iterator = FResources.iterator();

        while (iterator.hasNext()) {
            QhNoteResource res1 = (QhNoteResource) iterator.next();
            res1.recycleCacheBgBitmap();
        }

        FResources.clear();
        FResources = null;
    }

    public boolean Export(String p1, ImageFormat p2) {
        return false;
    }

    public String GetFilePath() {
        return FFilePath;
    }

    /**
     * 获取起始页
     *
     * @return 返回起始页, 若不存在, 则返回null
     */
    public QhNotePage GetFirstPage() {
        // Null-safe, so it returns null after Dispose as well as for an empty note.
        return FPages != null && FPages.size() > 0 ? FPages.get(0) : null;
    }

    /**
     * 获取笔记是否被修改
     *
     * @return true-已经修改， false-没有修改
     */
    public boolean GetIsModified() {
        // Sticky: once a page or the metadata reports a change, FIsModified stays true until
        // ResetModified, even if those flags are later cleared elsewhere. FMeta must be non-null.
        FIsModified = FIsModified || this.GetIsPageModified() || FMeta.getIsModified();
        return FIsModified;
    }

    /**
     * 获取最后一页的页背景色
     *
     * @return 颜色值
     */
    public int GetLastPageColor() {
        // An empty note gives opaque white.
        return FPages.size() > 0 ? FPages.get(FPages.size() - 1).getBackColor() : Color.argb(255, 255, 255, 255);
    }

    /**
     * 获取已经标记的页的列表
     *
     * @return 页列表, 没有页面时, 返回一个长度为0的列表
     */
    public List<QhNotePage> GetMarkedPages() {
        // Builds a new list in page order, empty when nothing is marked.
        List result = new ArrayList();
        Iterator iterator = FPages.iterator();

        while (iterator.hasNext()) {
            QhNotePage page = (QhNotePage) iterator.next();
            if (page.getIsMarked()) {
                result.add(page);
            }
        }

        return result;
    }

    /**
     * 获取笔记元数据信息
     *
     * @return 笔记本元数据对象
     */
    public QhNoteMeta GetMeta() {
        return FMeta;
    }

    /**
     * 获取网络图片基础地址
     *
     * @return 图片基础地址
     */
    public String GetNetImageBaseUrl() {
        return FNetImageBaseUrl;
    }

    /**
     * 获取指定ID的页的后一页.
     *
     * @param guid 页的ID
     * @return 如果不存在, 则返回null
     */
    public QhNotePage GetNextPage(String guid) {
        // Pages are matched by guid. Example: with pages A, B, C, the guid of B gives C, the guid
        // of C gives null, and an unknown guid also gives null.
        for (int i = 0; i < FPages.size(); ++i) {
            QhNotePage indexOfPage = FPages.get(i);
            if (indexOfPage.getGuid().equals(guid)) {
                return i + 1 >= FPages.size() ? null : FPages.get(i + 1);
            }
        }
        return null;
    }

    /**
     * 根据页ID, 获取页对象
     *
     * @param guid 页的ID
     * @return 页对象, 若没有找到相应的, 则返回null
     */
    public QhNotePage GetPageByGuid(String guid) {
        // Returns the first page whose guid equals the argument, or null once every page has been
        // checked.
        Iterator iterator = FPages.iterator();

        QhNotePage page;
        do {
            if (!iterator.hasNext()) {
                return null;
            }

            page = (QhNotePage) iterator.next();
        } while (!page.getGuid().equals(guid));

        return page;
    }

    /**
     * 获取页的数目
     *
     * @return 页的数目
     */
    public int GetPageCount() {
        return FPages != null ? FPages.size() : 0;
    }

    /**
     * 获取指定页的索引
     *
     * @param page 要获取索引的页
     * @return 页的索引
     */
    public int GetPageIndex(QhNotePage page) {
        // Compares guids; a page that is not found also returns 0, the same as the first page.
        for (int i = 0; i < FPages.size(); ++i) {
            if (FPages.get(i).getGuid().equals(page.getGuid())) {
                return i;
            }
        }

        return 0;
    }

    /**
     * 获取页列表
     *
     * @return 页列表
     */
    public List<QhNotePage> GetPages() {
        // This is the internal list itself, so changes made through it bypass FIsModified and the
        // add and remove methods.
        return FPages;
    }

    /**
     * 获取指定ID的页的前一页.
     *
     * @param guid 页的ID
     * @return 如果不存在, 则返回null
     */
    public QhNotePage GetPrevPage(String guid) {
        // Mirror of GetNextPage: the first page and an unknown guid both give null.
        for (int i = 0; i < FPages.size(); ++i) {
            QhNotePage indexOfPage = FPages.get(i);
            if (indexOfPage.getGuid().equals(guid)) {
                return i - 1 < 0 ? null : FPages.get(i - 1);
            }
        }

        return null;
    }

    /**
     * 根据资源ID获取资源
     *
     * @param guid 资源ID
     * @return 相应的ID所找到的资源, 若没有找到则返回null
     */
    public QhNoteResource GetResByGuid(String guid) {
        Iterator iterator = FResources.iterator();

        QhNoteResource res;
        do {
            if (!iterator.hasNext()) {
                return null;
            }

            res = (QhNoteResource) iterator.next();
        } while (!res.getGuid().equals(guid));

        return res;
    }

    public int GetResourceCount() {
        return FResources != null ? FResources.size() : 0;
    }

    public List<QhNoteResource> GetResources() {
        return FResources;
    }

    /**
     * 获取笔记第一页的缩略图
     *
     * @return 缩略图, 没有页时返回null
     */
    public Bitmap GetThumbnail() {
        return FPages.size() > 0 ? FPages.get(0).getThumbnail() : null;
    }

    /**
     * 获取笔记的缩略图
     *
     * @param width  缩略图的宽度
     * @param height 缩略图的高度
     * @return 缩略图
     */
    public Bitmap GetThumbnail(int width, int height) {

        // Needs at least one page, since FPages.get(0) throws on an empty list. The first page's
        // thumbnail is stretched over the whole width-by-height bitmap without keeping its aspect
        // ratio.
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas cvs = new Canvas(result);
        QhNotePage pg = FPages.get(0);
        if (pg != null) {
            Bitmap src = pg.getThumbnail();
            Paint p = new Paint();
            p.setAntiAlias(true);
            RectF dstRect = new RectF();
            dstRect.left = 0;
            dstRect.top = 0;
            dstRect.right = result.getWidth();
            dstRect.bottom = result.getHeight();
            cvs.drawBitmap(src, null, dstRect, p);
        }

        return result;
    }

    /**
     * 判断笔记中是否有页已经被标记
     *
     * @return true--已经标记, false--未标记
     */
    public boolean HasPageMarked() {
        // Stops at the first marked page; a null page list gives false.
        if (FPages != null) {
            Iterator iterator = FPages.iterator();

            QhNotePage page;
            do {
                if (!iterator.hasNext()) {
                    return false;
                }

                page = (QhNotePage) iterator.next();
            } while (!page.getIsMarked());

            return true;
        } else {
            return false;
        }
    }

    /**
     * 判断是否具有音频资源
     *
     * @return true-具有音频资源
     */
    public boolean HasVoiceRes() {
        // True as soon as one resource has type Audio.
        Iterator iterator = FResources.iterator();

        QhNoteResource res;
        do {
            if (!iterator.hasNext()) {
                return false;
            }

            res = (QhNoteResource) iterator.next();
        } while (res.getType() != QhNoteResType.Audio);

        return true;
    }

    /**
     * 判断是否为第一页
     *
     * @param page 页
     * @return true-是, false-不是
     */
    public boolean IsFirstPage(QhNotePage page) {
        // Compares by guid, so a different object with the same guid also counts; an empty note
        // gives false.
        return FPages.size() > 0 ? FPages.get(0).getGuid().equals(page.getGuid()) : false;
    }

    /**
     * 判断是否为最后一页
     *
     * @param page 页
     * @return true-是, false-不是
     */
    public boolean IsLastPage(QhNotePage page) {
        return FPages.size() > 0 ? FPages.get(FPages.size() - 1).getGuid().equals(page.getGuid()) : false;
    }

    public boolean IsNeedToUpdate() {
        return FIsNeedToUpdate;
    }

    /**
     * 删除页
     *
     * @param page 要删除的页
     * @return true -- 删除成功, false -- 删除失败
     */
    public boolean RemovePage(QhNotePage page) {
        // Only an actual removal marks the note modified; nothing is saved here.
        int index = FPages.indexOf(page);
        boolean result = FPages.remove(page);
        if (result) {
            FIsModified = true;
        }

        return result;
    }

    /**
     * 删除页
     *
     * @param pages 要删除的页列表
     */
    public void RemovePages(List<QhNotePage> pages) {
        // Removes every listed page first, then saves once.
        Iterator iterator = pages.iterator();

        while (iterator.hasNext()) {
            QhNotePage page = (QhNotePage) iterator.next();
            this.RemovePage(page);
        }
        this.Save();
    }

    /**
     * 删除笔记资源
     *
     * @param res 要删除的资源
     * @return true--删除操作已经执行, false--删除操作未执行
     */
    public boolean RemoveRes(QhNoteResource res) {
        // The flag is set even when res was not in the list.
        FIsModified = true;
        return FResources.remove(res);
    }

    /**
     * 重置修改标志为假
     */
    public void ResetModified() {
        FIsModified = false;

        QhNotePage page;
        // The update clause calls ResetModified on the page just fetched, so every page is reset
        // once.
        for (Iterator iterator = FPages.iterator(); iterator.hasNext(); page.ResetModified()) {
            page = (QhNotePage) iterator.next();
        }

        FMeta.ResetModified();
    }

    /**
     * 保存笔记
     *
     * @return true--保存成功, false--保存失败
     */
    public boolean Save() {
        // An empty path gives false without touching the disk.
        return !TextUtils.isEmpty(FFilePath) ? Save(FFilePath) : false;
    }

    public void SetFilePath(String filePath) {
        FFilePath = filePath;
    }

    public void SetIsNeedToUpdate(boolean isNeedToUpdate) {
        this.FIsNeedToUpdate = isNeedToUpdate;
    }

    /**
     * 设置笔记本元数据信息
     *
     * @param meta 笔记本元数据对象
     */
    public void SetMeta(QhNoteMeta meta) {
        FMeta = meta;
    }

    /**
     * 设置网络图片基础路径
     *
     * @param url 基础路径
     */
    public void SetNetImageBaseUrl(String url) {
        FNetImageBaseUrl = url;
    }

    /**
     * 设置资源
     *
     * @param res 资源列表
     */
    public void SetResources(List<QhNoteResource> res) {
        // Appends to the existing list rather than replacing it, keeps duplicates and leaves
        // FIsModified untouched.
        this.FResources.addAll(res);
    }

    @Override
    public byte[] ToBytes() {
        // Always null; the note is stored through Save as a zip archive instead.
        return null;
    }

    /**
     * 获取笔记所有音频的总时长
     *
     * @return 总时长
     */
    public int getTotalDuration() {
        // Adds up each page's duration, skipping null entries. Example: durations 10, 0 and 25
        // give 35.
        int duration = 0;
        for (QhNotePage page : GetPages()) {
            if (page != null) {
                duration += page.duration;
            }

        }
        return duration;
    }

    /**
     * 原样重新抛出异常, 包括受检异常
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Type erasure makes the cast to T a no-op, so the original Throwable, checked or not, is
        // thrown unchanged. The declared RuntimeException return type only lets callers write
        // throw.
        throw (T) thrown;
    }
}
