package com.inet.report.plugins.structure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.inet.config.ConfigurationManager;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.provider.ConfigStructureSettings;

/**
 * The configuration structure of the reporting plug-in, as the configuration manager shows it.
 */
public class ReportingStructureProviderTest {

    @Test
    public void everyPropertyShowsWithItsValue() {
        ReportingStructureProvider provider = new ReportingStructureProvider();
        // Reads the current configuration with English texts and an empty map.
        ConfigStructureSettings settings = new ConfigStructureSettings( ConfigurationManager.getInstance().getCurrent(), Locale.ENGLISH, new HashMap<>() );
        Map<String, ConfigProperty> shown = new HashMap<>();
        // Only these two category groups are walked; properties elsewhere are not counted.
        for( String group : new String[] { "categorygroup.report", "categorygroup.security" } ) {
            Set<ConfigCategory> categories = new LinkedHashSet<>();
            provider.addCategoriesTo( categories, group, true, settings );
            for( ConfigCategory category : categories ) {
                Set<ConfigPropertyGroup> groups = new LinkedHashSet<>();
                provider.addPropertyGroupsTo( groups, category.getKey(), true, settings );
                for( ConfigPropertyGroup propertyGroup : groups ) {
                    Set<ConfigProperty> properties = new LinkedHashSet<>();
                    provider.addPropertiesTo( properties, propertyGroup.getKey(), true, settings );
                    for( ConfigProperty property : properties ) {
                        // a table shows its rows, every other property its value
                        assertNotNull( "Table".equals( property.getType() ) ? property.getRows() : property.getValue(), property.getKey() );
                        // Keyed by property key, so a property shown in several groups counts
                        // once.
                        shown.put( property.getKey(), property );
                    }
                }
            }
        }
        // The number of distinct keys; adding or removing a property in either group changes it.
        assertEquals( 82, shown.size() );
        // The value comes from the current configuration, which here must be html.
        assertEquals( "html", shown.get( "defaultRenderingFormat" ).getValue() );
        // the font lists of the PDF export show the fonts of their defaults
        assertEquals( "Times New Roman", shown.get( "fontmapping.pdf.serifFontList" ).getRows().get( 0 )[0] );
        // Row order matters: Courier must be the second row of the monospaced list.
        assertEquals( "Courier", shown.get( "fontmapping.pdf.monospacedFontList" ).getRows().get( 1 )[0] );
    }
}
