/*
 * Defines a fixed catalogue of paper formats. Each entry pairs a numeric paper id with a message
 * key, a group number, a position within that group and a measuring unit. Width and height are not
 * stored here; they are read from the shared ReportProperties.pageSizes table by paper id. Display
 * names and group names are resolved through the static messages bundle. Named constants pick
 * entries out of FORMATS by array position, so the array order must stay fixed. Two instances are
 * equal when their paper ids match.
 */
package com.inet.report.i18n;

import com.inet.annotations.InternalApi;
import com.inet.classloader.I18nMessages;
import com.inet.report.ReportProperties;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The known page formats with their paper id, name, group, sort order and unit.
 *
 */
@InternalApi
public class PageFormat
{
    /**
     * Created once at class load and shared by all instances; resolves both the paper name keys
     * and the Paper.Group.<n> keys.
     */
    private static final I18nMessages messages = new I18nMessages( "com.inet.report.i18n.paper.i18n.Papers", PageFormat.class );

    /**
     * Unit in which a format is measured; the user-defined entry carries null instead of one of
     * these values.
     */
    @InternalApi
    public enum Unit {
        UNIT_INCH,
        UNIT_MM,
        UNIT_POINT,
        UNIT_PIXEL
    }

    // PaperID, Name,     Group, SortOrder, unit
    public static final PageFormat[] FORMATS = {
    new PageFormat( 1, "Paper.Letter_8_1_2_x_11_in", 2, 1, Unit.UNIT_INCH ),
    new PageFormat( 2, "Paper.Letter_Small_8_1_2_x", 2, 2, Unit.UNIT_INCH ),
    new PageFormat( 3, "Paper.Tabloid_11_x_17_in", 2, 3, Unit.UNIT_INCH ),
    new PageFormat( 4, "Paper.Ledger_17_x_11_in", 2, 4, Unit.UNIT_INCH ),
    new PageFormat( 5, "Paper.Legal_8_1_2_x_14_in", 2, 5, Unit.UNIT_INCH ),
    new PageFormat( 6, "Paper.Statement_5_1_2_x_8_1", 2, 6, Unit.UNIT_INCH ),
    new PageFormat( 7, "Paper.Executive_7_1_4_x_10", 2, 7, Unit.UNIT_INCH ),
    new PageFormat( 8, "Paper.A3_297_x_420_mm", 1, 1, Unit.UNIT_MM ),
    new PageFormat( 9, "Paper.A4_210_x_297_mm", 1, 2, Unit.UNIT_MM ),
    new PageFormat( 10, "Paper.A4_Small_210_x_297_mm", 1, 3, Unit.UNIT_MM ),
    new PageFormat( 11, "Paper.A5_148_x_210_mm", 1, 4, Unit.UNIT_MM ),
    new PageFormat( 12, "Paper.B4_JIS_257_x_364_mm", 3, 1, Unit.UNIT_MM ),
    new PageFormat( 13, "Paper.B5_JIS_182_x_257_mm", 3, 2, Unit.UNIT_MM ),
    new PageFormat( 14, "Paper.Folio_8_1_2_x_13_in", 2, 9, Unit.UNIT_INCH ),
    new PageFormat( 15, "Paper.Quarto_215_x_275_mm", 2, 9, Unit.UNIT_MM ),
    new PageFormat( 16, "Paper.10_x_14_in", 6, 1, Unit.UNIT_INCH ),
    new PageFormat( 17, "Paper.11_x_17_in", 6, 2, Unit.UNIT_INCH ),
    new PageFormat( 18, "Paper.Note_8_1_2_x_11_in", 6, 3, Unit.UNIT_INCH ), // 18
    new PageFormat( 19, "Paper.Envelope_9_3_7_8_x_8", 6, 4, Unit.UNIT_INCH ),
    new PageFormat( 20, "Paper.Envelope_10_4_1_8_x_9", 6, 5, Unit.UNIT_INCH ),
    new PageFormat( 21, "Paper.Envelope_11_4_1_2_x", 6, 6, Unit.UNIT_INCH ),
    new PageFormat( 22, "Paper.Envelope_12_4_3_4_x", 6, 7, Unit.UNIT_INCH ),
    new PageFormat( 23, "Paper.Envelope_14_5_x_11_1", 6, 8, Unit.UNIT_INCH ), // 23
    new PageFormat( 24, "Paper.Csize_sheet_431_7_x", 6, 9, Unit.UNIT_POINT ),
    new PageFormat( 25, "Paper.Dsize_sheet_558_7_x", 6, 10, Unit.UNIT_POINT ),
    new PageFormat( 26, "Paper.Esize_sheet_863_4_x", 6, 11, Unit.UNIT_POINT ), // 26
    new PageFormat( 27, "Paper.Envelope_DL_110_x_220", 6, 12, Unit.UNIT_MM ),
    new PageFormat( 28, "Paper.Envelope_C5_162_x_229", 1, 8, Unit.UNIT_MM ),
    new PageFormat( 29, "Paper.Envelope_C3_324_x_458", 1, 6, Unit.UNIT_MM ),
    new PageFormat( 30, "Paper.Envelope_C4_229_x_324", 1, 7, Unit.UNIT_MM ),
    new PageFormat( 31, "Paper.Envelope_C6_114_x_162", 1, 9, Unit.UNIT_MM ),
    new PageFormat( 32, "Paper.Envelope_C65_114_x", 1, 10, Unit.UNIT_MM ),
    new PageFormat( 33, "Paper.Envelope_B4_250_x_353", 1, 11, Unit.UNIT_MM ),
    new PageFormat( 34, "Paper.Envelope_B5_176_x_250", 1, 12, Unit.UNIT_MM ),
    new PageFormat( 35, "Paper.Envelope_B6_176_x_125", 1, 13, Unit.UNIT_MM ),
    new PageFormat( 36, "Paper.Envelope_110_x_230_mm", 6, 13, Unit.UNIT_MM ),
    new PageFormat( 37, "Paper.Envelope_Monarch_3_7", 2, 10, Unit.UNIT_INCH ),
    new PageFormat( 38, "Paper.63_4_Envelope_3_5_8_x", 6, 14, Unit.UNIT_INCH ), // 38
    new PageFormat( 39, "Paper.US_Standard_Fanfold", 2, 11, Unit.UNIT_INCH ), // 39
    new PageFormat( 40, "Paper.German_Standard", 4, 1, Unit.UNIT_INCH ), // 40
    new PageFormat( 41, "Paper.German_Legal_Fanfold", 4, 2, Unit.UNIT_INCH ), // 41
    new PageFormat( 42, "Paper.A2_420_x_594_mm", 1, 1, Unit.UNIT_MM ),
    // Pixel formats, group 5
    new PageFormat( 119, "Paper.QVGA", 5, 1, Unit.UNIT_PIXEL ),
    new PageFormat( 120, "Paper.WQVGA400", 5, 2, Unit.UNIT_PIXEL ),
    new PageFormat( 121, "Paper.WQVGA432", 5, 3, Unit.UNIT_PIXEL ),
    new PageFormat( 122, "Paper.HVGA", 5, 4, Unit.UNIT_PIXEL ),
    new PageFormat( 123, "Paper.WVGA800", 5, 5, Unit.UNIT_PIXEL ),
    new PageFormat( 124, "Paper.WVGA854", 5, 6, Unit.UNIT_PIXEL ),
    new PageFormat( 125, "Paper.Retina", 5, 7, Unit.UNIT_PIXEL ),
    new PageFormat( 126, "Paper.XGA", 5, 8, Unit.UNIT_PIXEL ),
    new PageFormat( 127, "Paper.HDTV(720)", 5, 9, Unit.UNIT_PIXEL ),
    new PageFormat( 128, "Paper.HDTV(1080)", 5, 10, Unit.UNIT_PIXEL ),
    new PageFormat( 129, "Paper.photoPaper_100_x_150mm", 6, 15, Unit.UNIT_MM ),
    new PageFormat( 130, "Paper.photoPaper_101,6_x_152,4mm", 6, 16, Unit.UNIT_MM ),
    new PageFormat( 131, "Paper.A6", 1, 5, Unit.UNIT_MM ),
    new PageFormat( 132, "Paper.photoPaper_140_x_150mm", 6, 17, Unit.UNIT_MM ),
    // user defined is last
    new PageFormat( 256, "Paper.userdefined", 6, 9999, null ) };

