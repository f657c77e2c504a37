package com.inet.report;

import com.inet.annotations.PublicApi;
import com.inet.font.FontPool;
import com.inet.font.FontUtils;
import com.inet.font.layout.FontContext;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.XMLTag;

import java.awt.FontMetrics;
import java.io.PrintWriter;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * Holds the font properties. Each property has a plain value plus an optional formula, registered
 * under ids 1011 (size), 1012 (name), 1013 (style), 1014 (color), 1015 (strikeout) and 1016
 * (underline).
 */
@PublicApi
public abstract class AbstractFontElement extends Element implements FontProperties {
	
	// FONT PROPERTIES

	/** The bold. */
	boolean bold;

	/** The italic. */
	boolean italic;

	/** The underline. */
	boolean underline;

    /** The underline formula. */
    FormulaField underlineFormula;

	/** The strikeout. */
	boolean strikeout;

    /** The strikeout formula. */
    FormulaField strikeoutFormula;

	/** The font style formula. */
	FormulaField fontStyleFormula;

	/** The font color. */
	int fontColor;

	/** The font color formula. */
	FormulaField fontColorFormula;

	/** The font size twips. */
	int fontSizeTwips=180;

	/** The font size twips formula. */
	FormulaField fontSizeFormula;

	/** The font name. */
	String fontName="SansSerif";

	/** The font name formula. */
	FormulaField fontNameFormula;

    /** stores the latest font metrics if no formula is set */
    private transient FontMetrics fontMetrics;
    /**
     * These caches are not cleared by the setters. Call resetFontMetrics after changing name, size
     * or style.
     */
    private transient FontMetrics legacyFontMetrics;
    private transient FontContext fontContext;
    private transient String cachedFontName = null;

	private static final com.inet.report.list.PropertyMap defaultAttributes = new com.inet.report.list.PropertyMap();
	
	static {
		// Must match the field initializers, SansSerif and 180 twips. writeXml compares against
		// these values and omits them, so a mismatch would drop a real value on save.
		defaultAttributes.put(1012, "SansSerif");
		defaultAttributes.put(1011, Integer.valueOf(180));
		defaultAttributes.put(1017, Integer.valueOf(8*4));
	}
	
	/**
	 * Create a new instance of the AbstractFontElement class.
	 * 
	 * @param typeNumber the type of the element.
	 * @param renderer the {@link RendererBase} of this element
	 * @param parentSection the {@link Section} that contains the element
	 */
	AbstractFontElement( int typeNumber, RendererBase renderer, Section parentSection ) {
		super( typeNumber, renderer, parentSection );
	}

	/**
	 * Create a new instance of the AbstractFontElement class.
	 * 
	 * @param typeNumber the type of the element.
	 * @param renderer the {@link RendererBase} of this element
	 */
	AbstractFontElement( int typeNumber, RendererBase renderer ) {
		super( typeNumber, renderer, null );
	}
	
	/**
     * @return the fontContext
     */
    FontContext getFontContext() {
        return fontContext;
    }

