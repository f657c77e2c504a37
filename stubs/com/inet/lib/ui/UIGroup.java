// Small working replacement for the utility library's UIGroup: a titled group of fields in a dialog description.
package com.inet.lib.ui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.inet.field.SelectOption;

/**
 * A group of fields with a title. The kinds of fields are created through {@link #checkbox()},
 * {@link #select()}, {@link #radiobutton()}, {@link #input()} and {@link #chooser()}.
 */
public class UIGroup {

    private final UIBuilder              builder;

    private final String                 title;

    private final List<UIProperty<?>>    properties = new ArrayList<>();

    private final List<Object[]>         enabledConditions = new ArrayList<>();

    UIGroup( @Nonnull UIBuilder builder, @Nonnull String title ) {
        this.builder = builder;
        this.title = title;
    }

    /**
     * Returns the title.
     * @return the title
     */
    @Nonnull
    public String getTitle() {
        return title;
    }

    /**
     * Returns the fields.
     * @return the fields in their order
     */
    @Nonnull
    public List<UIProperty<?>> getProperties() {
        return Collections.unmodifiableList( properties );
    }

    /**
     * Enables the fields of the group only while another field has a value.
     * @param other the other field
     * @param operator the comparison
     * @param value the value
     * @return this group, to add further conditions with {@link #and}
     */
    @Nonnull
    public UIGroup enabledWhen( @Nonnull UIProperty<?> other, @Nonnull UIConditionOperator operator, Object value ) {
        enabledConditions.add( new Object[] { other, operator, value } );
        return this;
    }

    /**
     * Adds a further condition for enabling the fields of the group.
     * @param other the other field
     * @param operator the comparison
     * @param value the value
     * @return this group
     */
    @Nonnull
    public UIGroup and( @Nonnull UIProperty<?> other, @Nonnull UIConditionOperator operator, Object value ) {
        return enabledWhen( other, operator, value );
    }

    /**
     * Checks whether the fields of the group are enabled for the values of the dialog.
     * @param values the values by field id
     * @return true if all conditions of the group hold
     */
    public boolean isEnabled( @Nonnull java.util.Map<String, Object> values ) {
        for( Object[] c : enabledConditions ) {
            if( !( (UIConditionOperator)c[1] ).test( values.get( ( (UIProperty<?>)c[0] ).getId() ), c[2] ) ) {
                return false;
            }
        }
        return true;
    }

    /**
     * Creates check boxes.
     * @return the factory
     */
    @Nonnull
    public Fields checkbox() {
        return new Fields( "checkbox" );
    }

    /**
     * Creates selection lists.
     * @return the factory
     */
    @Nonnull
    public Fields select() {
        return new Fields( "select" );
    }

    /**
     * Creates radio buttons.
     * @return the factory
     */
    @Nonnull
    public Fields radiobutton() {
        return new Fields( "radiobutton" );
    }

    /**
     * Creates input fields.
     * @return the factory
     */
    @Nonnull
    public Fields input() {
        return new Fields( "input" );
    }

    /**
     * Creates choosers such as a color chooser.
     * @return the factory
     */
    @Nonnull
    public Fields chooser() {
        return new Fields( "chooser" );
    }

    /**
     * Creates the fields of one kind in the group. Labels and tooltips that are not given come from
     * the messages of the builder: prefix + id + ".field" and prefix + id + ".tooltip"; the labels of
     * options given by keys come from prefix + id + "." + key.
     */
    public class Fields {

        private final String kind;

        Fields( @Nonnull String kind ) {
            this.kind = kind;
        }

        private <T> UIProperty<T> add( String id, String type, String label, String tooltip, List<SelectOption> options ) {
            UIProperty<T> property = new UIProperty<>( id, type, label != null ? label : builder.msg( id + ".field" ), tooltip != null ? tooltip : builder.msg( id + ".tooltip" ), options );
            properties.add( property );
            return property;
        }

