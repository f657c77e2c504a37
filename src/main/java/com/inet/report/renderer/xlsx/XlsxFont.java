package com.inet.report.renderer.xlsx;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigValues;
import com.inet.font.layout.FontContext;
import com.inet.font.layout.FontLayout;
import com.inet.lib.util.ColorUtils;
import com.inet.report.ReportException;
import com.inet.report.renderer.rtf.RtfColors;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A Font for a text in XLSX. It's equivalent to the Type <font> in the specs.
 */
class XlsxFont {

  private static final Map<String, String> fontMappings = new ConcurrentHashMap<String, String>();

  private static final ConfigValues fontMappingConfig = new ConfigValues( //
      ConfigKey.FONTMAPPING_XLS_MONOSPACED, //
      ConfigKey.FONTMAPPING_XLS_SERIF, //
      ConfigKey.FONTMAPPING_XLS_SANSSERIF //
  )
  {
    // Runs when the configured mappings change and refills the shared map used by resolveFontName
    // for all instances.
    protected void changed() {
      fontMappings.put( "Monospaced", (String)get( ConfigKey.FONTMAPPING_XLS_MONOSPACED ) );
      fontMappings.put( "Serif", (String)get( ConfigKey.FONTMAPPING_XLS_SERIF ) );
      fontMappings.put( "SansSerif", (String)get( ConfigKey.FONTMAPPING_XLS_SANSSERIF ) );
    }
  };

  private int fontId = 0;

  private String fontName = "Calibri";

  private int fontSize = 11;

  private int fontColor = -1;

  private boolean bold;

  private boolean italic;

  private boolean underline;

  private boolean strikeThrough;

  private FontContext fontContext;

  XlsxFont( FontContext fontContext ) {
    this.fontContext = fontContext;
    FontLayout layout = fontContext.getFontLayout();
    fontName = layout.getName();
    // Only the names Monospaced, Serif and SansSerif are mapped; any other name passes through
    // unchanged.
    fontName = resolveFontName( fontName );
    // A mapping set to null or blank falls back to Calibri, so fontName is never empty.
    if( fontName == null || fontName.trim().length() == 0 ) {
      fontName = "Calibri";
    }
    fontColor = RtfColors.toRgbInt( fontContext.getColor() );

    int style = fontContext.getCcStyle();
    // bit 0: bold, bit 1: italic
    this.bold = ( style & 1 ) != 0;
    this.italic = ( style & 2 ) != 0;
    fontSize = layout.getSizePoints();
    underline = fontContext.isUnderline();
    strikeThrough = fontContext.isStrikethrough();
  }

  /**
   * Checks if this font was created from the given font context
   * 
   * @param fontContext The {@link FontContext} to check
   * @return true, if the font contexts are equal
   */
  public final boolean matches( FontContext fontContext ) {
    // A null context on either side never matches, even if both are null.
    if( this.fontContext == null || fontContext == null ) {
      return false;
    }
    return this.fontContext.equals( fontContext );
  }

  public void setFontId( int id ) {
    // Negative ids are ignored and the previous id, initially 0, is kept.
    if( id < 0 ) {
      return;
    }
    fontId = id;
  }

  /**
   * Id of this font in XLSX.
   *
   * @return id
   */
  public int getFontId() {
    return fontId;
  }

  /**
   * @param fontName internal font name
   * @return corresponding configured font name or the given fontName if no mapping exists.
   */
  static String resolveFontName( String fontName ) {
    String alias = fontMappings.get( fontName );
    return alias == null ? fontName : alias;
  }

  /**
   * Writes the font element describing this font into the given writer.
   * 
   * @param generator to write into
   * @throws ReportException In case of error
   */
  void write( XmlWriter generator ) throws ReportException {
    generator.startElement( "font" );
    generator.element( "sz" );
    generator.attribute( "val", String.valueOf( fontSize ) );
    generator.element( "color" );
    //this gives us the alpha value
    int alpha = ColorUtils.getAlpha( fontColor );
    //removing alpha value
    fontColor = fontColor & 0xFFFFFF;
    //this gives us: AARRGGBB
    generator.attribute( "rgb", ShapeStyles.byteToHex( alpha ) + ShapeStyles.colorToHex( fontColor ) );
    generator.element( "name" );
    generator.attribute( "val", fontName );
    // Optional flags are written as empty child elements only when set.
    if( underline ) {
      generator.element( "u" );
    }
    if( strikeThrough ) {
      generator.element( "strike" );
    }
    if( italic ) {
      generator.element( "i" );
    }
    if( bold ) {
      generator.element( "b" );
    }

    generator.endElement();
  }

}