    /**
     * Each constant is taken by array index, not by id. Ids 1 to 42 sit at indexes 0 to 41, so A4
     * (id 9) is index 8, and after the ten pixel formats, id 129 lands at index 52. Inserting or
     * removing an entry before these positions silently changes which format a constant names.
     */
    public static final PageFormat LETTER = FORMATS[0];
    public static final PageFormat A4 = FORMATS[8];
    public static final PageFormat A5 = FORMATS[10];
    public static final PageFormat PHOTO_100X150 = FORMATS[52];
    public static final PageFormat PHOTO_101X152 = FORMATS[53];
    public static final PageFormat A6 = FORMATS[54];
    public static final PageFormat PHOTO_140X150 = FORMATS[55];
    public static final PageFormat A3 = FORMATS[7];

    /**
     * Also used as the index into the size table, so it must line up with
     * ReportProperties.pageSizes.
     */
    private final int paperId;
    private final String paperName;
    /**
     * Position within a group, and not unique: ids 14 and 15 both have group 2, order 9, and ids 8
     * and 42 both have group 1, order 1.
     */
    private final int sortOrder;
    private final int groupNumber;
    /**
     * Null only for the user-defined entry.
     */
    private final Unit unit;

    /**
     * Private, so the FORMATS entries are the only instances. Group number comes before sort order
     * here, matching the column comment above FORMATS.
     */
    private PageFormat( int id, String name, int groupNumber, int sortOrder, Unit unit )
    {
        this.paperId = id;
        this.unit = unit;
        this.paperName = name;
        this.groupNumber = groupNumber;
        this.sortOrder = sortOrder;
    }

