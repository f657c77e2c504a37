package com.inet.report;

import com.inet.annotations.PublicApi;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.Date;

import javax.imageio.ImageIO;

/**
 * Contains summary information about the report
 */
@PublicApi
public class SummaryInfo implements Serializable
{

    private String reportTitle;

    private String author;

    private String keywords;

    private String subject;

    private String template;

    private String comments;

    private Date lastSaved;

    private Date created;

    /**
     * Transient, so only thumbnailData survives serialization. getThumbnail rebuilds the image
     * from those PNG bytes.
     */
    private transient BufferedImage thumbnail;

    private byte[] thumbnailData;

    SummaryInfo()
    {
        // zero-argument constructor
    }

    /**
     * @return Name of the author
     */
    public String getAuthor()
    {
        return author;
    }

    /**
     * Set the author.
     * 
     * @param value the author saved in summary info
     */
    public void setAuthor( String value )
    {
        author = value;
    }

    /**
     * @return Data for the report
     */
    public String getKeywords()
    {
        return keywords;
    }

    /**
     * Set a couple keywords associated with Summary Info
     * 
     * @param value Keywords for saved in summary info
     */
    public void setKeywords( String value )
    {
        keywords = value;
    }

    /**
     * @return Comments about the Report
     */
    public String getComments()
    {
        return comments;
    }

    /**
     * Set a comment for the saved report in Summary Info
     * 
     * @param value Comment saved in summary info
     */
    public void setComments( String value )
    {
        comments = value;
    }

    /**
     * @return Returns the reportTitle.
     */
    public String getReportTitle()
    {
        return reportTitle;
    }

    /**
     * @param value The reportTitle to set.
     */
    public void setReportTitle( String value )
    {
        reportTitle = value;
    }

    /**
     * @return Subject of the Report in Summary Info
     */
    public String getSubject()
    {
        return subject;
    }

    /**
     * Set the Subject of the Report in Summary Info
     * 
     * @param value Subject of the report
     */
    public void setSubject( String value )
    {
        subject = value;
    }

    /**
     * @return Template used for the Report
     */
    public String getTemplate()
    {
        return template;
    }

    /**
     * Set the Template used for the Report, The Template is added to the Report in summary info
     * 
     * @param value Template used for report
     */
    public void setTemplate( String value )
    {
        template = value;
    }

    /**
     * @return Creation Date of the Report
     */
    public Date getCreated()
    {
        return created;
    }

    /**
     * sets the creating Time of the report
     * 
     * @param value the Date the Report was created
     */
    public void setCreated( Date value )
    {
        created = value;
    }

    /**
     * @return lastSaved Report last saved time
     */
    public Date getLastSaved()
    {
        return lastSaved;
    }

    /**
     * Sets the last Saved Time of the report
     * 
     * @param value LastSaved Report last saved time
     */
    public void setLastSaved( Date value )
    {
        lastSaved = value;
    }

    /**
     * Defines the image to be used as a thumbnail of the saved report.
     * 
     * @param value the image that will be used as thumbnail
     */
    public void setThumbnail( Image value )
    {
        // Old bytes are dropped first so they never belong to a different image.
        thumbnailData = null;
        if( value == null )
        {
            thumbnail = null;
            return;
        }
        // The image must be loaded so its size is known.
        int iw = value.getWidth( null );
        int ih = value.getHeight( null );
        // The longer side becomes 256 and the aspect ratio is kept. For example, 1024x512 gives
        // factor 4 and 256x128, and 300x600 gives 128x256. Smaller images are scaled up.
        if( iw > ih )
        {
            double factor = (double)iw / 256d;
            iw = 256;
            ih = (int)((double)ih / factor);
        }
        else
        {
            double factor = (double)ih / 256d;
            ih = 256;
            iw = (int)((double)iw / factor);
        }
        value = value.getScaledInstance( iw, ih, Image.SCALE_SMOOTH );
        BufferedImage img = new BufferedImage( iw, ih, BufferedImage.TYPE_4BYTE_ABGR );
        Graphics g = img.getGraphics();
        // Transparent pixels are painted white.
        g.drawImage( value, 0, 0, Color.WHITE, null );
        g.dispose();
        thumbnail = img;
        // Encodes to PNG at once, since the image itself is transient.
        getThumbnailData();
    }

    /**
     * Obtains the image to be used as a thumbnail for the saved report.
     * 
     * @return The image that will be used as a thumbnail for the saved report.
     */
    public Image getThumbnail()
    {
        // Lazy decode. Unreadable bytes are discarded. If ImageIO finds no reader, null is
        // returned and the bytes are kept.
        if( thumbnail == null && thumbnailData != null )
        {
            try
            {
                thumbnail = ImageIO.read( new ByteArrayInputStream( thumbnailData ) );
            }
            catch( IOException e )
            {
                BaseUtils.printStackTrace( e );
                thumbnailData = null;
            }
        }
        return thumbnail;
    }

    /**
     * @param value the image that will be used as thumbnail
     */
    public void setThumbnailData( byte[] value )
    {
        // Drops the decoded image so the next getThumbnail decodes these bytes.
        thumbnail = null;
        thumbnailData = value;
    }

    /**
     * For internal use.
     * 
     * @return the image in PNG format that will be used as the thumbnail or null if no thumbnail created.
     */
    public byte[] getThumbnailData()
    {
        // Lazy PNG encoding. On an IOException the data stays null.
        if( thumbnailData == null && thumbnail != null )
        {
            try
            {
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                ImageIO.write( thumbnail, "png", os );
                thumbnailData = os.toByteArray();
            }
            catch( IOException e )
            {
                BaseUtils.printStackTrace( e );
            }
        }
        return thumbnailData;
    }

}
