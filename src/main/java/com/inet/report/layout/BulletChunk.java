package com.inet.report.layout;

import com.inet.font.layout.FontContext;

/**
 * The bullet or the number of an item of a list.
 */
public class BulletChunk extends Chunk {

    private static final long serialVersionUID = 1L;

    /** the type of the bullet, for example a disc or a decimal number */
    private final int bulletType;

    /** the number of the item, for numbered lists */
    private final int value;

    /** the nesting level of the list */
    private final int level;

    /** the width of the bullet symbol, in twips */
    private int symbolWidth;

    /** the distance of the bullet symbol from the base line of the text, in twips */
    private int heightOffset;

    /** the font of the bullet, can be null */
    private final transient FontContext fontContext;

    /**
     * Creates a bullet.
     * @param bulletType the type of the bullet
     * @param value the number of the item
     * @param level the nesting level of the list
     * @param fontContext the font of the bullet, can be null
     */
    public BulletChunk( int bulletType, int value, int level, FontContext fontContext ) {
        // symbolWidth and heightOffset are 0 until their setters are called.
        this.chunkType = BULLET_CHUNK;
        this.bulletType = bulletType;
        this.value = value;
        this.level = level;
        // The font is transient, so a deserialized bullet has a null font.
        this.fontContext = fontContext;
    }

    /**
     * Returns the type of the bullet.
     * @return the type
     */
    public int getBulletType() {
        return bulletType;
    }

    /**
     * Returns the number of the item.
     * @return the number
     */
    public int getValue() {
        return value;
    }

    /**
     * Returns the nesting level of the list.
     * @return the level
     */
    public int getLevel() {
        return level;
    }

    /**
     * Returns the font of the bullet.
     * @return the font or null
     */
    public FontContext getFontContext() {
        return fontContext;
    }

    /**
     * Returns the width of the bullet symbol.
     * @return the width in twips
     */
    public int getSymbolWidth() {
        return symbolWidth;
    }

    /**
     * Sets the width of the bullet symbol.
     * @param symbolWidth the width in twips
     */
    public void setSymbolWidth( int symbolWidth ) {
        this.symbolWidth = symbolWidth;
    }

    /**
     * Returns the distance of the bullet symbol from the base line of the text.
     * @return the distance in twips
     */
    public int getHeightOffset() {
        return heightOffset;
    }

    /**
     * Sets the distance of the bullet symbol from the base line of the text.
     * @param heightOffset the distance in twips
     */
    public void setHeightOffset( int heightOffset ) {
        this.heightOffset = heightOffset;
    }

    @Override
    public String toString() {
        // The measured width and height offset are not part of this text.
        return "Bullet[" + bulletType + "," + value + "," + level + "]";
    }
}