    public int getWidth()
    {
        // pageSizes holds width and height pairs in id order starting at id 1, so id 9 reads index
        // 16 for width. Because ids jump to 119 and 256, this relies on the table reaching index
        // 510 for the user-defined entry.
        return ReportProperties.pageSizes[2 * (paperId - 1)];
    }

    public int getHeight()
    {
        // Same pair as getWidth, one slot later: id 9 reads index 17.
        return ReportProperties.pageSizes[2 * (paperId - 1) + 1];
    }

    public int getId()
    {
        return paperId;
    }

    @Nonnull
    public String getName()
    {
        // The stored name is a message key; this returns its text from the bundle rather than the
        // key itself.
        return messages.getMsg( paperName );
    }

    public int getSortOrder()
    {
        return sortOrder;
    }

    public int getGroupNumber()
    {
        return groupNumber;
    }

    public String getGroupName()
    {
        // Builds the key from the number, so group 5 gives Paper.Group.5.
        return messages.getMsg( "Paper.Group."+groupNumber );
    }

    public Unit getUnit()
    {
        // Returns null for the user-defined format, so callers must check before switching on the
        // result.
        return unit;
    }

    @Override
    @Nonnull
    public String toString()
    {
        // Returns the resolved name, so string conversion shows the same text as getName.
        return getName();
    }

    @Override
    public boolean equals( @Nullable Object obj )
    {
        if( this == obj )
        {
            return true;
        }
        if( obj == null )
        {
            return false;
        }
        if( getClass() != obj.getClass() )
        {
            return false;
        }
        PageFormat other = (PageFormat)obj;
        // Identity is the paper id alone; name, group, order and unit are ignored.
        if( paperId != other.paperId )
        {
            return false;
        }
        return true;
    }

}
