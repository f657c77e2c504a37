package com.inet.report.renderer.rtf;

import com.inet.lib.util.ColorUtils;
import com.inet.report.BaseUtils;
import com.inet.shared.utils.MemoryStream;

import java.util.ArrayList;

/**
 * This class manages the RTF color table and tracks different colors that have been used.
 */
public class ColorTable {

    static final byte[] BACKGROUND_TAG = BaseUtils.getBytes("\\cbpat");

    private static final byte[] COLOR_TABLE_START = BaseUtils.getBytes("{\\colortbl");
    private static final byte[] RED_TAG = BaseUtils.getBytes("\\red");
    private static final byte[] GREEN_TAG = BaseUtils.getBytes("\\green");
    private static final byte[] BLUE_TAG = BaseUtils.getBytes("\\blue");

    private MemoryStream out;
    private ArrayList<Integer> colorIndexList = null;

    /**
     * Creates the color table and writes its start to the stream.
     * 
     * @param outStream the stream that receives the color table
     * @param colorIndexList the list of the registered colors; -1 is added at position 0 for the auto-color, so the
     *            color index of the first registered color starts at 1.
     */
    ColorTable( MemoryStream outStream, ArrayList<Integer> colorIndexList ) {
        out = outStream;
        // The `;` directly after the table start is the empty first entry. It matches the -1 that
        // the constructor stores at index 0.
        out.write( COLOR_TABLE_START );
        out.write( ';' );

        this.colorIndexList = colorIndexList;
        // Index 0 is reserved for the auto color, so real colors get indices from 1 on.
        this.colorIndexList.add( new Integer( -1 ) );
    }

    /**
     * Returns a color needed for the writing of color information to the RTF document.
     * 
     * @param color a color with defined alpha value (transparently or opaque)
     * @return a color needed for this document, or -1 for auto-color
     */
    public static int normalizeColor( int color ) {
        int result;
        // Alpha 0 gives -1 (auto). Full alpha drops the alpha byte, for example 0xFF112233 gives
        // 0x112233.
        int a = ColorUtils.getAlpha(color);
        if (a == 0)
            result = -1;
        else if (a == 255) {
            result = color & 0xFFFFFF;
        } else
            // semi-transparent colors are replaced by an opaque color
            result = ColorUtils.getOpaqueColor(-1, color);
        return result;
    }

    int registerColor( int color, boolean mapToBlack ) {
        // With mapToBlack, auto becomes black (0) and gets a real table entry. Without it, -1 is
        // returned and no color is registered.
        if( color == -1 ) {
            if( mapToBlack ) {
                color = 0;
            } else {
                return -1;
            }
        }
        Integer c = new Integer( color );

        // A color already in the list reuses its index, so each color is written to the table only
        // once.
        int idx = colorIndexList.indexOf( c );
        if( idx == -1 ) {
            int red = (color & 0x00FF0000) >> 16;
            int green = (color & 0x0000FF00) >> 8;
            int blue = (color & 0x000000FF);

            out.write( RED_TAG );
            out.writeIntAsString( blue );
            out.write( GREEN_TAG );
            out.writeIntAsString( green );
            out.write( BLUE_TAG );
            out.writeIntAsString( red );
            out.write( ';' );

            // The new index is the list size before adding. This keeps list positions equal to
            // entry positions in the written table.
            idx = colorIndexList.size();
            colorIndexList.add( c );
        }

        return idx;
    }

    /**
     * return the index of the color, registering it if needed.
     * 
     * @param color the color, -1 (auto-color) is mapped to black
     * @return the index
     */
    public int getColorIndex( int color ) {
        return registerColor( color, true );
    }
}
