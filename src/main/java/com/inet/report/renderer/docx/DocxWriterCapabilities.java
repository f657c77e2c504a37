/*
 * Reports what the DOCX writer supports. Group trees and right-aligned processing from the right
 * are off, and single-page output is on only when the "editable" user property is true. Generic
 * font family names are replaced by configured document fonts before the base class computes the
 * font layout.
 */
package com.inet.report.renderer.docx;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.report.renderer.doc.AbstractWriterCapabilities;
import com.inet.report.renderer.doc.SerializableFontLayout;

import java.util.Properties;

public class DocxWriterCapabilities extends AbstractWriterCapabilities {

	private static final ConfigValue<String> serifFontName = new ConfigValue<>( ConfigKey.FONTMAPPING_DOCUMENT_SERIF );
	private static final ConfigValue<String> sansSerifFontName = new ConfigValue<>( ConfigKey.FONTMAPPING_DOCUMENT_SANSSERIF );
	private static final ConfigValue<String> monospacedFontName = new ConfigValue<>( ConfigKey.FONTMAPPING_DOCUMENT_MONOSPACED );

	private Properties userProperties;

	public void setUserProperties( Properties userProperties )
	{
		this.userProperties = userProperties;
	}

	@Override
	public boolean isSinglePage()
	{
		// Null properties or a missing key give false; parseBoolean accepts "true" in any letter
		// case.
		return userProperties != null && Boolean.parseBoolean( userProperties.getProperty( "editable" ) );
	}

	@Override
	public boolean isSupportsGroupTree()
	{
		return false;
	}

	@Override
	public boolean processRightAlignedFromRight()
	{
		return false;
	}

	@Override
	public SerializableFontLayout getFontLayout( String fontName, int ccFontStyle, int sizeTwips, String text )
	{
		// Matching ignores case, so "SansSerif" becomes the configured sans-serif font; any other
		// name is passed through unchanged.
		switch ( fontName.toUpperCase() )
		{
			case "MONOSPACED":
				fontName = monospacedFontName.get();
				break;

			case "SANSSERIF":
				fontName = sansSerifFontName.get();
				break;

			case "SERIF":
				fontName = serifFontName.get();
				break;
			default:
				break;
		}
		
		return super.getFontLayout( fontName, ccFontStyle, sizeTwips, text );
	}

}
