package com.inet.report;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Builds a report design with the Engine API, saves it and reads it back with the parser.
 */
public class ReportDesignTest {

    private static String xml( Engine engine ) throws ReportException {
        StringWriter out = new StringWriter();
        try( PrintWriter pw = new PrintWriter( out ) ) {
            ReportXmlWriter.writeReport( pw, engine );
        }
        return out.toString();
    }

    @Test
    public void savedDesignComesBackTheSame( @TempDir Path dir ) throws Exception {
        Engine engine = RDC.createEmptyEngine( Engine.NO_EXPORT );
        FormulaField total = engine.getFields().addFormulaField( "total", "1 + 2", FormulaField.FORMULA_USER );
        Area detail = engine.getArea( Engine.DETAILS );
        Section first = detail.getSection( 0 );
        Text text = first.addText( 100, 50, 2000, 300 );
        text.addParagraph().addTextPart( "Sum <&> \"total\"" );
        first.addFieldElement( total, 2200, 50, 1500, 300 );
        Box box = first.addBox( 0, 0, 4000, 400 );
        box.setCornerEllipseWidth( 120 );
        detail.addSection().addHorizontalLine( 0, 10, 4000 );

        File file = dir.resolve( "design.rpt" ).toFile();
        RDC.saveEngine( file, engine );
        Engine loaded;
        try( InputStream in = new FileInputStream( file ) ) {
            loaded = RDC.loadEngine( file.toURI().toURL(), in, Engine.NO_EXPORT, null );
        }
        System.out.println( xml( loaded ) );
        assertEquals( xml( engine ), xml( loaded ) );
    }
}
