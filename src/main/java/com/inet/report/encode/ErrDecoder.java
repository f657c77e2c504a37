package com.inet.report.encode;

import com.inet.error.ErrorCode;
import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.i18n.Msg;
import com.inet.report.i18n.ReportErrorCode;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.imageio.ImageIO;

/**
 * Decoder which represents a failed decoding and renders an image with the error message.
 */
public class ErrDecoder extends AbstractDecoder
{
    /**
     * Holds either the caller's text or the message formatted from errorCode. Only this field is
     * serialized.
     */
    private String errorMessage;

    /**
     * Set only by the ErrorCode constructor. It is not written by writeExternal, so after
     * readExternal getReportException falls back to PictureError with the message.
     */
    private ErrorCode errorCode;

    private Object[] params;

    /**
     * Constructor
     */
    public ErrDecoder()
    {
    }

    /**
     * Constructor
     * 
     * @param errMsg the error message
     */
    public ErrDecoder( String errMsg )
    {
        errorMessage = errMsg;
    }

    /**
     * Constructor
     * 
     * @param buffer the byte array with document data
     * @param offset the location inside the byte array, from where the data are read
     * @param length length of transferred data which are used
     * @param errMsg error message
     */
    public ErrDecoder( byte buffer[], int offset, int length, String errMsg )
    {
        super( buffer, offset, length );
        errorMessage = errMsg;
    }

    /**
     * Constructor
     * 
     * @param buffer the byte array with document data
     * @param offset the location inside the byte array, from where the data are read
     * @param length length of transferred data which are used
     * @param errorCode the error code
     * @param params the parameter for the error message (see {@link ErrorCode#getMsg(Object...)}
     */
    public ErrDecoder( byte[] buffer, int offset, int length, ErrorCode errorCode, Object... params )
    {
        super( buffer, offset, length );
        this.errorCode = errorCode;
        this.params = params;
        // Formatted right away, so getErrorMessage works without the code.
        this.errorMessage = errorCode.getMsg( params );
    }

    /**
     * Get error message, which appears if decoding fail (like 'Unknown Image!')
     * 
     * @return the error message.
     */
    public String getErrorMessage()
    {
        return errorMessage;
    }

    /**
     * Get report exception from decoding fault
     */
    public ReportException getReportException()
    {
        if( errorCode != null )
        {
            return ReportExceptionFactory.createReportException( errorCode, params );
        }
        return ReportExceptionFactory.createReportException( ReportErrorCode.PictureError, errorMessage );
    }

    @Override
    public BufferedImage decodeImage( int width, int height )
    {
        // The stored message is passed through Msg.getMsg as a message key.
        return DecoderFactory.getErrorImage( getLocalizedErrorMessage(), width, height );
    }

    /**
     * If no buffer is set, a PNG of the error image is used as buffer.
     */
    @Override
    public byte[] getBuffer()
    {
        // A 100x100 PNG is built once and cached in buffer. If ImageIO fails, buffer stays null
        // and the next call tries again.
        if( buffer == null )
        {
            // create a fake Buffer from errorImage
            BufferedImage errImage = getImage( 100, 100 );
            ByteArrayOutputStream tmp = new ByteArrayOutputStream();
            try
            {
                ImageIO.write( errImage, "PNG", tmp );
                buffer = tmp.toByteArray();
            }
            catch( IOException e )
            {
                BaseUtils.printStackTrace( e );
            }
        }
        return buffer;
    }

    @Override
    public void writeExternal( ObjectOutput out ) throws IOException
    {
        super.writeExternal( out );
        // The write order must match readExternal.
        out.writeObject( errorMessage );
    }

    @Override
    public void readExternal( ObjectInput in ) throws IOException, ClassNotFoundException
    {
        super.readExternal( in );
        errorMessage = ( String )in.readObject();
    }

    /**
     * Get the localized error message
     * 
     * @return the error message. For example 'Unknown Image'
     */
    private String getLocalizedErrorMessage()
    {
        return Msg.getMsg( errorMessage );
    }

    /**
     * Returns true if the image is scaled and aligned by the client renderer.
     * 
     * @return <code>true</code> if the image is scaled and aligned by the client.
     */
    @Override
    public boolean isAutoScaledAndAligned()
    {
        return true;
    }
}
