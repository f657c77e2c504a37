package com.inet.report;

import com.inet.annotations.PublicApi;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Vector;

import javax.annotation.Nonnull;

/**
 * A part of a report that holds elements, such as a section, and creates them. Positions and sizes are in twips.
 */
@PublicApi
public interface SimpleElementContainer {

    /**
     * Adds a box.
     * @param x x position
     * @param y y position
     * @param width width
     * @param height height
     * @return the new box
     */
    @Nonnull
    Box addBox( int x, int y, int width, int height );

    /**
     * Adds a picture that shows the value of a binary database field.
     * @param field the field with the picture data
     * @param x x position
     * @param y y position
     * @param width width
     * @param height height
     * @return the new element
     */
    DatabasePicture addDatabasePicture( Field field, int x, int y, int width, int height );

    /**
     * Adds an element that shows the value of a field.
     * @param field the field
     * @param x x position
     * @param y y position
     * @param width width
     * @param height height
     * @return the new element
     * @throws ReportException if the field can not be shown
     */
    @Nonnull
    FieldElement addFieldElement( Field field, int x, int y, int width, int height ) throws ReportException;

    /**
     * Adds a horizontal line.
     * @param x x position
     * @param y y position
     * @param width length of the line
     * @return the new line
     */
    @Nonnull
    Line addHorizontalLine( int x, int y, int width );

    /**
     * Adds a vertical line.
     * @param x x position
     * @param y y position
     * @param height length of the line
     * @return the new line
     */
    @Nonnull
    Line addVerticalLine( int x, int y, int height );

    /**
     * Adds a Java bean.
     * @param className the class of the bean
     * @param x x position
     * @param y y position
     * @param width width
     * @param height height
     * @return the new element
     * @throws ReportException if the bean can not be created
     */
    @Nonnull
    JavaBean addJavaBean( String className, int x, int y, int width, int height ) throws ReportException;

    /**
     * Adds a picture.
     * @param x x position
     * @param y y position
     * @param width width
     * @param height height
     * @param image the image
     * @return the new picture
     * @throws ReportException if the image can not be read
     */
    Picture addPicture( int x, int y, int width, int height, BufferedImage image ) throws ReportException;

    /**
     * Adds a picture from a file or URL.
     * @param x x position
     * @param y y position
     * @param width width
     * @param height height
     * @param path the location of the image
     * @return the new picture
     * @throws ReportException if the image can not be read
     */
    Picture addPicture( int x, int y, int width, int height, String path ) throws ReportException;

    /**
     * Adds a picture from encoded image data.
     * @param x x position
     * @param y y position
     * @param width width
     * @param height height
     * @param data the encoded image
     * @return the new picture
     * @throws ReportException if the image can not be read
     */
    Picture addPicture( int x, int y, int width, int height, byte[] data ) throws ReportException;

    /**
     * Adds a picture from a file.
     * @param x x position
     * @param y y position
     * @param width width
     * @param height height
     * @param file the image file
     * @return the new picture
     * @throws ReportException if the image can not be read
     */
    Picture addPicture( int x, int y, int width, int height, File file ) throws ReportException;

    /**
     * Adds a picture from pixels.
     * @param x x position
     * @param y y position
     * @param width width
     * @param height height
     * @param data the pixels as RGB values
     * @return the new picture
     * @throws ReportException if the image can not be created
     */
    Picture addPicture( int x, int y, int width, int height, int[] data ) throws ReportException;

    /**
     * Adds a text.
     * @param x x position
     * @param y y position
     * @param width width
     * @param height height
     * @return the new text
     */
    @Nonnull
    Text addText( int x, int y, int width, int height );

    /**
     * Returns the elements.
     * @return a new vector with the elements
     */
    Vector<Element> getElementsV();

    /**
     * Returns the elements.
     * @return a new array with the elements
     */
    Element[] getElements();

    /**
     * Returns the element at the given index.
     * @param index the index
     * @return the element
     */
    Element getReportElement( int index );

    /**
     * Returns the count of elements.
     * @return the count
     */
    int getReportElementsCount();

    /**
     * Removes an element.
     * @param element the element
     */
    void remove( Element element );
}