	/**
	 * Sets the fontContext to given value.
	 * 
	 * @param fontContext the fontContext to set
	 */
	final void setFontContext( FontContext fontContext ) {
		// While any font formula is set, the context is not stored and keeps its previous value.
		if(fontColorFormula==null && fontNameFormula==null && fontSizeFormula==null && fontStyleFormula==null && 
                    strikeoutFormula==null && underlineFormula==null) {
		    this.fontContext = fontContext;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void setFontSize( int newValue ) {
		// 20 twips per point, so 10 becomes 200. Negative values throw in setFontSizeTwips.
		setFontSizeTwips(newValue*20);
	}

	@Override
	public int getFontSize() {
		// Integer division truncates, so 190 twips gives 9.
		return fontSizeTwips/20;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void setFontSizeFormula( FormulaField newFormula ) {
		FormulaField.release( fontSizeFormula );
		fontSizeFormula = initPropertyFormula( newFormula, 1011, "font size" ); //$NON-NLS-1$
	}
	@Override
	public FormulaField getFontSizeFormula() {
		return PropertyConstants.setPropertyDefault(fontSizeFormula, getFontSize());
	}

	@Override
	public String getFontName() {
		return fontName;
	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void setFontName( String newValue  ) {
		fontName=newValue;
	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void setFontNameFormula( FormulaField newFormula ) {
		FormulaField.release( fontNameFormula );
		fontNameFormula = initPropertyFormula( newFormula, 1012, "font name" ); //$NON-NLS-1$
	}
	@Override
	public FormulaField getFontNameFormula() {
		return PropertyConstants.setPropertyDefault(fontNameFormula, getFontName());
	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getFontStyle() {
		int style = 0;
		if( bold ) {
			style |= java.awt.Font.BOLD;
		}
		if( italic ) {
			style |= java.awt.Font.ITALIC;
		}
		if( underline ) {
			// Underline uses bit 4 and strikeout bit 8, next to Font.BOLD (1) and Font.ITALIC (2).
			// Bold plus underline gives 5.
			style |= 4;
		}
		if( strikeout ) {
			style |= 8;
		}
		return style;
	}

	/**
	 * See {@link #getFontStyle()}.
	 * <p>
	 * Values are coded like defined in the class Font:
	 * <ul>
	 * <li>Font.PLAIN :Regular
	 * <li>Font.BOLD :Bold
	 * <li>Font.ITALIC :Italic
	 * <li>Font.BOLD + Font.ITALIC :Bold Italic
	 * <li>O : Plain
	 * <li>FONT_STRIKEOUT : Strikes out all text
	 * <li>FONT_UNDERLINE : Underlines all text
	 * </ul>
	 * A good technique to set and clear flags in a bitfield available in the
	 * Java (and probably other languages) is:
	 * 
	 * <pre>
	 * // To clear bit N in variable X
	 * int X &amp;= ~(1&lt;&lt;N));
	 * 
	 * // To set bit N in variable X
	 * int X |= (1&lt;&lt;N);
	 * 
	 * // To read the state of bit N in variable X
	 * boolean itIsSet = (X &amp; (1&lt;&lt;N)) != 0;
	 * 
	 * As you can see this is setting N in variable X to bit position 2^N
	 * </pre>
	 * 
	 * @param fontStyle
	 *            the new font style
	 */
	@Override
	public final void setFontStyle( int fontStyle ) {
		// Decodes all four bits. The XML readers take only bold and italic from a style value,
		// because underline and strikeout are stored as separate entries.
		this.bold=(fontStyle&java.awt.Font.BOLD)!=0;
		this.italic=(fontStyle&java.awt.Font.ITALIC)!=0;
		this.underline=(fontStyle&4)!=0;
		this.strikeout=(fontStyle&8)!=0;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void setFontStyleFormula( FormulaField newFormula ) {
		FormulaField.release( fontStyleFormula );
		fontStyleFormula = initPropertyFormula( newFormula, 1013, "font style" ); //$NON-NLS-1$
	}
	
	@Override
	public FormulaField getFontStyleFormula() {
		return PropertyConstants.setPropertyDefault(fontStyleFormula, getFontStyle());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void setItalic( boolean newValue ) {
		italic = newValue;
	}
	@Override
	public boolean isItalic() {
		return italic;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isUnderline() {
		return underline;
	}
	@Override
	public FormulaField getUnderlineFormula() {
		return PropertyConstants.setPropertyDefault(underlineFormula, isUnderline());
	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isStrikeout() {
		return strikeout;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public FormulaField getStrikeoutFormula() {
		return PropertyConstants.setPropertyDefault(strikeoutFormula, isStrikeout());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void setUnderline( boolean newValue ) {
		this.underline=newValue;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void setUnderlineFormula( FormulaField newFormula ) {
		FormulaField.release( this.underlineFormula );
		this.underlineFormula = initPropertyFormula( newFormula, 1016, "underline" ); //$NON-NLS-1$
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void setStrikeout( boolean newValue ) {
		this.strikeout=newValue;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void setStrikeoutFormula( FormulaField newFormula ) {
		FormulaField.release( this.strikeoutFormula );
		this.strikeoutFormula = initPropertyFormula( newFormula, 1015, "strikeout" ); //$NON-NLS-1$
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isBold() {
		return bold;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setBold( boolean newValue ) {
		bold=newValue;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setFontColor( int newValue ) {
		this.fontColor=newValue;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setFontColorFormula( FormulaField newFormula ) {
		FormulaField.release( fontColorFormula );
		fontColorFormula = initPropertyFormula( newFormula, 1014, "font color" ); //$NON-NLS-1$
	}

	@Override
	public int getFontColor() {
		return fontColor;
	}

	@Override
	public FormulaField getFontColorFormula() {
		return PropertyConstants.setPropertyDefault(fontColorFormula, getFontColor());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setFontSizeTwips( int newValue ) {
		// Zero is accepted. applyAttribute and applyNamedAttribute assign the field directly and
		// skip this check.
		if( newValue < 0 ) {
			throw ValueExceptions.createIllegalValueException( "newValue", newValue, null ); //$NON-NLS-1$
		}
		this.fontSizeTwips = newValue;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getFontSizeTwips() {
		return fontSizeTwips;
	}

	/**
	 * Ids outside 1011–1016 are ignored. A non-numeric value throws NumberFormatException. Any
	 * boolean text other than "true" (ignoring case) gives false. Style 1013 sets only bold and
	 * italic.
	 */
	final void applyAttribute( int attribute, String value ) {
		switch( attribute ) {
		case 1014:
			this.fontColor = Integer.parseInt(value);
			break;
		case 1012:
			this.fontName=value;
			break;
		case 1011:
			this.fontSizeTwips=Integer.parseInt(value);
			break;
		case 1015:
			this.strikeout=Boolean.parseBoolean(value);
			break;
		case 1013:	{
			int parseInt = Integer.parseInt(value);
			this.bold=(parseInt&java.awt.Font.BOLD)!=0;
			this.italic=(parseInt&java.awt.Font.ITALIC)!=0;
			break;}
		case 1016:
			this.underline=Boolean.parseBoolean(value);
			break;
		}
	}
	
	/**
	 * Goes through the public setters, unlike a(FormulaField), which assigns the field directly.
	 * Unknown ids are ignored here.
	 */
	final void applyFormula( int attribute, FormulaField formula ) {
		switch( attribute ) {
		case 1014:
			setFontColorFormula( formula );
			break;
		case 1012:
			setFontNameFormula( formula );
			break;
		case 1011:
			setFontSizeFormula( formula );
			break;
		case 1015:
			setStrikeoutFormula( formula );
			break;
		case 1013:
			setFontStyleFormula( formula );
			break;
		case 1016:
			setUnderlineFormula( formula );
			break;
		}
	}

	@Override
	void setFormulaField( FormulaField formula ) {
		// Assigns without calling FormulaField.release on the formula it replaces. Ids outside the font
		// range go to the superclass.
		switch( formula.propertyToken ) {
		case 1014:
			this.fontColorFormula=formula;
			break;
		case 1012:
			this.fontNameFormula=formula;
			break;
		case 1011:
			this.fontSizeFormula=formula;
			break;
		case 1015:
			this.strikeoutFormula=formula;
			break;
		case 1013:
			this.fontStyleFormula=formula;
			break;
		case 1016:
			this.underlineFormula=formula;
			break;
		default:
			super.setFormulaField( formula );
		}
	}
	
	@Override
	public List<FormulaField> getPropertyFormulas() {
		// Appends the six font formulas after the superclass ones, always in this order.
		List<FormulaField> formulas = super.getPropertyFormulas();
		formulas.add( getFontColorFormula() );
		formulas.add( getFontNameFormula() );
		formulas.add( getFontSizeFormula() );
		formulas.add( getFontStyleFormula() );
		formulas.add( getStrikeoutFormula() );
		formulas.add( getUnderlineFormula() );
		return formulas;
	}

	final boolean hasFormulas() {
		return (fontNameFormula != null) || (fontColorFormula != null) || (strikeoutFormula != null)
				|| (fontSizeFormula != null) || (fontStyleFormula != null) || (underlineFormula != null);
	}
	
	final int styleFlags( RendererBase renderer ) {
		boolean b_underline = underlineFlag( renderer );
		boolean b_strike = strikeoutFlag( renderer );
		// Only bits 1 and 2 are taken from the style formula's result. Underline and strikeout
		// come from their own formulas, so a style formula cannot switch them.
		return (FormulaEvaluator.evalIntegerProperty( fontStyleFormula, (italic ? 2 : 0) | (bold ? 1 : 0), field ) & 3)
				| (b_underline ? 4 : 0) | (b_strike ? 8 : 0);
	}

    /**
     * @param renderer the renderer to evaluate the formulas
     * @return true if underline is set
     */
    final boolean underlineFlag( RendererBase renderer) {
        return FormulaEvaluator.evalBooleanProperty( underlineFormula, underline, field );
    }

    /**
     * @param renderer the renderer to evaluate the formulas
     * @return true if strikeout is set
     */
    final boolean strikeoutFlag( RendererBase renderer) {
        return FormulaEvaluator.evalBooleanProperty( strikeoutFormula, strikeout, field );
    }

    /**
     * @param renderer the renderer to evaluate the formulas
     * @return the italic / bold bits 
     */
    final int boldItalicStyle(RendererBase renderer) {
        return FormulaEvaluator.evalIntegerProperty( fontStyleFormula, (italic ? 2 : 0) | (bold ? 1 : 0), field ) & 3;
    }
    /**
	 * Returns the metrics with the selected font.<br>
	 * 
	 * @param renderer
	 *            the renderer
	 * @return FontMetrics with a font
	 */
    @Deprecated
    FontMetrics getFontMetricsLegacy(RendererBase renderer) {
        // Rebuilt on every call while a name, size or style formula is set. Otherwise the first
        // result is kept.
        if(fontNameFormula != null || fontSizeFormula != null || fontStyleFormula != null || legacyFontMetrics == null) {
            legacyFontMetrics = FontPool.getFontMetrics(FontPool.getFont(
                            FontUtils.getFontMapping(FormulaEvaluator.evalStringProperty(fontNameFormula, fontName, field)), boldItalicStyle(renderer), getFontSizeTwips()));
        }
        return legacyFontMetrics;
    }
    /**
     * Returns the metrics with the selected font.<br>
     * 
     * @param renderer
     *            the renderer
     * @return FontMetrics with a font
     */
    FontMetrics getFontMetrics( RendererBase renderer ) {
        // With a name, size or style formula, metrics are computed on every call and never cached.
        // Size is twips divided by 15, rounded half up: 180 gives 12 and 190 gives 13.
        if(fontNameFormula != null || fontSizeFormula != null || fontStyleFormula != null) {
            if( ParameterApplier.isUseNativeFonts() ) {
                return FontPool.getFontMetrics( FontPool
                        .getFont( getFontName(), boldItalicStyle( renderer ), (int)(getFontSizeTwips() / 15.0 + 0.5) ) );
            } 
            return FontPool.getFontMetrics( FontPool
                        .getFont( resolveFontName( renderer ), boldItalicStyle( renderer ), 
                                (int)(getFontSizeTwips() / 15.0 + 0.5) ) );
        }
        if(fontMetrics != null) {
            return fontMetrics;
        }
        int fontStyle = getFontStyle();
        if( ParameterApplier.isUseNativeFonts() ) {
            fontMetrics = FontPool.getFontMetrics( FontPool
                    .getFont( getFontName(), fontStyle,
                            (int)(fontSizeTwips / 15.0 + 0.5) ));
        } else {
            fontMetrics = FontPool.getFontMetrics( FontPool
                    .getFont( resolveFontName( renderer ), fontStyle, (int)(fontSizeTwips / 15.0 + 0.5) ));
        }
        // A height of zero or less means the font did not resolve, so it is fetched again through
        // the mapped name.
        if(fontMetrics.getHeight()<=0){ //the retrieved font is not valid so fallback to logical fonts
            fontMetrics = FontPool.getFontMetrics( FontPool
                    .getFont( resolveFontName( renderer ), fontStyle, (int)(fontSizeTwips / 15.0 + 0.5) ));
        }
        return fontMetrics;
   }

	private final String resolveFontName( RendererBase renderer ) {
		if(fontNameFormula == null) {
		    // Cached only while no name formula is set. resetFontMetrics clears it.
		    if(cachedFontName != null) {
		        return cachedFontName;
		    }
		    if(ParameterApplier.isUseNativeFonts()){
		        return cachedFontName = fontName;
		    } else {
		        return cachedFontName = FontUtils.getFontMapping(fontName);
		    }
        }
		String name = FormulaEvaluator.evalStringProperty(fontNameFormula, fontName, field);
		if(ParameterApplier.isUseNativeFonts()) {
            return name;
        }
		return FontUtils.getFontMapping(name);
	}
    
    /**
     * Reset the fonts if the FontProperties are changed to reload with a new 
     * change.
     * 
     * @param renderer
     *            the renderer
     * @return the new font metric
     */
    FontMetrics resetFontMetrics(RendererBase renderer) {
        cachedFontName = null;
        fontMetrics = null;
        return getFontMetrics( renderer );
    }

	/**
     * Takes the font of a font context: name, size, style and color.
     * 
     * @param context
     *            the font context
     */
	final void applyFontContext( FontContext context ) {
		com.inet.font.layout.FontLayout layout = context.getFontLayout();
		fontName = layout.getName();
		fontSizeTwips = layout.getSizeTwips();
		bold = context.isBold();
		italic = context.isItalic();
		underline = context.isUnderline();
		strikeout = context.isStrikethrough();
		fontColor = context.getColor();
	}

	/**
     * Return the font size in twips, evaluating the formula if one is set. The formula gives the size in points.
     * 
     * @param renderer
     *            the renderer
     * @return the font size in twips
     */
	final int evalFontSize( RendererBase renderer ) {
		if( fontSizeFormula == null ) {
			return fontSizeTwips;
		}
		return (int)Math.round( FormulaEvaluator.evalDoubleProperty( fontSizeFormula, fontSizeTwips / 20.0, field ) * 20 );
	}

	/**
     * Return the font color, evaluating the formula if one is set.
     * 
     * @param renderer
     *            the renderer
     * @return the font color
     */
	final int fontColorValue( RendererBase renderer ) {
		return FormulaEvaluator.evalIntegerProperty( fontColorFormula, fontColor, field );
	}
	
    /**
     * {@inheritDoc}
     * @throws FatalParserException if the XML contains corrupt data
     */
    @Override
    public NodeParser parseElement(XMLTag nameEnum, String qName, Attributes atts, Map<String, Object> context) throws FatalParserException {
        // Property formula tags always go to the superclass, whatever nameEnum is.
        if( XMLTag.getValueOf( qName ) == XMLTag.PropertyFormula){
            return super.parseElement( nameEnum, qName, atts, context ); // so we must call in now
        }
        if( nameEnum!=null) {
            String attValue = atts.getValue("value"); //$NON-NLS-1$
            // Property entries without a "value" attribute are skipped.
            if(attValue == null){
                return null;
            }
            switch(nameEnum) {
            case CommonProperties:
            case BorderProperties:
            case HyperlinkProperties:
                // The superclass result is not passed on, so this method returns null.
                super.parseElement( nameEnum, qName, atts, context );
                break;
            case FontProperties:
                applyNamedAttribute(qName, attValue);
                break;
            default:
                break;
            }
        }
        return null;
    }
    
    /**
     * writeXml uses these constant names as XML element names, and applyNamedAttribute reads them
     * back by name. Renaming one breaks reading and writing saved reports.
     */
    public enum Attribute {
    	DefaultAttribute,
        FontName,
        FontSize,
        FontStyle,
        FontColor,
        Strikeout,
        Underline

    }

    /**
     * Apply the property by attribute name in XML.
     * 
     * @param qName
     *            the attribute name
     * @param attValue
     *            the attribute value as String
     */
    final void applyNamedAttribute( String qName, String attValue ) {
    	Attribute key = Attribute.DefaultAttribute;
        try {
            // Names that match no constant stay DefaultAttribute and are ignored.
            key = Attribute.valueOf(qName);
        } catch( IllegalArgumentException e) {
            // ignore
        }
        switch( key ) {
        case FontName:
            fontName = attValue;
            break;
        case FontStyle:	{
            int parseInt = Integer.parseInt( attValue );
            bold=(parseInt&java.awt.Font.BOLD)!=0;
            italic=(parseInt&java.awt.Font.ITALIC)!=0;
        }   break;
        case FontSize:
            fontSizeTwips = Integer.parseInt( attValue );
            break;
        case FontColor:
            fontColor = Integer.parseInt( attValue );
            break;
        case Strikeout:
            strikeout = Boolean.parseBoolean( attValue );
            break;
        case Underline:
            underline = Boolean.parseBoolean( attValue );
            break;
		default:
			break;
        }
    }
    
	/**
	 * Write the xml properties of this element.
	 *
	 * @param out  The stream to write to.
	 * @param indent  The output indention level.
	 */
	final void writeXml(PrintWriter out, int indent) {
		// Only values that differ from defaultAttributes are written. If nothing differs and no
		// formula is set, no FontProperties element is emitted at all.
		String indentString = BaseUtils.getIndent(indent);
		indent++;
		StringBuilder sb = new StringBuilder();
		
		if(!defaultAttributes.isDefaultString(1012, fontName)) {
			ReportXmlWriter.appendValueElement(sb, indent, Attribute.FontName.name(), fontName);
		}
		if(!defaultAttributes.isDefaultInt(1011, fontSizeTwips)) {
			ReportXmlWriter.appendValueElement(sb, indent, Attribute.FontSize.name(), ReportXmlWriter.intToString(fontSizeTwips));
		}
		if(!defaultAttributes.isDefaultInt(1014, fontColor)) {
			ReportXmlWriter.appendValueElement(sb, indent, Attribute.FontColor.name(), ReportXmlWriter.intToString(fontColor));
		}
		// The written style includes the underline and strikeout bits. On reading, only the bold
		// and italic bits are taken from it.
		if(!defaultAttributes.isDefaultInt(1013, getFontStyle())) {
			ReportXmlWriter.appendValueElement(sb, indent, Attribute.FontStyle.name(), ReportXmlWriter.intToString(getFontStyle()));
		}
		if(!defaultAttributes.isDefaultBoolean(1015, strikeout)) {
			ReportXmlWriter.appendValueElement(sb, indent, Attribute.Strikeout.name(), ReportXmlWriter.booleanToString(strikeout));
		}
		if(!defaultAttributes.isDefaultBoolean(1016, underline)) {
			ReportXmlWriter.appendValueElement(sb, indent, Attribute.Underline.name(), ReportXmlWriter.booleanToString(underline));
		}
		
		// These labels match the ones passed when each formula is set.
		if(fontNameFormula != null) {
			fontNameFormula.appendXml(sb, indent, "font name");
		}
		if(fontSizeFormula != null) {
			fontSizeFormula.appendXml(sb, indent, "font size");
		}
		if(fontStyleFormula != null) {
			fontStyleFormula.appendXml(sb, indent, "font style");
		}
		if(strikeoutFormula != null) {
			strikeoutFormula.appendXml(sb, indent, "strikeout");
		}
		if(underlineFormula != null) {
			underlineFormula.appendXml(sb, indent, "underline");
		}
		if(fontColorFormula != null) {
			fontColorFormula.appendXml(sb, indent, "font color");
		}
		
		if(sb.length() > 0) {
			out.print(indentString+"<FontProperties>\n");
			out.print( sb.toString() );
			out.print(indentString+"</FontProperties>\n");
		}
	}
}
