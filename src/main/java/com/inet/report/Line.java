package com.inet.report;

import com.inet.annotations.PublicApi;

import java.io.PrintWriter;
import java.util.List;

/**
 * This class is used to add a static line to the report.
 */
@PublicApi
public class Line extends AbstractLineElement implements Cloneable
{

	/**
	 * Shared defaults for every line, keyed by property id. The static block fills them once when
	 * the class is loaded.
	 */
	static final com.inet.report.list.PropertyMap defaultValues = new com.inet.report.list.PropertyMap();
	static
	{
		defaultValues.put( 1073, new Integer( -1 ) );
		defaultValues.put( 1102, new Integer( 20 ) );
		defaultValues.put( 1099, new Integer( 1 ) );
	}

	/** true, after the default line style was set */
	private boolean lN;

	/**
	 * Creates a line in the given section.
	 */
	Line( RendererBase report, Section sect )
	{
		super( 37, report, sect );
	}

	/**
	 * Return the internal name of the element.
	 */
	@Override
	String getTypeName()
	{
		return "line";
	}

	@Override
	protected Object clone()
	{
		try
		{
			return super.clone();
		}
		catch( CloneNotSupportedException e )
		{
			// shouldn't be
			return null;
		}
	}

	@Override
	public boolean isDropShadow()
	{
		// Lines never have a drop shadow, so the getter always reports false and the formula
		// getter returns null.
		return false;
	}

	@Override
	public FormulaField getDropShadowFormula()
	{
		return null;
	}

	@Override
	public void setDropShadow( boolean dropShadow )
	{
		throw new UnsupportedOperationException( "can not set drop shadow on line" );
	}

	@Override
	public void setDropShadowFormula( FormulaField dropShadowField )
	{
		throw new UnsupportedOperationException( "can not set drop shadow on line" );

	}

	/**
	 * Check the default properties of the line.
	 */
	void initDefaultProperties()
	{
		// This guard makes sure the default style is applied only once per line.
		if( lN )
		{
			return;
		}
		/* Set the default values */
		setLineStyle( 1 );
		// The flag is set only after the style, so the style is always in place before the flag
		// turns true.
		lN = true;
	}

	/**
	 * Build an XML description of the line.
	 */
	@Override
	void writeContent( PrintWriter out, int ident )
	{
		/* Calculates the line indent. */
		String s = BaseUtils.getIndent( ident );
		// Child elements are written one indent level deeper than the Element tag.
		ident++;

		/*
		 * Without an end section the start point must not lie behind the end
		 * point, so swap the coordinates if needed.
		 */
		if( getEndSection() == null )
		{
			// Swapping here changes the line itself, not only the written XML. After export, the
			// start values are never larger than X2 and Y2.
			if( getX2() < this.x )
			{
				int tmp = this.x;
				this.x = getX2();
				setX2( tmp );
			}
			if( getY2() < this.y )
			{
				int tmp = this.y;
				this.y = getY2();
				setY2( tmp );
			}
		}

		StringBuilder b = new StringBuilder();
		b.append( s ).append( "<" ).append( "Element" );
		b.append( ReportXmlWriter.attribute( "type", getTypeAsString() ) );
		b.append( getPositionAndSizeXml() );
		b.append( ReportXmlWriter.attribute( "x2_position", ReportXmlWriter.intToString( getX2() ) ) );
		b.append( ReportXmlWriter.attribute( "y2_position", ReportXmlWriter.intToString( getY2() ) ) );
		b.append( ">\n" );
		out.print( b.toString() );

		/* Export main element information */
		writeCommonProperties( out, ident, Element.defaultProperties );

		/* Export line class specific elements */
		writeLineProperties( out, ident );

		/* XML: End Section */
		out.print( s + "</Element>\n" );
	}

	/**
	 * Does always throw an UnsupportedOperationException, becuase setting
	 * hyperlinks to lines is not allowed.
	 */
	@Override
	public void setHyperlinkUrl( String hyperlink )
	{
		throw new UnsupportedOperationException( "Can not set hyperlinks on lines!" );
	}

	/**
	 * Does always throw an UnsupportedOperationException, becuase setting
	 * hyperlinks to lines is not allowed.
	 */
	@Override
	public void setHyperlinkUrlFormula( FormulaField hyperlink )
	{
		throw new UnsupportedOperationException( "Can not set hyperlinks on lines!" );
	}

	/**
	 * A line has no subcomponents.
	 */
	@Override
	public List<? extends ReportComponent> getSubComponents()
	{
		// Returns null, not an empty list, so callers must check for null.
		return null;
	}
}
