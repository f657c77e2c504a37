package com.inet.report.prompt;

import com.inet.annotations.JsonData;

import java.io.Serializable;

/**
 * The class is designed for a Prompt.
 */
@JsonData
public class Prompt implements Serializable {
    /**
     * specifies a range of values. So the prompt needs a min and a max value
     */
    public final static int RANGE                   = 1 << 7;
    /**
     * Specifies that a list of values is assigned for a prompt.
     */
    public final static int ARRAY                   = 1 << 8;

    /**
     * Unique name of the prompt like "?Prompt1".
     */
    private String          name;
    /**
     * Public name of the prompt like "City Name".
     */
    private String          displayName;
    /**
     * Name of subreport if the prompt is a subreport prompt.
     */
    private String          subreportName           = "";
    /**
     * The text that is displayed when the user requests help on this parameter.
     */
    private String          promptText;
    /**
     * The string value of a prompt is converted internal to the specified valueType.
     */
    private String          value;
    /**
     * The default values for the prompt that should be used as start selection.
     */
    private String[]        defaultValues;
    /**
     * Indicates the type of the value.
     *
     * @see CCFieldType::ccValueType
     */
    private int             valueType;

    /**
     * The new prompt value type:
     * <ul>
     * <li>{@link ValueType#NUMBER}
     * <li>{@link ValueType#STRING}
     * <li>{@link ValueType#DATE}
     * </ul>
     */
    private int             valueTypeNewProt;
    /**
     * Indicates if the prompt value can be described later.
     */
    private boolean         isEditable              = true;
    /**
     * Indicates that the values entered by the user must be restricted only to value descriptions.
     */
    private boolean         onlyDescs;
    /**
     * Information describing how the text box is edited, such as {@code 'MMM yyyy'} or {@code '#,##0.00"Baht";#,##0.00"Baht"'}
     */
    private String          editMask                = "";
    /**
     * The minimum value acceptable for this prompt. Normally used for RANGE prompts.
     */
    private String          minValue;
    /**
     * Maximum value acceptable for this prompt. Normally used for RANGE prompts.
     */
    private String          maxValue;
    /**
     * The possible descriptions for discrete values.
     */
    private String[]        descs                   = new String[0];
    /**
     * The prompt has a discrete value type.
     */
    private boolean         discrete;
    /**
     * The prompt has a range value type.
     */
    private boolean         range;
    /**
     * The prompt has a multi value type.
     */
    private boolean         multi;
    /**
     * The prompt has a notused value type.
     */
    private boolean         notUsed;
    /**
     * Tells, that the value of this prompt has been overwritten from an user or bookmark. This is usually the case, if
     * the value is a real prompt or a field prompt with an overwritten default. <br>
     * A "normal" (i.e. non-overwritten) field prompt's default value will be substituted with the selected data's value
     * only for the purpose of trying the selected report (in the temporary directory).
     */
    private boolean         valueSet;

    /**
     * No serialVersionUID is declared, so adding, renaming, retyping or removing any field changes
     * the computed serial version, and previously stored instances will no longer deserialize.
     */
    private boolean         informixPrompt;

    /**
     * If cascading prompts are used, this is the other prompt name
     */
    private String          cascadingParent;

    /**
     * Returns the text that is displayed when the user requests help on this parameter.
     *
     * @return the promptText
     */
    public String getPromptText() {
        return promptText;
    }

    /**
     * Sets the text that is displayed when the user requests help on this parameter.
     *
     * @param promptText the promptText to set
     */
    public void setPromptText( String promptText ) {
        this.promptText = promptText;
    }

    /**
     * Returns the string value of a prompt. The value is converted internal to the specified valueType.
     *
     * @return the value
     */
    public String getValue() {
        // Null until setValue is called. The string is kept as given; no conversion to the value
        // type takes place in this class.
        return value;
    }

    /**
     * Sets the string value of a prompt. The value is converted internal to the specified valueType.
     *
     * @param value the value to set
     */
    public void setValue( String value ) {
        this.value = value;
    }

