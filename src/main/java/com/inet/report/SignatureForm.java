package com.inet.report;

import com.inet.annotations.PublicApi;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.report.certificate.CertificateInfo;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.XMLTag;

import java.io.PrintWriter;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.xml.sax.Attributes;

/**
 * The field of a digital signature in a PDF export. The field can show data of the certificate that signs the
 * document: the name of the signer, the distinguished name, the reason, the location and the date, each with a
 * label.
 */
@PublicApi
public class SignatureForm extends Element implements BorderProperties {

    private static final long serialVersionUID = 1L;

    /**
     * The keystore settings are read anew on each call of loadCertificateData. An empty setting
     * counts as unset.
     */
    private static final ConfigValue<String> KEYSTORE_FILE = new ConfigValue<>( ConfigKey.SIGN_KEYSTORE_FILE );

    private static final ConfigValue<String> KEYSTORE_PASSWORD = new ConfigValue<>( ConfigKey.SIGN_KEYSTORE_PASSWORD );

    private static final ConfigValue<String> KEYSTORE_TYPE = new ConfigValue<>( ConfigKey.SIGN_KEYSTORE_TYPE );

    private static final ConfigValue<String> KEY_NAME = new ConfigValue<>( ConfigKey.SIGN_KEY_NAME );

    private static final ConfigValue<String> KEY_PASSWORD = new ConfigValue<>( ConfigKey.SIGN_KEY_PASSWORD );

    /**
     * The properties of a signature field in the report file.
     */
    enum SignatureAttribute {
        /** a property that is not known */
        DefaultAttribute,
        /** the reason of the signature */
        Reason,
        /** the location of the signature */
        Location,
        /** show the name of the signer in its own part of the field */
        ShowSubjectName,
        /** divide the field even without the name of the signer */
        DivideField,
        /** the position of the text */
        TextPosition,
        /** write the labels */
        WriteLabels,
        /** write the name of the signer */
        WriteSubjectName,
        /** write the distinguished name */
        WriteDistinguishedName,
        /** write the reason */
        WriteReason,
        /** write the location */
        WriteLocation,
        /** write the date */
        WriteDate,
        /** the label of the name of the signer */
        SubjectNameLabel,
        /** the label of the reason */
        ReasonLabel,
        /** the label of the location */
        LocationLabel,
        /** the label of the date */
        DateLabel
    }

    /**
     * These defaults stay for any property that a report file leaves out, because parseElement
     * only sets the properties it finds. writeContent always writes all of them.
     */
    private String reason = "";

    private String location = "";

    private boolean showSubjectName = true;

    private boolean divideField;

    private int textPosition;

    private boolean writeLabels = true;

    private boolean writeSubjectName = true;

    private boolean writeDistinguishedName;

    private boolean writeReason = true;

    private boolean writeLocation = true;

    private boolean writeDate = true;

    private String subjectNameLabel = "Signed by:";

    private String reasonLabel = "Reason: ";

    private String locationLabel = "Location: ";

    private String dateLabel = "Date: ";

    /** the name of the signer from the certificate */
    private transient String certificateSubjectName;

    /** the distinguished name of the signer from the certificate */
    private transient String certificateDistinguishedName;

    /**
     * Creates a signature field.
     * @param renderer the renderer of the report
     * @param section the section of the element
     */
    SignatureForm( RendererBase renderer, Section section ) {
        super( SIGNATURE, renderer, section );
    }

    /**
     * Reads the certificate that signs the PDF from the configuration.
     */
    public void loadCertificateData() {
        // Cleared first, so a skipped or failed load leaves both names null instead of the names
        // of an earlier certificate.
        certificateSubjectName = null;
        certificateDistinguishedName = null;
        String file = value( KEYSTORE_FILE );
        String password = value( KEYSTORE_PASSWORD );
        String type = value( KEYSTORE_TYPE );
        // Without a keystore file or password nothing is read. The type, key name and key password
        // may be unset.
        if( file == null || password == null ) {
            return;
        }
        try {
            // An unset keystore type falls back to PKCS12. An unset key name or key password goes
            // on as null.
            CertificateInfo info = CertificateInfo.getInstance( type == null ? "PKCS12" : type, file, password, value( KEY_NAME ), value( KEY_PASSWORD ), null );
            Certificate certificate = info.getCertificate();
            // Other kinds of certificate leave both names null.
            if( certificate instanceof X509Certificate ) {
                // getName gives the RFC 2253 form, for example "CN=Signer,O=Org,C=US". The whole
                // string is kept as the distinguished name.
                String dn = ( (X509Certificate)certificate ).getSubjectX500Principal().getName();
                certificateDistinguishedName = dn;
                certificateSubjectName = commonName( dn );
            }
        } catch( RuntimeException e ) {
            BaseUtils.warning( "Signature certificate can not be read: " + e.getMessage() );
        }
    }

