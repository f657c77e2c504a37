package com.inet.report;

import com.inet.lib.list.StringIntMap;
import com.inet.report.parser.XMLTag;

/**
 * Registers the codes of the tags of the report file that no part of the report registers itself.
 */
class AdditionalTagCodes {

    /** the first code of the additional tags */
    private static final int FIRST_CODE = 30000;

    /**
     * Registers a code for every tag of the report file that has no code yet.
     * @param tagCodes the map of tag names
     */
    static void registerTagCodes( StringIntMap tagCodes ) {
        for( XMLTag tag : XMLTag.values() ) {
            // Tags that already have a code keep it. Unknown never gets one.
            if( tag != XMLTag.Unknown && tagCodes.get( tag.name() ) == StringIntMap.NOT_FOUND ) {
                // The code is 30000 plus the enum ordinal, so reordering or inserting XMLTag
                // constants changes these codes.
                tagCodes.put( tag.name(), FIRST_CODE + tag.ordinal() );
            }
        }
    }
}