    /**
     * Returns the default values of this prompt.
     *
     * @return the default values.
     */
    public String[] getDefaultValues() {
        // The field has no initializer, so this is null until setDefaultValues is called. The
        // array itself is returned, not a copy, so writes by the caller change this prompt's
        // defaults.
        return defaultValues;
    }

    /**
     * Sets the default values for the prompt that should be used as start selection.
     *
     * @param defaultValues The default values to set.
     */
    public void setDefaultValues( String[] defaultValues ) {
        // The array is stored by reference, not copied; later changes to it by the caller show
        // through getDefaultValues.
        this.defaultValues = defaultValues;
    }

    /**
     * Returns the type of the value. Can also specify, that this is an <b>array</b> or a <b>range</b>.
     *
     * @return the valueType
     */
    public int getValueType() {
        // The value may carry the RANGE (1 << 7 = 128) or ARRAY (1 << 8 = 256) bit on top of the
        // type, so test those with a mask rather than comparing for equality. For example 3 |
        // RANGE is 131, and (131 & RANGE) != 0.
        return valueType;
    }

    /**
     * Sets the value type of the value that specifies what kind of downcast must be done.
     *
     * @param valueType the valueType to set
     * @see #setValueTypeNewProt
     */
    public void setValueType( int valueType ) {
        // Stored unchanged, including any RANGE or ARRAY bits; nothing here keeps it in step with
        // the range or multi flags or with valueTypeNewProt.
        this.valueType = valueType;
    }

    /**
     * @return the newProtValueType
     * @see #setValueType
     */
    public int getValueTypeNewProt() {
        return valueTypeNewProt;
    }

    /**
     * Sets the new value type of the value that specifies what kind of downcast must be done. e.g.:
     * <ul>
     * <li>{@link ValueType#NUMBER}
     * <li>{@link ValueType#STRING}
     * </ul>
     *
     * @param valueTypeNewProt the newProtValueType to set
     */
    public void setValueTypeNewProt( int valueTypeNewProt ) {
        // Independent of valueType; setting one leaves the other as it was.
        this.valueTypeNewProt = valueTypeNewProt;
    }

    /**
     * Returns if the prompt value can be described later.
     *
     * @return the isEditable
     */
    public boolean isEditable() {
        // Starts as true, unlike the other boolean flags, which start as false.
        return isEditable;
    }

    /**
     * Sets if the prompt value can be described later.
     *
     * @param isEditable the isEditable to set
     */
    public void setEditable( boolean isEditable ) {
        this.isEditable = isEditable;
    }

    /**
     * Returns if the values entered by the user must be restricted only to value descriptions.
     *
     * @return the onlyDescs
     */
    public boolean isOnlyDescs() {
        return onlyDescs;
    }

    /**
     * Sets that the values entered by the user must be restricted only to value descriptions.
     *
     * @param onlyDescs the onlyDescs to set
     */
    public void setOnlyDescs( boolean onlyDescs ) {
        this.onlyDescs = onlyDescs;
    }

    /**
     * Returns information describing how the text box is edited, such as {@code 'MMM yyyy'} or
     * {@code '#,##0.00"Baht";#,##0.00"Baht"'}
     *
     * @return the editMask
     */
    public String getEditMask() {
        // Starts as the empty string rather than null, so it is null only if setEditMask(null) was
        // called.
        return editMask;
    }

    /**
     * Sets information describing how the text box is edited, such as {@code 'MMM yyyy'} or
     * {@code '#,##0.00"Baht";#,##0.00"Baht"'}
     *
     * @param editMask the editMask to set
     */
    public void setEditMask( String editMask ) {
        this.editMask = editMask;
    }

    /**
     * Returns the minimum value for this prompt.
     *
     * @return the minValue
     */
    public String getMinValue() {
        // Null until set. The bound is kept as text and is not compared with the value here.
        return minValue;
    }

    /**
     * Sets the minimum value acceptable for this prompt. Normally used for RANGE prompts.
     *
     * @param minValue the minValue to set
     */
    public void setMinValue( String minValue ) {
        this.minValue = minValue;
    }

    /**
     * Returns the maximum value for this prompt.
     *
     * @return the maxValue
     */
    public String getMaxValue() {
        return maxValue;
    }

