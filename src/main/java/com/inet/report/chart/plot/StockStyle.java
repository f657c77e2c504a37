package com.inet.report.chart.plot;

import com.inet.annotations.PublicApi;
import com.inet.report.Chart2;
import com.inet.report.chart.dataset.StockForAllRecordsDataset;
import com.inet.report.chart.dataset.StockForEachRecordDataset;
import com.inet.report.chart.dataset.StockOneGroupDataset;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.List;

/**
 * A style of stock charts: the high and low values, optionally with the open and close values.
 */
@PublicApi
public class StockStyle extends ChartStyle {

    /** The style STOCK_HIGH_LOW. */
    public static final StockStyle STOCK_HIGH_LOW = new StockStyle( "StockStyle.STOCK_HIGH_LOW" );

    /** The style STOCK_HIGH_LOW_OPEN_CLOSE. */
    public static final StockStyle STOCK_HIGH_LOW_OPEN_CLOSE = new StockStyle( "StockStyle.STOCK_HIGH_LOW_OPEN_CLOSE" );

    /**
     * readResolve only maps to the constants listed here. A constant left out of this array would
     * come back from deserialization as a separate instance.
     */
    private static final StockStyle[] ALL_VALUES = { STOCK_HIGH_LOW, STOCK_HIGH_LOW_OPEN_CLOSE };

    private StockStyle( String name ) {
        super( name );
    }

    @Override
    public AbstractPlot getDefaultPlot() {
        return new StockPlot( this );
    }

    @Override
    public List getAllowedDatasets( Chart2 chart ) {
        // Every call builds new dataset instances bound to the given chart. Callers do not share
        // them.
        List list = new ArrayList( 3 );
        list.add( new StockForAllRecordsDataset( chart ) );
        list.add( new StockForEachRecordDataset( chart ) );
        list.add( new StockOneGroupDataset( chart ) );
        return list;
    }

    /**
     * Replaces a deserialized copy with the constant that equals it, so comparisons with ==
     * against STOCK_HIGH_LOW still work. A copy that matches no constant is returned unchanged.
     */
    private Object readResolve() throws ObjectStreamException {
        for( StockStyle style : ALL_VALUES ) {
            if( style.equals( this ) ) {
                return style;
            }
        }
        return this;
    }
}