    /**
     * Returns a configured value.
     * @param configValue the value
     * @return the value or null if not set or empty
     */
    @Nullable
    private static String value( ConfigValue<String> configValue ) {
        Object value = configValue.get();
        // Uses the text of the stored object, so an empty string and a missing setting both give
        // null.
        return value == null || value.toString().isEmpty() ? null : value.toString();
    }

    /**
     * Returns the common name of a distinguished name.
     * @param dn the distinguished name
     * @return the common name, the distinguished name if it has none
     */
    private static String commonName( String dn ) {
        // Takes the first part that starts with CN, in any case, after trimming. For "O=Org,
        // cn=Signer" the result is "Signer"; for "O=Org" it is "O=Org".
        for( String part : dn.split( "," ) ) {
            String p = part.trim();
            if( p.regionMatches( true, 0, "CN=", 0, 3 ) ) {
                return p.substring( 3 );
            }
        }
        return dn;
    }

    /**
     * Returns the name of the signer from the certificate.
     * @return the name or null if no certificate was loaded
     */
    public String getCertificateSubjectName() {
        // Null until loadCertificateData reads an X.509 certificate. The field is transient, so a
        // deserialized form also has null here until it loads again.
        return certificateSubjectName;
    }

    /**
     * Returns the distinguished name of the signer from the certificate.
     * @return the name or null if no certificate was loaded
     */
    public String getCertificateDistinguishedName() {
        return certificateDistinguishedName;
    }

    /**
     * Returns the reason of the signature.
     * @return the reason
     */
    public String getCertificateReason() {
        return reason;
    }

    /**
     * Sets the reason of the signature.
     * @param reason the reason
     */
    public void setCertificateReason( String reason ) {
        this.reason = reason;
    }

    /**
     * Returns the location of the signature.
     * @return the location
     */
    public String getCertificateLocation() {
        return location;
    }

    /**
     * Sets the location of the signature.
     * @param location the location
     */
    public void setCertificateLocation( String location ) {
        this.location = location;
    }

    /**
     * Returns whether the name of the signer is shown in its own part of the field.
     * @return true to show the name
     */
    public boolean getShowSubjectName() {
        return showSubjectName;
    }

    /**
     * Returns whether the field is divided even without the name of the signer.
     * @return true to divide
     */
    public boolean getDivideField() {
        return divideField;
    }

    /**
     * Returns the position of the text.
     * @return the position
     */
    public int getTextPosition() {
        return textPosition;
    }

    /**
     * Returns whether the labels are written.
     * @return true to write the labels
     */
    public boolean getWriteCertificateLabels() {
        return writeLabels;
    }

    /**
     * Returns whether the name of the signer is written.
     * @return true to write it
     */
    public boolean getWriteCertificateSubjectName() {
        return writeSubjectName;
    }

    /**
     * Returns whether the distinguished name is written.
     * @return true to write it
     */
    public boolean getWriteCertificateDistinguishedName() {
        return writeDistinguishedName;
    }

    /**
     * Returns whether the reason is written.
     * @return true to write it
     */
    public boolean getWriteCertificateReason() {
        return writeReason;
    }

    /**
     * Returns whether the location is written.
     * @return true to write it
     */
    public boolean getWriteCertificateLocation() {
        return writeLocation;
    }

    /**
     * Returns whether the date is written.
     * @return true to write it
     */
    public boolean getWriteCertificateDate() {
        return writeDate;
    }

    /**
     * Returns the label of the name of the signer.
     * @return the label
     */
    public String getSubjectNameLabel() {
        return subjectNameLabel;
    }

    /**
     * Returns the label of the reason.
     * @return the label
     */
    public String getReasonLabel() {
        return reasonLabel;
    }

    /**
     * Returns the label of the location.
     * @return the label
     */
    public String getLocationLabel() {
        return locationLabel;
    }

    /**
     * Returns the label of the date.
     * @return the label
     */
    public String getDateLabel() {
        return dateLabel;
    }

    /**
     * A signature field has no sub components.
     * @return null
     */
    @Override
    public List<? extends ReportComponent> getSubComponents() {
        // Callers must handle null here, not an empty list.
        return null;
    }

