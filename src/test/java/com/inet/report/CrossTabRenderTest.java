package com.inet.report;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * A cross tab in the report footer: the names as rows, the regions as columns, the sum of the amounts in the cells.
 */
public class CrossTabRenderTest {

    private static final Object[][] ROWS = { { "Anna", "North", 12.5 }, { "Bob", "South", 7.25 }, { "Cleo", "North", 3.0 }, { "Anna", "South", 10.0 } };

    private static byte[][] render( String format ) throws Exception {
        Engine engine = RenderTest.salesDesign( format );
        Section footer = engine.getArea( Engine.REPORT_FOOTER ).getSection( 0 );
        Fields fields = engine.getFields();
        CrossTab crossTab = new CrossTab( engine.renderer, footer, 0, 0, null );
        crossTab.getRows().add( fields.getDatabaseField( "Orders.Name" ) );
        crossTab.getColumns().add( fields.getDatabaseField( "Orders.Region" ) );
        crossTab.getBody().addSummaryField( fields.getDatabaseField( "Orders.Amount" ), SummaryField.SUM );
        footer.appendElement( crossTab );
        return RenderTest.render( engine, ROWS );
    }

    @Test
    public void crossTabInTxtAndPdf() throws Exception {
        String txt = new String( render( Engine.EXPORT_TXT )[0], StandardCharsets.UTF_8 );
        assertTrue( txt.matches( "(?s).*\\n\\s+North\\s+South\\s+Total\\s*\\n"
                                 + "\\s+Anna\\s+12\\.50\\s+10\\.00\\s+22\\.50\\s*\\n"
                                 + "\\s+Bob\\s+0\\.00\\s+7\\.25\\s+7\\.25\\s*\\n"
                                 + "\\s+Cleo\\s+3\\.00\\s+0\\.00\\s+3\\.00\\s*\\n"
                                 + "\\s+Total\\s+15\\.50\\s+17\\.25\\s+32\\.75\\s*\\n.*" ), txt );

        String streams = RenderTest.pdfStreams( render( Engine.EXPORT_PDF )[0] );
        String texts = streams.replaceAll( "(?s).*?\\((.*?)\\) Tj", "$1|" );
        assertTrue( texts.contains( "|North|South|Total|Anna|12.50|10.00|22.50|Bob|0.00|7.25|7.25|Cleo|3.00|0.00|3.00|Total|15.50|17.25|32.75|" ), texts );
    }
}