    /**
     * Sets the maximum value acceptable for this prompt. Normally used for RANGE prompts.
     *
     * @param maxValue the maxValue to set
     */
    public void setMaxValue( String maxValue ) {
        this.maxValue = maxValue;
    }

    /**
     * Returns the possible descriptions for discrete values.
     *
     * @return the descs
     */
    public String[] getDescs() {
        // Starts as an empty array, not null, unlike defaultValues; setDescs may still store null.
        // Returned by reference.
        return descs;
    }

    /**
     * Sets the possible descriptions for discrete values.
     *
     * @param descs the descs to set
     */
    public void setDescs( String[] descs ) {
        this.descs = descs;
    }

    /**
     * Returns if the prompt has a discrete value type.
     *
     * @return the discrete
     */
    public boolean isDiscrete() {
        return discrete;
    }

    /**
     * Sets if the prompt has a discrete value type.
     *
     * @param discrete the discrete to set
     */
    public void setDiscrete( boolean discrete ) {
        this.discrete = discrete;
    }

    /**
     * Returns if the prompt has a range value type.
     *
     * @return the range
     */
    public boolean isRange() {
        return range;
    }

    /**
     * Sets if the prompt has a range value type.
     *
     * @param range the range to set
     */
    public void setRange( boolean range ) {
        this.range = range;
    }

    /**
     * Returns if the prompt has a multi value type.
     *
     * @return the multi
     */
    public boolean isMulti() {
        return multi;
    }

    /**
     * Sets if the prompt has a multi value type.
     *
     * @param multi the multi to set
     */
    public void setMulti( boolean multi ) {
        this.multi = multi;
    }

    /**
     * Returns if the prompt is not used.
     *
     * @return notUsed
     */
    public boolean isNotUsed() {
        return notUsed;
    }

    /**
     * Sets if the prompt is not used.
     *
     * @param notUsed the boolean
     */
    public void setNotUsed( boolean notUsed ) {
        this.notUsed = notUsed;
    }

    /**
     * @return the informixPrompt
     */
    public boolean isInformixPrompt() {
        return informixPrompt;
    }

    /**
     * @param informixPrompt the informixPrompt to set
     */
    public void setInformixPrompt( boolean informixPrompt ) {
        this.informixPrompt = informixPrompt;
    }

    /**
     * set the name of a cascading prompt
     *
     * @param cascadingParent the name of a cascading prompt
     */
    public void setCascadingParent( String cascadingParent ) {
        // Null until set. The name is stored without checking that such a prompt exists.
        this.cascadingParent = cascadingParent;
    }

    /**
     * get the name of a cascading prompt
     *
     * @return the name of a cascading prompt
     */
    public String getCascadingParent() {
        return cascadingParent;
    }

    /**
     * Sets the public name of the prompt like "City Name".
     *
     * @param displayName the display name
     */
    public void setDisplayName( String displayName ) {
        this.displayName = displayName;
    }

    /**
     * Returns the public name of the prompt like "City Name".
     *
     * @return the display name
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * Sets the unique name of the prompt like "?Prompt1".
     *
     * @param name the name
     */
    public void setName( String name ) {
        this.name = name;
    }

    /**
     * Returns the unique name of the prompt like "?Prompt1".
     *
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the name of subreport if the prompt is a subreport prompt.
     *
     * @param subreportName the subreport name or {@code ""} for the main report.
     */
    public void setSubreportName( String subreportName ) {
        this.subreportName = subreportName;
    }

    /**
     * Returns the name of subreport if the prompt is a subreport prompt.
     *
     * @return the subreport name or {@code ""} for the main report.
     */
    public String getSubreportName() {
        // Starts as "" for a main-report prompt; a null passed to setSubreportName is stored as
        // is.
        return subreportName;
    }

    /**
     * Tells, that the value of this prompt has been overwritten from an user or bookmark. This is usually the case, if
     * the value is a real prompt or a field prompt with an overwritten default. <br>
     *
     * @param isSet The value set
     */
    public void setIsValueSet( boolean isSet ) {
        // Only this method changes valueSet, which starts as false for a new prompt.
        valueSet = isSet;
    }

    /**
     * @return the valueSet
     */
    public boolean isValueSet() {
        return valueSet;
    }

}
