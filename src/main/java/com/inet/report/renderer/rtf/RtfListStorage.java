/*
 * Keeps the bullet formats of a document in creation order and lazily creates the shared streams
 * for the RTF list table and the list override table. createBulletFormat requires style ids to be
 * handed out in sequence. findUnusedByXPosition lets a list at the same left edge reuse a format
 * that is not yet used.
 */
package com.inet.report.renderer.rtf;

import com.inet.report.BaseUtils;
import com.inet.shared.utils.MemoryStream;

import java.util.ArrayList;

class RtfListStorage {
    private ArrayList<RtfBulletFormat> bulletFormats;
    private MemoryStream listTableStream;
    private MemoryStream listOverrideStream;

    RtfListStorage() {
        bulletFormats = new ArrayList<RtfBulletFormat>();
    }

    /**
     * Throws unless lsId equals the new size, so the first call must pass 1, the next 2, and so
     * on.
     */
    RtfBulletFormat createBulletFormat(int lsId, int xPos, RtfFontTable rtfFontTable) {
        RtfBulletFormat e;
        e = new RtfBulletFormat(lsId, xPos, rtfFontTable);
        bulletFormats.add(e);

        if (e.getListStyleId() != bulletFormats.size())
            throw new RuntimeException("RTFBulletFormat.lsId!=listStorage.size():" + e.getListStyleId() + "<>" + bulletFormats.size());

        return e;
    }

    ArrayList<RtfBulletFormat> getBulletFormats() {
        return bulletFormats;
    }

    RtfBulletFormat getBulletFormat(int listStyleId) {
        if (listStyleId >= 0 && listStyleId < bulletFormats.size())
            return bulletFormats.get(listStyleId);
        else
            return null;
    }

    /**
     * Returns the earliest format that is not used and has this left edge, or null.
     */
    protected RtfBulletFormat findUnusedByXPosition(int xPos) {
        for (int i = 0; i < bulletFormats.size(); ++i) {
            RtfBulletFormat e = getBulletFormat(i);
            if (e != null && !e.isUsed() && e.getXPosition() == xPos)
                return e;
        }
        return null;
    }

    /**
     * Created on the first request with the opening of the \listtable group; no closing brace is
     * added here.
     */
    MemoryStream getListTableStream() {
        if (listTableStream == null) {
            listTableStream = new MemoryStream();
            listTableStream.write(BaseUtils.getBytes("{\\*\\listtable"));
        }
        return listTableStream;
    }

    /**
     * Never creates the stream; returns null if getListTableStream was never called.
     */
    MemoryStream getExistingListTableStream() {
        return listTableStream;
    }

    MemoryStream getListOverrideStream() {
        if (listOverrideStream == null) {
            listOverrideStream = new MemoryStream();
            listOverrideStream.write(BaseUtils.getBytes("{\\*\\listoverridetable"));
        }
        return listOverrideStream;
    }

    boolean hasNoListOverrideStream() {
        return listOverrideStream == null;
    }
}