    @Override
    void writeContent( PrintWriter writer, int indent ) {
        // The inner tags sit two levels below the Element tag, inside a SignatureProperties
        // wrapper. The certificate names are not written, since they come from the configuration
        // at load time.
        String tab = BaseUtils.getIndent( indent );
        int level = indent + 1;
        writer.print( tab + "<" + XMLTag.Element.name() + ReportXmlWriter.attribute( "type", ElementType.SignatureForm.name() ) + getPositionAndSizeXml() + ">\n" );
        writeCommonProperties( writer, level, Element.defaultProperties );
        writeBorderProperties( writer, level, Element.defaultProperties );
        StringBuilder b = new StringBuilder();
        int inner = level + 1;
        // Each tag is named after a SignatureAttribute constant, which parseElement maps back with
        // valueOf. Renaming a constant stops older report files from setting that property.
        ReportXmlWriter.appendValueElement( b, inner, SignatureAttribute.Reason.name(), reason );
        ReportXmlWriter.appendValueElement( b, inner, SignatureAttribute.Location.name(), location );
        ReportXmlWriter.appendValueElement( b, inner, SignatureAttribute.ShowSubjectName.name(), ReportXmlWriter.booleanToString( showSubjectName ) );
        ReportXmlWriter.appendValueElement( b, inner, SignatureAttribute.DivideField.name(), ReportXmlWriter.booleanToString( divideField ) );
        ReportXmlWriter.appendValueElement( b, inner, SignatureAttribute.TextPosition.name(), ReportXmlWriter.intToString( textPosition ) );
        ReportXmlWriter.appendValueElement( b, inner, SignatureAttribute.WriteLabels.name(), ReportXmlWriter.booleanToString( writeLabels ) );
        ReportXmlWriter.appendValueElement( b, inner, SignatureAttribute.WriteSubjectName.name(), ReportXmlWriter.booleanToString( writeSubjectName ) );
        ReportXmlWriter.appendValueElement( b, inner, SignatureAttribute.WriteDistinguishedName.name(), ReportXmlWriter.booleanToString( writeDistinguishedName ) );
        ReportXmlWriter.appendValueElement( b, inner, SignatureAttribute.WriteReason.name(), ReportXmlWriter.booleanToString( writeReason ) );
        ReportXmlWriter.appendValueElement( b, inner, SignatureAttribute.WriteLocation.name(), ReportXmlWriter.booleanToString( writeLocation ) );
        ReportXmlWriter.appendValueElement( b, inner, SignatureAttribute.WriteDate.name(), ReportXmlWriter.booleanToString( writeDate ) );
        ReportXmlWriter.appendValueElement( b, inner, SignatureAttribute.SubjectNameLabel.name(), subjectNameLabel );
        ReportXmlWriter.appendValueElement( b, inner, SignatureAttribute.ReasonLabel.name(), reasonLabel );
        ReportXmlWriter.appendValueElement( b, inner, SignatureAttribute.LocationLabel.name(), locationLabel );
        ReportXmlWriter.appendValueElement( b, inner, SignatureAttribute.DateLabel.name(), dateLabel );
        // SignatureProperties is no SignatureAttribute constant, so parseElement passes the
        // wrapper tag to the Element parser.
        writer.print( BaseUtils.getIndent( level ) + "<SignatureProperties>\n" );
        writer.print( b );
        writer.print( BaseUtils.getIndent( level ) + "</SignatureProperties>\n" );
        writer.print( tab + "</" + XMLTag.Element.name() + ">\n" );
    }

    @Override
    public NodeParser parseElement( XMLTag group, String tag, Attributes atts, Map<String, Object> parserMap ) throws FatalParserException {
        SignatureAttribute attribute;
        try {
            // valueOf needs the exact constant name, case included, and any other tag goes to the
            // Element parser. A tag named DefaultAttribute matches and is then ignored by the
            // switch.
            attribute = SignatureAttribute.valueOf( tag );
        } catch( IllegalArgumentException e ) {
            return super.parseElement( group, tag, atts, parserMap );
        }
        String value = atts.getValue( "value" );
        // A known tag without a value attribute is skipped, and the property keeps its current
        // value.
        if( value == null ) {
            return null;
        }
        switch( attribute ) {
            case Reason:
                reason = value;
                break;
            case Location:
                location = value;
                break;
            case ShowSubjectName:
                // Only "true", in any case, gives true. Any other text, a misspelling included,
                // turns the option off, even where the default is on.
                showSubjectName = Boolean.parseBoolean( value );
                break;
            case DivideField:
                divideField = Boolean.parseBoolean( value );
                break;
            case TextPosition:
                // A value that is no integer throws NumberFormatException out of this method.
                textPosition = Integer.parseInt( value );
                break;
            case WriteLabels:
                writeLabels = Boolean.parseBoolean( value );
                break;
            case WriteSubjectName:
                writeSubjectName = Boolean.parseBoolean( value );
                break;
            case WriteDistinguishedName:
                writeDistinguishedName = Boolean.parseBoolean( value );
                break;
            case WriteReason:
                writeReason = Boolean.parseBoolean( value );
                break;
            case WriteLocation:
                writeLocation = Boolean.parseBoolean( value );
                break;
            case WriteDate:
                writeDate = Boolean.parseBoolean( value );
                break;
            case SubjectNameLabel:
                subjectNameLabel = value;
                break;
            case ReasonLabel:
                reasonLabel = value;
                break;
            case LocationLabel:
                locationLabel = value;
                break;
            case DateLabel:
                dateLabel = value;
                break;
            // Reached only by DefaultAttribute, which sets nothing.
            default:
        }
        return null;
    }
}