        private List<SelectOption> fromKeys( String id, List<String> keys ) {
            List<SelectOption> options = new ArrayList<>();
            for( String key : keys ) {
                options.add( new SelectOption( key, builder.msg( id + "." + key ) ) );
            }
            return options;
        }

        /**
         * Creates a field.
         * @param id the id
         * @param <T> the value type
         * @return the field
         */
        @Nonnull
        public <T> UIProperty<T> create( @Nonnull String id ) {
            return add( id, kind, null, null, new ArrayList<>() );
        }

        /**
         * Creates a field with options.
         * @param id the id
         * @param options the options
         * @param <T> the value type
         * @return the field
         */
        @Nonnull
        public <T> UIProperty<T> create( @Nonnull String id, @Nonnull List<SelectOption> options ) {
            return add( id, kind, null, null, new ArrayList<>( options ) );
        }

        /**
         * Creates a field with options whose labels come from the messages.
         * @param id the id
         * @param keys the option values
         * @param <T> the value type
         * @return the field
         */
        @Nonnull
        public <T> UIProperty<T> createFromKeys( @Nonnull String id, @Nonnull List<String> keys ) {
            return add( id, kind, null, null, fromKeys( id, keys ) );
        }

        /**
         * Creates a field with options.
         * @param id the id
         * @param options the options
         * @param <T> the value type
         * @return the field
         */
        @Nonnull
        public <T> UIProperty<T> options( @Nonnull String id, @Nonnull List<SelectOption> options ) {
            return create( id, options );
        }

        /**
         * Creates a field with options, label and tooltip.
         * @param id the id
         * @param label the label
         * @param tooltip the tooltip
         * @param options the options
         * @param <T> the value type
         * @return the field
         */
        @Nonnull
        public <T> UIProperty<T> options( @Nonnull String id, @Nullable String label, @Nullable String tooltip, @Nonnull List<SelectOption> options ) {
            return add( id, kind, label, tooltip, new ArrayList<>( options ) );
        }

        /**
         * Creates a field with options whose labels come from the messages.
         * @param id the id
         * @param keys the option values
         * @param <T> the value type
         * @return the field
         */
        @Nonnull
        public <T> UIProperty<T> optionsFromKeys( @Nonnull String id, @Nonnull List<String> keys ) {
            return createFromKeys( id, keys );
        }

        /**
         * Creates a field with label, tooltip and options whose labels come from the messages.
         * @param id the id
         * @param label the label
         * @param tooltip the tooltip
         * @param keys the option values
         * @param <T> the value type
         * @return the field
         */
        @Nonnull
        public <T> UIProperty<T> optionsFromKeys( @Nonnull String id, @Nullable String label, @Nullable String tooltip, @Nonnull List<String> keys ) {
            return add( id, kind, label, tooltip, fromKeys( id, keys ) );
        }

        /**
         * Creates a text input.
         * @param id the id
         * @param <T> the value type
         * @return the field
         */
        @Nonnull
        public <T> UIProperty<T> text( @Nonnull String id ) {
            return add( id, "text", null, null, new ArrayList<>() );
        }

        /**
         * Creates a password input.
         * @param id the id
         * @param <T> the value type
         * @return the field
         */
        @Nonnull
        public <T> UIProperty<T> password( @Nonnull String id ) {
            return add( id, "password", null, null, new ArrayList<>() );
        }

        /**
         * Creates an input for whole numbers.
         * @param id the id
         * @param label the label
         * @param tooltip the tooltip
         * @param <T> the value type
         * @return the field
         */
        @Nonnull
        public <T> UIProperty<T> fixedNumber( @Nonnull String id, @Nullable String label, @Nullable String tooltip ) {
            return add( id, "fixednumber", label, tooltip, new ArrayList<>() );
        }

        /**
         * Creates a color chooser.
         * @param id the id
         * @param allowEmpty true if no color may be chosen
         * @param <T> the value type
         * @return the field
         */
        @Nonnull
        public <T> UIProperty<T> color( @Nonnull String id, boolean allowEmpty ) {
            return add( id, allowEmpty ? "color-optional" : "color", null, null, new ArrayList<>() );
        }
    }
}
